/*
 * Carries one telemetry row, including the fields inherited from TelemetryState and its parents,
 * and converts it to and from pipe-separated text. serialize writes the values in the column order
 * named by fieldKeys. load takes parallel name and value arrays and matches each value to its
 * field by column name, so rows load whatever the column order. toBytes produces a much shorter
 * six-value form. load resets every field it knows before reading, so columns absent from the
 * input come back at their defaults.
 */
package app.ballistics;

import java.util.regex.Pattern;

public class TelemetryRecord extends TelemetryState {
    /**
     * Splitting fieldKeys or a serialize line with this pattern gives one token per column plus a
     * trailing "\n" token. If that pair reaches load, it is ignored because no column has that
     * name.
     */
    public static final Pattern pipePattern = Pattern.compile("[|]");

    public long timeMs = 0;
    /**
     * Frame counter 0..255 (column cycleCounter); the gauges pace and blink on its low bits.
     */
    public int flags = 0;
    /**
     * startSec and fixStartSec travel in the switchOnSec and firstFixSec columns.
     */
    public long startSec = 0;
    public long fixStartSec = 0;
    public float qnh = Float.NaN;
    public float temperature = Float.NaN;
    /**
     * pitotPressure comes from the compPitotPa column, while the pitotPa column goes to the
     * inherited rawPitotPressure.
     */
    public float pitotPressure = Float.NaN;
    public int pitotStatus = 0;
    /**
     * Filled from the pitotWarn column. The inherited pitotWarnFlag is a separate field that load
     * and serialize do not touch.
     */
    public boolean pitotZeroRequired = false;
    public float speedCalibration = Float.NaN;
    public boolean calibrationReady = false;
    public int flightMode = 0;
    public boolean autoFlying = false;
    public boolean isTakeoffTarget = false;
    public String wpKey = "";
    /**
     * Stored under the speedType column and reset to -1 by load, unlike the inherited sensorType
     * (column pressMode), which load resets to 0.
     */
    public int configuredSensorType = -1;
    public double wpLatiDeg = Double.NaN;
    public double wpLongDeg = Double.NaN;
    public float wpElevM = Float.NaN;
    public float groundVelocityNorth = Float.NaN;
    public float groundVelocityEast = Float.NaN;
    /**
     * Header line naming the columns in serialize's order, with the same trailing pipe and
     * newline, so header and rows split into arrays of equal length. Adding a column means
     * extending this string, serialize and load together.
     */
    public static final String fieldKeys = "timeMs|cycleCounter|switchOnSec|firstFixSec|activeQnh|flightMode|autoFlying|pressMode|pressHpa|pressTempC|varioMpS|varioStatus|intTempC|tempC|humidPct|mainBatPct|isChargeConnected|isDischargeConnected|extBatmV|extBatPct|speedType|pitotPa|pitotTempC|pitotZeroedTempC|compPitotPa|pitotStat|pitotWarn|wheelTasMpS|tasStat|tasCorrection|isTasCalibrated|isTakeoffTarget|wpKey|wpLatiDeg|wpLongDeg|wpElevM|gLongDeg|gLatiDeg|gAltiM|gSpeedMpS|gNorthMpS|gEastMpS|gTrackDeg|gAccuracyM|gTimeUtcMillis|gSatellites|gSatellitePrns|gHasFix|gTrusted|loadG|wEastMpS|wNorthMpS|wLongDeg|wLatiDeg|wAltiM|wTickMs|wAlgoType|\n";

