package app.ballistics;

import java.util.regex.Pattern;

/**
 * A flat telemetry row that round-trips through one pipe-separated text line. serialize writes the
 * line, and load reads it back using the names taken from fieldKeys.
 */
public class TelemetryRecord extends TelemetryState {
    /**
     * The character class matches a literal pipe. A bare "|" would be regex alternation, which
     * matches the empty string and would split between every character.
     */
    public static final Pattern pipePattern = Pattern.compile("[|]");

    public long timeMs = 0;
    public int cycleCounter = 0;
    public long switchOnSec = 0;
    public long firstFixSec = 0;
    public float activeQnh = Float.NaN;
    public float tempC = Float.NaN;
    public float compPitotPa = Float.NaN;
    public int pitotStat = 0;
    public boolean pitotWarn = false;
    public float tasCorrection = Float.NaN;
    public boolean isTasCalibrated = false;
    public int flightMode = 0;
    public boolean autoFlying = false;
    public boolean isTakeoffTarget = false;
    public String wpKey = "";
    public int speedType = -1;
    public double wpLatiDeg = Double.NaN;
    public double wpLongDeg = Double.NaN;
    public float wpElevM = Float.NaN;
    public float gNorthMpS = Float.NaN;
    public float gEastMpS = Float.NaN;
    /**
     * Header names in exactly the order serialize writes its values, so keep the two in step when
     * adding a field. Every name, the last included, is followed by a pipe, so splitting on
     * pipePattern leaves a final "\n" entry that load ignores.
     */
    public static final String fieldKeys = "timeMs|cycleCounter|switchOnSec|firstFixSec|activeQnh|flightMode|autoFlying|pressMode|pressHpa|pressTempC|varioMpS|varioStatus|intTempC|tempC|humidPct|mainBatPct|isChargeConnected|isDischargeConnected|extBatmV|extBatPct|speedType|pitotPa|pitotTempC|pitotZeroedTempC|compPitotPa|pitotStat|pitotWarn|wheelTasMpS|tasStat|tasCorrection|isTasCalibrated|isTakeoffTarget|wpKey|wpLatiDeg|wpLongDeg|wpElevM|gLongDeg|gLatiDeg|gAltiM|gSpeedMpS|gNorthMpS|gEastMpS|gTrackDeg|gAccuracyM|gTimeUtcMillis|gSatellites|gSatellitePrns|gHasFix|gTrusted|loadG|wEastMpS|wNorthMpS|wLongDeg|wLatiDeg|wAltiM|wTickMs|wAlgoType|\n";

