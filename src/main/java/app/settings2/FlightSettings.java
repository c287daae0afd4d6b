/*
 * Holds the flight app's tunable numbers, strings and one flag as public fields with built-in
 * defaults, and overwrites them from a key/value config file. getInstance creates one shared
 * object under a static lock on its first call. It then hands that object to loadConfig with
 * xtv.cfg from the app's config directory, and every later call returns the same object.
 * applyConfig overrides the FlightConfig hook and walks a fixed list of keys in the order written.
 * When a key is present its text replaces the field; otherwise the field's current value is
 * written back unchanged.
 */
package app.settings2;

import android.content.Context;

import app.math.PropertyLoader;

import java.io.File;

/**
 * Extends FlightConfig, whose inherited fields (pitotPreDamp, tasSync, the cft, cir and prc groups
 * and others) are also filled by applyConfig below, alongside the fields declared here.
 */
public class FlightSettings extends FlightConfig {

   /**
    * applyConfig uses this field's own value as the fallback text, so a file without
    * BattBlinkThresholdPct leaves 15 in place.
    */
   public int battBlinkThresholdPct = 15;
   /**
    * Stored as plain text; applyConfig copies the LogFileDateFormat string verbatim and does not
    * check that it is a usable pattern.
    */
   public String logFileDateFormat = "yyyy-MM-dd-HHmm";
   /**
    * 2 * 60L is 120. The field is long, but applyConfig parses VarioScaleResetLatencySec with
    * Integer.parseInt, so a configured value must fit in int range (at most 2147483647) or the
    * parse throws.
    */
   public long varioScaleResetLatencySec = 2 * 60L;

   /**
    * Float default; written as "0.5" when applyConfig stringifies it, which parses back to exactly
    * 0.5.
    */
   public float indicateClimbExtraLiftMpS = 0.5F;
   public int waypointUpdateMinDistM = 200;
   /**
    * Unlike the other fields, applyConfig's fallback for this one is the literal "false", not the
    * field's current value, so every applyConfig run without ConfigParallelCharge sets it back to
    * false even if code set it to true in between.
    */
   public boolean configParallelCharge = false;
   /**
    * Float division, since 3.6F promotes the int 5: dividing by 3.6 turns a km/h figure into m/s,
    * here 5 km/h to about 1.39 m/s, with no truncation to an integer.
    */
   public float minTrustedGpsMpS = 5 / 3.6F;
   /**
    * Same conversion: 3 / 3.6F is about 0.83 m/s.
    */
   public float minTrustedWindMpS = 3 / 3.6F;
   public int sensorValidCoverMs = 350;
   public int multiclickIntervalMs = 300; // time in ms between consecutive clicks

   /**
    * A float fraction; a file value such as "1" is also accepted because Float.parseFloat takes
    * integer text.
    */
   public float fastReplayGain = 0.33F;
   /**
    * 5 * 1000 is an int product, 5000, widened to long; StallArmedDelayMs is parsed with
    * Integer.parseInt, so int range applies to the file value, and text such as "5000L" throws.
    */
   public long stallArmedDelayMs = 5 * 1000;
   /**
    * Stringified as "5000.0" by applyConfig when the key is absent, which parses back to 5000.
    */
   public float nearWpLimitM = 5000;

   /**
    * Both cruise millisecond fields are long but read with Integer.parseInt, so file values are
    * limited to int range.
    */
   public long cruiseStartMillis = 5 * 1000;
   public long cruiseStopMillis = 5 * 1000;
   public float cruiseStartDeg = 20;
   public float cruiseStopDeg = 60;
   public float onTargetSetDeg = 15;
   /**
    * onTargetSetDeg and onTargetResetDeg are read as separate keys; nothing here keeps the reset
    * value above the set value.
    */
   public float onTargetResetDeg = 25; // Hysteresis
   /**
    * int, unlike the long cruise millisecond fields, but all are parsed with Integer.parseInt, so
    * they accept the same range.
    */
   public int stopStraightMillis = 5 * 1000;
   public int startStraightDeg = 15;
   public int straightOffsetSec = 5;

