package app.ballistics;

public class VarioState extends BaseState
{
public float meanVario = Float.NaN;
public float meanSpeed = Float.NaN;
public double lat = Double.NaN;
public double lon = Double.NaN;
public float alt = Float.NaN;
public long time = 0;
public int count = 0;
public float minAlt = Float.NaN;
public float maxAlt = Float.NaN;
public float varAlt = Float.NaN;
public float varLift = Float.NaN;

public VarioState()
{
    super();
}

/**
 * Only the fields declared here are copied; BaseState fields are not.
 */
public void copyFrom(VarioState src)
{
    this.meanVario = src.meanVario;
    this.meanSpeed = src.meanSpeed;
    this.lat = src.lat;
    this.lon = src.lon;
    this.alt = src.alt;
    this.time = src.time;
    this.count = src.count;
    this.minAlt = src.minAlt;
    this.maxAlt = src.maxAlt;
    this.varAlt = src.varAlt;
    this.varLift = src.varLift;
}

/**
 * This covers the same field set as copyFrom, so a new field needs adding to both.
 */
public void loadFrom(DetectionResult res)
{
    this.meanVario = res.meanVario;
    this.meanSpeed = res.meanSpeed;
    this.lat = res.lat;
    this.lon = res.lon;
    this.alt = res.alt;
    this.time = res.time;
    this.count = res.count;
    this.minAlt = res.minAlt;
    this.maxAlt = res.maxAlt;
    this.varAlt = res.varAlt;
    this.varLift = res.varLift;
}
}