    /**
     * Names and values are paired by index, and processing stops at the shorter array. A name
     * matching no column is skipped, and a later duplicate overwrites an earlier one. The numeric
     * parse methods throw NumberFormatException on text such as an empty string, leaving the
     * fields assigned so far in place. Boolean columns read true only for "true", in any case.
     */
    public void load(String[] fieldNames, String[] fieldValues) {

        // Every field that load can fill is reset here first, so a record reused for several rows
        // carries nothing over from the previous row in these fields.
        timeMs = 0;
        flags = 0;
        startSec = 0;
        fixStartSec = 0;
        qnh = Float.NaN;
        flightMode = 0;
        autoFlying = false;
        sensorType = 0;
        pressure = Float.NaN;
        externalTemperature = Float.NaN;
        climbRate = Float.NaN;
        pressureSource = 0;
        phoneTemperature = Float.NaN;
        temperature = Float.NaN;
        humidity = Float.NaN;
        phoneBatteryLevel = Float.NaN;
        batteryCharging = false;
        isDischargeConnected = false;
        externalBatteryMv = Float.NaN;
        externalBatteryPercent = Float.NaN;
        configuredSensorType = -1;
        rawPitotPressure = Float.NaN;
        pitotTemperature = Float.NaN;
        pitotZeroTemperature = Float.NaN;
        pitotPressure = Float.NaN;
        pitotStatus = 0;
        pitotZeroRequired = false;
        vaneWheelSpeed = Float.NaN;
        vaneWheelStatus = 0;
        speedCalibration = Float.NaN;
        calibrationReady = false;
        isTakeoffTarget = false;
        wpKey = "";
        wpLatiDeg = Double.NaN;
        wpLongDeg = Double.NaN;
        wpElevM = Float.NaN;
        longitude = Double.NaN;
        latitude = Double.NaN;
        gpsAltitude = Float.NaN;
        groundSpeed = Float.NaN;
        groundVelocityNorth = Float.NaN;
        groundVelocityEast = Float.NaN;
        course = Float.NaN;
        gpsAccuracy = Float.NaN;
        gpsTimeMs = 0;
        satellites = 0;
        satelliteInfo = "";
        locValid = false;
        valid = false;
        gLoad = Float.NaN;
        windEast = Float.NaN;
        windNorth = Float.NaN;
        windLongitude = Double.NaN;
        windLatitude = Double.NaN;
        windAltitude = Float.NaN;
        windTimeMs = 0;
        windSource = 0;
        for (int i = 0; i < fieldValues.length && i < fieldNames.length; i++) {
            String name = fieldNames[i];
            String value = fieldValues[i];
            if (name.equals("timeMs")) {
                timeMs = Long.parseLong(value);
            } else if ((name.equals("cycleCounter"))) {
                flags = Integer.parseInt(value);
            } else if ((name.equals("switchOnSec"))) {
                startSec = Long.parseLong(value);
            } else if ((name.equals("firstFixSec"))) {
                fixStartSec = Long.parseLong(value);
            } else if ((name.equals("activeQnh"))) {
                qnh = Float.parseFloat(value);
            } else if (name.equals("flightMode")) {
                flightMode = Integer.parseInt(value);
            } else if (name.equals("autoFlying")) {
                autoFlying = Boolean.parseBoolean(value);
            } else if (name.equals("pressMode")) {
                // The pressMode column fills the inherited sensorType.
                sensorType = Integer.parseInt(value);
            } else if (name.equals("pressHpa")) {
                pressure = Float.parseFloat(value);
            } else if (name.equals("pressTempC")) {
                externalTemperature = Float.parseFloat(value);
            } else if (name.equals("varioMpS")) {
                climbRate = Float.parseFloat(value);
            } else if (name.equals("varioStatus")) {
                // varioStatus fills pressureSource.
                pressureSource = Integer.parseInt(value);
            } else if (name.equals("intTempC")) {
                // intTempC fills the inherited phoneTemperature, while tempC fills temperature,
                // which is declared in this class.
                phoneTemperature = Float.parseFloat(value);
            } else if (name.equals("tempC")) {
                temperature = Float.parseFloat(value);
            } else if (name.equals("humidPct")) {
                humidity = Float.parseFloat(value);
            } else if (name.equals("mainBatPct")) {
                // mainBatPct fills phoneBatteryLevel, while extBatmV and extBatPct fill the
                // external battery fields.
                phoneBatteryLevel = Float.parseFloat(value);
            } else if (name.equals("isChargeConnected")) {
                batteryCharging = Boolean.parseBoolean(value);
            } else if (name.equals("isDischargeConnected")) {
                isDischargeConnected = Boolean.parseBoolean(value);
            } else if (name.equals("extBatmV")) {
                externalBatteryMv = Float.parseFloat(value);
            } else if (name.equals("extBatPct")) {
                externalBatteryPercent = Float.parseFloat(value);
            } else if (name.equals("speedType")) {
                configuredSensorType = Integer.parseInt(value);
            } else if (name.equals("pitotPa")) {
                rawPitotPressure = Float.parseFloat(value);
            } else if (name.equals("pitotTempC")) {
                pitotTemperature = Float.parseFloat(value);
            } else if (name.equals("pitotZeroedTempC")) {
                pitotZeroTemperature = Float.parseFloat(value);
            } else if (name.equals("compPitotPa")) {
                pitotPressure = Float.parseFloat(value);
            } else if (name.equals("pitotStat")) {
                pitotStatus = Integer.parseInt(value);
            } else if (name.equals("pitotWarn")) {
                pitotZeroRequired = Boolean.parseBoolean(value);
            } else if (name.equals("wheelTasMpS")) {
                // wheelTasMpS and tasStat fill the inherited vaneWheelSpeed and vaneWheelStatus.
                vaneWheelSpeed = Float.parseFloat(value);
            } else if (name.equals("tasStat")) {
                vaneWheelStatus = Integer.parseInt(value);
            } else if (name.equals("tasCorrection")) {
                speedCalibration = Float.parseFloat(value);
            } else if (name.equals("isTasCalibrated")) {
                calibrationReady = Boolean.parseBoolean(value);
            } else if (name.equals("isTakeoffTarget")) {
                isTakeoffTarget = Boolean.parseBoolean(value);
            } else if (name.equals("wpKey")) {
                // Taken as-is, so an empty column loads as the empty string, the same value the
                // reset gives.
                wpKey = value;
            } else if (name.equals("wpLatiDeg")) {
                wpLatiDeg = Double.parseDouble(value);
            } else if (name.equals("wpLongDeg")) {
                wpLongDeg = Double.parseDouble(value);
            } else if (name.equals("wpElevM")) {
                wpElevM = Float.parseFloat(value);
            } else if (name.equals("gLongDeg")) {
                // gLongDeg precedes gLatiDeg in the column list, and serialize likewise writes
                // longitude before latitude.
                longitude = Double.parseDouble(value);
            } else if (name.equals("gLatiDeg")) {
                latitude = Double.parseDouble(value);
            } else if (name.equals("gAltiM")) {
                gpsAltitude = Float.parseFloat(value);
            } else if (name.equals("gSpeedMpS")) {
                groundSpeed = Float.parseFloat(value);
            } else if (name.equals("gNorthMpS")) {
                groundVelocityNorth = Float.parseFloat(value);
            } else if (name.equals("gEastMpS")) {
                groundVelocityEast = Float.parseFloat(value);
            } else if (name.equals("gTrackDeg")) {
                course = Float.parseFloat(value);
            } else if (name.equals("gAccuracyM")) {
                gpsAccuracy = Float.parseFloat(value);
            } else if (name.equals("gTimeUtcMillis")) {
                gpsTimeMs = Long.parseLong(value);
            } else if (name.equals("gSatellites")) {
                satellites = Integer.parseInt(value);
            } else if (name.equals("gSatellitePrns")) {
                satelliteInfo = value;
            } else if (name.equals("gHasFix")) {
                // gHasFix fills locValid and gTrusted fills valid.
                locValid = Boolean.parseBoolean(value);
            } else if (name.equals("gTrusted")) {
                valid = Boolean.parseBoolean(value);
            } else if (name.equals("loadG")) {
                gLoad = Float.parseFloat(value);
            } else if (name.equals("wEastMpS")) {
                // The w* columns fill the inherited wind fields, in the same slots serialize
                // writes them back to.
                windEast = Float.parseFloat(value);
            } else if (name.equals("wNorthMpS")) {
                windNorth = Float.parseFloat(value);
            } else if (name.equals("wLongDeg")) {
                windLongitude = Double.parseDouble(value);
            } else if (name.equals("wLatiDeg")) {
                windLatitude = Double.parseDouble(value);
            } else if (name.equals("wAltiM")) {
                windAltitude = Float.parseFloat(value);
            } else if (name.equals("wTickMs")) {
                // Parsed as a long, so text with a decimal point or exponent in this column
                // throws.
                windTimeMs = Long.parseLong(value);
            } else if (name.equals("wAlgoType")) {
                windSource = Integer.parseInt(value);
            }
        }
    }

