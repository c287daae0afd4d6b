package app.ballistics;

/**
 * Sensor-side fields of a telemetry row. Both copy methods assign only fields declared in this
 * class; inherited ones keep their values.
 */
public class TelemetryState extends VarioState {

    public int pressMode = 0;
    public float varioMpS = Float.NaN;
    public int varioStatus = 0;
    public float pressHpa = Float.NaN;
    public float pressTempC = Float.NaN;
    public float intTempC = Float.NaN;
    public float spareFloat = Float.NaN;
    public float humidPct = Float.NaN;
    public float loadG = Float.NaN;
    public float mainBatPct = Float.NaN;
    public boolean isChargeConnected = false;
    public boolean isDischargeConnected = false;
    public float extBatmV = Float.NaN;
    public float extBatPct = Float.NaN;
    public float wheelTasMpS = Float.NaN;
    public long spareLong = 0;
    public int tasStat = 0;
    public float pitotPa = Float.NaN;
    public float pitotTempC = Float.NaN;
    public float pitotZeroedTempC = Float.NaN;
    public boolean pitotWarnFlag = false;

    /**
     * Takes the ten readings a SensorState carries. varioStatus, intTempC, humidity, loadG,
     * mainBatPct, the charge flags, wheel TAS, tasStat and the spare fields keep their current
     * values.
     */
    public void applyFrom(SensorState state) {
        pressMode = state.pressMode;
        varioMpS = state.varioMpS;
        pressHpa = state.pressHpa;
        pressTempC = state.pressTempC;
        extBatmV = state.extBatmV;
        extBatPct = state.extBatPct;
        pitotPa = state.pitotPa;
        pitotTempC = state.pitotTempC;
        pitotZeroedTempC = state.pitotZeroedTempC;
        pitotWarnFlag = state.pitotWarnFlag;
    }

    /**
     * Copies all 21 fields declared here. A field added to this class needs its own line here too.
     */
    public void copyFrom(TelemetryState state) {
        pressMode = state.pressMode;
        varioMpS = state.varioMpS;
        varioStatus = state.varioStatus;
        pressHpa = state.pressHpa;
        pressTempC = state.pressTempC;
        intTempC = state.intTempC;
        spareFloat = state.spareFloat;
        humidPct = state.humidPct;
        loadG = state.loadG;
        mainBatPct = state.mainBatPct;
        isChargeConnected = state.isChargeConnected;
        isDischargeConnected = state.isDischargeConnected;
        extBatmV = state.extBatmV;
        extBatPct = state.extBatPct;
        wheelTasMpS = state.wheelTasMpS;
        spareLong = state.spareLong;
        tasStat = state.tasStat;
        pitotPa = state.pitotPa;
        pitotTempC = state.pitotTempC;
        pitotZeroedTempC = state.pitotZeroedTempC;
        pitotWarnFlag = state.pitotWarnFlag;
    }

}
