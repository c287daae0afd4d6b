/*
 * Reads the relative humidity sensor and forwards each value to a FlightController through
 * onHumidity, also keeping it in lastValue. start registers for updates, or sends NaN at once when
 * the device has no such sensor. stop unregisters, sends NaN and clears the listener. The listener
 * must be a FlightController, as each delivery casts it.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.ballistics.FlightController;
import app.callback.HumidityListener;

public final class PressureSource
        implements SensorEventListener
{
    public final SensorManager sensorManager;

    public final Sensor sensor;

    public HumidityListener listener = null;

    /**
     * Most recent humidity reading; NaN until the first event, and updated even while no listener
     * is set.
     */
    public float lastValue = Float.NaN;

    ////////////////////////////////////////////////////////////////////////////

    public PressureSource(SensorManager sm)
    {
        this.sensorManager = sm;
        // A null manager or a missing sensor leaves sensor null, and start then reports NaN
        // instead of registering.
        this.sensor = (this.sensorManager != null) ?
                this.sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) : null;
    }

    public synchronized void setListener(HumidityListener listener)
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
        if(event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY)
        {
            float zeta = event.values[0];
            this.lastValue = zeta;

            if(listener != null)
            {
                ((FlightController)listener).onHumidity(zeta);
            }
        }
    }

    public synchronized void start()
    {
        if(sensor != null)
        {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        else
        {
            if(listener != null)
            {
                ((FlightController)listener).onHumidity(Float.NaN);
            }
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
            ((FlightController)listener).onHumidity(Float.NaN);
        }
        setListener(null);
    }
}