   /**
    * Three floats in one declaration; applyConfig reads them in the order GlideDamping,
    * GlideAccuracy, GlideMinDistanceM.
    */
   public float glideAccuracy = 10, glideMinDistanceM = 100, glideDamping = 0.2f;
   /**
    * Read with Integer.parseInt, so a file value of "1.0" throws where "1" works.
    */
   public int glideScaleMode = 1;
   public float targetArrivalInverseGlideMax = 0.333F;
   /**
    * Float 0 is stringified as "0.0", which Float.parseFloat reads back as 0.
    */
   public float targetArrivalInverseGlideMin = 0;
   public float targetArrivalAboveMaxDistanceM = 10000;

   public int afterTakeoffDelaySec = 15;
   public int windNeededAccuracyM = 14;
   public int qnhAfterFirstFixDelaySec = 30;
   public int qnhAfterSwitchOnDelaySec = 30;
   public int qnhNeededAccuracyM = 10;
   /**
    * Two ints in one declaration, read under the keys LandingDetectSec and TakeoffDetectSec.
    */
   public int landingDetectSec = 30, takeoffDetectSec = 5;
   /**
    * 20 / 3.6F is about 5.56 m/s and 18 / 3.6F is 5.0 m/s; the division happens only here, so a
    * number given in the file is stored as written, without converting by 3.6.
    */
   public float takeoffDetectIasMpS = 20 / 3.6F, landingDetectIasMpS = 18 / 3.6F;
   /**
    * 8 / 3.6F is about 2.22 m/s and 7 / 3.6F about 1.94 m/s.
    */
   public float takeoffDetectGpsMpS = 8 / 3.6F, landingDetectGpsMpS = 7 / 3.6F;
   public float takeoffDetectVarioMpS = 0.6F, landingDetectVarioMpS = 0.5F;
   public int motionDetectMinAccuracyM = 20;

   public int searchFilterSwitchLength = 2;
   public int minLoggedFlightTimeSec = 30;

   public int xcsTcpSleepMillis = 5000;

   /**
    * Comma-separated names kept as one string; applyConfig neither splits nor trims the entries.
    */
   public String parallelApps = "org.tophat, xcsoar, xctrack, lk8000";
   /**
    * After applyConfig runs, this list begins with "Off, " because the prefix is prepended there.
    */
   public String trackServers = "https://skylines.aero, https://www.livetrack24.com, http://www.livetrack24.com";
   /**
    * Port numbers are held as a single comma-separated string; applyConfig does not parse them, so
    * a non-numeric entry is not caught here.
    */
   public String xcsPorts = "4352,4353,4354,4355,2000,8880,8881,8882,10110,23";

   /**
    * Null until the first getInstance call, then the shared object for the rest of the process.
    */
   public static FlightSettings instance;
   /**
    * Monitor for getInstance; being public, other code can synchronize on the same object.
    */
   public static final Object lock = new Object();

   /**
    * Only hands ctx to FlightConfig; the field defaults above are assigned by their initializers
    * after super(ctx) returns, and nothing is loaded here.
    */
   public FlightSettings(Context ctx) {
      super(ctx);
   }

   // Lazily creates the shared settings and loads them from xtv.cfg in the config directory
   public static FlightSettings getInstance(Context ctx, AppState appState) {
      // Holding lock across both creation and loading means a second caller of getInstance waits
      // until loading ends rather than receiving a partly filled object from this method.
      synchronized (lock) {
         // Only the first call creates the object; later calls ignore ctx and appState and never
         // re-read the file.
         if (instance == null) {
            // Assigned before loading, so if loadConfig throws, the field is already set and later
            // calls return the object with whatever loading had applied.
            instance = new FlightSettings(ctx);
            // The file name is resolved inside appState.getCfgDir(); loadConfig is inherited from
            // FlightConfig.
            instance.loadConfig(new File(appState.getCfgDir(), "xtv.cfg"));
         }
         return instance;
      }
   }