    /**
     * Fills the record from parallel name and value arrays matched by name, so columns may come in
     * any order and unknown names are skipped. A malformed number throws NumberFormatException,
     * leaving the fields parsed so far set and the rest at their defaults. Booleans read false for
     * anything but "true", ignoring case.
     */
    public void load(String[] fieldNames, String[] fieldValues) {

        // Every field returns to its default first, so a column absent from this input reads NaN,
        // 0 or false rather than the previous row's value.
        timeMs = 0;
        cycleCounter = 0;
        switchOnSec = 0;
        firstFixSec = 0;
        activeQnh = Float.NaN;
        flightMode = 0;
        autoFlying = false;
        pressMode = 0;
        pressHpa = Float.NaN;
        pressTempC = Float.NaN;
        varioMpS = Float.NaN;
        varioStatus = 0;
        intTempC = Float.NaN;
        tempC = Float.NaN;
        humidPct = Float.NaN;
        mainBatPct = Float.NaN;
        isChargeConnected = false;
        isDischargeConnected = false;
        extBatmV = Float.NaN;
        extBatPct = Float.NaN;
        speedType = -1;
        pitotPa = Float.NaN;
        pitotTempC = Float.NaN;
        pitotZeroedTempC = Float.NaN;
        compPitotPa = Float.NaN;
        pitotStat = 0;
        pitotWarn = false;
        wheelTasMpS = Float.NaN;
        tasStat = 0;
        tasCorrection = Float.NaN;
        isTasCalibrated = false;
        isTakeoffTarget = false;
        wpKey = "";
        wpLatiDeg = Double.NaN;
        wpLongDeg = Double.NaN;
        wpElevM = Float.NaN;
        gLongDeg = Double.NaN;
        gLatiDeg = Double.NaN;
        gAltiM = Float.NaN;
        gSpeedMpS = Float.NaN;
        gNorthMpS = Float.NaN;
        gEastMpS = Float.NaN;
        gTrackDeg = Float.NaN;
        gAccuracyM = Float.NaN;
        gTimeUtcMillis = 0;
        gSatellites = 0;
        gSatellitePrns = "";
        gHasFix = false;
        gTrusted = false;
        loadG = Float.NaN;
        meanVario = Float.NaN;
        meanSpeed = Float.NaN;
        lat = Double.NaN;
        lon = Double.NaN;
        alt = Float.NaN;
        time = 0;
        count = 0;
        // Only the first min(names, values) pairs are read. With the 57 header names and 40
        // values, everything after the 40th column stays at its default.
        for (int i = 0; i < fieldValues.length && i < fieldNames.length; i++) {
            String name = fieldNames[i];
            String value = fieldValues[i];
            if (name.equals("timeMs")) {
                timeMs = Long.parseLong(value);
            } else if ((name.equals("cycleCounter"))) {
                cycleCounter = Integer.parseInt(value);
            } else if ((name.equals("switchOnSec"))) {
                switchOnSec = Long.parseLong(value);
            } else if ((name.equals("firstFixSec"))) {
                firstFixSec = Long.parseLong(value);
            } else if ((name.equals("activeQnh"))) {
                activeQnh = Float.parseFloat(value);
            } else if (name.equals("flightMode")) {
                flightMode = Integer.parseInt(value);
            } else if (name.equals("autoFlying")) {
                autoFlying = Boolean.parseBoolean(value);
            } else if (name.equals("pressMode")) {
                pressMode = Integer.parseInt(value);
            } else if (name.equals("pressHpa")) {
                pressHpa = Float.parseFloat(value);
            } else if (name.equals("pressTempC")) {
                pressTempC = Float.parseFloat(value);
            } else if (name.equals("varioMpS")) {
                varioMpS = Float.parseFloat(value);
            } else if (name.equals("varioStatus")) {
                varioStatus = Integer.parseInt(value);
            } else if (name.equals("intTempC")) {
                intTempC = Float.parseFloat(value);
            } else if (name.equals("tempC")) {
                tempC = Float.parseFloat(value);
            } else if (name.equals("humidPct")) {
                humidPct = Float.parseFloat(value);
            } else if (name.equals("mainBatPct")) {
                mainBatPct = Float.parseFloat(value);
            } else if (name.equals("isChargeConnected")) {
                isChargeConnected = Boolean.parseBoolean(value);
            } else if (name.equals("isDischargeConnected")) {
                isDischargeConnected = Boolean.parseBoolean(value);
            } else if (name.equals("extBatmV")) {
                extBatmV = Float.parseFloat(value);
            } else if (name.equals("extBatPct")) {
                extBatPct = Float.parseFloat(value);
            } else if (name.equals("speedType")) {
                speedType = Integer.parseInt(value);
            } else if (name.equals("pitotPa")) {
                pitotPa = Float.parseFloat(value);
            } else if (name.equals("pitotTempC")) {
                pitotTempC = Float.parseFloat(value);
            } else if (name.equals("pitotZeroedTempC")) {
                pitotZeroedTempC = Float.parseFloat(value);
            } else if (name.equals("compPitotPa")) {
                compPitotPa = Float.parseFloat(value);
            } else if (name.equals("pitotStat")) {
                pitotStat = Integer.parseInt(value);
            } else if (name.equals("pitotWarn")) {
                pitotWarn = Boolean.parseBoolean(value);
            } else if (name.equals("wheelTasMpS")) {
                wheelTasMpS = Float.parseFloat(value);
            } else if (name.equals("tasStat")) {
                tasStat = Integer.parseInt(value);
            } else if (name.equals("tasCorrection")) {
                tasCorrection = Float.parseFloat(value);
            } else if (name.equals("isTasCalibrated")) {
                isTasCalibrated = Boolean.parseBoolean(value);
            } else if (name.equals("isTakeoffTarget")) {
                isTakeoffTarget = Boolean.parseBoolean(value);
            } else if (name.equals("wpKey")) {
                // Taken verbatim. Since the line is split on pipes, a key containing '|' would
                // shift every later column.
                wpKey = value;
            } else if (name.equals("wpLatiDeg")) {
                wpLatiDeg = Double.parseDouble(value);
            } else if (name.equals("wpLongDeg")) {
                wpLongDeg = Double.parseDouble(value);
            } else if (name.equals("wpElevM")) {
                wpElevM = Float.parseFloat(value);
            } else if (name.equals("gLongDeg")) {
                gLongDeg = Double.parseDouble(value);
            } else if (name.equals("gLatiDeg")) {
                gLatiDeg = Double.parseDouble(value);
            } else if (name.equals("gAltiM")) {
                gAltiM = Float.parseFloat(value);
            } else if (name.equals("gSpeedMpS")) {
                gSpeedMpS = Float.parseFloat(value);
            } else if (name.equals("gNorthMpS")) {
                gNorthMpS = Float.parseFloat(value);
            } else if (name.equals("gEastMpS")) {
                gEastMpS = Float.parseFloat(value);
            } else if (name.equals("gTrackDeg")) {
                gTrackDeg = Float.parseFloat(value);
            } else if (name.equals("gAccuracyM")) {
                gAccuracyM = Float.parseFloat(value);
            } else if (name.equals("gTimeUtcMillis")) {
                gTimeUtcMillis = Long.parseLong(value);
            } else if (name.equals("gSatellites")) {
                gSatellites = Integer.parseInt(value);
            } else if (name.equals("gSatellitePrns")) {
                gSatellitePrns = value;
            } else if (name.equals("gHasFix")) {
                gHasFix = Boolean.parseBoolean(value);
            } else if (name.equals("gTrusted")) {
                gTrusted = Boolean.parseBoolean(value);
            } else if (name.equals("loadG")) {
                loadG = Float.parseFloat(value);
            } else if (name.equals("wEastMpS")) {
                // The w* columns fill the inherited meanVario, meanSpeed, lat, lon, alt, time and
                // count, in the same slots serialize writes them back to.
                meanVario = Float.parseFloat(value);
            } else if (name.equals("wNorthMpS")) {
                meanSpeed = Float.parseFloat(value);
            } else if (name.equals("wLongDeg")) {
                lat = Double.parseDouble(value);
            } else if (name.equals("wLatiDeg")) {
                lon = Double.parseDouble(value);
            } else if (name.equals("wAltiM")) {
                alt = Float.parseFloat(value);
            } else if (name.equals("wTickMs")) {
                time = Long.parseLong(value);
            } else if (name.equals("wAlgoType")) {
                count = Integer.parseInt(value);
            }
        }
    }

