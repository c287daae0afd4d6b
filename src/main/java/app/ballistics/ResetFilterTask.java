package app.ballistics;

import app.math.Callback;

public class ResetFilterTask implements Callback
{
public final FlightController owner;

public ResetFilterTask(FlightController owner)
{
    this.owner = owner;
}

@Override
public void onReady()
{
    synchronized (owner.sampleLock)
    {
        // The external battery readings become NaN and invalid together, inside sampleLock.
        TelemetryState s = owner.inputSnapshot;
        s.extBatmV = Float.NaN;
        s.extBatPct = Float.NaN;
        s.extBatValid = false;
    }
}
}
