package app.ballistics;

import app.math.UpdateDebouncer.Callback;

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
    synchronized (owner.inputLock)
    {
        // The external battery readings become NaN and invalid together, inside inputLock.
        TelemetryState s = owner.inputSnapshot;
        s.externalBatteryMv = Float.NaN;
        s.externalBatteryPercent = Float.NaN;
        s.extBatValid = false;
    }
}
}
