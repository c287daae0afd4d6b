/*
 * Serves as the value editor inside SeekBarSetting2's dialog. bind and every click restore the
 * checked and enabled state, so the stepper cannot be switched off. Slider moves are not reported;
 * the caller reads the value when it needs it.
 */
package app.settings;

import android.view.View;
import android.widget.SeekBar;

import app.ui.actions.ValueStepper;

/* Stepper with its title shown and its checkbox hidden and always checked */
public class SeekBarHolder extends ValueStepper {

    public SeekBarHolder(SettingsPlaceholder parent) {
        super();
    }

    @Override public void bind(View view, String title, String format, int range, float minValue, float stepSize, float value) {
        super.bind(view, title, format, range, minValue, stepSize, value);
        titleView.setVisibility(View.VISIBLE);
        activeBox.setVisibility(View.GONE);
        activeBox.setChecked(true);
        setEnabledState(true);
    }

    /**
     * Left empty so moving the slider triggers nothing; the value is read later through the
     * holder.
     */
    @Override public void onValueChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override public void onClick(View view) {
        super.onClick(view);
        // Re-applied after the base click handling so the stepper never ends up unchecked or
        // disabled.
        activeBox.setChecked(true);
        setEnabledState(true);
    }
}
