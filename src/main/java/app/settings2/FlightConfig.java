package app.settings2;

import android.content.Context;
import android.content.res.AssetManager;

import app.math.PropertyLoader;
import app.math.ToastQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Configuration fields with their defaults; loadConfig replaces them only through applyConfig.
 */
public class FlightConfig {

    private final String TAG = getClass().getSimpleName();

    public final Context appContext;
    public String configPath = null;

    public int zoomLevel = 15;
    public float smoothingFactor = 0.5f;
    public float pitchLimit = 15.0f;
    public float gainFactor = 0.5f;
    public float scaleFactor = 1.0f;
    public float alphaFactor = 0.5f;
    public float threshold = 0.3f;
    public int mode = 0;
    public int sampleCount = 200;
    public int historySize = 20;
    public float timeoutSeconds = 10.0f;
    public int maxPoints = 100;
    public float opacity = 0.7f;
    public float lowThreshold = 0.2f;
    public float highThreshold = 0.7f;
    public int altitudeLimit = 12000;
    public int distanceLimit = 1200;
    public int units = 1;
    public float stepSize = 2.0f;
    public float angleLimit = 30.0f;
    public int headingOffset = 90;
    public int screenWidth = 400;
    public int screenHeight = 150;
    public int lineCount = 5;
    public float zoomFactor = 0.25f;
    public float panelWidth = 170.0f;
    public float panelHeight = 170.0f;
    public float iconSize = 15.0f;
    public float borderWidth = 2.5f;
    public float markerScale = 2.0f;
    public float fadeLevel = 0.2f;
    public float dimLevel = 0.3f;
    public int colorMode = 1;
    public float lineWidth = 2.0f;
    public float textScale = 0.6f;
    public float tickSpacing = 30.0f;
    public float dotSize = 3.0f;
    public int refreshInterval = 60;
    public int minDistance = 150;
    public float tiltAngle = 45.0f;
    public float arrowSize = 3.0f;
    public int maxLabels = 5;
    public float maxSpeed = 30.0f;
    public float glideRatio = 3.0f;
    public float climbRate = 3.0f;
    public float sinkRate = 3.0f;
    public float noiseFloor = 0.05f;
    public float filterWeight = 0.1f;
    public float snapDistance = 0.2f;
    public float dragCoefficient = 0.1f;
    public float vibrationLimit = 0.6f;

    /**
     * Keeps only the application context, so this object holds no reference to the caller's
     * Activity.
     */
    public FlightConfig(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Loads application configuration from file.
     * Falls back to default asset if loading fails.
     */
    public void loadConfig(File configFile) {
        // Any exception sends control to the asset fallback: a missing or unreadable file, a load
        // error, or applyConfig throwing.
        try {
            InputStream configStream = new FileInputStream(configFile);
            PropertyLoader loader = new PropertyLoader();
            loader.load(configStream);
            applyConfig(loader);
            // Set only after applyConfig returns. The value is this fixed string whatever
            // configFile was.
            configPath = "cfg/xtv.cfg";
        } catch (Exception e) {
            // Cleared so that after the fallback no file-backed configuration is recorded.
            configPath = null;
            AssetManager assets = appContext.getAssets();
            try {
                // Fields keep their defaults, or whatever applyConfig set before it threw.
                InputStream configStream = assets.open("xtv.cfg");
                PropertyLoader loader = new PropertyLoader();
                loader.load(configStream);
                applyConfig(loader);
            } catch (Exception ex) {
                // The alert is the only report; no exception leaves loadConfig.
                ToastQueue.showAlert(appContext, false, 0, "Failed to load configuration");
            }
        }
    }

    /**
     * Applies loaded configuration values; the base implementation always throws.
     */
    public void applyConfig(PropertyLoader configLoader) {
        // Subclasses must override this; otherwise every loadConfig ends in the alert.
        throw new NullPointerException();
    }
}
