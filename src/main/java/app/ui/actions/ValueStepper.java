/*
 * Binds a seek bar, plus and minus buttons, a checkbox and three labels into one stepped numeric
 * control. The value is offset + progress × step, where progress is an integer from 0 to the bar's
 * max, mirrored in both the bar and the value label. The bar, the buttons and setValue all move
 * progress, and onValueChanged is the hook subclasses override to react. The checkbox, or a tap on
 * any label, switches the control on or off, while toggleRotation flips the bar and the button
 * direction together.
 */
package app.ui.actions;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

public class ValueStepper implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public TextView titleView = null;
    public TextView valueView = null;
    public TextView statusView = null;
    public CheckBox activeBox = null;
    public Button minusButton = null;
    public Button plusButton = null;
    public SeekBar seekBar = null;
    /**
     * These defaults hold only until bind replaces step, offset and format.
     */
    public float step = 10.0f;
    public float offset = 0.0f;
    /**
     * Current step index, kept within 0..seekBar max and matched to the bar's position.
     */
    public int progress = 1;
    public String format = "%.1f";
    /**
     * When true, the bar is drawn rotated 180 degrees and the plus and minus buttons step in
     * reverse.
     */
    public boolean flipped = false;

    public ValueStepper() {
    }

    /**
     * Called after each change of the value; subclasses react to it. The plain stepper only shows
     * the value, which onProgressChanged and stepBy already do.
     */
    public void onValueChanged(SeekBar reader, int listener, boolean value) {
    }

    /**
     * Must run before any other method, because they all use the views it looks up. steps becomes
     * the bar's max and value is placed through setValue. Any exception, such as a failed cast, is
     * swallowed and can leave the stepper partly bound.
     */
    public void bind(View view, String label, String format, int steps, float offset, float step, float value) {
        try {
            this.minusButton = (Button) view.findViewById(R.id.minus);
            this.plusButton = (Button) view.findViewById(R.id.plus);
            this.seekBar = (SeekBar) view.findViewById(R.id.bar);
            this.activeBox = (CheckBox) view.findViewById(R.id.active);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.valueView = (TextView) view.findViewById(R.id.value);
            this.statusView = (TextView) view.findViewById(R.id.status);
            this.titleView.setText(label);
            // The max is set before setValue so that clamping uses the new range.
            this.seekBar.setMax(steps);
            // The listener is attached before setValue, so the initial setProgress can already
            // reach onProgressChanged and onValueChanged.
            this.seekBar.setOnSeekBarChangeListener(this);
            this.minusButton.setOnClickListener(this);
            this.plusButton.setOnClickListener(this);
            this.valueView.setOnClickListener(this);
            this.statusView.setOnClickListener(this);
            this.activeBox.setOnCheckedChangeListener(this);
            this.format = format;
            this.step = step;
            this.offset = offset;
            setValue(value);
        } catch (Exception exception) {
        }
    }

    public float getValue() {
        // Rounds to two decimals. Example: offset 0.5, step 0.1 and progress 3 give round(80.0) ×
        // 0.01 = 0.8; the result is still a float, so the format string decides which digits are
        // shown.
        return Math.round((this.offset + (this.progress * this.step)) * 100.0f) * 0.01f;
    }

    public void setValue(float value) {
        // Takes the nearest step and clamps it to 0..max. Example: offset 0, step 10, max 5 and
        // value 37 give round(3.7) = 4, shown as 40; value 80 gives 8, clamped to 5, shown as 50.
        this.progress = Math.round((value - this.offset) / this.step);
        if (this.progress > this.seekBar.getMax()) {
            this.progress = this.seekBar.getMax();
        }
        if (this.progress < 0) {
            this.progress = 0;
        }
        // setProgress notifies onProgressChanged only when the progress actually changes, so the
        // label is set here as well to cover an unchanged bar.
        this.seekBar.setProgress(this.progress);
        this.valueView.setText(String.format(Locale.US, this.format, Float.valueOf(getValue())));
    }

    public boolean stepBy(int direction) {
        // Refuses a step that would leave 0..max and returns false; progress and the label then
        // stay unchanged.
        if (this.progress + direction <= this.seekBar.getMax() && this.progress + direction >= 0) {
            this.progress += direction;
            this.seekBar.setProgress(this.progress);
            this.valueView.setText(String.format(Locale.US, this.format, Float.valueOf(getValue())));
            return true;
        }
        return false;
    }

    public boolean isChecked() {
        return this.activeBox.isChecked();
    }

    public void setChecked(boolean enabled) {
        this.activeBox.setChecked(enabled);
    }

    /**
     * Visibility 0 is View.VISIBLE and 8 is View.GONE, so only one of the value label and the
     * status label shows at a time. -1, -16776961 and -65536 equal Color.WHITE, Color.BLUE and
     * Color.RED.
     */
    public void setEnabledState(boolean enabled) {
        this.plusButton.setEnabled(enabled);
        this.minusButton.setEnabled(enabled);
        this.seekBar.setEnabled(enabled);
        if (enabled) {
            this.valueView.setTextColor(-1);
            this.valueView.setVisibility(0);
            this.plusButton.setTextColor(-1);
            this.minusButton.setTextColor(-1);
            this.statusView.setVisibility(8);
            this.statusView.setTextColor(-16776961);
            return;
        }
        this.valueView.setTextColor(-6710887);
        this.valueView.setVisibility(8);
        this.plusButton.setTextColor(-6710887);
        this.minusButton.setTextColor(-6710887);
        this.statusView.setText("Off");
        this.statusView.setVisibility(0);
        this.statusView.setTextColor(-65536);
    }

    /**
     * Flips only how the bar is drawn and which way the buttons step; progress and the value are
     * unchanged.
     */
    public void toggleRotation() {
        boolean z = !this.flipped;
        this.flipped = z;
        this.seekBar.setRotation(z ? 180.0f : 0.0f);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The bar's progress becomes the stored state whether it came from a drag, a button step
        // or setValue; fromUser is passed on so onValueChanged can tell these apart.
        this.progress = progress;
        this.valueView.setText(String.format(Locale.US, this.format, Float.valueOf(getValue())));
        onValueChanged(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Checking or unchecking changes only the enabled look and input; the value is kept.
        setEnabledState(isChecked);
    }

    @Override
    public void onClick(View view) {
        // When flipped, plus steps down and minus steps up.
        int direction = this.flipped ? -1 : 1;
        // A tap on any of the three labels toggles the on or off state instead of stepping.
        if (view != this.titleView && view != this.valueView && view != this.statusView) {
            if (view == this.plusButton) {
                stepBy(direction);
            } else {
                if (view != this.minusButton) {
                    return;
                }
                stepBy(-direction);
            }
            // Reached after either button, even when stepBy made no change.
            onValueChanged(this.seekBar, this.progress, true);
            return;
        }
        // Flips the checkbox and applies the matching enabled look.
        setChecked(!isChecked());
        setEnabledState(isChecked());
    }

    public int getRoundedValue() {
        // Returns the nearest integer of getValue; Math.round on a float rounds halves up, so 2.5
        // gives 3 and -2.5 gives -2.
        return Math.round(getValue());
    }
}
