package app.settings3;

import android.content.DialogInterface;

/**
 * Dialog button listener for applying the current stall tone index.
 *
 * <p>Reads the current control value and persists it through the stall
 * tone setter.
 */
public class ApplyIndexListener implements DialogInterface.OnClickListener {
    public final SettingsFragment preferences;

    public ApplyIndexListener(SettingsFragment preferences) {
        this.preferences = preferences;
    }

    /**
     * Stores whatever the sound control holds at click time as the stall pitch, with no range
     * check here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        int index = preferences.soundControl.getRoundedValue();
        preferences.preferenceStore.setStallPitch(index);
    }
}
