/*
 * Turns barometer readings into pressure-altitude climb rates and reports them to a
 * FlightController listener. Readings are dropped while the internal sensor is disabled, and
 * rejected outside 300–1300 hPa. After a short warm-up that measures the interval between
 * readings, the pressure is pre-damped and fed to a Kalman filter. The filter's velocity is
 * smoothed with slow or fast damping. An "IntVarioTuning" item in the app state starts a tuning
 * run, which measures altitude noise and returns it to the tuning activity.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import app.ballistics.FlightController;
import app.math.KalmanFilter;
import app.math.RollingStdDev;
import app.math.VarioUtils;
import app.settings2.AppState;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.ui.actions.TuneVarioUpdateTask;
import app.util.AppHelpers;
import c.b.a.callback.MessageListener;
import c.b.a.callback.ProgressListener;
import c.b.a.callback.TuneView;
import app.callback.BarometerListener;

import com.rennevik.totalvario.ui.TuneVarioActivity;

public final class PressureVario implements SensorEventListener, MessageListener, ProgressListener {

    public final SensorManager sensorManager;
    public final Sensor sensor;
    public final AppState appState;
    public final SettingsStore settings;
    public final FlightSettings flightSettings;
    public final KalmanFilter kalmanF;
    public BarometerListener listener = null;
    public TuneView tuneView = null;
    public float netValue = Float.NaN;
    public float smoothValue = Float.NaN;
    /**
     * A fallback only: start replaces it from settings. It is both the filter variance and the
     * band that selects slow damping.
     */
    public float varianceLevel = 0.15f;
    private final static float normPressure = 1013.25f; // ICAO STD ATMOSPHERE
    public float intAvg = Float.NaN;
    public long coolingStart = 0;
    public boolean coolingDone = false;
    /**
     * Warm-up state: xCheckTStart is the last reading time before one second has passed;
     * xCheckCount and intCClimb give the average spacing of the readings after it.
     */
    public long xCheckTStart = 0;
    public long xCheckTLast = 0;
    public int xCheckCount = 0;
    public long intCClimb = 0;
    public int intDeviceType = 0;
    public boolean tuneFlag = false;
    public RollingStdDev vTune = null;
    /**
     * vTuneT counts the 30 lead-in readings of a tuning run; vDoneT counts the 60 readings added
     * to vTune.
     */
    public int vTuneT = 0;
    public int vDoneT = 0;
    public boolean intSensorOn = false;

    public PressureVario(AppState system, SettingsStore config, FlightSettings flight, SensorManager manager) {
        sensorManager = manager;
        if (manager != null)
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        else
            sensor = null;
        kalmanF = new KalmanFilter(1.0);
        flightSettings = flight;
        settings = config;
        appState = system;
    }

    /**
     * Requests a period of 100000 µs, 10 readings a second. The null Handler selects the Handler
     * overload of registerListener.
     */
    public synchronized void start() {
        varianceLevel = settings.getInternalVarioVariance();
        updateSensorState();
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, 100000, null);
        }
        settings.addListener(this);
        appState.addListener(this);
    }

    public synchronized void stop() {
        appState.removeListener(this);
        settings.removeListener(this);
        if (sensor != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public synchronized void setListener(BarometerListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            onPressureReading(event.values[0]);
        }
    }

    @Override
    public synchronized void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private final static long timeInit = 1000;

    /**
     * Not synchronized itself; it is reached through the synchronized onSensorChanged.
     */
    public final void onPressureReading(float newval) {

        if (!intSensorOn || sensor == null) {
            return;
        }

        // Only 300–1300 hPa is accepted. Anything else, NaN included, blanks the output instead of
        // reaching the filter, and the next good reading seeds the filter again.
        if (Float.isNaN(newval) || newval < 300 || newval > 1300) {
            netValue = Float.NaN;
            intAvg = 0;
            smoothValue = Float.NaN;
            if (listener != null) {
                ((FlightController) listener).onBarometer(Float.NaN, Float.NaN, intDeviceType, 1);
            }
            return;
        }
        long currentTime = SystemClock.elapsedRealtime();
        // Warm-up: the first reading only marks the start. Readings in the first second reset the
        // count, and readings up to six seconds measure the spacing. Only the first second returns
        // early.
        if (!coolingDone) {
            if (coolingStart <= 0) {
                coolingStart = currentTime;
                intCClimb = 0;
                xCheckTStart = 0;
                xCheckCount = 0;
                return;
            }
            if (currentTime - coolingStart < timeInit) {
                intCClimb = 0;
                xCheckCount = 0;
                xCheckTStart = currentTime;
                return;
            }
            // Example: readings every 100 ms leave xCheckTStart at 900 ms. At 1500 ms the count is
            // 6, and (1500 − 900) / 6 gives intCClimb 100.
            if (currentTime - coolingStart < timeInit * 6) {
                xCheckCount++;
                intCClimb = (currentTime - xCheckTStart) / xCheckCount;
            } else {
                coolingDone = true;
            }
        }

        // A NaN netValue marks an unseeded filter. It is seeded at the reading's pressure altitude
        // with zero velocity.
        if (Float.isNaN(netValue)) {
            double startValue = VarioUtils.pressureAltitude(normPressure, newval);
            kalmanF.reset(startValue, 0);
            smoothValue = newval;
            netValue = 0.0f;
            intAvg = 0.0f;
        } else {
            smoothValue = AppHelpers.mapRange(newval, smoothValue, flightSettings.intVarioPreDamp, smoothValue);
        }

        // 30 lead-in readings only advance the progress display. The next 60 readings add their
        // altitude to vTune, and the reading after those finishes the run.
        if (tuneFlag && tuneView != null) {
            if (vTuneT < 30) {
                onTuningProgress(1);
            } else if (vDoneT >= 60) {
                onTuningDone();
            } else {
                double altitude = VarioUtils.pressureAltitude(normPressure, smoothValue);
                vTune.add(altitude);
                onTuningProgress(0);
            }
        }
        double alt = VarioUtils.pressureAltitude(normPressure, smoothValue);
        // intCClimb, the measured reading spacing, is passed as the filter's third argument.
        kalmanF.update(alt, varianceLevel, intCClimb);
        float newRate = (float) kalmanF.velocity;
        float climbRate = newRate - intAvg;
        float adjustment;
        // Slow damping applies only while both the change in velocity and the current average stay
        // within varianceLevel.
        if (Math.abs(climbRate) < varianceLevel && Math.abs(intAvg) < varianceLevel) {
            adjustment = flightSettings.intVarioSlowDamp;
        } else {
            adjustment = flightSettings.intVarioFastDamp;
        }
        netValue = newRate;
        // Exponential smoothing. Example with a damping of 0.1: intAvg 0.10 and newRate 0.20 give
        // 0.11.
        intAvg = intAvg + ((newRate - intAvg) * adjustment);
        if (listener != null) {
            ((FlightController) listener).onBarometer(intAvg, smoothValue, intDeviceType, 1);
        }

    }

    /**
     * Starting a run also restarts the warm-up, so the spacing is measured again.
     */
    @Override
    public synchronized void onItemAdded(String item) {
        if (item.equals("IntVarioTuning")) {
            vDoneT = 0;
            vTuneT = 0;
            vTune = new RollingStdDev(60);
            tuneFlag = true;
            coolingStart = 0;
            coolingDone = false;
        }
    }

    @Override
    public synchronized void onStateChanged(int event) {

    }

    @Override
    public synchronized void onItemRemoved(String item) {
        if (item.equals("IntVarioTuning")) {
            vTuneT = 0;
            vDoneT = 0;
            tuneFlag = false;
        }
    }

    /**
     * flag 1 reports the lead-in count out of 30 and resets vDoneT. Otherwise it reports the
     * current standard deviation and the count out of 60.
     */
    private void onTuningProgress(int flag) {
        if (tuneView == null) {
            return;
        }
        float stdDev;
        int count;
        long iPeriod;
        if (flag == 1) {
            vTuneT++;
            vDoneT = 0;
            stdDev = Float.NaN;
            count = vTuneT;
            iPeriod = 30;
        } else {
            vDoneT++;
            stdDev = (float) vTune.stdDev();
            count = vDoneT;
            iPeriod = 60;
        }
        ((TuneVarioActivity) tuneView).showProgress(stdDev, smoothValue, intCClimb, count, (int) iPeriod);
    }

    /**
     * The standard deviation is floored at 0.01 before it is passed on with the reading spacing.
     * The update is posted to the activity's UI thread.
     */
    private void onTuningDone() {
        if (tuneView != null) {
            float stdDev = (float) vTune.stdDev();
            TuneVarioActivity activity = (TuneVarioActivity) tuneView;
            if (stdDev < 0.01f) {
                stdDev = 0.01f;
            }
            activity.runOnUiThread(new TuneVarioUpdateTask(activity, stdDev, intCClimb));
        }
        tuneFlag = false;
        vTune = null;
    }

    @Override
    public synchronized void onMessage(String key) {
        if (key.equals("pref_internalVarioVariance")) {
            varianceLevel = settings.getInternalVarioVariance();
        }
        // Each change of either enable key re-runs the device check.
        if (key.equals("pref_enableExternal") || key.equals("pref_enableInternal")) {
            updateSensorState();
        }
    }

    /**
     * Sets intDeviceType to 1 when disabled, 0 when the device has no pressure sensor, and 2 when
     * it is usable. It then sends a NaN reading, so the listener learns the new type right away.
     */
    public final void updateSensorState() {

        intSensorOn = settings.isEnableInternal();

        // disabled
        if (!intSensorOn) {
            intDeviceType = 1;
            if (listener != null) {
                ((FlightController) listener).onBarometer(Float.NaN, Float.NaN, 1, 1);
            }
            return;
        }

        if (sensor == null) {
            intDeviceType = 0;
            if (listener != null) {
                ((FlightController) listener).onBarometer(Float.NaN, Float.NaN, 0, 1);
            }
            return;
        }

        intDeviceType = 2;

        if (listener != null) {
            ((FlightController) listener).onBarometer(Float.NaN, Float.NaN, 2, 1);
        }
    }
}