    /**
     * A compact form with six pipe-separated values: latitude, longitude, gpsAltitude, gpsTimeMs,
     * pressure and valid, with no trailing pipe or newline. String.getBytes encodes it in the
     * platform default charset.
     */
    public byte[] toBytes() {
        String s = "" + latitude + "|" + longitude + "|" + gpsAltitude + "|" + gpsTimeMs + "|" + pressure + "|" + valid;
        // fixme: se i campi cambiano o si aggiungono, si deve aggiornare anche questa ricostruzione
        return s.getBytes();
    }

    /**
     * One line in fieldKeys order, with every value followed by a pipe and a final newline. NaN
     * prints as "NaN", which Float.parseFloat reads back as NaN. Float and double toString give
     * enough digits to parse back to the same value. wpKey and satelliteInfo are written raw, so
     * they must hold no '|' or newline.
     */
    public String serialize() {
        // An empty wpKey becomes an empty column between two pipes. Pattern splits keep such inner
        // empty tokens, so column positions stay aligned with fieldKeys.
        return
                "" + timeMs + "|" +
                        "" + flags + "|" +
                        "" + startSec + "|" +
                        "" + fixStartSec + "|" +
                        "" + qnh + "|" +
                        "" + flightMode + "|" +
                        "" + autoFlying + "|" +
                        "" + sensorType + "|" +
                        "" + pressure + "|" +
                        "" + externalTemperature + "|" +
                        "" + climbRate + "|" +
                        "" + pressureSource + "|" +
                        "" + phoneTemperature + "|" +
                        "" + temperature + "|" +
                        "" + humidity + "|" +
                        "" + phoneBatteryLevel + "|" +
                        "" + batteryCharging + "|" +
                        "" + isDischargeConnected + "|" +
                        "" + externalBatteryMv + "|" +
                        "" + externalBatteryPercent + "|" +
                        "" + configuredSensorType + "|" +
                        "" + rawPitotPressure + "|" +
                        "" + pitotTemperature + "|" +
                        "" + pitotZeroTemperature + "|" +
                        "" + pitotPressure + "|" +
                        "" + pitotStatus + "|" +
                        "" + pitotZeroRequired + "|" +
                        "" + vaneWheelSpeed + "|" +
                        "" + vaneWheelStatus + "|" +
                        "" + speedCalibration + "|" +
                        "" + calibrationReady + "|" +
                        "" + isTakeoffTarget + "|" +
                        "" + wpKey + "|" +
                        "" + wpLatiDeg + "|" +
                        "" + wpLongDeg + "|" +
                        "" + wpElevM + "|" +
                        "" + longitude + "|" +
                        "" + latitude + "|" +
                        "" + gpsAltitude + "|" +
                        "" + groundSpeed + "|" +
                        "" + groundVelocityNorth + "|" +
                        "" + groundVelocityEast + "|" +
                        "" + course + "|" +
                        "" + gpsAccuracy + "|" +
                        "" + gpsTimeMs + "|" +
                        "" + satellites + "|" +
                        "" + satelliteInfo + "|" +
                        "" + locValid + "|" +
                        "" + valid + "|" +
                        "" + gLoad + "|" +
                        "" + windEast + "|" +
                        "" + windNorth + "|" +
                        "" + windLongitude + "|" +
                        "" + windLatitude + "|" +
                        "" + windAltitude + "|" +
                        "" + windTimeMs + "|" +
                        "" + windSource + "|\n"
                ;
    }
}
