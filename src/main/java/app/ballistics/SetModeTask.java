package app.ballistics;

import app.math.Callback;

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
    // The mode change is made while holding sampleLock on inputSnapshot.
    synchronized (owner.sampleLock)
    {
        owner.inputSnapshot.setMode(BaseState.DEFAULT_MODE);
    }
}
}
