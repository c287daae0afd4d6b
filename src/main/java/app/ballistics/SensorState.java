/*
 * Holds one reading of an external device as plain public fields, each starting unset (NaN, false
 * or zero). set copies every field from another instance, and EMPTY is a shared unset instance to
 * copy from.
 */
package app.ballistics;

/**
 * One reading of an external device (BlueflyVarioParser), handed to FlightController.applyExternalInput.
 */
public class SensorState
{
/**
 * Shared unset instance, so set(EMPTY) clears a reading; writing to its fields would change what
 * every later set(EMPTY) copies.
 */
public static final SensorState EMPTY = new SensorState();

public int sensorType = 0;
public boolean valid = false;
public int status = 0;
/**
 * NaN marks a value the device did not send; test it with Float.isNaN, since NaN == NaN is false.
 */
public float pressure = Float.NaN;
public float climbRate = Float.NaN;
public float rawPitotPressure = Float.NaN;
public float pitotTemperature = Float.NaN;
public float pitotZeroTemperature = Float.NaN;
public boolean pitotWarnFlag = false;
public float externalTemperature = Float.NaN;
public float humidity = Float.NaN;
public float batteryMv = Float.NaN;
public float batteryLevel = Float.NaN;
public float altitude = Float.NaN;
public float gpsAltitude = Float.NaN;
public float gpsSpeed = Float.NaN;
public float reading = Float.NaN;

/**
 * Copies all seventeen fields one by one. A field added to the class must be added here too, or a
 * copy keeps its old value.
 */
public void set(SensorState src)
{
    this.sensorType = src.sensorType;
    this.valid = src.valid;
    this.status = src.status;
    this.pressure = src.pressure;
    this.climbRate = src.climbRate;
    this.rawPitotPressure = src.rawPitotPressure;
    this.pitotTemperature = src.pitotTemperature;
    this.pitotZeroTemperature = src.pitotZeroTemperature;
    this.pitotWarnFlag = src.pitotWarnFlag;
    this.externalTemperature = src.externalTemperature;
    this.humidity = src.humidity;
    this.batteryMv = src.batteryMv;
    this.batteryLevel = src.batteryLevel;
    this.altitude = src.altitude;
    this.gpsAltitude = src.gpsAltitude;
    this.gpsSpeed = src.gpsSpeed;
    this.reading = src.reading;
}
}
