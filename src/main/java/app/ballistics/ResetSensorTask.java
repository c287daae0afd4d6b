package app.ballistics;

import app.math.Callback;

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
    synchronized (owner.sampleLock)
    {
        // Pressure, its mode and the status change together inside one lock.
        TelemetryState s = owner.inputSnapshot;
        s.pressHpa = Float.NaN;
        s.pressMode = 0;
        s.varioStatus = 3;
    }
}
}
