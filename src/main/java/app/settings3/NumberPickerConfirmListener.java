/*
 * On click, reads the picker's value at that moment and stores it with setXctIntegrationWindow on
 * the owning fragment's preferenceStore; the button index is ignored.
 */
package app.settings3;

import android.content.DialogInterface;
import android.widget.NumberPicker;

public class NumberPickerConfirmListener implements DialogInterface.OnClickListener {
    public final NumberPicker picker;
    public final ConfigFragment owner;

    public NumberPickerConfirmListener(ConfigFragment configFragment, NumberPicker picker2) {
        this.owner = configFragment;
        this.picker = picker2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.preferenceStore.setXctIntegrationWindow(picker.getValue());
    }
}
