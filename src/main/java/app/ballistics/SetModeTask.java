package app.ballistics;

import app.math.UpdateDebouncer.Callback;

public class SetModeTask implements Callback
{
public final FlightController owner;

public SetModeTask(FlightController owner)
{
    this.owner = owner;
}

@Override
public void onReady()
{
    // The mode change is made while holding inputLock on inputSnapshot.
    synchronized (owner.inputLock)
    {
        owner.inputSnapshot.setMode(BaseState.DEFAULT_MODE);
    }
}
}
