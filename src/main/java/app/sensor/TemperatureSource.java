/*
 * Reads an ambient temperature sensor and forwards each value in degrees Celsius to a
 * FlightController through onTemperature, storing it in lastValue. The constructor picks the
 * sensor; start registers, or reports NaN when there is none. stop unregisters, reports NaN and
 * clears the listener. Readings arriving while no listener is set are dropped entirely.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.ballistics.FlightController;
import c.b.a.callback.TemperatureListener;

public final class TemperatureSource
        implements SensorEventListener
{
    public final SensorManager sensorManager;

    public Sensor sensor = null;

    public TemperatureListener listener = null;

    public float lastValue = Float.NaN;

    ////////////////////////////////////////////////////////////////////////////

    public TemperatureSource(SensorManager sm)
    {
        this.sensorManager = sm;
        if(this.sensorManager != null)
        {
            try
            {
                // Prefers the ambient temperature type and falls back to the older
                // TYPE_TEMPERATURE; an exception during lookup leaves sensor null, so start
                // reports NaN.
                this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                if (this.sensor == null)
                {
                    this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
                }
            }
            catch(Exception ex)
            {
                /* ignore */
            }
        }
    }

    public synchronized void setListener(TemperatureListener listener)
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
        // Without a listener the event is discarded before lastValue is set, so lastValue only
        // tracks readings taken while a controller is attached.
        if(listener == null)
        {
            return;
        }
        // Both sensor types carry the value in values[0] and are handled the same way.
        if(event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)
        {
            float cel = event.values[0];
            this.lastValue = cel;
            ((FlightController)listener).onTemperature(cel);
        }
        else if(event.sensor.getType() == Sensor.TYPE_TEMPERATURE)
        { // deprecated
            float cel = event.values[0];
            this.lastValue = cel;
            ((FlightController)listener).onTemperature(cel);
        }
    }

    public synchronized void start()
    {
        if(this.sensor != null)
        {
            this.sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        else
        {
            if(listener != null)
            {
                ((FlightController)listener).onTemperature(Float.NaN);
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
            ((FlightController)listener).onTemperature(Float.NaN);
        }
        setListener(null);
    }
}
