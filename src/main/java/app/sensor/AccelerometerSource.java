/*
 * Reads the device accelerometer and forwards the total acceleration, in g, to a FlightController
 * through onGLoad. start registers for updates at normal delay, and each reading is reduced to the
 * magnitude of its three axes. stop unregisters, sends NaN so the consumer sees the value as
 * absent, then clears the listener. Callbacks and controls all lock the instance, so a reading
 * cannot run in the middle of stop.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.ballistics.FlightController;
import app.callback.GLoadListener;

/**
 * The listener must be a FlightController. Any other GLoadListener fails the cast when a
 * reading or stop arrives.
 */
public final class AccelerometerSource
        implements SensorEventListener
{
    public final SensorManager sensorManager;

    public final Sensor sensor;

    public GLoadListener listener = null;

    ////////////////////////////////////////////////////////////////////////////

    public AccelerometerSource(SensorManager sm)
    {
        sensorManager = sm;
        // A null SensorManager, or a device without an accelerometer, leaves sensor null, so start
        // registers nothing and stop skips unregistering.
        sensor = (sm != null) ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    }

    public synchronized void setListener(GLoadListener listener)
    {
        this.listener = listener;
    }

    @Override
    public synchronized void onAccuracyChanged(Sensor sensor,
                                               int accuracy)
    {
        /* ignore */
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event)
    {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        { // get reports in m/s^2, record magnitude in 'g'
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            if(listener != null)
            {
                // The factor is 1/9.80665, standard gravity, so a device at rest reading about (0,
                // 0, 9.81) m/s² gives roughly 1.0 g.
                float sideslip = (float)(Math.sqrt(z * z + (y * y + x * x)) * 0.10197162129779283);
                ((FlightController)listener).onGLoad(sideslip);
            }
        }
    }

    public synchronized void start()
    {
        if(sensor != null)
        {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public synchronized void stop()
    {
        if(sensor != null)
        {
            sensorManager.unregisterListener(this);
        }
        if(listener != null)
        {
            ((FlightController)listener).onGLoad(Float.NaN);
        }
        setListener(null);
    }
}
