/*
 * Dialog click handler that saves the tuned variance value to the settings for the sensor the
 * activity is tuning, internal or external. It then marks the activity inactive and finishes it.
 */
package app.ui.actions;

import android.content.DialogInterface;

import app.settings2.SettingsStore;

import com.rennevik.totalvario.ui.TuneVarioActivity;

public class TuneVarioApplyListener
        implements DialogInterface.OnClickListener {

    public final float value;
    public final TuneVarioActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // externalSensor is read at click time, so the value goes to whichever sensor is selected
        // at that moment.
        boolean externalSensor = activity.externalSensor;
        SettingsStore settings = activity.getSettingsManager();
        if (!externalSensor) {
            settings.setInternalVarioVariance(value);
        } else {
            settings.setExternalVarioVariance(value);
        }

        activity.setActive(false);
        activity.finish();
    }

    public TuneVarioApplyListener(TuneVarioActivity activity, float value) {
        this.activity = activity;
        this.value = value;
    }
}
