/*
 * Holds one flight reading as plain public fields that callers read and write directly, with NaN,
 * zero, false or the empty string marking a value not yet known. The shared DEFAULT instance
 * supplies the values that reset writes back, so one object can be reused from reading to reading.
 * copy produces a second snapshot with the same field values.
 */
package app.ballistics;

import app.waypoint.Waypoint;

public class FlightSnapshot implements Cloneable {

    public long timestampMs = 0;

    public long cycleTickMs = 0;

    public long switchOnMs = 0;

    public float qnhHpa = Float.NaN;

    public float tempSensorC = Float.NaN;

    public float tasMpS = Float.NaN;

    public float trackDeg = Float.NaN;

    public float pitotValueA = Float.NaN;

    public float pitotValueB = Float.NaN;

    public float pitotValueC = Float.NaN;

    public float pitotValueD = Float.NaN;

    public float northMpS = Float.NaN;

    public float eastMpS = Float.NaN;

    public boolean flagA = false;

    public boolean flagB = false;

    public double latDeg = Double.NaN;

    public double longDeg = Double.NaN;

    public float altM = Float.NaN;

    /**
     * reset does not touch sensorA or sensorB, so a reused snapshot keeps its previous Waypoint
     * references.
     */
    public Waypoint sensorA = null;

    public double latDegB = Double.NaN;

    public double longDegB = Double.NaN;

    public float altMB = Float.NaN;

    public Waypoint sensorB = null;

    public double latDegC = Double.NaN;

    public double longDegC = Double.NaN;

    public float altMC = Float.NaN;

    public String label = "";

    public float gLoadMax = Float.NaN;

    public float gLoadMin = Float.NaN;

    /**
     * reset takes its values from here, so a change to this shared instance's public fields
     * changes what every later reset restores.
     */
    final public static FlightSnapshot DEFAULT = new FlightSnapshot();

    public void reset() {
        timestampMs = DEFAULT.timestampMs;
        cycleTickMs = DEFAULT.cycleTickMs;
        switchOnMs = DEFAULT.switchOnMs;
        qnhHpa = DEFAULT.qnhHpa;
        tempSensorC = DEFAULT.tempSensorC;
        tasMpS = DEFAULT.tasMpS;
        trackDeg = DEFAULT.trackDeg;
        pitotValueA = DEFAULT.pitotValueA;
        pitotValueB = DEFAULT.pitotValueB;
        pitotValueC = DEFAULT.pitotValueC;
        pitotValueD = DEFAULT.pitotValueD;
        northMpS = DEFAULT.northMpS;
        eastMpS = DEFAULT.eastMpS;
        flagA = DEFAULT.flagA;
        flagB = DEFAULT.flagB;
        latDeg = DEFAULT.latDeg;
        longDeg = DEFAULT.longDeg;
        altM = DEFAULT.altM;
        latDegB = DEFAULT.latDegB;
        longDegB = DEFAULT.longDegB;
        altMB = DEFAULT.altMB;
        latDegC = DEFAULT.latDegC;
        longDegC = DEFAULT.longDegC;
        altMC = DEFAULT.altMC;
        label = DEFAULT.label;
        gLoadMax = DEFAULT.gLoadMax;
        gLoadMin = DEFAULT.gLoadMin;
    }

    /**
     * Object.clone makes a shallow copy: primitive fields are duplicated, while object fields such
     * as label, sensorA and sensorB share their references with the original. The class implements
     * Cloneable, so the catch branch is not expected to run, but callers get null if it does.
     */
    public FlightSnapshot copy() {
        try {
            return (FlightSnapshot) this.clone();
        } catch (CloneNotSupportedException err) {
            return null;
        }
    }

}
