/*
 * Drops the external climb override on the debouncer's ready callback by clearing climbExternal
 * and setting climbRate to NaN under inputLock.
 */
package app.ballistics;

import app.math.UpdateDebouncer.Callback;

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
    synchronized (owner.inputLock)
    {
        owner.inputFlags.climbExternal = false;
        owner.inputSnapshot.climbRate = Float.NaN;
    }
}
}
