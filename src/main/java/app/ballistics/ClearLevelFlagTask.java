package app.ballistics;

import app.math.Callback;

public class ClearLevelFlagTask implements Callback
{
public final FlightController owner;

public ClearLevelFlagTask(FlightController owner)
{
    this.owner = owner;
}

@Override
public void onReady()
{
    synchronized (owner.sampleLock)
    {
        // The humidity override and its value are cleared together, so neither outlives the other.
        owner.overrides.humidityOverride = false;
        owner.inputSnapshot.humidPct = Float.NaN;
    }
}
}
