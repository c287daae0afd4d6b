package app.ballistics;

import app.math.UpdateDebouncer.Callback;

public class SetPhaseTask implements Callback
{
public final FlightController owner;

public SetPhaseTask(FlightController owner)
{
    this.owner = owner;
}

@Override
public void onReady()
{
    synchronized (owner.inputLock)
    {
        // vaneWheelStatus is set and vaneWheelSpeed blanked in one locked step.
        owner.inputSnapshot.vaneWheelStatus = 4;
        owner.inputSnapshot.vaneWheelSpeed = Float.NaN;
    }
}
}