   /**
    * Applies keys from properties.properties in the order written. For each key: start from the
    * field's current value as text, replace it with the file's text when getProperty returns
    * non-null, then parse back into the field's type. An absent key therefore round-trips the
    * current value: int 15 becomes "15" and back, float 0.2f becomes "0.2" and Float.parseFloat
    * returns the same float. The key is the field name with its first letter upper-cased, e.g.
    * PitotPreDamp for pitotPreDamp.
    */
   @Override
   public void applyConfig(PropertyLoader properties) {

      // Inherited field; its current value is the fallback, so a file without PitotPreDamp leaves
      // it as it was.
      String value = pitotPreDamp + "";
      String currentSetting = properties.properties.getProperty("PitotPreDamp");
      // Null means the key is missing; when present, the key's text becomes value whatever it
      // holds.
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      // Float.parseFloat skips leading and trailing whitespace and accepts forms such as "1e-3" or
      // "NaN"; text like "0,5" throws NumberFormatException, which nothing here catches, so fields
      // after the bad key keep their old values.
      pitotPreDamp = Float.parseFloat(value);

      value = pitotVariance + "";
      currentSetting = properties.properties.getProperty("PitotVariance");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      pitotVariance = Float.parseFloat(value);

      value = wheelPreDamp + "";
      currentSetting = properties.properties.getProperty("WheelPreDamp");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      wheelPreDamp = Float.parseFloat(value);

      value = wheelVariance + "";
      currentSetting = properties.properties.getProperty("WheelVariance");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      wheelVariance = Float.parseFloat(value);

      value = tasSync + "";
      currentSetting = properties.properties.getProperty("TasSync");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      // Integer.parseInt accepts only an optional sign and decimal digits: "3" works, while " 3",
      // "3.0" or "3f" throw NumberFormatException and stop the rest of applyConfig.
      tasSync = Integer.parseInt(value);

      value = tasCalibSize + "";
      currentSetting = properties.properties.getProperty("TasCalibSize");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      tasCalibSize = Integer.parseInt(value);

      value = tasCalibrateInitSamples + "";
      currentSetting = properties.properties.getProperty("TasCalibrateInitSamples");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      tasCalibrateInitSamples = Integer.parseInt(value);

      value = tasCalibrateInitMpS + "";
      currentSetting = properties.properties.getProperty("TasCalibrateInitMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      // A float read between int-parsed neighbours; a maintainer adding a key must match the parse
      // call to the field's type, or the assignment will not compile for a float-to-int mismatch.
      tasCalibrateInitMpS = Float.parseFloat(value);

      value = tasCalibratedMinSamples + "";
      currentSetting = properties.properties.getProperty("TasCalibratedMinSamples");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      tasCalibratedMinSamples = Integer.parseInt(value);

      value = intVarioPreDamp + "";
      currentSetting = properties.properties.getProperty("IntVarioPreDamp");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      intVarioPreDamp = Float.parseFloat(value);

      value = intVarioSlowDamp + "";
      currentSetting = properties.properties.getProperty("IntVarioSlowDamp");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      intVarioSlowDamp = Float.parseFloat(value);

      value = intVarioFastDamp + "";
      currentSetting = properties.properties.getProperty("IntVarioFastDamp");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      intVarioFastDamp = Float.parseFloat(value);

      value = varioTrickleRate + "";
      currentSetting = properties.properties.getProperty("VarioTrickleRate");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      // VarioTrickleRate and VarioTrickleScale are both int-parsed, so decimal text throws.
      varioTrickleRate = Integer.parseInt(value);

      value = varioTrickleScale + "";
      currentSetting = properties.properties.getProperty("VarioTrickleScale");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      varioTrickleScale = Integer.parseInt(value);

      value = defaultGlideGpsAccuracyM + "";
      currentSetting = properties.properties.getProperty("DefaultGlideGpsAccuracyM");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      defaultGlideGpsAccuracyM = Integer.parseInt(value);

      // The two IasToTasAvg values are floats, so negative or fractional text such as "-5.5"
      // parses.
      value = iasToTasAvgHumidity + "";
      currentSetting = properties.properties.getProperty("IasToTasAvgHumidity");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      iasToTasAvgHumidity = Float.parseFloat(value);

      value = iasToTasAvgTempC + "";
      currentSetting = properties.properties.getProperty("IasToTasAvgTempC");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      iasToTasAvgTempC = Float.parseFloat(value);

      // Start of the cft group: CftStableSec, CftDiffSec, CftDistM, CftAltiM and CftSamples use
      // Integer.parseInt, the other three use Float.parseFloat.
      value = cftStableSec + "";
      currentSetting = properties.properties.getProperty("CftStableSec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cftStableSec = Integer.parseInt(value);

      value = cftVarioVarMpS + "";
      currentSetting = properties.properties.getProperty("CftVarioVarMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cftVarioVarMpS = Float.parseFloat(value);

      value = cftGpsVarDeg + "";
      currentSetting = properties.properties.getProperty("CftGpsVarDeg");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cftGpsVarDeg = Float.parseFloat(value);

      value = cftDiffSec + "";
      currentSetting = properties.properties.getProperty("CftDiffSec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cftDiffSec = Integer.parseInt(value);

      value = cftDistM + "";
      currentSetting = properties.properties.getProperty("CftDistM");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cftDistM = Integer.parseInt(value);

      value = cftAltiM + "";
      currentSetting = properties.properties.getProperty("CftAltiM");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cftAltiM = Integer.parseInt(value);

      value = cftSamples + "";
      currentSetting = properties.properties.getProperty("CftSamples");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cftSamples = Integer.parseInt(value);

      value = cftQuality + "";
      currentSetting = properties.properties.getProperty("CftQuality");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cftQuality = Float.parseFloat(value);

      // Every cir key is read with Float.parseFloat, so both "3" and "3.5" are accepted.
      value = cirInitialDeg + "";
      currentSetting = properties.properties.getProperty("CirInitialDeg");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cirInitialDeg = Float.parseFloat(value);

      value = cirUpdateDeg + "";
      currentSetting = properties.properties.getProperty("CirUpdateDeg");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cirUpdateDeg = Float.parseFloat(value);

      value = cirTurnRateVarDpS + "";
      currentSetting = properties.properties.getProperty("CirTurnRateVarDpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cirTurnRateVarDpS = Float.parseFloat(value);

      value = cirTurnVectorVarMpS + "";
      currentSetting = properties.properties.getProperty("CirTurnVectorVarMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cirTurnVectorVarMpS = Float.parseFloat(value);

      value = cirMaxDevMpS + "";
      currentSetting = properties.properties.getProperty("CirMaxDevMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cirMaxDevMpS = Float.parseFloat(value);

      value = cirQuality + "";
      currentSetting = properties.properties.getProperty("CirQuality");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cirQuality = Float.parseFloat(value);

      value = cirWeight + "";
      currentSetting = properties.properties.getProperty("CirWeight");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cirWeight = Float.parseFloat(value);

      // In the prc group, PrcStableSec, PrcTimeDiffSec, PrcAltiDiffM and PrcTriplePeriodSec use
      // Integer.parseInt; the other prc keys use Float.parseFloat.
      value = prcStableSec + "";
      currentSetting = properties.properties.getProperty("PrcStableSec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcStableSec = Integer.parseInt(value);

      value = prcVarioVarMpS + "";
      currentSetting = properties.properties.getProperty("PrcVarioVarMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcVarioVarMpS = Float.parseFloat(value);

      value = prcAirVarMpS + "";
      currentSetting = properties.properties.getProperty("PrcAirVarMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcAirVarMpS = Float.parseFloat(value);

      value = prcGpsVarDeg + "";
      currentSetting = properties.properties.getProperty("PrcGpsVarDeg");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcGpsVarDeg = Float.parseFloat(value);

      value = prcGpsVarMpS + "";
      currentSetting = properties.properties.getProperty("PrcGpsVarMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcGpsVarMpS = Float.parseFloat(value);

      value = prcTimeDiffSec + "";
      currentSetting = properties.properties.getProperty("PrcTimeDiffSec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcTimeDiffSec = Integer.parseInt(value);

      value = prcAltiDiffM + "";
      currentSetting = properties.properties.getProperty("PrcAltiDiffM");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcAltiDiffM = Integer.parseInt(value);

      value = prcIntersectDeg + "";
      currentSetting = properties.properties.getProperty("PrcIntersectDeg");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcIntersectDeg = Float.parseFloat(value);

      value = prcDecisionMarginMpS + "";
      currentSetting = properties.properties.getProperty("PrcDecisionMarginMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcDecisionMarginMpS = Float.parseFloat(value);

      value = prcTriplePeriodSec + "";
      currentSetting = properties.properties.getProperty("PrcTriplePeriodSec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcTriplePeriodSec = Integer.parseInt(value);

      value = prcTripleMinAngleDeg + "";
      currentSetting = properties.properties.getProperty("PrcTripleMinAngleDeg");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcTripleMinAngleDeg = Float.parseFloat(value);

      value = prcTripleMaxPointsDiffMpS + "";
      currentSetting = properties.properties.getProperty("PrcTripleMaxPointsDiffMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcTripleMaxPointsDiffMpS = Float.parseFloat(value);

      value = prcPairMaxWindDiffMpS + "";
      currentSetting = properties.properties.getProperty("PrcPairMaxWindDiffMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcPairMaxWindDiffMpS = Float.parseFloat(value);

      value = prcPairMinGndDiffMpS + "";
      currentSetting = properties.properties.getProperty("PrcPairMinGndDiffMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcPairMinGndDiffMpS = Float.parseFloat(value);

      value = prcSingleWeight + "";
      currentSetting = properties.properties.getProperty("PrcSingleWeight");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcSingleWeight = Float.parseFloat(value);

      value = prcDoubleWeight + "";
      currentSetting = properties.properties.getProperty("PrcDoubleWeight");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcDoubleWeight = Float.parseFloat(value);

      value = prcTripleDefaultWeight + "";
      currentSetting = properties.properties.getProperty("PrcTripleDefaultWeight");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcTripleDefaultWeight = Float.parseFloat(value);

      // PrcTripleDynamicWeightMin and the Max key below are read independently; nothing here
      // checks that the minimum does not exceed the maximum.
      value = prcTripleDynamicWeightMin + "";
      currentSetting = properties.properties.getProperty("PrcTripleDynamicWeightMin");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcTripleDynamicWeightMin = Float.parseFloat(value);

      value = prcTripleDynamicWeightMax + "";
      currentSetting = properties.properties.getProperty("PrcTripleDynamicWeightMax");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      prcTripleDynamicWeightMax = Float.parseFloat(value);

      // First of the fields declared in this class; from here on the fallbacks are the defaults
      // above, e.g. "5000" for XcsTcpSleepMillis.
      value = xcsTcpSleepMillis + "";
      currentSetting = properties.properties.getProperty("XcsTcpSleepMillis");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      xcsTcpSleepMillis = Integer.parseInt(value);

      value = sensorValidCoverMs + "";
      currentSetting = properties.properties.getProperty("SensorValidCoverMs");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      sensorValidCoverMs = Integer.parseInt(value);

      value = multiclickIntervalMs + "";
      currentSetting = properties.properties.getProperty("MulticlickIntervalMs");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      multiclickIntervalMs = Integer.parseInt(value);

      // The fallback text is Float.toString of 5 / 3.6F, a long decimal near 1.389; reparsing it
      // gives back the identical float, so repeated runs without the key do not drift the value.
      value = minTrustedGpsMpS + "";
      currentSetting = properties.properties.getProperty("MinTrustedGpsMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      minTrustedGpsMpS = Float.parseFloat(value);

      value = minTrustedWindMpS + "";
      currentSetting = properties.properties.getProperty("MinTrustedWindMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      minTrustedWindMpS = Float.parseFloat(value);

      // Parsed as int into a long field, so a file value above 2147483647 throws even though the
      // field could hold it.
      value = stallArmedDelayMs + "";
      currentSetting = properties.properties.getProperty("StallArmedDelayMs");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      stallArmedDelayMs = Integer.parseInt(value);

      value = nearWpLimitM + "";
      currentSetting = properties.properties.getProperty("NearWpLimitM");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      nearWpLimitM = Float.parseFloat(value);

      // Same int-range limit as StallArmedDelayMs for both cruise millisecond keys.
      value = cruiseStartMillis + "";
      currentSetting = properties.properties.getProperty("CruiseStartMillis");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cruiseStartMillis = Integer.parseInt(value);

      value = cruiseStopMillis + "";
      currentSetting = properties.properties.getProperty("CruiseStopMillis");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cruiseStopMillis = Integer.parseInt(value);

      // CruiseStartDeg and CruiseStopDeg are separate keys; any pair of values is accepted, with
      // no ordering check.
      value = cruiseStartDeg + "";
      currentSetting = properties.properties.getProperty("CruiseStartDeg");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cruiseStartDeg = Float.parseFloat(value);

      value = cruiseStopDeg + "";
      currentSetting = properties.properties.getProperty("CruiseStopDeg");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      cruiseStopDeg = Float.parseFloat(value);

      value = onTargetSetDeg + "";
      currentSetting = properties.properties.getProperty("OnTargetSetDeg");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      onTargetSetDeg = Float.parseFloat(value);

      value = onTargetResetDeg + "";
      currentSetting = properties.properties.getProperty("OnTargetResetDeg");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      onTargetResetDeg = Float.parseFloat(value);

      // The inverse-glide maximum and minimum keys are read independently, with no check that max
      // is at least min.
      value = targetArrivalInverseGlideMax + "";
      currentSetting = properties.properties.getProperty("TargetArrivalInverseGlideMax");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      targetArrivalInverseGlideMax = Float.parseFloat(value);

      value = targetArrivalInverseGlideMin + "";
      currentSetting = properties.properties.getProperty("TargetArrivalInverseGlideMin");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      targetArrivalInverseGlideMin = Float.parseFloat(value);

      value = targetArrivalAboveMaxDistanceM + "";
      currentSetting = properties.properties.getProperty("TargetArrivalAboveMaxDistanceM");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      targetArrivalAboveMaxDistanceM = Float.parseFloat(value);

      value = afterTakeoffDelaySec + "";
      currentSetting = properties.properties.getProperty("AfterTakeoffDelaySec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      afterTakeoffDelaySec = Integer.parseInt(value);

      value = windNeededAccuracyM + "";
      currentSetting = properties.properties.getProperty("WindNeededAccuracyM");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      windNeededAccuracyM = Integer.parseInt(value);

      value = qnhAfterFirstFixDelaySec + "";
      currentSetting = properties.properties.getProperty("QnhAfterFirstFixDelaySec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      qnhAfterFirstFixDelaySec = Integer.parseInt(value);

      value = qnhAfterSwitchOnDelaySec + "";
      currentSetting = properties.properties.getProperty("QnhAfterSwitchOnDelaySec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      qnhAfterSwitchOnDelaySec = Integer.parseInt(value);

      value = qnhNeededAccuracyM + "";
      currentSetting = properties.properties.getProperty("QnhNeededAccuracyM");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      qnhNeededAccuracyM = Integer.parseInt(value);

      // LandingDetectSec and TakeoffDetectSec come from one declaration but are separate keys,
      // each int-parsed.
      value = landingDetectSec + "";
      currentSetting = properties.properties.getProperty("LandingDetectSec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      landingDetectSec = Integer.parseInt(value);

      value = takeoffDetectSec + "";
      currentSetting = properties.properties.getProperty("TakeoffDetectSec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      takeoffDetectSec = Integer.parseInt(value);

      // A file value here is stored in m/s exactly as written; no km/h conversion is applied, so
      // "5.5" stays 5.5.
      value = takeoffDetectIasMpS + "";
      currentSetting = properties.properties.getProperty("TakeoffDetectIasMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      takeoffDetectIasMpS = Float.parseFloat(value);

      value = landingDetectIasMpS + "";
      currentSetting = properties.properties.getProperty("LandingDetectIasMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      landingDetectIasMpS = Float.parseFloat(value);

      value = takeoffDetectGpsMpS + "";
      currentSetting = properties.properties.getProperty("TakeoffDetectGpsMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      takeoffDetectGpsMpS = Float.parseFloat(value);

      value = landingDetectGpsMpS + "";
      currentSetting = properties.properties.getProperty("LandingDetectGpsMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      landingDetectGpsMpS = Float.parseFloat(value);

      value = takeoffDetectVarioMpS + "";
      currentSetting = properties.properties.getProperty("TakeoffDetectVarioMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      takeoffDetectVarioMpS = Float.parseFloat(value);

      value = landingDetectVarioMpS + "";
      currentSetting = properties.properties.getProperty("LandingDetectVarioMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      landingDetectVarioMpS = Float.parseFloat(value);

      // Integer.parseInt, so an accuracy like "20.5" throws.
      value = motionDetectMinAccuracyM + "";
      currentSetting = properties.properties.getProperty("MotionDetectMinAccuracyM");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      motionDetectMinAccuracyM = Integer.parseInt(value);

      // Order matches no declaration order, but each glide key only touches its own field, so the
      // sequence does not change the results.
      value = glideDamping + "";
      currentSetting = properties.properties.getProperty("GlideDamping");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      glideDamping = Float.parseFloat(value);

      value = glideAccuracy + "";
      currentSetting = properties.properties.getProperty("GlideAccuracy");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      glideAccuracy = Float.parseFloat(value);

      value = glideMinDistanceM + "";
      currentSetting = properties.properties.getProperty("GlideMinDistanceM");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      glideMinDistanceM = Float.parseFloat(value);

      value = fastReplayGain + "";
      currentSetting = properties.properties.getProperty("FastReplayGain");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      fastReplayGain = Float.parseFloat(value);

      // String fields skip parsing: the file text is stored as is, including any spaces it
      // contains.
      value = parallelApps;
      currentSetting = properties.properties.getProperty("ParallelApps");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      parallelApps = value;

      // "Off" is always offered as the first track server choice
      value = trackServers;
      // With the default list and no TrackServers key, the field becomes "Off, " followed by the
      // three defaults; a second applyConfig sees the prefix and leaves the string alone. A file
      // value of "Off,x" lacks the space after the comma and becomes "Off, Off,x".
      currentSetting = properties.properties.getProperty("TrackServers");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      // The prefix is added unless the list already starts with it. If the key is absent, it goes
      // in front of whatever the field holds at that moment.
      trackServers = value.startsWith("Off, ") ? value : "Off, " + value;

      // Taken verbatim; the port list is not split or validated here.
      value = xcsPorts;
      currentSetting = properties.properties.getProperty("XcsPorts");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      xcsPorts = value;

      value = searchFilterSwitchLength + "";
      currentSetting = properties.properties.getProperty("SearchFilterSwitchLength");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      // Int-parsed like its neighbour MinLoggedFlightTimeSec.
      searchFilterSwitchLength = Integer.parseInt(value);

      value = minLoggedFlightTimeSec + "";
      currentSetting = properties.properties.getProperty("MinLoggedFlightTimeSec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      minLoggedFlightTimeSec = Integer.parseInt(value);

      // Int-parsed, so "1.0" throws while "1" works.
      value = glideScaleMode + "";
      currentSetting = properties.properties.getProperty("GlideScaleMode");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      glideScaleMode = Integer.parseInt(value);

      // StopStraightMillis, StartStraightDeg and StraightOffsetSec are all int-parsed, even where
      // the name ends in Deg.
      value = stopStraightMillis + "";
      currentSetting = properties.properties.getProperty("StopStraightMillis");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      stopStraightMillis = Integer.parseInt(value);

      value = startStraightDeg + "";
      currentSetting = properties.properties.getProperty("StartStraightDeg");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      startStraightDeg = Integer.parseInt(value);

      value = straightOffsetSec + "";
      currentSetting = properties.properties.getProperty("StraightOffsetSec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      straightOffsetSec = Integer.parseInt(value);

      // Int-parsed; a fractional distance such as "200.5" throws.
      value = waypointUpdateMinDistM + "";
      currentSetting = properties.properties.getProperty("WaypointUpdateMinDistM");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      waypointUpdateMinDistM = Integer.parseInt(value);

      // Boolean.parseBoolean yields true only for "true" in any letter case; "yes", "1" or any
      // other text give false, and it never throws.
      value = "false";
      currentSetting = properties.properties.getProperty("ConfigParallelCharge");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      configParallelCharge = Boolean.parseBoolean(value);

      value = battBlinkThresholdPct + "";
      currentSetting = properties.properties.getProperty("BattBlinkThresholdPct");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      battBlinkThresholdPct = Integer.parseInt(value);

      // String fallback is the field itself, so an absent key keeps the pattern unchanged.
      value = logFileDateFormat;
      currentSetting = properties.properties.getProperty("LogFileDateFormat");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      logFileDateFormat = value;

      // Long field read with Integer.parseInt, so the same int-range limit applies as for the
      // other long fields.
      value = varioScaleResetLatencySec + "";
      currentSetting = properties.properties.getProperty("VarioScaleResetLatencySec");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      varioScaleResetLatencySec = Integer.parseInt(value);

      // Last key read; if any earlier block throws, this field keeps its previous value.
      value = indicateClimbExtraLiftMpS + "";
      currentSetting = properties.properties.getProperty("IndicateClimbExtraLiftMpS");
      if (currentSetting != null) {
         value = currentSetting.equals(value) ? currentSetting : currentSetting;
      }
      indicateClimbExtraLiftMpS = Float.parseFloat(value);
   }
}
