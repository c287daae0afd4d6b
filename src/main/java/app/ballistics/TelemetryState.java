/*
 * Groups sensor readings on top of VarioState: pressure, climb rate, temperatures, battery, pitot
 * and vane-wheel values. applyFrom copies the subset that a SensorState carries into the matching
 * fields, and copyFrom mirrors another instance field by field. Neither method touches the fields
 * inherited from VarioState. TelemetryRecord adds text serialization for most of these fields.
 */
package app.ballistics;

public class TelemetryState extends VarioState {

    public int sensorType = 0;
    public float climbRate = Float.NaN;
    public int pressureSource = 0;
    public float pressure = Float.NaN;
    public float externalTemperature = Float.NaN;
    public float phoneTemperature = Float.NaN;
    /**
     * spareFloat and spareLong are carried only by copyFrom; applyFrom and the TelemetryRecord
     * text format leave them out.
     */
    public float spareFloat = Float.NaN;
    public float humidity = Float.NaN;
    public float gLoad = Float.NaN;
    public float phoneBatteryLevel = Float.NaN;
    public boolean batteryCharging = false;
    public boolean isDischargeConnected = false;
    public float externalBatteryMv = Float.NaN;
    public float externalBatteryPercent = Float.NaN;
    public float vaneWheelSpeed = Float.NaN;
    public long spareLong = 0;
    public int vaneWheelStatus = 0;
    public float rawPitotPressure = Float.NaN;
    public float pitotTemperature = Float.NaN;
    public float pitotZeroTemperature = Float.NaN;
    /**
     * Set by applyFrom and copyFrom, but not a TelemetryRecord column; that record keeps the
     * pitotWarn column in its own pitotZeroRequired.
     */
    public boolean pitotWarnFlag = false;
    /**
     * serialize does not write this field or the five after it, so a record filled by load keeps
     * whatever values these fields already held.
     */
    public float deviceTemperature = Float.NaN;
    public float phoneBatteryVoltage = Float.NaN;
    public int externalStatus = 0;
    public boolean extBatValid = false;
    public int vaneWheelPulses = 0;
    public long vaneWheelStrength = 0;

    /**
     * Takes the ten readings a SensorState carries. pressureSource, phoneTemperature, humidity, gLoad,
     * phoneBatteryLevel, the charge flags, wheel TAS, vaneWheelStatus and the spare fields keep their current
     * values.
     */
    public void applyFrom(SensorState state) {
        // SensorState's batteryMv and batteryLevel go into the external battery fields, not into
        // phoneBatteryLevel.
        sensorType = state.sensorType;
        climbRate = state.climbRate;
        pressure = state.pressure;
        externalTemperature = state.externalTemperature;
        externalBatteryMv = state.batteryMv;
        externalBatteryPercent = state.batteryLevel;
        rawPitotPressure = state.rawPitotPressure;
        pitotTemperature = state.pitotTemperature;
        pitotZeroTemperature = state.pitotZeroTemperature;
        pitotWarnFlag = state.pitotWarnFlag;
    }

    /**
     * Copies all 27 fields declared here. A field added to this class needs its own line here too.
     */
    public void copyFrom(TelemetryState state) {
        sensorType = state.sensorType;
        climbRate = state.climbRate;
        pressureSource = state.pressureSource;
        pressure = state.pressure;
        externalTemperature = state.externalTemperature;
        phoneTemperature = state.phoneTemperature;
        spareFloat = state.spareFloat;
        humidity = state.humidity;
        gLoad = state.gLoad;
        phoneBatteryLevel = state.phoneBatteryLevel;
        batteryCharging = state.batteryCharging;
        isDischargeConnected = state.isDischargeConnected;
        externalBatteryMv = state.externalBatteryMv;
        externalBatteryPercent = state.externalBatteryPercent;
        vaneWheelSpeed = state.vaneWheelSpeed;
        spareLong = state.spareLong;
        vaneWheelStatus = state.vaneWheelStatus;
        rawPitotPressure = state.rawPitotPressure;
        pitotTemperature = state.pitotTemperature;
        pitotZeroTemperature = state.pitotZeroTemperature;
        pitotWarnFlag = state.pitotWarnFlag;
        deviceTemperature = state.deviceTemperature;
        phoneBatteryVoltage = state.phoneBatteryVoltage;
        externalStatus = state.externalStatus;
        extBatValid = state.extBatValid;
        vaneWheelPulses = state.vaneWheelPulses;
        vaneWheelStrength = state.vaneWheelStrength;
    }

}
