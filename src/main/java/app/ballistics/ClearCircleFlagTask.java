package app.ballistics;

import app.math.UpdateDebouncer.Callback;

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
    synchronized (owner.inputLock)
    {
        // The temperature override and its stored value are cleared together under inputLock.
        owner.inputFlags.temperatureExternal = false;
        owner.inputSnapshot.externalTemperature = Float.NaN;
    }
}
}
