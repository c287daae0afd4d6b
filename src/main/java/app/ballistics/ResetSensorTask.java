/*
 * On the debouncer's ready callback, blanks pressure and sets sensorType 0 and pressureSource 3
 * together under inputLock.
 */
package app.ballistics;

import app.math.UpdateDebouncer.Callback;

public class ResetSensorTask implements Callback
{
public final FlightController owner;

public ResetSensorTask(FlightController owner)
{
    this.owner = owner;
}

@Override
public void onReady()
{
    synchronized (owner.inputLock)
    {
        TelemetryState s = owner.inputSnapshot;
        s.pressure = Float.NaN;
        s.sensorType = 0;
        s.pressureSource = 3;
    }
}
}
