package app.ballistics;

import app.math.UpdateDebouncer.Callback;

public class PitotZeroingTask implements Callback
{
public final FlightController owner;

public PitotZeroingTask(FlightController owner)
{
    this.owner = owner;
}

@Override
public void onReady()
{
    synchronized (owner.inputLock)
    {
        owner.inputSnapshot.pitotTemperature = Float.NaN;
        owner.inputSnapshot.rawPitotPressure = Float.NaN;
        // The PitotZeroing key is also removed inside inputLock, after both pitot readings are
        // blanked.
        owner.appState.removeActiveItem("PitotZeroing");
    }
}
}
