package app.ballistics;

import app.math.Callback;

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
    synchronized (owner.sampleLock)
    {
        // tasStat is set and wheelTasMpS blanked in one locked step.
        owner.inputSnapshot.tasStat = 4;
        owner.inputSnapshot.wheelTasMpS = Float.NaN;
    }
}
}
