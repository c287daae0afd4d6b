/*
 * Watches the proximity sensor. While something stays close, it schedules the listener's
 * checkModeSwitch after the configured sensorValidCoverMs delay; a far reading before then cancels
 * the call. The Handler is built in the constructor, so it posts to that thread's Looper.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import app.settings2.FlightSettings;
import c.b.a.callback.FlightListener;

import com.rennevik.totalvario.MainService;

public final class ProximityWatcher implements SensorEventListener {
    public final SensorManager sensorManager;
    public final Handler handler;
    public final Sensor sensor;
    public final int delay;
    public FlightListener listener;
    public Runnable pendingAction;

    public ProximityWatcher(SensorManager manager, FlightSettings settings) {
        listener = null;
        handler = new Handler();
        pendingAction = null;
        sensorManager = manager;
        delay = settings.sensorValidCoverMs;


        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } else {
            sensor = null;
        }
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY)
            return;

        if (sensor == null)
            return;

        float maxRange = sensor.getMaximumRange();
        float readVal = event.values[0];
        // A reading at or above the sensor's maximum range always counts as far. Sensors with a
        // range above 10 count readings below 10 as close.
        boolean limitOn = readVal >= maxRange;
        boolean isClose = limitOn ? (readVal < maxRange) :
                ((maxRange > 10.0f) ? (readVal < 10.0f) : (readVal < maxRange));
        if (isClose) {
            // Only one callback is pending at a time. pendingAction is not cleared when it runs,
            // so a far reading must come before another check can be scheduled.
            if (pendingAction == null) {
                pendingAction = new Runnable() {
                    public void run() {
                        try {
                            // listener is read when the delay expires, so after stop() clears it a
                            // pending callback does nothing.
                            if (listener != null) {
                                ((MainService) listener).checkModeSwitch();
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                handler.postDelayed(pendingAction, delay);
            }
        } else {
            if (pendingAction != null) {
                handler.removeCallbacks(pendingAction);
                pendingAction = null;
            }
        }

    }

    @Override
    public synchronized void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public synchronized void start() {
        // Register the sensor listener
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public synchronized void setListener(FlightListener listener) {
        this.listener = listener;
    }

    /**
     * Unregisters and clears the listener. A scheduled callback stays queued but finds no
     * listener.
     */
    public synchronized void stop() {
        if (sensor != null) {
            sensorManager.unregisterListener(this);
        }
        setListener(null);
    }
}
