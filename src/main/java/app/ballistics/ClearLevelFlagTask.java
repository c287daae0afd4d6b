/*
 * Drops the external humidity override on the debouncer's ready callback by clearing
 * humidityExternal and setting humidity to NaN under inputLock.
 */
package app.ballistics;

import app.math.UpdateDebouncer.Callback;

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
    synchronized (owner.inputLock)
    {
        owner.inputFlags.humidityExternal = false;
        owner.inputSnapshot.humidity = Float.NaN;
    }
}
}
