/*
 * Holds tuning values for flight calculations, such as damping factors, calibration sample counts
 * and the cft, cir and prc thresholds, with defaults in its fields. loadConfig reads a property
 * file into a PropertyLoader and passes it to applyConfig; if anything fails, it repeats the same
 * with the bundled xtv.cfg asset. configPath records whether the file route succeeded.
 */
package app.settings2;

import android.content.Context;
import android.content.res.AssetManager;

import app.math.PropertyLoader;
import app.math.ToastQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FlightConfig {

    private final String TAG = getClass().getSimpleName();

    public final Context appContext;
    public String configPath = null;

    /**
     * Defaults that remain whenever applyConfig does not replace them.
     */
    public int defaultGlideGpsAccuracyM = 15;
    public float pitotPreDamp = 0.5f;
    public float iasToTasAvgTempC = 15.0f;
    public float wheelPreDamp = 0.5f;
    public float pitotVariance = 1.0f;
    public float intVarioPreDamp = 0.5f;
    public float wheelVariance = 0.3f;
    public int tasSync = 0;
    public int tasCalibSize = 200;
    public int tasCalibrateInitSamples = 20;
    public float tasCalibrateInitMpS = 10.0f;
    public int tasCalibratedMinSamples = 100;
    public float iasToTasAvgHumidity = 0.7f;
    public float intVarioSlowDamp = 0.2f;
    public float intVarioFastDamp = 0.7f;
    public int varioTrickleRate = 12000;
    public int varioTrickleScale = 1200;
    public int cftStableSec = 1;
    public float cftVarioVarMpS = 2.0f;
    public float cftGpsVarDeg = 30.0f;
    public int cftDiffSec = 90;
    public int cftDistM = 400;
    public int cftAltiM = 150;
    public int cftSamples = 5;
    public float cftQuality = 0.25f;
    public float cirInitialDeg = 170.0f;
    public float cirUpdateDeg = 170.0f;
    public float cirTurnRateVarDpS = 15.0f;
    public float cirTurnVectorVarMpS = 2.5f;
    public float cirMaxDevMpS = 2.0f;
    public float cirQuality = 0.2f;
    public float cirWeight = 0.3f;
    public int prcStableSec = 1;
    public float prcVarioVarMpS = 2.0f;
    public float prcAirVarMpS = 0.6f;
    public float prcGpsVarDeg = 30.0f;
    public float prcGpsVarMpS = 3.0f;
    public int prcTimeDiffSec = 60;
    public int prcAltiDiffM = 150;
    public float prcIntersectDeg = 45.0f;
    public float prcDecisionMarginMpS = 3.0f;
    public int prcTriplePeriodSec = 5;
    public float prcTripleMinAngleDeg = 30.0f;
    public float prcTripleMaxPointsDiffMpS = 3.0f;
    public float prcPairMaxWindDiffMpS = 3.0f;
    public float prcPairMinGndDiffMpS = 3.0f;
    public float prcSingleWeight = 0.05f;
    public float prcDoubleWeight = 0.1f;
    public float prcTripleDefaultWeight = 0.2f;
    public float prcTripleDynamicWeightMin = 0.1f;
    public float prcTripleDynamicWeightMax = 0.6f;

    public FlightConfig(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Loads application configuration from file.
     * Falls back to default asset if loading fails.
     */
    public void loadConfig(File configFile) {
        // Any exception here, from opening, parsing or applyConfig, sends control to the asset
        // fallback. Fields that applyConfig had already changed are not reset.
        try {
            InputStream configStream = new FileInputStream(configFile);
            PropertyLoader loader = new PropertyLoader();
            loader.load(configStream);
            applyConfig(loader);
            // Set only after applyConfig has returned.
            configPath = "cfg/xtv.cfg";
        } catch (Exception e) {
            // Cleared first, so it stays null when values come from the asset or from nowhere.
            configPath = null;
            AssetManager assets = appContext.getAssets();
            try {
                // Read from the app's packaged assets; a failure here ends in the alert, and the
                // fields keep whatever values they hold.
                InputStream configStream = assets.open("xtv.cfg");
                PropertyLoader loader = new PropertyLoader();
                loader.load(configStream);
                applyConfig(loader);
            } catch (Exception ex) {
                ToastQueue.showAlert(appContext, false, 0, "Failed to load configuration");
            }
        }
    }

    /**
     * Applies loaded configuration values; the base implementation always throws.
     */
    public void applyConfig(PropertyLoader configLoader) {
        // With this base version both attempts in loadConfig throw, so loadConfig ends in the
        // alert unless a subclass overrides applyConfig.
        throw new NullPointerException();
    }
}
