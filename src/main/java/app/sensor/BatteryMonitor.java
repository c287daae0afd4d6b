/*
 * Caches battery level, temperature, voltage and charging state taken from the sticky battery
 * broadcast. readBattery needs context set first; it pulls the last broadcast and overwrites the
 * cached fields. update wraps it to derive the discharging flag from the level change between two
 * reads. Getters and both read methods lock the instance, so a getter never runs in the middle of
 * a read.
 */
package app.sensor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryMonitor {

    public static final IntentFilter BATTERY_FILTER = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    public Context context = null;

    public int level = 0;
    public float temperature = Float.NaN;
    public boolean charging = false;
    public boolean discharging = false;
    public float voltage = Float.NaN;

    public synchronized float getLevel() {
        return level;
    }

    public synchronized float getTemperature() {
        return temperature;
    }

    public synchronized boolean isCharging() {
        return charging;
    }

    public synchronized float getBatteryVoltage() {
        return voltage;
    }

    public synchronized boolean isDischarging() {
        return discharging;
    }

    public final synchronized void readBattery() {
        // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything; if there is none, the cached values are kept.
        Intent batStatus = context.registerReceiver(null, BATTERY_FILTER);
        if (batStatus == null) {
            return;
        }

        // Are we charging / charged?
        int level = batStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        int status = batStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean charging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL);

        // Temperature
        int temperature = batStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 99999);
        // 99999 is the default used when the extra is missing; otherwise the value is in tenths of
        // a degree Celsius, so 253 becomes 25.3.
        if (temperature >= 99999) {
            this.temperature = Float.NaN;
        } else {
            this.temperature = temperature / 10.0f;
        }

        // Voltage in mV; -1 when the extra is missing
        int voltage = batStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        this.voltage = voltage < 0 ? Float.NaN : voltage;

        // Write back
        this.level = 100 * level / scale;
        this.charging = charging;
    }

    public synchronized void update() {
        int oldLevel = this.level;
        boolean wasCharging = this.charging;
        readBattery();
        // discharging changes only when charging was reported before and after the read: a falling
        // level sets it, a rising level clears it, and an equal level leaves it.
        if (wasCharging && charging) {
            if (oldLevel > this.level) {
                discharging = true;
            } else if (oldLevel < this.level) {
                discharging = false;
            }
        }
    }
}
