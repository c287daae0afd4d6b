package app.ballistics;

/**
 * Which inputs the external device supplies at the moment; the phone's own sensors then keep out.
 */
public class ReadingState
{
public boolean climbExternal = false;
public boolean temperatureExternal = false;
public boolean humidityExternal = false;
public boolean attitudeExternal = false;
}
