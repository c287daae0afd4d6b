package app.settings3;

import android.view.View;

/**
 * Click listener that sets the sound control's value to zero.
 */
public class ZeroOutClickListener implements View.OnClickListener {
    public final SettingsFragment preferences;

    public ZeroOutClickListener(SettingsFragment preferences) {
        this.preferences = preferences;
    }

    /**
     * Only the control changes. This click writes no preference.
     */
    @Override
    public void onClick(View view) {
        preferences.soundControl.setValue(0.0f);
    }
}
