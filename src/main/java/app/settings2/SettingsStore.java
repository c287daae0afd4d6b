/*
 * Keeps an in-memory copy of the app's settings, backed by the package's default SharedPreferences
 * file, and writes each change made through a setter straight back with a synchronous commit. open
 * builds the store, loads every known key with loadPreferences(prefs, "") and only then registers
 * the store as a change listener. After that, an edit from anywhere in the process reloads just
 * the changed key and is forwarded to each registered MessageListener on the main thread.
 * applyDefaults writes a default for each missing key it checks. Many numeric settings are stored
 * as strings and parsed on load, while others use native int, float, boolean or long values, so
 * each key's setter and load branch must agree on the stored type.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import c.b.a.callback.MessageListener;
import app.math.VarioUtils;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;

/**
 * Every accessor, setter and loadPreferences is synchronized on this instance, so a setter's field
 * write and commit cannot interleave with a reload running on another thread. The fields are
 * public, though, and code that reads or writes them directly does not take that lock.
 */
public final class SettingsStore implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Receivers notified after each preference change. Because it is a HashSet, adding the same
   * listener twice keeps one entry. Iteration order is unspecified, so listeners are not notified
   * in the order addListener was called.
   */
  public final HashSet<MessageListener> listeners = new HashSet<>();
  /**
   * Bound to the main looper, so each listener callback queued by onSharedPreferenceChanged runs
   * on the main thread, after the reload that triggered it has already updated the fields.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Null until open assigns it. Every setter and applyDefaults dereference it, so a store made
   * with the constructor alone throws NullPointerException on its first write.
   */
  public SharedPreferences prefs = null;
  public boolean firstStartDone = false;
  public int recorderMode = 1;
  public String waypointFile = "";
  public int safetyMargin = 300;
  public int targetRadius = 300;
  public float speedCalibration = 1.0f;
  public boolean enableAirSpeed = false;
  public boolean speedSensorDebug = false;
  /**
   * Kept as a string because it is stored as one; getSpeedSensorType parses it on every call, and
   * setSpeedSensorType turns its int argument into this string form, e.g. 2 becomes "2".
   */
  public String speedSensorType = "2";
  public boolean enableCftEstimator = false;
  public int operationMode = 0;
  public boolean followXCSoar = false;
  public boolean autoTerminate = false;
  public boolean playToXCSoar = false;
  public int smartClicks = 1;
  public int smartMenu = 0;
  public boolean coverSensor = false;
  public int autoMainSwitch = 0;
  public int autoMainSec = 120;
  public boolean autoMainTakeoff = false;
  public int autoBlackSwitch = 0;
  public int autoBlackSec = 120;
  public boolean autoBlackLanding = false;
  public int brightness = 50;
  public boolean brightControl = false;
  /**
   * Stored and loaded as text such as "-1"; setScreenOrient builds it from an int by string
   * concatenation, and nothing here parses it back.
   */
  public String screenOrient = "-1";
  public boolean slowUpdateRate = false;
  public boolean calibActive = true;
  public boolean displayIAS = false;
  public boolean displayWindDeg = false;
  public boolean displayWindDir = true;
  public boolean enableExternal = false;
  public boolean forceBluetooth = false;
  public String lastBleDeviceName = "";
  public String blueDeviceName = "";
  public int bluetoothMode = 2;
  public boolean buzzerBind = false;
  public int varioIntegSec = 30;
  public int avgGlideWindowSec = 60;
  public int instGlideIntegrationSec = 10;
  public int stfIntegrationSec = 5;
  public float tecLevel = 0.0f;
  /**
   * Equals AudioManager.STREAM_ALARM (4), the same value applyDefaults stores and loadPreferences
   * falls back to. getVolumeForStream and setVolume recognise only this stream id and
   * STREAM_MUSIC.
   */
  public int stream = 4;
  public int mainVolumeMedia = 3;
  public int mainVolumeAlarm = 3;
  public boolean lockVolume = false;
  public int interfaceProtocol = 0;
  public int tcpPort1 = 4352;
  public int tcpPort2 = 4353;
  public float mcCreadyMpS = 2.0f;
  public float flightMassKg = 100.0f;
  public boolean enableStall = false;
  public float stallSpeedMpS = 5.555556f;
  public int stallWaitMs = 500;
  public boolean sharpUpEnabled = true;
  public boolean upEnabled = true;
  public boolean preThermalEnabled = false;
  public boolean downEnabled = true;
  public boolean sharpDownEnabled = true;
  public int varioRangeUp = 8;
  public int varioRangeDown = 8;
  public int varioLiftGainType = 2;
  public int varioSinkGainType = 2;
  public int varioTrickleGainType = 2;
  public boolean trickleMode = true;
  public boolean autoQnh = false;
  public float gpsHeightCorr = 0.0f;
  public float internalVarioVariance = 0.15f;
  public boolean enableInternal = false;
  public float externalVarioVariance = 0.15f;
  public float clipFactor = 0.1f;
  public boolean varioSoundOn = true;
  public boolean varioAutoOff = false;
  /**
   * Defaults for these five thresholds fall from 2.0 down to -2.0, and each has its own enabled
   * flag and its own stored key. The setters accept any value, and nothing in this class keeps the
   * thresholds in that order.
   */
  public float sharpUpOn = 2.0f;
  public float upOn = 0.2f;
  public float preThermalOn = -0.2f;
  public float downOn = -1.0f;
  public float sharpDownOn = -2.0f;
  public int soundSharpDown = 40;
  public int soundSharpUp = 15;
  public int soundScheme = 2;
  public int varioPitch = 0;
  public int stallPitch = 0;
  public int gainSystem = 5;
  public int gainVario = 8;
  public int gainStall = 10;
  public int gainReplay = 3;
  public boolean enableXCSoar = false;
  public boolean sendTas = true;
  public boolean sendGlide = true;
  public boolean sendVario = true;
  public boolean sendPress = true;
  public boolean sendWind = true;
  public boolean sendBat = true;
  public boolean sendGps = false;
  public int xctIntegrationWindow = 1;
  public boolean useExternalGps = false;
  public int flightCount = 0;
  public long totalFlightSec = 0L;
  public boolean enableFlightBook = false;
  public boolean isRecordFlying = false;
  public boolean pitotAutozero = false;
  public int windAge = 300;
  public float windHeight = 300.0f;
  public float windDistance = 1000.0f;
  public int heightUnit = 0;
  public int distanceUnit = 2;
  public int speedUnit = 2;
  public int liftUnit = 0;
  public int pressureUnit = 0;
  public int temperatureUnit = 0;
  public int weightUnit = 0;
  public int flightMode = 0;
  public boolean reverseFileList = false;
  public boolean takeoffAsHome = true;
  /**
   * NaN means no home position is set. SharedPreferences has no double type, so the value is
   * stored as a decimal string, with an empty string standing for NaN.
   */
  public Double homeLatDeg = Double.NaN;
  public Double homeLongDeg = Double.NaN;
  /**
   * Uses the same empty-string-for-NaN rule as the latitude and longitude, but is rounded to a
   * whole number when stored.
   */
  public float homeElevM = Float.NaN;
  public String homeName = "";
  public String nameScheme = "#UTC-TotalVario";
  public String pilotName = "";
  public int listGliderType = 2;
  public String gliderId = "";
  public boolean isTrackFlying = false;
  public String liveTrackUser = "";
  /**
   * Holds the comma-separated numbers produced by encrypt, not the plain password.
   * getLiveTrackSecurePass decrypts it on each call.
   */
  public String liveTrackSecurePass = "";
  /**
   * Starts empty here, while loadPreferences and applyDefaults both use "Off" when the key is
   * missing, so after open the field normally holds "Off" or a stored value.
   */
  public String liveTrackServer = "";
  public int liveTrackIntervalSec = 5;
  public int liveTrackSession = 1;
  public boolean enableCompanion = false;
  public boolean showCompanion = true;
  public boolean launchParallel = false;
  public String companionApp = "";
  public int versionCode = 0;
  public long lastInstallTime = 0L;
  /**
   * Key for encrypt and decrypt. It stays empty until generateInstallRandom runs or a stored value
   * is loaded, and while it is empty both methods return an empty string.
   */
  public String lastInstallRandom = "";
  public int preferredTempSensor = 4;
  public float tempOffset = 0.0f;
  public String polarData = "";
  public boolean timeout = false;
  public boolean deprecationNotice = false;

  /**
   * Leaves prefs null; open is the path that attaches storage, loads values and registers for
   * change callbacks.
   */
  public SettingsStore(String deviceAddress) {
  }

  /**
   * Uses the same file name that PreferenceManager.getDefaultSharedPreferences uses, so preference
   * screens built on that helper and this class read and write one shared store.
   */
  public static SettingsStore open(Context context, String deviceAddress) {
    SettingsStore settings2 = new SettingsStore(deviceAddress);
    SharedPreferences newSharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
      Context.MODE_PRIVATE);
    // Any exception other than NumberFormatException during the first load, such as a
    // ClassCastException when a key holds an unexpected type, ends this block early. The store is
    // still returned, with the fields read up to that point and initial values for the rest, and
    // the change listener is not registered.
    try {
      // Assigned before loading so that loadPreferences' null fallback and any later setter see
      // the storage.
      settings2.prefs = newSharedPreferences;
      settings2.loadPreferences(newSharedPreferences, "");
      // Registered after the initial load. SharedPreferences keeps only a weak reference to
      // listeners, so the caller must hold a strong reference to the returned store, or change
      // callbacks stop once it is garbage collected.
      newSharedPreferences.registerOnSharedPreferenceChangeListener(settings2);
    } catch (Exception e) {
    }
    return settings2;
  }

  public synchronized String getHomeName() {
    return homeName;
  }

  public synchronized boolean isEnableXCSoar() {
    return enableXCSoar;
  }

  /**
   * Once open has registered the store, a changed value committed here comes back through
   * onSharedPreferenceChanged. That call re-reads pref_firstStartDone and tells each listener
   * about the key. This key has no entry in applyDefaults, so until the first call it is absent
   * and loads as false.
   */
  public synchronized void setFirstStartDone(boolean firstStartDoneIn) {
    this.firstStartDone = firstStartDoneIn;
    prefs.edit().putBoolean("pref_firstStartDone", this.firstStartDone).commit();
  }

  public synchronized void setSendGlide(boolean isSendGlideIn) {
    this.sendGlide = isSendGlideIn;
    prefs.edit().putBoolean("pref_isSendGlide", this.sendGlide).commit();
  }

  public synchronized void setXctIntegrationWindow(int xctIntegrationWindowIn) {
    this.xctIntegrationWindow = xctIntegrationWindowIn;
    // Stored as a decimal string, e.g. 3 becomes "3", because loadPreferences reads this key with
    // getString and Integer.parseInt. Writing it with putInt would make that getString throw
    // ClassCastException.
    prefs.edit().putString("pref_xctIntegrationWindow", "" + this.xctIntegrationWindow).commit();
  }

  public synchronized int getInstGlideIntegrationSec() {
    return instGlideIntegrationSec;
  }

  public synchronized boolean isSharpDownEnabled() {
    return sharpDownEnabled;
  }

  public synchronized void setEnableFlightBook(boolean enableFlightBookIn) {
    this.enableFlightBook = enableFlightBookIn;
    prefs.edit().putBoolean("pref_enableFlightBook", this.enableFlightBook).commit();
  }

  public synchronized void setSendGps(boolean enableGpsStreaming) {
    this.sendGps = enableGpsStreaming;
    prefs.edit().putBoolean("pref_isSendGps", sendGps).commit();
  }

  /**
   * An empty key runs every branch and refreshes the whole store. A specific key runs only the
   * branch whose key matches, so a key with no branch here changes nothing. A missing key takes
   * the default given in its getter call. key must not be null, because key.equals is called on
   * it.
   */
  public final synchronized void loadPreferences(SharedPreferences prefs, String key) {
    if (prefs == null) {
      // Reassigning the parameter also makes the retry loop in the catch block read from the
      // store's own prefs.
      prefs = this.prefs;
    }
    try {
      if (key.equals("pref_firstStartDone") || key.isEmpty()) {
        this.firstStartDone = prefs.getBoolean("pref_firstStartDone", false);
      }

      if (key.equals("pref_recorderMode") || key.isEmpty()) {
        // Branches for string-stored numbers parse here. A stored "abc" throws
        // NumberFormatException, which skips every later branch of a full load and enters the
        // catch block.
        this.recorderMode = Integer.parseInt(prefs.getString("pref_recorderMode", "1"));
      }

      if (key.equals("pref_waypointFile") || key.isEmpty()) {
        this.waypointFile = prefs.getString("pref_waypointFile", "");
      }

      if (key.equals("pref_safetyMargin") || key.isEmpty()) {
        this.safetyMargin = Integer.parseInt(prefs.getString("pref_safetyMargin", "300"));
      }

      if (key.equals("pref_targetRadius") || key.isEmpty()) {
        this.targetRadius = Integer.parseInt(prefs.getString("pref_targetRadius", "300"));
      }

      if (key.equals("pref_speedCalibration") || key.isEmpty()) {
        // Read with getFloat, so this key must be written with putFloat. A string under this key
        // makes getFloat throw ClassCastException, which the catch block below does not handle.
        this.speedCalibration = prefs.getFloat("pref_speedCalibration", 1.f);
      }

      if (key.equals("pref_operationMode") || key.isEmpty()) {
        this.operationMode = Integer.parseInt(prefs.getString("pref_operationMode", "0"));
      }

      if (key.equals("pref_enableCftEstimator") || key.isEmpty()) {
        this.enableCftEstimator = prefs.getBoolean("pref_enableCftEstimator", false);
      }

      if (key.equals("pref_enableAirSpeed") || key.isEmpty()) {
        this.enableAirSpeed = prefs.getBoolean("pref_enableAirSpeed", false);
      }

      if (key.equals("pref_speedSensorDebug") || key.isEmpty()) {
        this.speedSensorDebug = prefs.getBoolean("pref_speedSensorDebug", false);
      }

      if (key.equals("pref_enableXCSoar") || key.isEmpty()) {
        this.enableXCSoar = prefs.getBoolean("pref_enableXCSoar", false);
      }

      if (key.equals("pref_isSendTas") || key.isEmpty()) {
        this.sendTas = prefs.getBoolean("pref_isSendTas", true);
      }

      if (key.equals("pref_isSendGlide") || key.isEmpty()) {
        this.sendGlide = prefs.getBoolean("pref_isSendGlide", true);
      }

      if (key.equals("pref_isSendVario") || key.isEmpty()) {
        this.sendVario = prefs.getBoolean("pref_isSendVario", true);
      }

      if (key.equals("pref_isSendPress") || key.isEmpty()) {
        this.sendPress = prefs.getBoolean("pref_isSendPress", true);
      }

      if (key.equals("pref_isSendWind") || key.isEmpty()) {
        this.sendWind = prefs.getBoolean("pref_isSendWind", true);
      }

      if (key.equals("pref_isSendBat") || key.isEmpty()) {
        this.sendBat = prefs.getBoolean("pref_isSendBat", true);
      }

      if (key.equals("pref_isSendGps") || key.isEmpty()) {
        this.sendGps = prefs.getBoolean("pref_isSendGps", false);
      }

      if (key.equals("pref_xctIntegrationWindow") || key.isEmpty()) {
        this.xctIntegrationWindow = Integer.parseInt(prefs.getString("pref_xctIntegrationWindow", "1"));
      }

      if (key.equals("pref_useExternalGps") || key.isEmpty()) {
        this.useExternalGps = prefs.getBoolean("pref_useExternalGps", false);
      }

      if (key.equals("pref_flightCount") || key.isEmpty()) {
        this.flightCount = Integer.parseInt(prefs.getString("pref_flightCount", "0"));
      }

      if (key.equals("pref_totalFlightSec") || key.isEmpty()) {
        // Stored as a decimal string by setTotalFlightSec and parsed back here.
        this.totalFlightSec = Integer.parseInt(prefs.getString("pref_totalFlightSec", "0"));
      }

      if (key.equals("pref_enableFlightBook") || key.isEmpty()) {
        this.enableFlightBook = prefs.getBoolean("pref_enableFlightBook", false);
      }

      if (key.equals("pref_isRecordFlying") || key.isEmpty()) {
        this.isRecordFlying = prefs.getBoolean("pref_isRecordFlying", false);
      }

      if (key.equals("pref_internalVarioVariance") || key.isEmpty()) {
        // Math.abs folds a negative stored variance to its size, e.g. "-0.2" loads as 0.2, while
        // setInternalVarioVariance keeps whatever sign it was given until the key is reloaded.
        this.internalVarioVariance = Math.abs(Float.parseFloat(prefs.getString("pref_internalVarioVariance", "0.15")));
      }

      if (key.equals("pref_enableInternal") || key.isEmpty()) {
        this.enableInternal = prefs.getBoolean("pref_enableInternal", false);
      }

      if (key.equals("pref_pitotAutozero") || key.isEmpty()) {
        this.pitotAutozero = prefs.getBoolean("pref_pitotAutozero", false);
      }

      if (key.equals("pref_slowUpdateRate") || key.isEmpty()) {
        this.slowUpdateRate = prefs.getBoolean("pref_slowUpdateRate", false);
      }

      if (key.equals("pref_calibActive") || key.isEmpty()) {
        this.calibActive = prefs.getBoolean("pref_calibActive", true);
      }

      if (key.equals("pref_displayIAS") || key.isEmpty()) {
        this.displayIAS = prefs.getBoolean("pref_displayIAS", false);
      }

      if (key.equals("pref_displayWindDir") || key.isEmpty()) {
        this.displayWindDir = prefs.getBoolean("pref_displayWindDir", true);
      }

      if (key.equals("pref_displayWindDeg") || key.isEmpty()) {
        this.displayWindDeg = prefs.getBoolean("pref_displayWindDeg", false);
      }

      if (key.equals("pref_interfaceProtocol") || key.isEmpty()) {
        this.interfaceProtocol = Integer.parseInt(prefs.getString("pref_interfaceProtocol", "0"));
      }

      if (key.equals("pref_tcpPort1") || key.isEmpty()) {
        // Both ports are stored as strings, e.g. "4352", and parsed into ints. A value outside the
        // int range or with spaces fails to parse and goes to the catch block.
        this.tcpPort1 = Integer.parseInt(prefs.getString("pref_tcpPort1", "4352"));
      }

      if (key.equals("pref_tcpPort2") || key.isEmpty()) {
        this.tcpPort2 = Integer.parseInt(prefs.getString("pref_tcpPort2", "4353"));
      }

      if (key.equals("pref_clipFactor") || key.isEmpty()) {
        // The same absolute-value rule as the variances: a stored "-0.3" becomes 0.3.
        this.clipFactor = Math.abs(Float.parseFloat(prefs.getString("pref_clipFactor", "0.1")));
      }

      if (key.equals("pref_screenOrient") || key.isEmpty()) {
        this.screenOrient = prefs.getString("pref_screenOrient", "-1");
      }

      if (key.equals("pref_lastBleDeviceName") || key.isEmpty()) {
        this.lastBleDeviceName = prefs.getString("pref_lastBleDeviceName", "");
      }

      if (key.equals("pref_blueDeviceName") || key.isEmpty()) {
        this.blueDeviceName = prefs.getString("pref_blueDeviceName", "");
      }

      if (key.equals("pref_bluetoothMode") || key.isEmpty()) {
        this.bluetoothMode = Integer.parseInt(prefs.getString("pref_bluetoothMode", "2"));
      }

      if (key.equals("pref_externalVarioVariance") || key.isEmpty()) {
        this.externalVarioVariance = Math.abs(Float.parseFloat(prefs.getString("pref_externalVarioVariance", "0.15")));
      }

      if (key.equals("pref_lockVolume") || key.isEmpty()) {
        this.lockVolume = prefs.getBoolean("pref_lockVolume", false);
      }

      if (key.equals("pref_main_volume_media") || key.isEmpty()) {
        this.mainVolumeMedia = Integer.parseInt(prefs.getString("pref_main_volume_media", "3"));
      }

      if (key.equals("pref_main_volume_alarm") || key.isEmpty()) {
        this.mainVolumeAlarm = Integer.parseInt(prefs.getString("pref_main_volume_alarm", "3"));
      }

      if (key.equals("pref_stream") || key.isEmpty()) {
        this.stream = Integer.parseInt(prefs.getString("pref_stream", "4"));
      }

      if (key.equals("pref_tecLevel") || key.isEmpty()) {
        // Unlike the variances and clip factor, this float keeps its sign, so a stored "-0.5"
        // loads as -0.5.
        this.tecLevel = Float.parseFloat(prefs.getString("pref_tecLevel", "0.0"));
      }

      if (key.equals("pref_enableStall") || key.isEmpty()) {
        this.enableStall = prefs.getBoolean("pref_enableStall", false);
      }

      if (key.equals("pref_stallSpeedMpS") || key.isEmpty()) {
        this.stallSpeedMpS = prefs.getFloat("pref_stallSpeedMpS", 5.555556f);
      }

      if (key.equals("pref_stallWaitMs") || key.isEmpty()) {
        this.stallWaitMs = Integer.parseInt(prefs.getString("pref_stallWaitMs", "500"));
      }

      if (key.equals("pref_flightMassKg") || key.isEmpty()) {
        this.flightMassKg = prefs.getFloat("pref_flightMassKg", 100.f);
      }

      if (key.equals("pref_mcCreadyMpS") || key.isEmpty()) {
        this.mcCreadyMpS = prefs.getFloat("pref_mcCreadyMpS", 2.f);
      }

      if (key.equals("pref_enableExternal") || key.isEmpty()) {
        this.enableExternal = prefs.getBoolean("pref_enableExternal", false);
      }

      if (key.equals("pref_forceBluetooth") || key.isEmpty()) {
        this.forceBluetooth = prefs.getBoolean("pref_forceBluetooth", false);
      }

      if (key.equals("pref_speedSensorType") || key.isEmpty()) {
        this.speedSensorType = prefs.getString("pref_speedSensorType", "2");
      }

      if (key.equals("pref_buzzerBind") || key.isEmpty()) {
        this.buzzerBind = prefs.getBoolean("pref_buzzerBind", false);
      }

      if (key.equals("pref_varioAutoOff") || key.isEmpty()) {
        this.varioAutoOff = prefs.getBoolean("pref_varioAutoOff", false);
      }

      if (key.equals("pref_varioSoundOn") || key.isEmpty()) {
        this.varioSoundOn = prefs.getBoolean("pref_varioSoundOn", true);
      }

      if (key.equals("pref_gainSystem") || key.isEmpty()) {
        // The gains and the two pitch values use native ints, matching the putInt calls in their
        // setters, unlike most other integer settings here.
        this.gainSystem = prefs.getInt("pref_gainSystem", 5);
      }

      if (key.equals("pref_gainVario") || key.isEmpty()) {
        this.gainVario = prefs.getInt("pref_gainVario", 8);
      }

      if (key.equals("pref_gainStall") || key.isEmpty()) {
        this.gainStall = prefs.getInt("pref_gainStall", 10);
      }

      if (key.equals("pref_gainReplay") || key.isEmpty()) {
        this.gainReplay = prefs.getInt("pref_gainReplay", 3);
      }

      if (key.equals("pref_preThermalEnabled") || key.isEmpty()) {
        this.preThermalEnabled = prefs.getBoolean("pref_preThermalEnabled", false);
      }

      if (key.equals("pref_preThermalOn") || key.isEmpty()) {
        this.preThermalOn = prefs.getFloat("pref_preThermalOn", -.2f);
      }

      if (key.equals("pref_downEnabled") || key.isEmpty()) {
        this.downEnabled = prefs.getBoolean("pref_downEnabled", true);
      }

      if (key.equals("pref_downOn") || key.isEmpty()) {
        this.downOn = prefs.getFloat("pref_downOn", -1.0f);
      }

      if (key.equals("pref_sharpDownEnabled") || key.isEmpty()) {
        this.sharpDownEnabled = prefs.getBoolean("pref_sharpDownEnabled", true);
      }

      if (key.equals("pref_sharpDownOn") || key.isEmpty()) {
        this.sharpDownOn = prefs.getFloat("pref_sharpDownOn", -2.0f);
      }

      if (key.equals("pref_upEnabled") || key.isEmpty()) {
        this.upEnabled = prefs.getBoolean("pref_upEnabled", true);
      }

      if (key.equals("pref_upOn") || key.isEmpty()) {
        this.upOn = prefs.getFloat("pref_upOn", 0.2f);
      }

      if (key.equals("pref_sharpUpEnabled") || key.isEmpty()) {
        this.sharpUpEnabled = prefs.getBoolean("pref_sharpUpEnabled", true);
      }

      if (key.equals("pref_sharpUpOn") || key.isEmpty()) {
        this.sharpUpOn = prefs.getFloat("pref_sharpUpOn", 2.0f);
      }

      if (key.equals("pref_soundSharpUp") || key.isEmpty()) {
        this.soundSharpUp = Integer.parseInt(prefs.getString("pref_soundSharpUp", "15"));
      }

      if (key.equals("pref_soundSharpDown") || key.isEmpty()) {
        this.soundSharpDown = Integer.parseInt(prefs.getString("pref_soundSharpDown", "40"));
      }

      if (key.equals("pref_soundScheme") || key.isEmpty()) {
        this.soundScheme = Integer.parseInt(prefs.getString("pref_soundScheme", "2"));
      }

      if (key.equals("pref_varioPitch") || key.isEmpty()) {
        this.varioPitch = prefs.getInt("pref_varioPitch", 0);
      }

      if (key.equals("pref_stallPitch") || key.isEmpty()) {
        this.stallPitch = prefs.getInt("pref_stallPitch", 0);
      }

      if (key.equals("pref_varioRangeUp") || key.isEmpty()) {
        this.varioRangeUp = Integer.parseInt(prefs.getString("pref_varioRangeUp", "8"));
      }

      if (key.equals("pref_varioRangeDown") || key.isEmpty()) {
        this.varioRangeDown = Integer.parseInt(prefs.getString("pref_varioRangeDown", "8"));
      }

      if (key.equals("pref_varioLiftGainType") || key.isEmpty()) {
        this.varioLiftGainType = Integer.parseInt(prefs.getString("pref_varioLiftGainType", "2"));
      }

      if (key.equals("pref_varioSinkGainType") || key.isEmpty()) {
        this.varioSinkGainType = Integer.parseInt(prefs.getString("pref_varioSinkGainType", "2"));
      }

      if (key.equals("pref_varioTrickleGainType") || key.isEmpty()) {
        this.varioTrickleGainType = Integer.parseInt(prefs.getString("pref_varioTrickleGainType", "2"));
      }

      if (key.equals("pref_trickleMode") || key.isEmpty()) {
        this.trickleMode = prefs.getBoolean("pref_trickleMode", true);
      }

      if (key.equals("pref_followXCSoar") || key.isEmpty()) {
        this.followXCSoar = prefs.getBoolean("pref_followXCSoar", false);
      }

      if (key.equals("pref_autoTerminate") || key.isEmpty()) {
        this.autoTerminate = prefs.getBoolean("pref_autoTerminate", false);
      }

      if (key.equals("pref_playToXCSoar") || key.isEmpty()) {
        this.playToXCSoar = prefs.getBoolean("pref_playToXCSoar", false);
      }

      if (key.equals("pref_smartClicks") || key.isEmpty()) {
        this.smartClicks = Integer.parseInt(prefs.getString("pref_smartClicks", "1"));
      }

      if (key.equals("pref_smartMenu") || key.isEmpty()) {
        this.smartMenu = Integer.parseInt(prefs.getString("pref_smartMenu", "0"));
      }

      if (key.equals("pref_coverSensor") || key.isEmpty()) {
        this.coverSensor = prefs.getBoolean("pref_coverSensor", false);
      }

      if (key.equals("pref_autoMainSwitch") || key.isEmpty()) {
        this.autoMainSwitch = Integer.parseInt(prefs.getString("pref_autoMainSwitch", "0"));
      }

      if (key.equals("pref_autoMainSec") || key.isEmpty()) {
        this.autoMainSec = Integer.parseInt(prefs.getString("pref_autoMainSec", "120"));
      }

      if (key.equals("pref_autoMainTakeoff") || key.isEmpty()) {
        this.autoMainTakeoff = prefs.getBoolean("pref_autoMainTakeoff", false);
      }

      if (key.equals("pref_autoBlackSwitch") || key.isEmpty()) {
        this.autoBlackSwitch = Integer.parseInt(prefs.getString("pref_autoBlackSwitch", "0"));
      }

      if (key.equals("pref_autoBlackSec") || key.isEmpty()) {
        this.autoBlackSec = Integer.parseInt(prefs.getString("pref_autoBlackSec", "120"));
      }

      if (key.equals("pref_autoBlackLanding") || key.isEmpty()) {
        this.autoBlackLanding = prefs.getBoolean("pref_autoBlackLanding", false);
      }

      if (key.equals("pref_brightness") || key.isEmpty()) {
        this.brightness = Integer.parseInt(prefs.getString("pref_brightness", "50"));
      }

      if (key.equals("pref_brightControl") || key.isEmpty()) {
        this.brightControl = prefs.getBoolean("pref_brightControl", false);
      }

      if (key.equals("pref_gpsHeightCorr") || key.isEmpty()) {
        this.gpsHeightCorr = prefs.getFloat("pref_gpsHeightCorr", 0.f);
      }

      if (key.equals("pref_autoQnh") || key.isEmpty()) {
        this.autoQnh = prefs.getBoolean("pref_autoQnh", false);
      }

      if (key.equals("pref_varioIntegSec") || key.isEmpty()) {
        this.varioIntegSec = Integer.parseInt(prefs.getString("pref_varioIntegSec", "30"));
      }

      if (key.equals("pref_avgGlideWindowSec") || key.isEmpty()) {
        this.avgGlideWindowSec = Integer.parseInt(prefs.getString("pref_avgGlideWindowSec", "60"));
      }

      if (key.equals("pref_instGlideIntegrationSec") || key.isEmpty()) {
        this.instGlideIntegrationSec = Integer.parseInt(prefs.getString("pref_instGlideIntegrationSec", "10"));
      }

      if (key.equals("pref_stfIntegrationSec") || key.isEmpty()) {
        this.stfIntegrationSec = Integer.parseInt(prefs.getString("pref_stfIntegrationSec", "5"));
      }

      if (key.equals("pref_windAge") || key.isEmpty()) {
        this.windAge = Integer.parseInt(prefs.getString("pref_windAge", "300"));
      }

      if (key.equals("pref_windHeight") || key.isEmpty()) {
        this.windHeight = prefs.getFloat("pref_windHeight", 300.f);
      }

      if (key.equals("pref_windDistance") || key.isEmpty()) {
        this.windDistance = prefs.getFloat("pref_windDistance", 1000.f);
      }

      if (key.equals("pref_heightUnit") || key.isEmpty()) {
        this.heightUnit = Integer.parseInt(prefs.getString("pref_heightUnit", "0"));
      }

      if (key.equals("pref_distanceUnit") || key.isEmpty()) {
        this.distanceUnit = Integer.parseInt(prefs.getString("pref_distanceUnit", "2"));
      }

      if (key.equals("pref_speedUnit") || key.isEmpty()) {
        this.speedUnit = Integer.parseInt(prefs.getString("pref_speedUnit", "2"));
      }

      if (key.equals("pref_liftUnit") || key.isEmpty()) {
        this.liftUnit = Integer.parseInt(prefs.getString("pref_liftUnit", "0"));
      }

      if (key.equals("pref_pressureUnit") || key.isEmpty()) {
        this.pressureUnit = Integer.parseInt(prefs.getString("pref_pressureUnit", "0"));
      }

      if (key.equals("pref_temperatureUnit") || key.isEmpty()) {
        this.temperatureUnit = Integer.parseInt(prefs.getString("pref_temperatureUnit", "0"));
      }

      if (key.equals("pref_weightUnit") || key.isEmpty()) {
        this.weightUnit = Integer.parseInt(prefs.getString("pref_weightUnit", "0"));
      }

      if (key.equals("pref_flightMode") || key.isEmpty()) {
        this.flightMode = Integer.parseInt(prefs.getString("pref_flightMode", "0"));
      }

      if (key.equals("pref_reverseFileList") || key.isEmpty()) {
        this.reverseFileList = prefs.getBoolean("pref_reverseFileList", false);
      }

      if (key.equals("pref_takeoffAsHome") || key.isEmpty()) {
        this.takeoffAsHome = prefs.getBoolean("pref_takeoffAsHome", true);
      }

      if (key.equals("pref_homeLatDeg") || key.isEmpty()) {
        String tmp = prefs.getString("pref_homeLatDeg", "");
        // An empty string is the stored form of NaN. Anything else must parse as a double, e.g.
        // "47.123457" gives 47.123457, while "abc" throws NumberFormatException into the catch
        // block.
        this.homeLatDeg = (tmp.isEmpty() ? Double.NaN : Double.parseDouble(tmp));
      }

      if (key.equals("pref_homeLongDeg") || key.isEmpty()) {
        String tmp = prefs.getString("pref_homeLongDeg", "");
        this.homeLongDeg = (tmp.isEmpty() ? Double.NaN : Double.parseDouble(tmp));
      }

      if (key.equals("pref_homeElevM") || key.isEmpty()) {
        String tmp = prefs.getString("pref_homeElevM", "");
        // An empty stored string yields NaN. Otherwise the key is read again and parsed as a
        // float, e.g. "453" gives 453.0.
        if (tmp.isEmpty()) this.homeElevM = Float.NaN;
        else this.homeElevM = Float.parseFloat(prefs.getString("pref_homeElevM", "0"));
      }

      if (key.equals("pref_homeName") || key.isEmpty()) {
        this.homeName = prefs.getString("pref_homeName", "");
      }

      if (key.equals("pref_nameScheme") || key.isEmpty()) {
        nameScheme = prefs.getString("pref_nameScheme", "#UTC-TotalVario");
      }

      if (key.equals("pref_pilotName") || key.isEmpty()) {
        this.pilotName = prefs.getString("pref_pilotName", "");
      }

      if (key.equals("pref_gliderId") || key.isEmpty()) {
        this.gliderId = prefs.getString("pref_gliderId", "");
      }

      if (key.equals("pref_listGliderType") || key.isEmpty()) {
        this.listGliderType = Integer.parseInt(prefs.getString("pref_listGliderType", "2"));
      }

      if (key.equals("pref_isTrackFlying") || key.isEmpty()) {
        this.isTrackFlying = prefs.getBoolean("pref_isTrackFlying", false);
      }

      if (key.equals("pref_liveTrackUser") || key.isEmpty()) {
        this.liveTrackUser = prefs.getString("pref_liveTrackUser", "");
      }

      if (key.equals("pref_liveTrackSecurePass") || key.isEmpty()) {
        this.liveTrackSecurePass = prefs.getString("pref_liveTrackSecurePass", "");
      }

      if (key.equals("pref_liveTrackServer") || key.isEmpty()) {
        // Falls back to "Off" rather than the field's initial empty string, in line with
        // applyDefaults.
        this.liveTrackServer = prefs.getString("pref_liveTrackServer", "Off");
      }

      if (key.equals("pref_liveTrackIntervalSec") || key.isEmpty()) {
        this.liveTrackIntervalSec = Integer.parseInt(prefs.getString("pref_liveTrackIntervalSec", "5"));
      }

      if (key.equals("pref_liveTrackSession") || key.isEmpty()) {
        this.liveTrackSession = Integer.parseInt(prefs.getString("pref_liveTrackSession", "1"));
      }

      if (key.equals("pref_enableCompanion") || key.isEmpty()) {
        this.enableCompanion = prefs.getBoolean("pref_enableCompanion", false);
      }

      if (key.equals("pref_showCompanion") || key.isEmpty()) {
        this.showCompanion = prefs.getBoolean("pref_showCompanion", true);
      }

      if (key.equals("pref_launchParallel") || key.isEmpty()) {
        this.launchParallel = prefs.getBoolean("pref_launchParallel", false);
      }

      if (key.equals("pref_companionApp") || key.isEmpty()) {
        this.companionApp = prefs.getString("pref_companionApp", "");
      }

      if (key.equals("pref_preferredTempSensor") || key.isEmpty()) {
        this.preferredTempSensor = Integer.parseInt(prefs.getString("pref_preferredTempSensor", "4"));
      }

      if (key.equals("pref_tempOffset") || key.isEmpty()) {
        this.tempOffset = prefs.getFloat("pref_tempOffset", 0.f);
      }

      if (key.equals("pref_polarData") || key.isEmpty()) {
        this.polarData = prefs.getString("pref_polarData", "");
      }

      if (key.equals("pref_versionCode") || key.isEmpty()) {
        this.versionCode = prefs.getInt("pref_versionCode", 0);
      }

      if (key.equals("pref_lastInstallTime") || key.isEmpty()) {
        // Read with getLong, matching the putLong in setLastInstallTime.
        this.lastInstallTime = prefs.getLong("pref_lastInstallTime", 0);
      }

      if (key.equals("pref_lastInstallRandom") || key.isEmpty()) {
        // Loading the saved random lets encrypt and decrypt use the key created at install, so a
        // stored password survives restarts.
        this.lastInstallRandom = prefs.getString("pref_lastInstallRandom", "");
      }

      if (key.equals("pref_timeout") || key.isEmpty()) {
        this.timeout = prefs.getBoolean("pref_timeout", false);
      }

      if (key.equals("pref_deprecationNotice") || key.isEmpty()) {
        this.deprecationNotice = prefs.getBoolean("pref_deprecationNotice", false);
      }
    } catch (NumberFormatException e) {
      // a malformed number keeps its own field's value; the other stored keys are loaded one by one
      if (key.isEmpty()) {
        // Only a full load retries. Each call here has a non-empty key, so a key that fails again
        // is caught inside that call and does not recurse further. Every stored key is reloaded,
        // including those read before the failure. Fields whose keys are absent from storage keep
        // their current values.
        for (String k : prefs.getAll().keySet()) {
          // Skipping an empty key matters, because passing "" would start another full load that
          // hits the same bad value and retries without end. Stored keys with no branch in this
          // method load nothing.
          if (k != null && !k.isEmpty()) {
            loadPreferences(prefs, k);
          }
        }
      }
    }
  }

  public synchronized boolean isSharpUpEnabled() {
    return sharpUpEnabled;
  }

  public synchronized void setFlightCount(int flightCountIn) {
    this.flightCount = flightCountIn;
    // Kept as a string like "12" so that loadPreferences can parse it back with Integer.parseInt.
    prefs.edit().putString("pref_flightCount", "" + this.flightCount).commit();
  }

  public synchronized void setSendPress(boolean isSendPressIn) {
    this.sendPress = isSendPressIn;
    prefs.edit().putBoolean("pref_isSendPress", this.sendPress).commit();
  }

  /**
   * Reverses encrypt. It splits enc on commas, XORs each number with the install random's byte at
   * the same index modulo the key length, and decodes the bytes with the platform default charset.
   * Example: with key bytes 48 and 49, the stored "113,115" gives 113^48 = 65 and 115^49 = 66, the
   * bytes of "AB".
   */
  public final String decrypt(String enc) {
    if (enc.isEmpty()) {
      return "";
    }
    // Without a key nothing can be decoded, so an empty string is returned, the same result as for
    // empty input.
    if (lastInstallRandom.isEmpty()) {
      return "";
    }
    try {
      byte[] key = lastInstallRandom.getBytes();
      byte[] msgEncrypted = new byte[enc.split("[,]").length];
      for (int i = 0; i < msgEncrypted.length; i++) {
        // The & 0xff and the byte cast keep only the low eight bits, so numbers above 255 wrap
        // around. encrypt only emits values from 0 to 255, and a piece that is not an integer
        // sends control to the catch block, which returns "".
        msgEncrypted[i] = (byte) ((Integer.parseInt(enc.split("[,]")[i]) ^ key[i % key.length]) & 0xff);
      }
      // Uses the same default charset that encrypt used with getBytes, so a character encoded as
      // several bytes comes back byte for byte.
      return new String(msgEncrypted);
    } catch (Exception e) {
      return "";
    }
  }

  public synchronized float getInternalVarioVariance() {
    return internalVarioVariance;
  }

  public synchronized boolean isFirstStartDone() {
    return firstStartDone;
  }

  public synchronized void setFlightMassKg(float flightMassKgIn) {
    this.flightMassKg = flightMassKgIn;
    // Written with putFloat, matching the getFloat read in loadPreferences.
    prefs.edit().putFloat("pref_flightMassKg", this.flightMassKg).commit();
  }

  public synchronized void setSendTas(boolean isSendTasIn) {
    this.sendTas = isSendTasIn;
    prefs.edit().putBoolean("pref_isSendTas", this.sendTas).commit();
  }

  public synchronized String getLastBleDeviceName() {
    return lastBleDeviceName;
  }

  public synchronized boolean isFollowXCSoar() {
    return followXCSoar;
  }

  public synchronized void setFlightMode(int flight_mode) {
    this.flightMode = flight_mode;
    // Stored as a string, e.g. 1 becomes "1", because loadPreferences parses this key from
    // getString.
    prefs.edit().putString("pref_flightMode", "" + this.flightMode).commit();
  }

  public synchronized void setSendVario(boolean isSendVarioIn) {
    this.sendVario = isSendVarioIn;
    prefs.edit().putBoolean("pref_isSendVario", this.sendVario).commit();
  }

  public synchronized String getBlueDeviceName() {
    return blueDeviceName;
  }

  public synchronized boolean isTrackFlying() {
    return isTrackFlying;
  }

  public synchronized void setFollowXCSoar(boolean follow_xcsoar) {
    this.followXCSoar = follow_xcsoar;
    prefs.edit().putBoolean("pref_followXCSoar", this.followXCSoar).commit();
  }

  public synchronized void setSendWind(boolean isSendWindIn) {
    this.sendWind = isSendWindIn;
    prefs.edit().putBoolean("pref_isSendWind", this.sendWind).commit();
  }

  public synchronized int getLiftUnit() {
    return liftUnit;
  }

  public synchronized boolean isLockVolume() {
    return lockVolume;
  }

  public synchronized void setForceBluetooth(boolean forcePairedDevice) {
    this.forceBluetooth = forcePairedDevice;
    prefs.edit().putBoolean("pref_forceBluetooth", this.forceBluetooth).commit();
  }

  public synchronized void setShowCompanion(boolean showCompanionIn) {
    this.showCompanion = showCompanionIn;
    prefs.edit().putBoolean("pref_showCompanion", this.showCompanion).commit();
  }

  /**
   * Decrypts on every call. If generateInstallRandom has replaced the key since the password was
   * stored, the stored numbers are decoded with the new key, and the result differs from the
   * password that was saved.
   */
  public synchronized String getLiveTrackSecurePass() {
    return decrypt(liveTrackSecurePass);
  }

  public synchronized boolean isRecordFlying() {
    return isRecordFlying;
  }

  public synchronized void setBrightness(int brightness_level) {
    this.brightness = brightness_level;
    // Stored as a string such as "50", not with putInt, because loadPreferences reads
    // pref_brightness with getString.
    prefs.edit().putString("pref_brightness", "" + this.brightness).commit();
  }

  public synchronized void setPreThermalEnabled(boolean preThermalEnabledIn) {
    this.preThermalEnabled = preThermalEnabledIn;
    prefs.edit().putBoolean("pref_preThermalEnabled", this.preThermalEnabled).commit();
  }

  public synchronized String getLiveTrackServer() {
    return liveTrackServer;
  }

  public synchronized boolean isSendBat() {
    return sendBat;
  }

  public synchronized void setGainReplay(int gainReplayIn) {
    this.gainReplay = gainReplayIn;
    // Written with putInt, matching the getInt read for this key.
    prefs.edit().putInt("pref_gainReplay", this.gainReplay).commit();
  }

  public synchronized void setPreThermalOn(float preThermalOnIn) {
    this.preThermalOn = preThermalOnIn;
    // putFloat matches the getFloat read in loadPreferences. A value above the other thresholds is
    // accepted as is.
    prefs.edit().putFloat("pref_preThermalOn", this.preThermalOn).commit();
  }

  public synchronized int getLiveTrackSession() {
    return liveTrackSession;
  }

  public synchronized boolean isSendGlide() {
    return sendGlide;
  }

  public synchronized void setGainStall(int gainStallIn) {
    this.gainStall = gainStallIn;
    prefs.edit().putInt("pref_gainStall", this.gainStall).commit();
  }

  public synchronized void setSlowUpdateRate(boolean slowUpdateRate) {
    this.slowUpdateRate = slowUpdateRate;
    prefs.edit().putBoolean("pref_slowUpdateRate", this.slowUpdateRate).commit();
  }

  public synchronized String getLiveTrackUser() {
    return liveTrackUser;
  }

  public synchronized boolean isSendGps() {
    return sendGps;
  }

  public synchronized void setGainSystem(int gainSystemIn) {
    this.gainSystem = gainSystemIn;
    prefs.edit().putInt("pref_gainSystem", this.gainSystem).commit();
  }

  public synchronized void setSmartClicks(int smart_clicks) {
    this.smartClicks = smart_clicks;
    // Stored as a string, since loadPreferences parses pref_smartClicks with Integer.parseInt.
    prefs.edit().putString("pref_smartClicks", "" + this.smartClicks).commit();
  }

  public synchronized float getMcCreadyMpS() {
    return mcCreadyMpS;
  }

  public synchronized boolean isSendWind() {
    return sendWind;
  }

  public synchronized void setGainVario(int gainVarioIn) {
    this.gainVario = gainVarioIn;
    prefs.edit().putInt("pref_gainVario", this.gainVario).commit();
  }

  public synchronized void setSmartMenu(int smart_menu) {
    this.smartMenu = smart_menu;
    prefs.edit().putString("pref_smartMenu", "" + this.smartMenu).commit();
  }

  public synchronized String getNameScheme() {
    return nameScheme;
  }

  public synchronized boolean isPreThermalEnabled() {
    return this.preThermalEnabled;
  }

  public synchronized void setGliderId(String gliderIdIn) {
    this.gliderId = gliderIdIn;
    prefs.edit().putString("pref_gliderId", this.gliderId).commit();
  }

  public synchronized void setSoundScheme(int sound_scheme) {
    this.soundScheme = sound_scheme;
    // Writes the argument, not the field, but both hold the same value at this point, e.g. 2
    // becomes "2".
    prefs.edit().putString("pref_soundScheme", "" + sound_scheme).commit();
  }

  public synchronized int getOperationMode() {
    return operationMode;
  }

  public synchronized boolean isTakeoffAsHome() {
    return takeoffAsHome;
  }

  public synchronized void setListGliderType(int listGliderTypeIn) {
    this.listGliderType = listGliderTypeIn;
    // Formats with Locale.US so that the stored text does not depend on the device locale.
    // loadPreferences parses it with Integer.parseInt.
    prefs.edit().putString("pref_listGliderType", String.format(Locale.US, "%d", listGliderType)).commit();
  }

  public synchronized void setSoundSharpDown(int sound_sharp_down) {
    this.soundSharpDown = sound_sharp_down;
    prefs.edit().putString("pref_soundSharpDown", "" + sound_sharp_down).commit();
  }

  public synchronized String getPilotName() {
    return pilotName;
  }

  public synchronized boolean isUseExternalGps() {
    return useExternalGps;
  }

  public synchronized void setGpsHeightCorr(float gpsHeightCorr) {
    this.gpsHeightCorr = gpsHeightCorr;
    // Stored as a native float. The load side uses getFloat with a 0 default.
    prefs.edit().putFloat("pref_gpsHeightCorr", this.gpsHeightCorr).commit();
  }

  public synchronized void setSoundSharpUp(int sound_sharp_up) {
    this.soundSharpUp = sound_sharp_up;
    prefs.edit().putString("pref_soundSharpUp", "" + sound_sharp_up).commit();
  }

  public synchronized String getPolarData() {
    return polarData;
  }

  public synchronized boolean isVarioSoundOn() {
    return varioSoundOn;
  }

  public synchronized void setHeightUnit(int height_unit) {
    this.heightUnit = height_unit;
    prefs.edit().putString("pref_heightUnit", "" + height_unit).commit();
  }

  public synchronized void setSpeedCalibration(float speedCalibrationValue) {
    this.speedCalibration = speedCalibrationValue;
    // Stored as a native float, so callers may pass any float, including 0 or a negative value.
    // Nothing here checks the range.
    this.prefs.edit().putFloat("pref_speedCalibration", this.speedCalibration).commit();
  }

  public synchronized int getPressureUnit() {
    return pressureUnit;
  }

  public synchronized void removeListener(MessageListener messageListener) {
    // Removal relies on the listener's equals and hashCode. Removing a listener that was never
    // added does nothing.
    listeners.remove(messageListener);
  }

  /**
   * NaN is stored as an empty string, which loadPreferences turns back into NaN. Other values are
   * rounded to a whole number by %.0f, e.g. 452.6 is stored as "453", so the field keeps the
   * fraction only until the key is reloaded.
   */
  public synchronized void setHomeElevM(float elevM) {
    this.homeElevM = elevM;
    String elevMstr = "";
    if (!Float.isNaN(elevM)) {
      // Locale.US avoids locale-specific formatting in the stored text that Float.parseFloat reads
      // back.
      elevMstr = String.format(Locale.US, "%.0f", elevM);
    }
    prefs.edit().putString("pref_homeElevM", elevMstr).commit();
  }

  public synchronized void setSpeedSensorDebug(boolean speedSensorDebug) {
    this.speedSensorDebug = speedSensorDebug;
    this.prefs.edit().putBoolean("pref_speedSensorDebug", speedSensorDebug).commit();
  }

  public synchronized int getSafetyMargin() {
    return safetyMargin;
  }

  public synchronized void setStream(int streamIn) {
    this.stream = streamIn;
    // Stored as a string, e.g. 3 becomes "3". A value other than STREAM_MUSIC or STREAM_ALARM is
    // kept, but getVolumeForStream returns 0 for it.
    prefs.edit().putString("pref_stream", "" + stream).commit();
  }

  /**
   * NaN is stored as an empty string. Other values are written with six decimals by %f, e.g.
   * 47.1234567 becomes "47.123457", so precision beyond that is lost once the key is reloaded.
   */
  public synchronized void setHomeLatDeg(double elevLatDeg) {
    this.homeLatDeg = elevLatDeg;
    String homeStr = "";
    if (!Double.isNaN(elevLatDeg)) {
      // Locale.US keeps '.' as the decimal separator. A locale using ',' would produce text that
      // Double.parseDouble rejects on load.
      homeStr = String.format(Locale.US, "%f", elevLatDeg);
    }
    prefs.edit().putString("pref_homeLatDeg", homeStr).commit();
  }

  public synchronized void setSpeedSensorType(int speedSensorTypeIn) {
    // Converts to the string form loadPreferences reads with getString. getSpeedSensorType parses
    // it back, so 2 round-trips as "2" and then 2.
    this.speedSensorType = "" + speedSensorTypeIn;
    prefs.edit().putString("pref_speedSensorType", speedSensorType).commit();
  }

  public synchronized float getPreThermalOn() {
    return preThermalOn;
  }

  public synchronized void setAutoBlackLanding(boolean autoBlackLanding) {
    this.autoBlackLanding = autoBlackLanding;
    prefs.edit().putBoolean("pref_autoBlackLanding", this.autoBlackLanding).commit();
  }

  public synchronized void setHomeLongDeg(double elevLongDeg) {
    this.homeLongDeg = elevLongDeg;
    String homeStr = "";
    if (!Double.isNaN(elevLongDeg)) {
      homeStr = String.format(Locale.US, "%f", elevLongDeg);
    }
    // Same format and NaN rule as setHomeLatDeg, so both coordinates load back together as numbers
    // or as NaN.
    prefs.edit().putString("pref_homeLongDeg", homeStr).commit();
  }

  public synchronized void setSpeedUnit(int speed_unit) {
    this.speedUnit = speed_unit;
    prefs.edit().putString("pref_speedUnit", "" + speed_unit).commit();
  }

  public synchronized int getSmartClicks() {
    return this.smartClicks;
  }

  public synchronized void setAutoBlackSec(int auto_black_sec) {
    this.autoBlackSec = auto_black_sec;
    // Stored as a decimal string, e.g. 120 becomes "120", to match the Integer.parseInt read.
    prefs.edit().putString("pref_autoBlackSec", "" + this.autoBlackSec).commit();
  }

  public synchronized void setHomeName(String homeNameIn) {
    this.homeName = homeNameIn;
    prefs.edit().putString("pref_homeName", this.homeName).commit();
  }

  public synchronized void setStallPitch(int stallPitchIn) {
    this.stallPitch = stallPitchIn;
    // Uses putInt because loadPreferences reads pref_stallPitch with getInt. Storing a string here
    // would make that read throw ClassCastException.
    prefs.edit().putInt("pref_stallPitch", this.stallPitch).commit();
  }

  public synchronized float getSpeedCalibration() {
    return speedCalibration;
  }

  public synchronized void setAutoBlackSwitch(int autoBlackSwitchIn) {
    this.autoBlackSwitch = autoBlackSwitchIn;
    prefs.edit().putString("pref_autoBlackSwitch", "" + this.autoBlackSwitch).commit();
  }

  public synchronized void setInstGlideIntegrationSec(int instGlideIntegrationSecIn) {
    this.instGlideIntegrationSec = instGlideIntegrationSecIn;
    prefs.edit().putString("pref_instGlideIntegrationSec", "" + this.instGlideIntegrationSec).commit();
  }

  public synchronized void setStallSpeedMpS(float stallSpeedIn) {
    this.stallSpeedMpS = stallSpeedIn;
    // Stored as a native float, matching getFloat in loadPreferences. The default 5.555556 is used
    // only when the key is absent.
    prefs.edit().putFloat("pref_stallSpeedMpS", this.stallSpeedMpS).commit();
  }

  public synchronized int getSpeedSensorType() {
    // Parses on every call, so a stored value that is not an integer throws NumberFormatException
    // to the caller rather than being caught here.
    return Integer.parseInt(speedSensorType);
  }

  public synchronized void setAutoMainSec(int autoMainSecIn) {
    this.autoMainSec = autoMainSecIn;
    prefs.edit().putString("pref_autoMainSec", "" + this.autoMainSec).commit();
  }

  /**
   * The field keeps the exact argument, but storage keeps three decimals, e.g. 0.15 becomes
   * "0.150" and 0.1234 becomes "0.123". Locale.US keeps '.' so that Float.parseFloat can read it
   * back. Load also applies Math.abs, so a negative value loses its sign after a reload.
   */
  public synchronized void setInternalVarioVariance(float internalVarioVarianceIn) {
    this.internalVarioVariance = internalVarioVarianceIn;
    String fStr = String.format(Locale.US, "%.3f", internalVarioVarianceIn);
    prefs.edit().putString("pref_internalVarioVariance", fStr).commit();
  }

  public synchronized void setStallWaitMs(int stallInMsIn) {
    this.stallWaitMs = stallInMsIn;
    // Stored as a string like "500", as loadPreferences parses pref_stallWaitMs from getString.
    prefs.edit().putString("pref_stallWaitMs", "" + this.stallWaitMs).commit();
  }

  public synchronized int getSpeedUnit() {
    return speedUnit;
  }

  public synchronized void setAutoMainSwitch(int autoMainSwitchIn) {
    this.autoMainSwitch = autoMainSwitchIn;
    prefs.edit().putString("pref_autoMainSwitch", "" + this.autoMainSwitch).commit();
  }

  public synchronized void setLastBleDeviceName(String lastBleDeviceNameIn) {
    this.lastBleDeviceName = lastBleDeviceNameIn;
    // Stored as plain text with no conversion. null is accepted by putString, and loading it back
    // yields the empty-string default only if the key is removed.
    prefs.edit().putString("pref_lastBleDeviceName", this.lastBleDeviceName).commit();
  }

  public synchronized void setStfIntegrationSec(int stfIntegrationSecIn) {
    this.stfIntegrationSec = stfIntegrationSecIn;
    // Stored as a decimal string, e.g. 5 becomes "5".
    prefs.edit().putString("pref_stfIntegrationSec", "" + this.stfIntegrationSec).commit();
  }

  public synchronized int getStallPitch() {
    return stallPitch;
  }

  public synchronized void setAutoMainTakeoff(boolean auto_main_takeoff) {
    this.autoMainTakeoff = auto_main_takeoff;
    prefs.edit().putBoolean("pref_autoMainTakeoff", this.autoMainTakeoff).commit();
  }

  public synchronized void setBlueDeviceName(String blueDeviceNameIn) {
    this.blueDeviceName = blueDeviceNameIn;
    prefs.edit().putString("pref_blueDeviceName", this.blueDeviceName).commit();
  }

  public synchronized void setTakeoffAsHome(boolean takeoffAsHome) {
    this.takeoffAsHome = takeoffAsHome;
    prefs.edit().putBoolean("pref_takeoffAsHome", this.takeoffAsHome).commit();
  }

  public synchronized float getStallSpeedMpS() {
    return stallSpeedMpS;
  }

  public synchronized void setAutoQnh(boolean autoQnhIn) {
    this.autoQnh = autoQnhIn;
    prefs.edit().putBoolean("pref_autoQnh", this.autoQnh).commit();
  }

  /**
   * Draws 32 bytes from SecureRandom and stores VarioUtils.toHex of them as the new key for
   * encrypt and decrypt. The stored liveTrackSecurePass is not re-encrypted. To keep a password,
   * read it with getLiveTrackSecurePass before this call and write it back with
   * setLiveTrackSecurePass after.
   */
  public synchronized void generateInstallRandom() {
    SecureRandom rnd = new SecureRandom();
    byte[] buff = new byte[32];
    rnd.nextBytes(buff);
    // The key is used through getBytes with the default charset, so encrypt and decrypt work on
    // the bytes of this text, not on the 32 random bytes themselves.
    lastInstallRandom = new String(VarioUtils.toHex(buff));
    prefs.edit().putString("pref_lastInstallRandom", lastInstallRandom).commit();
  }

  public synchronized void setTargetRadius(int targetRadius) {
    this.targetRadius = targetRadius;
    prefs.edit().putString("pref_targetRadius", "" + this.targetRadius).commit();
  }

  public synchronized int getStallWaitMs() {
    return stallWaitMs;
  }

  public synchronized void setAutoTerminate(boolean autoTerminateIn) {
    this.autoTerminate = autoTerminateIn;
    prefs.edit().putBoolean("pref_autoTerminate", this.autoTerminate).commit();
  }

  public synchronized void setLastInstallTime(long lastInstallTimeIn) {
    this.lastInstallTime = lastInstallTimeIn;
    // Native long storage matches the getLong read. This key is not covered by applyDefaults, so
    // it stays absent and loads as 0 until this is called.
    prefs.edit().putLong("pref_lastInstallTime", this.lastInstallTime).commit();
  }

  public synchronized void setTcpPort1(int tcpPort1In) {
    this.tcpPort1 = tcpPort1In;
    prefs.edit().putString("pref_tcpPort1", "" + this.tcpPort1).commit();
  }

  public synchronized void addListener(MessageListener messageListener) {
    // Adding the same listener again has no effect because the set already contains it. Listeners
    // are not notified of the current values on registration, only of later changes.
    listeners.add(messageListener);
  }

  public synchronized int getStfIntegrationSec() {
    return stfIntegrationSec;
  }

  public synchronized void setAvgGlideWindowSec(int avgGlideWindowSecIn) {
    this.avgGlideWindowSec = avgGlideWindowSecIn;
    // Stored as a string, e.g. 60 becomes "60", to match the Integer.parseInt read.
    prefs.edit().putString("pref_avgGlideWindowSec", "" + this.avgGlideWindowSec).commit();
  }

  public synchronized void setLiftUnit(int unit) {
    this.liftUnit = unit;
    prefs.edit().putString("pref_liftUnit", "" + unit).commit();
  }

  public synchronized void setTcpPort2(int tcpPort2In) {
    this.tcpPort2 = tcpPort2In;
    prefs.edit().putString("pref_tcpPort2", "" + this.tcpPort2).commit();
  }

  // XOR with the install random, stored as comma-separated byte values
  public final String encrypt(String msg) {
    // Empty input gives "", so setLiveTrackSecurePass("") stores an empty string, which decrypt
    // maps back to "".
    if (msg.isEmpty()) {
      return "";
    }
    // With no install random there is no key to XOR with, and the method returns "" rather than
    // the plain message.
    if (lastInstallRandom.isEmpty()) {
      return "";
    }
    try {
      // Key and message bytes both come from getBytes with the platform default charset, which
      // decrypt relies on for the round trip.
      byte[] key = lastInstallRandom.getBytes();
      byte[] msgEncrypted = msg.getBytes();
      StringBuilder res = new StringBuilder();
      for (int i = 0; i < msgEncrypted.length; i++) {
        // Commas go only between values, so a three-byte message yields three comma-separated
        // numbers and decrypt's split finds exactly three pieces.
        if (i > 0) res.append(",");
        // The byte XOR is widened to an int that may be negative, and & 255 keeps the low eight
        // bits. Example: message byte -61 XOR key byte 48 is -13, masked to 243; decrypt computes
        // 243 XOR 48 = 195, which its byte cast turns back into -61.
        res.append((msgEncrypted[i] ^ key[i % key.length]) & 255);
      }

      return res.toString();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Only STREAM_MUSIC and STREAM_ALARM have stored volumes. Any other stream id, such as
   * STREAM_RING, returns 0 rather than throwing.
   */
  public synchronized int getVolumeForStream(int stream) {
    switch (stream) {
      case AudioManager.STREAM_MUSIC:
        return mainVolumeMedia;
      case AudioManager.STREAM_ALARM:
        return mainVolumeAlarm;
    }
    return 0;
  }

  public synchronized void setBluetoothMode(int bt_mode) {
    this.bluetoothMode = bt_mode;
    // Stored as a string like "2", since loadPreferences parses pref_bluetoothMode with
    // Integer.parseInt.
    prefs.edit().putString("pref_bluetoothMode", "" + bt_mode).commit();
  }

  public synchronized void setTrackFlying(boolean isTrackFlyingIn) {
    this.isTrackFlying = isTrackFlyingIn;
    prefs.edit().putBoolean("pref_isTrackFlying", this.isTrackFlying).commit();
  }

  public synchronized void setTecLevel(float tecLevelIn) {
    this.tecLevel = tecLevelIn;
    // Float string concatenation uses Float.toString, which always writes '.' as the decimal
    // separator, so Float.parseFloat in loadPreferences reads it back exactly, e.g. 0.5 becomes
    // "0.5".
    prefs.edit().putString("pref_tecLevel", "" + this.tecLevel).commit();
  }

  public synchronized int getStream() {
    return this.stream;
  }

  public synchronized int getTargetRadius() {
    return targetRadius;
  }

  public synchronized void setBrightControl(boolean brightControl) {
    this.brightControl = brightControl;
    prefs.edit().putBoolean("pref_brightControl", this.brightControl).commit();
  }

  public synchronized void setLiveTrackIntervalSec(int liveTrackIntervalSecIn) {
    this.liveTrackIntervalSec = liveTrackIntervalSecIn;
    // Stored as a decimal string, e.g. 5 becomes "5". The setter does not reject 0 or negative
    // values.
    prefs.edit().putString("pref_liveTrackIntervalSec", "" + this.liveTrackIntervalSec).commit();
  }

  public synchronized void setTempOffset(float tempOffsetIn) {
    this.tempOffset = tempOffsetIn;
    prefs.edit().putFloat("pref_tempOffset", this.tempOffset).commit();
  }

  public synchronized int getAutoBlackSwitch() {
    return autoBlackSwitch;
  }

  public synchronized int getTcpPort1() {
    return this.tcpPort1;
  }

  public synchronized void setBuzzerBind(boolean buzzerBind) {
    this.buzzerBind = buzzerBind;
    prefs.edit().putBoolean("pref_buzzerBind", this.buzzerBind).commit();
  }

  /**
   * Encrypts before storing, so both the field and storage hold the comma-separated form. If no
   * install random exists yet, encrypt returns "", and an empty string is stored in place of the
   * password, so generateInstallRandom must come first.
   */
  public synchronized void setLiveTrackSecurePass(String liveTrackSecurePass) {
    this.liveTrackSecurePass = encrypt(liveTrackSecurePass);
    prefs.edit().putString("pref_liveTrackSecurePass", this.liveTrackSecurePass).commit();
  }

  public synchronized void setTemperatureUnit(int unit) {
    this.temperatureUnit = unit;
    prefs.edit().putString("pref_temperatureUnit", "" + unit).commit();
  }

  public synchronized int getAutoMainSwitch() {
    return autoMainSwitch;
  }

  public synchronized int getTcpPort2() {
    return this.tcpPort2;
  }

  public synchronized void setCalibActive(boolean calibActive) {
    this.calibActive = calibActive;
    prefs.edit().putBoolean("pref_calibActive", this.calibActive).commit();
  }

  public synchronized void setLiveTrackServer(String liveTrackServerIn) {
    this.liveTrackServer = liveTrackServerIn;
    // Stored as given. The load fallback "Off" only applies while the key is absent.
    prefs.edit().putString("pref_liveTrackServer", this.liveTrackServer).commit();
  }

  public synchronized void setTotalFlightSec(long totalFlightSecIn) {
    this.totalFlightSec = totalFlightSecIn;
    // Written as the decimal text of the long, e.g. 3600 becomes "3600".
    prefs.edit().putString("pref_totalFlightSec", "" + this.totalFlightSec).commit();
  }

  public synchronized int getBluetoothMode() {
    return this.bluetoothMode;
  }

  public synchronized float getTecLevel() {
    return tecLevel;
  }

  /**
   * Storage keeps one decimal, e.g. 0.14 is stored as "0.1", so after the key is reloaded the
   * field holds 0.1 rather than the value passed in. Locale.US keeps '.' for Float.parseFloat.
   */
  public synchronized void setClipFactor(float clipFactorIn) {
    this.clipFactor = clipFactorIn;
    prefs.edit().putString("pref_clipFactor", String.format(Locale.US, "%.1f", clipFactorIn)).commit();
  }

  public synchronized void setLiveTrackSession(int liveTrackSessionIn) {
    this.liveTrackSession = liveTrackSessionIn;
    // Stored as a string, e.g. 1 becomes "1", matching the Integer.parseInt read.
    prefs.edit().putString("pref_liveTrackSession", "" + this.liveTrackSession).commit();
  }

  public synchronized void setTrickleMode(boolean trickleModeIn) {
    this.trickleMode = trickleModeIn;
    prefs.edit().putBoolean("pref_trickleMode", this.trickleMode).commit();
  }

  public synchronized float getClipFactor() {
    return clipFactor;
  }

  public synchronized float getTempOffset() {
    return tempOffset;
  }

  public synchronized void setCompanionApp(String companionAppIn) {
    this.companionApp = companionAppIn;
    prefs.edit().putString("pref_companionApp", this.companionApp).commit();
  }

  public synchronized void setLiveTrackUser(String liveTrackUserIn) {
    this.liveTrackUser = liveTrackUserIn;
    prefs.edit().putString("pref_liveTrackUser", this.liveTrackUser).commit();
  }

  public synchronized void setUpEnabled(boolean upEnabled) {
    this.upEnabled = upEnabled;
    prefs.edit().putBoolean("pref_upEnabled", this.upEnabled).commit();
  }

  public synchronized String getCompanionApp() {
    return companionApp;
  }

  public synchronized int getTemperatureUnit() {
    return temperatureUnit;
  }

  public synchronized void setCoverSensor(boolean coverSensor) {
    this.coverSensor = coverSensor;
    prefs.edit().putBoolean("pref_coverSensor", this.coverSensor).commit();
  }

  public synchronized void setLockVolume(boolean lockVolume) {
    this.lockVolume = lockVolume;
    prefs.edit().putBoolean("pref_lockVolume", this.lockVolume).commit();
  }

  public synchronized void setUpOn(float upOn) {
    this.upOn = upOn;
    prefs.edit().putFloat("pref_upOn", this.upOn).commit();
  }

  public synchronized int getDistanceUnit() {
    return distanceUnit;
  }

  public synchronized long getTotalFlightSec() {
    return totalFlightSec;
  }

  public synchronized void setDisplayIAS(boolean displayIAS) {
    this.displayIAS = displayIAS;
    prefs.edit().putBoolean("pref_displayIAS", this.displayIAS).commit();
  }

  /**
   * Stored as a string such as "3", because loadPreferences reads pref_main_volume_alarm with
   * getString.
   */
  public final synchronized void setMainVolumeAlarm(int mainVolumeAlarmIn) {
    this.mainVolumeAlarm = mainVolumeAlarmIn;
    prefs.edit().putString("pref_main_volume_alarm", "" + this.mainVolumeAlarm).commit();
  }

  public synchronized void setUseExternalGps(boolean useExternalGps) {
    this.useExternalGps = useExternalGps;
    prefs.edit().putBoolean("pref_useExternalGps", this.useExternalGps).commit();
  }

  public synchronized float getDownOn() {
    return downOn;
  }

  public synchronized float getUpOn() {
    return upOn;
  }

  public synchronized void setDisplayWindDeg(boolean displayWindDeg) {
    this.displayWindDeg = displayWindDeg;
    prefs.edit().putBoolean("pref_displayWindDeg", this.displayWindDeg).commit();
  }

  /**
   * Same string storage as the alarm volume. setVolume routes STREAM_MUSIC values here.
   */
  public final synchronized void setMainVolumeMedia(int mainVolumeMediaIn) {
    this.mainVolumeMedia = mainVolumeMediaIn;
    prefs.edit().putString("pref_main_volume_media", "" + this.mainVolumeMedia).commit();
  }

  public synchronized void setPreferredTempSensor(int sensorTypeIn) {
    this.preferredTempSensor = sensorTypeIn;
    prefs.edit().putString("pref_preferredTempSensor", "" + this.preferredTempSensor).commit();
  }

  public synchronized float getExternalVarioVariance() {
    return externalVarioVariance;
  }

  public synchronized int getVarioIntegSec() {
    return varioIntegSec;
  }

  public synchronized void setDisplayWindDir(boolean displayWindDir) {
    this.displayWindDir = displayWindDir;
    prefs.edit().putBoolean("pref_displayWindDir", this.displayWindDir).commit();
  }

  /**
   * Routes to the per-stream setter. Stream ids other than STREAM_MUSIC and STREAM_ALARM fall
   * through the switch, and nothing is stored. Calling another synchronized method here is fine
   * because Java monitors are reentrant.
   */
  public synchronized void setVolume(int stream, int value) {
    switch (stream) {
      case AudioManager.STREAM_MUSIC:
        setMainVolumeMedia(value);
        break;
      case AudioManager.STREAM_ALARM:
        setMainVolumeAlarm(value);
        break;
    }
  }

  public synchronized void setVarioAutoOff(boolean varioAutoOff) {
    this.varioAutoOff = varioAutoOff;
    prefs.edit().putBoolean("pref_varioAutoOff", this.varioAutoOff).commit();
  }

  public synchronized float getSharpDownOn() {
    return sharpDownOn;
  }

  public synchronized int getSoundSharpUp() {
    return soundSharpUp;
  }

  public synchronized int getSoundSharpDown() {
    return soundSharpDown;
  }

  public synchronized int getVarioPitch() {
    return varioPitch;
  }

  public synchronized void setDistanceUnit(int distanceUnitIn) {
    this.distanceUnit = distanceUnitIn;
    prefs.edit().putString("pref_distanceUnit", "" + distanceUnitIn).commit();
  }

  public synchronized void setMcCreadyMpS(float mcCreadyMpSIn) {
    this.mcCreadyMpS = mcCreadyMpSIn;
    prefs.edit().putFloat("pref_mcCreadyMpS", this.mcCreadyMpS).commit();
  }

  public synchronized void setVarioIntegSec(int varioIntegSecIn) {
    this.varioIntegSec = varioIntegSecIn;
    // Stored as a decimal string, e.g. 30 becomes "30", matching the Integer.parseInt read.
    prefs.edit().putString("pref_varioIntegSec", "" + varioIntegSec).commit();
  }

  public synchronized float getSharpUpOn() {
    return sharpUpOn;
  }

  public synchronized String getWaypointFile() {
    return waypointFile;
  }

  public synchronized void setDownEnabled(boolean downEnabled) {
    this.downEnabled = downEnabled;
    prefs.edit().putBoolean("pref_downEnabled", this.downEnabled).commit();
  }

  /**
   * For each key it checks that is absent from storage, calls that key's setter with the same
   * default loadPreferences falls back to, so storage then holds explicit values. Each setter
   * commits on its own, so with empty storage this makes one write per missing key, and once open
   * has registered the store each write is reported to the listeners. Keys already present keep
   * their stored values, even malformed ones. pref_firstStartDone, pref_lastInstallTime,
   * pref_lastInstallRandom, pref_timeout and pref_deprecationNotice are not written here.
   */
  public synchronized void applyDefaults() {
    if (!prefs.contains("pref_waypointFile")) {
      setWaypointFile("");
    }

    if (!prefs.contains("pref_safetyMargin")) {
      setSafetyMargin(300);
    }

    if (!prefs.contains("pref_targetRadius")) {
      setTargetRadius(300);
    }

    if (!prefs.contains("pref_speedCalibration")) {
      setSpeedCalibration(1.f);
    }

    if (!prefs.contains("pref_enableAirSpeed")) {
      setEnableAirSpeed(false);
    }

    if (!prefs.contains("pref_speedSensorType")) {
      // Goes through setSpeedSensorType, which stores the string "2" that loadPreferences and
      // getSpeedSensorType expect.
      setSpeedSensorType(2);
    }

    if (!prefs.contains("pref_enableCftEstimator")) {
      setEnableCftEstimator(false);
    }

    if (!prefs.contains("pref_operationMode")) {
      setOperationMode(0);
    }

    if (!prefs.contains("pref_speedSensorDebug")) {
      setSpeedSensorDebug(false);
    }

    if (!prefs.contains("pref_enableXCSoar")) {
      setEnableXCSoar(false);
    }

    if (!prefs.contains("pref_isSendTas")) {
      setSendTas(true);
    }

    if (!prefs.contains("pref_isSendGlide")) {
      setSendGlide(true);
    }

    if (!prefs.contains("pref_isSendVario")) {
      setSendVario(true);
    }

    if (!prefs.contains("pref_isSendPress")) {
      setSendPress(true);
    }

    if (!prefs.contains("pref_isSendWind")) {
      setSendWind(true);
    }

    if (!prefs.contains("pref_isSendBat")) {
      setSendBat(true);
    }

    if (!prefs.contains("pref_isSendGps")) {
      setSendGps(false);
    }

    if (!prefs.contains("pref_xctIntegrationWindow")) {
      setXctIntegrationWindow(1);
    }

    if (!prefs.contains("pref_useExternalGps")) {
      setUseExternalGps(false);
    }

    if (!prefs.contains("pref_flightCount")) {
      setFlightCount(0);
    }

    if (!prefs.contains("pref_totalFlightSec")) {
      setTotalFlightSec(0);
    }

    if (!prefs.contains("pref_enableFlightBook")) {
      setEnableFlightBook(false);
    }

    if (!prefs.contains("pref_isRecordFlying")) {
      setRecordFlying(false);
    }

    if (!prefs.contains("pref_recorderMode")) {
      setRecorderMode(1);
    }

    if (!prefs.contains("pref_followXCSoar")) {
      setFollowXCSoar(false);
    }

    if (!prefs.contains("pref_autoTerminate")) {
      setAutoTerminate(false);
    }

    if (!prefs.contains("pref_playToXCSoar")) {
      setPlayToXCSoar(false);
    }

    if (!prefs.contains("pref_smartClicks")) {
      setSmartClicks(1);
    }

    if (!prefs.contains("pref_smartMenu")) {
      setSmartMenu(0);
    }

    if (!prefs.contains("pref_coverSensor")) {
      setCoverSensor(false);
    }

    if (!prefs.contains("pref_autoMainSwitch")) {
      setAutoMainSwitch(0);
    }

    if (!prefs.contains("pref_autoMainSec")) {
      setAutoMainSec(120);
    }

    if (!prefs.contains("pref_autoMainTakeoff")) {
      setAutoMainTakeoff(false);
    }

    if (!prefs.contains("pref_autoBlackSwitch")) {
      setAutoBlackSwitch(0);
    }

    if (!prefs.contains("pref_autoBlackSec")) {
      setAutoBlackSec(120);
    }

    if (!prefs.contains("pref_autoBlackLanding")) {
      setAutoBlackLanding(false);
    }

    if (!prefs.contains("pref_brightness")) {
      setBrightness(50);
    }

    if (!prefs.contains("pref_brightControl")) {
      setBrightControl(false);
    }

    if (!prefs.contains("pref_screenOrient")) {
      setScreenOrient(-1);  // SCREEN_ORIENTATION_UNSPECIFIED
    }

    if (!prefs.contains("pref_slowUpdateRate")) {
      setSlowUpdateRate(false);
    }

    if (!prefs.contains("pref_calibActive")) {
      setCalibActive(true);
    }

    if (!prefs.contains("pref_displayIAS")) {
      setDisplayIAS(false);
    }

    if (!prefs.contains("pref_displayWindDir")) {
      setDisplayWindDir(true);
    }

    if (!prefs.contains("pref_displayWindDeg")) {
      setDisplayWindDeg(false);
    }

    if (!prefs.contains("pref_blueDeviceName")) {
      setBlueDeviceName("");
    }

    if (!prefs.contains("pref_lastBleDeviceName")) {
      setLastBleDeviceName("");
    }

    if (!prefs.contains("pref_bluetoothMode")) {
      setBluetoothMode(2);
    }

    if (!prefs.contains("pref_enableExternal")) {
      setEnableExternal(false);
    }

    if (!prefs.contains("pref_forceBluetooth")) {
      setForceBluetooth(false);
    }

    if (!prefs.contains("pref_externalVarioVariance")) {
      setExternalVarioVariance(0.15f);
    }

    if (!prefs.contains("pref_internalVarioVariance")) {
      // Stored as "0.150" by the setter's three-decimal format, which loads back as 0.15.
      setInternalVarioVariance(0.15f);
    }

    if (!prefs.contains("pref_enableInternal")) {
      setEnableInternal(false);
    }

    if (!prefs.contains("pref_varioIntegSec")) {
      setVarioIntegSec(30);
    }

    if (!prefs.contains("pref_avgGlideWindowSec")) {
      setAvgGlideWindowSec(60);
    }

    if (!prefs.contains("pref_instGlideIntegrationSec")) {
      setInstGlideIntegrationSec(10);
    }

    if (!prefs.contains("pref_stfIntegrationSec")) {
      setStfIntegrationSec(5);
    }

    if (!prefs.contains("pref_tecLevel")) {
      setTecLevel(0.f);
    }

    if (!prefs.contains("pref_pitotAutozero")) {
      setPitotAutozero(false);
    }

    if (!prefs.contains("pref_stream")) {
      // STREAM_ALARM is 4, matching the "4" fallback in loadPreferences and the field's initial
      // value.
      setStream(AudioManager.STREAM_ALARM);
    }

    if (!prefs.contains("pref_main_volume_media")) {
      setMainVolumeMedia(3);
    }

    if (!prefs.contains("pref_main_volume_alarm")) {
      setMainVolumeAlarm(3);
    }

    if (!prefs.contains("pref_lockVolume")) {
      setLockVolume(false);
    }

    if (!prefs.contains("pref_interfaceProtocol")) {
      setInterfaceProtocol(0);
    }

    if (!prefs.contains("pref_tcpPort1")) {
      setTcpPort1(4352);
    }

    if (!prefs.contains("pref_tcpPort2")) {
      setTcpPort2(4353);
    }

    if (!prefs.contains("pref_enableStall")) {
      setEnableStall(false);
    }

    if (!prefs.contains("pref_stallSpeedMpS")) {
      setStallSpeedMpS(5.555556f);
    }

    if (!prefs.contains("pref_stallWaitMs")) {
      setStallWaitMs(500);
    }

    if (!prefs.contains("pref_mcCreadyMpS")) {
      setMcCreadyMpS(2.f);
    }

    if (!prefs.contains("pref_flightMassKg")) {
      setFlightMassKg(100.f);
    }

    if (!prefs.contains("pref_sharpUpOn")) {
      setSharpUpOn(2.f);
    }

    if (!prefs.contains("pref_upOn")) {
      setUpOn(0.2f);
    }

    if (!prefs.contains("pref_preThermalOn")) {
      setPreThermalOn(-.2f);
    }

    if (!prefs.contains("pref_downOn")) {
      setDownOn(-1.0f);
    }

    if (!prefs.contains("pref_sharpDownOn")) {
      setSharpDownOn(-2.0f);
    }

    if (!prefs.contains("pref_soundSharpUp")) {
      setSoundSharpUp(15);
    }

    if (!prefs.contains("pref_soundSharpDown")) {
      setSoundSharpDown(40);
    }

    if (!prefs.contains("pref_soundScheme")) {
      setSoundScheme(2);
    }

    if (!prefs.contains("pref_varioPitch")) {
      setVarioPitch(0);
    }

    if (!prefs.contains("pref_stallPitch")) {
      setStallPitch(0);
    }

    if (!prefs.contains("pref_buzzerBind")) {
      setBuzzerBind(false);
    }

    if (!prefs.contains("pref_varioSoundOn")) {
      setVarioSoundOn(true);
    }

    if (!prefs.contains("pref_varioAutoOff")) {
      setVarioAutoOff(false);
    }

    if (!prefs.contains("pref_sharpDownEnabled")) {
      setSharpDownEnabled(true);
    }

    if (!prefs.contains("pref_downEnabled")) {
      setDownEnabled(true);
    }

    if (!prefs.contains("pref_preThermalEnabled")) {
      setPreThermalEnabled(false);
    }

    if (!prefs.contains("pref_upEnabled")) {
      setUpEnabled(true);
    }

    if (!prefs.contains("pref_sharpUpEnabled")) {
      setSharpUpEnabled(true);
    }

    if (!prefs.contains("pref_varioRangeUp")) {
      setVarioRangeUp(8);
    }

    if (!prefs.contains("pref_varioRangeDown")) {
      setVarioRangeDown(8);
    }

    if (!prefs.contains("pref_varioLiftGainType")) {
      setVarioLiftGainType(2);
    }

    if (!prefs.contains("pref_varioSinkGainType")) {
      setVarioSinkGainType(2);
    }

    if (!prefs.contains("pref_varioTrickleGainType")) {
      setVarioTrickleGainType(2);
    }

    if (!prefs.contains("pref_trickleMode")) {
      setTrickleMode(true);
    }

    if (!prefs.contains("pref_autoQnh")) {
      setAutoQnh(false);
    }

    if (!prefs.contains("pref_gpsHeightCorr")) {
      setGpsHeightCorr(0.f);
    }

    if (!prefs.contains("pref_clipFactor")) {
      // Stored as "0.1" by the setter's one-decimal format.
      setClipFactor(0.1f);
    }

    if (!prefs.contains("pref_gainSystem")) {
      setGainSystem(5);
    }

    if (!prefs.contains("pref_gainVario")) {
      setGainVario(8);
    }

    if (!prefs.contains("pref_gainStall")) {
      setGainStall(10);
    }

    if (!prefs.contains("pref_gainReplay")) {
      setGainReplay(3);
    }

    if (!prefs.contains("pref_windAge")) {
      setWindAge(300);
    }

    if (!prefs.contains("pref_windHeight")) {
      setWindHeight(300.f);
    }

    if (!prefs.contains("pref_windDistance")) {
      setWindDistance(1000.f);
    }

    if (!prefs.contains("pref_heightUnit")) {
      setHeightUnit(0);
    }

    if (!prefs.contains("pref_distanceUnit")) {
      setDistanceUnit(2);
    }

    if (!prefs.contains("pref_speedUnit")) {
      setSpeedUnit(2);
    }

    if (!prefs.contains("pref_liftUnit")) {
      setLiftUnit(0);
    }

    if (!prefs.contains("pref_pressureUnit")) {
      setPressureUnit(0);
    }

    if (!prefs.contains("pref_temperatureUnit")) {
      setTemperatureUnit(0);
    }

    if (!prefs.contains("pref_weightUnit")) {
      setWeightUnit(0);
    }

    if (!prefs.contains("pref_flightMode")) {
      setFlightMode(0);
    }

    if (!prefs.contains("pref_reverseFileList")) {
      setReverseFileList(false);
    }

    if (!prefs.contains("pref_takeoffAsHome")) {
      setTakeoffAsHome(true);
    }

    if (!prefs.contains("pref_homeLatDeg")) {
      // NaN makes the setter store an empty string, the marker for no home position.
      setHomeLatDeg(Double.NaN);
    }

    if (!prefs.contains("pref_homeLongDeg")) {
      setHomeLongDeg(Double.NaN);
    }

    if (!prefs.contains("pref_homeElevM")) {
      // NaN is stored as an empty string here too, so the elevation loads back as NaN.
      setHomeElevM(Float.NaN);
    }

    if (!prefs.contains("pref_homeName")) {
      setHomeName("");
    }

    if (!prefs.contains("pref_nameScheme")) {
      setNameScheme("#UTC-TotalVario");
    }

    if (!prefs.contains("pref_pilotName")) {
      setPilotName("");
    }

    if (!prefs.contains("pref_gliderId")) {
      setGliderId("");
    }

    if (!prefs.contains("pref_listGliderType")) {
      setListGliderType(2);
    }

    if (!prefs.contains("pref_isTrackFlying")) {
      setTrackFlying(false);
    }

    if (!prefs.contains("pref_liveTrackUser")) {
      setLiveTrackUser("");
    }

    if (!prefs.contains("pref_liveTrackSecurePass")) {
      // encrypt("") returns "", so an empty string is stored whether or not an install random
      // exists yet.
      setLiveTrackSecurePass("");
    }

    if (!prefs.contains("pref_liveTrackServer")) {
      // Matches the "Off" fallback in loadPreferences rather than the field's initial empty
      // string.
      setLiveTrackServer("Off");
    }

    if (!prefs.contains("pref_liveTrackIntervalSec")) {
      setLiveTrackIntervalSec(5);
    }

    if (!prefs.contains("pref_liveTrackSession")) {
      setLiveTrackSession(1);
    }

    if (!prefs.contains("pref_enableCompanion")) {
      setEnableCompanion(false);
    }

    if (!prefs.contains("pref_companionApp")) {
      setCompanionApp("");
    }

    if (!prefs.contains("pref_showCompanion")) {
      setShowCompanion(true);
    }

    if (!prefs.contains("pref_preferredTempSensor")) {
      setPreferredTempSensor(4);
    }

    if (!prefs.contains("pref_tempOffset")) {
      setTempOffset(0.f);
    }

    if (!prefs.contains("pref_polarData")) {
      setPolarData("");
    }

    if (!prefs.contains("pref_versionCode")) {
      // Uses putInt, matching the getInt read of pref_versionCode.
      setVersionCode(0);
    }
  }

  public synchronized void setVarioLiftGainType(int varioLiftGainTypeIn) {
    this.varioLiftGainType = varioLiftGainTypeIn;
    // Stored as a decimal string, e.g. 2 becomes "2", matching the Integer.parseInt read.
    prefs.edit().putString("pref_varioLiftGainType", "" + this.varioLiftGainType).commit();
  }

  public synchronized int getFlightCount() {
    return flightCount;
  }

  public synchronized int getWeightUnit() {
    return weightUnit;
  }

  public synchronized void setDownOn(float downOn) {
    this.downOn = downOn;
    prefs.edit().putFloat("pref_downOn", this.downOn).commit();
  }

  public synchronized void setNameScheme(String nameSchemeIn) {
    this.nameScheme = nameSchemeIn;
    prefs.edit().putString("pref_nameScheme", this.nameScheme).commit();
  }

  public synchronized void setVarioPitch(int varioPitch) {
    this.varioPitch = varioPitch;
    // putInt matches the getInt read in loadPreferences. Storing a string would make that read
    // throw ClassCastException.
    prefs.edit().putInt("pref_varioPitch", this.varioPitch).commit();
  }

  public synchronized float getFlightMassKg() {
    return flightMassKg;
  }

  public synchronized float getWindDistance() {
    return windDistance;
  }

  public synchronized void setEnableAirSpeed(boolean enableAirSpeed) {
    this.enableAirSpeed = enableAirSpeed;
    prefs.edit().putBoolean("pref_enableAirSpeed", this.enableAirSpeed).commit();
  }

  public synchronized void setOperationMode(int operation_mode) {
    this.operationMode = operation_mode;
    prefs.edit().putString("pref_operationMode", "" + this.operationMode).commit();
  }

  public synchronized void setVarioRangeDown(int varioRangeDownIn) {
    this.varioRangeDown = varioRangeDownIn;
    prefs.edit().putString("pref_varioRangeDown", "" + this.varioRangeDown).commit();
  }

  /**
   * Called by SharedPreferences after a change in this process is committed or applied, including
   * the commits made by this store's own setters. A null key triggers a full reload instead of
   * reaching key.equals in loadPreferences. Each listener then receives the raw key, which may be
   * null.
   */
  @Override
  public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
    if (key != null) {
      loadPreferences(prefs, key);
    } else {
      loadPreferences(prefs, "");
    }
    // The loop only queues work. The listeners run later on the main looper, after loadPreferences
    // has already updated the fields they may read.
    for (final MessageListener listener : listeners) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Each listener gets its own Runnable and try block, so one listener throwing does not
          // stop the others from being called.
          try {
            listener.onMessage(key);
          } catch (Exception e) {
          }
        }
      });
    }
  }

  public synchronized int getFlightMode() {
    return flightMode;
  }

  public synchronized float getWindHeight() {
    return windHeight;
  }

  public synchronized void setEnableCftEstimator(boolean enableCftEstimator) {
    this.enableCftEstimator = enableCftEstimator;
    prefs.edit().putBoolean("pref_enableCftEstimator", this.enableCftEstimator).commit();
  }

  public synchronized void setPilotName(String pilotNameIn) {
    this.pilotName = pilotNameIn;
    prefs.edit().putString("pref_pilotName", this.pilotName).commit();
  }

  public synchronized void setVarioRangeUp(int varioRangeUpIn) {
    this.varioRangeUp = varioRangeUpIn;
    prefs.edit().putString("pref_varioRangeUp", "" + this.varioRangeUp).commit();
  }

  public synchronized int getBrightness() {
    return brightness;
  }

  public synchronized int getInterfaceProtocol() {
    return interfaceProtocol;
  }

  public synchronized void setEnableCompanion(boolean enableCompanionIn) {
    this.enableCompanion = enableCompanionIn;
    prefs.edit().putBoolean("pref_enableCompanion", this.enableCompanion).commit();
  }

  public synchronized void setPitotAutozero(boolean pitotAutozero) {
    this.pitotAutozero = pitotAutozero;
    prefs.edit().putBoolean("pref_pitotAutozero", this.pitotAutozero).commit();
  }

  public synchronized void setVarioSinkGainType(int varioSinkGainTypeIn) {
    this.varioSinkGainType = varioSinkGainTypeIn;
    prefs.edit().putString("pref_varioSinkGainType", "" + this.varioSinkGainType).commit();
  }

  public synchronized int getGainReplay() {
    return gainReplay;
  }

  public synchronized int getXctIntegrationWindow() {
    return xctIntegrationWindow;
  }

  public synchronized void setEnableExternal(boolean enableExternal) {
    this.enableExternal = enableExternal;
    prefs.edit().putBoolean("pref_enableExternal", this.enableExternal).commit();
  }

  public synchronized void setPlayToXCSoar(boolean play_to_xcsoar) {
    this.playToXCSoar = play_to_xcsoar;
    prefs.edit().putBoolean("pref_playToXCSoar", this.playToXCSoar).commit();
  }

  public synchronized void setVarioSoundOn(boolean varioSoundOn) {
    this.varioSoundOn = varioSoundOn;
    prefs.edit().putBoolean("pref_varioSoundOn", this.varioSoundOn).commit();
  }

  public synchronized int getGainSystem() {
    return gainSystem;
  }

  public synchronized boolean isBrightControl() {
    return brightControl;
  }

  public synchronized void setEnableInternal(boolean enableInternal) {
    this.enableInternal = enableInternal;
    prefs.edit().putBoolean("pref_enableInternal", this.enableInternal).commit();
  }

  public synchronized void setPolarData(String polarDataIn) {
    this.polarData = polarDataIn;
    prefs.edit().putString("pref_polarData", this.polarData).commit();
  }

  public synchronized void setVarioTrickleGainType(int varioTrickleGainTypeIn) {
    this.varioTrickleGainType = varioTrickleGainTypeIn;
    prefs.edit().putString("pref_varioTrickleGainType", "" + this.varioTrickleGainType).commit();
  }

  public synchronized String getGliderId() {
    return gliderId;
  }

  public synchronized boolean isCalibActive() {
    return calibActive;
  }

  public synchronized void setEnableStall(boolean enableStall) {
    this.enableStall = enableStall;
    prefs.edit().putBoolean("pref_enableStall", this.enableStall).commit();
  }

  public synchronized void setPressureUnit(int pressureUnit) {
    this.pressureUnit = pressureUnit;
    prefs.edit().putString("pref_pressureUnit", "" + pressureUnit).commit();
  }

  public synchronized void setVersionCode(int versionCodeIn) {
    this.versionCode = versionCodeIn;
    // Native int storage matches the getInt read.
    prefs.edit().putInt("pref_versionCode", this.versionCode).commit();
  }

  public synchronized int getListGliderType() {
    return listGliderType;
  }

  public synchronized boolean isEnableAirSpeed() {
    return enableAirSpeed;
  }

  public synchronized void setEnableXCSoar(boolean murx) {
    this.enableXCSoar = murx;
    prefs.edit().putBoolean("pref_enableXCSoar", enableXCSoar).commit();
  }

  public synchronized void setRecordFlying(boolean isRecordFlying) {
    this.isRecordFlying = isRecordFlying;
    prefs.edit().putBoolean("pref_isRecordFlying", this.isRecordFlying).commit();
  }

  public synchronized void setWaypointFile(String waypointFileIn) {
    this.waypointFile = waypointFileIn;
    this.prefs.edit().putString("pref_waypointFile", this.waypointFile).commit();
  }

  public synchronized float getGpsHeightCorr() {
    return gpsHeightCorr;
  }

  public synchronized boolean isEnableCftEstimator() {
    return enableCftEstimator;
  }

  public synchronized void setExternalVarioVariance(float externalVarioVarianceIn) {
    this.externalVarioVariance = externalVarioVarianceIn;
    String fStr = String.format(Locale.US, "%.3f", externalVarioVarianceIn);
    prefs.edit().putString("pref_externalVarioVariance", fStr).commit();
  }

  public synchronized void setRecorderMode(int recorderModeIn) {
    this.recorderMode = recorderModeIn;
    // Formats with Locale.US so the stored digits do not depend on the device locale.
    // loadPreferences parses the result with Integer.parseInt.
    prefs.edit().putString("pref_recorderMode", String.format(Locale.US, "%d", recorderMode)).commit();
  }

  public synchronized void setWeightUnit(int weight_unit) {
    this.weightUnit = weight_unit;
    prefs.edit().putString("pref_weightUnit", "" + weight_unit).commit();
  }

  public synchronized int getHeightUnit() {
    return heightUnit;
  }

  public synchronized boolean isEnableCompanion() {
    return enableCompanion;
  }

  public synchronized void setSharpDownEnabled(boolean sharpDownEnabled) {
    this.sharpDownEnabled = sharpDownEnabled;
    prefs.edit().putBoolean("pref_sharpDownEnabled", this.sharpDownEnabled).commit();
  }

  public synchronized void setReverseFileList(boolean reverseFileListIn) {
    this.reverseFileList = reverseFileListIn;
    prefs.edit().putBoolean("pref_reverseFileList", this.reverseFileList).commit();
  }

  public synchronized void setWindAge(int windAgeIn) {
    this.windAge = windAgeIn;
    // Same Locale.US formatting as setRecorderMode, e.g. 300 becomes "300".
    prefs.edit().putString("pref_windAge", String.format(Locale.US, "%d", windAge)).commit();
  }

  public synchronized float getHomeElevM() {
    return homeElevM;
  }

  public synchronized boolean isEnableExternal() {
    return enableExternal;
  }

  public synchronized void setSharpDownOn(float sharpDownOn) {
    this.sharpDownOn = sharpDownOn;
    prefs.edit().putFloat("pref_sharpDownOn", this.sharpDownOn).commit();
  }

  public synchronized void setSafetyMargin(int safetyMargin) {
    this.safetyMargin = safetyMargin;
    prefs.edit().putString("pref_safetyMargin", "" + this.safetyMargin).commit();
  }

  public synchronized void setWindDistance(float windDistanceIn) {
    this.windDistance = windDistanceIn;
    prefs.edit().putFloat("pref_windDistance", this.windDistance).commit();
  }

  /**
   * Unboxes the stored Double, so NaN comes back when no home latitude is set. Callers test that
   * with Double.isNaN, since NaN never compares equal to itself.
   */
  public synchronized double getHomeLatDeg() {
    return homeLatDeg;
  }

  public synchronized boolean isEnableInternal() {
    return enableInternal;
  }

  public synchronized void setSharpUpEnabled(boolean sharpUpEnabled) {
    this.sharpUpEnabled = sharpUpEnabled;
    prefs.edit().putBoolean("pref_sharpUpEnabled", this.sharpUpEnabled).commit();
  }

  /**
   * Converts the int to the string form loadPreferences keeps, e.g. -1 becomes "-1".
   */
  public synchronized void setScreenOrient(int orient) {
    this.screenOrient = "" + orient;
    prefs.edit().putString("pref_screenOrient", this.screenOrient).commit();
  }

  public synchronized void setWindHeight(float windHeightIn) {
    this.windHeight = windHeightIn;
    prefs.edit().putFloat("pref_windHeight", this.windHeight).commit();
  }

  public synchronized double getHomeLongDeg() {
    return homeLongDeg;
  }

  public synchronized boolean isEnableStall() {
    return enableStall;
  }

  public synchronized void setSharpUpOn(float sharpUpOn) {
    this.sharpUpOn = sharpUpOn;
    prefs.edit().putFloat("pref_sharpUpOn", this.sharpUpOn).commit();
  }

  public synchronized void setSendBat(boolean isSendBatIn) {
    this.sendBat = isSendBatIn;
    prefs.edit().putBoolean("pref_isSendBat", this.sendBat).commit();
  }

  public synchronized void setInterfaceProtocol(int interface_protocol) {
    this.interfaceProtocol = interface_protocol;
    // Stored as a string, e.g. 0 becomes "0", matching the Integer.parseInt read for
    // pref_interfaceProtocol.
    prefs.edit().putString("pref_interfaceProtocol", "" + interface_protocol).commit();
  }

}