    /**
     * A short payload of only six values, pipe-separated with no trailing pipe or newline.
     * getBytes uses the platform charset; the text is numbers, "NaN" and booleans only, so it
     * stays ASCII.
     */
    public byte[] toBytes() {
        String s = "" + gLatiDeg + "|" + gLongDeg + "|" + gAltiM + "|" + gTimeUtcMillis + "|" + pressHpa + "|" + gTrusted;
        // fixme: se i campi cambiano o si aggiungono, si deve aggiornare anche questa ricostruzione
        return s.getBytes();
    }

    /**
     * One line in fieldKeys order, with every value followed by a pipe and a final newline. NaN
     * prints as "NaN", which Float.parseFloat reads back as NaN. Float and double toString give
     * enough digits to parse back to the same value. wpKey and gSatellitePrns are written raw, so
     * they must hold no '|' or newline.
     */
    public String serialize() {
        return
                "" + timeMs + "|" +
                        "" + cycleCounter + "|" +
                        "" + switchOnSec + "|" +
                        "" + firstFixSec + "|" +
                        "" + activeQnh + "|" +
                        "" + flightMode + "|" +
                        "" + autoFlying + "|" +
                        "" + pressMode + "|" +
                        "" + pressHpa + "|" +
                        "" + pressTempC + "|" +
                        "" + varioMpS + "|" +
                        "" + varioStatus + "|" +
                        "" + intTempC + "|" +
                        "" + tempC + "|" +
                        "" + humidPct + "|" +
                        "" + mainBatPct + "|" +
                        "" + isChargeConnected + "|" +
                        "" + isDischargeConnected + "|" +
                        "" + extBatmV + "|" +
                        "" + extBatPct + "|" +
                        "" + speedType + "|" +
                        "" + pitotPa + "|" +
                        "" + pitotTempC + "|" +
                        "" + pitotZeroedTempC + "|" +
                        "" + compPitotPa + "|" +
                        "" + pitotStat + "|" +
                        "" + pitotWarn + "|" +
                        "" + wheelTasMpS + "|" +
                        "" + tasStat + "|" +
                        "" + tasCorrection + "|" +
                        "" + isTasCalibrated + "|" +
                        "" + isTakeoffTarget + "|" +
                        "" + wpKey + "|" +
                        "" + wpLatiDeg + "|" +
                        "" + wpLongDeg + "|" +
                        "" + wpElevM + "|" +
                        "" + gLongDeg + "|" +
                        "" + gLatiDeg + "|" +
                        "" + gAltiM + "|" +
                        "" + gSpeedMpS + "|" +
                        "" + gNorthMpS + "|" +
                        "" + gEastMpS + "|" +
                        "" + gTrackDeg + "|" +
                        "" + gAccuracyM + "|" +
                        "" + gTimeUtcMillis + "|" +
                        "" + gSatellites + "|" +
                        "" + gSatellitePrns + "|" +
                        "" + gHasFix + "|" +
                        "" + gTrusted + "|" +
                        "" + loadG + "|" +
                        "" + meanVario + "|" +
                        "" + meanSpeed + "|" +
                        "" + lat + "|" +
                        "" + lon + "|" +
                        "" + alt + "|" +
                        "" + time + "|" +
                        "" + count + "|\n"
                ;
    }
}
