package app.ballistics;

import app.math.Callback;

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
    synchronized (owner.sampleLock)
    {
        owner.inputSnapshot.pitotTempC = Float.NaN;
        owner.inputSnapshot.pitotPa = Float.NaN;
        // The PitotZeroing key is also removed inside sampleLock, after both pitot readings are
        // blanked.
        owner.preferences.remove("PitotZeroing");
    }
}
}
