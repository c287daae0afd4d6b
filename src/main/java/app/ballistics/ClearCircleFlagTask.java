package app.ballistics;

import app.math.Callback;

public class ClearCircleFlagTask implements Callback
{
public final FlightController owner;

public ClearCircleFlagTask(FlightController owner)
{
    this.owner = owner;
}

@Override
public void onReady()
{
    synchronized (owner.sampleLock)
    {
        // The temperature override and its stored value are cleared together under sampleLock.
        owner.overrides.temperatureOverride = false;
        owner.inputSnapshot.pressTempC = Float.NaN;
    }
}
}
