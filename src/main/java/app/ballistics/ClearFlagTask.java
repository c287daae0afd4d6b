package app.ballistics;

import app.math.Callback;

public class ClearFlagTask implements Callback
{
public final FlightController owner;

public ClearFlagTask(FlightController owner)
{
    this.owner = owner;
}

@Override
public void onReady()
{
    synchronized (owner.sampleLock)
    {
        // The override flag and the overridden value are dropped in one locked step.
        owner.overrides.varioOverride = false;
        owner.inputSnapshot.varioMpS = Float.NaN;
    }
}
}
