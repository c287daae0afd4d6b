/*
 * Stores the arrival height picked from a single-choice list and then closes the list. values
 * holds the metre value behind each item in display order, so tapping item i stores values[i]. An
 * out-of-range index or a failing store call is caught, and the dialog still closes.
 */
package app.settings3;

import android.content.DialogInterface;

public class SafetyMarginClickListener implements DialogInterface.OnClickListener {
    public final WaypointSettingsFragment fragment;
    public final int[] values;

    public SafetyMarginClickListener(WaypointSettingsFragment waypointSettingsFragment, int[] iArr) {
        this.fragment = waypointSettingsFragment;
        this.values = iArr;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            this.fragment.preferenceStore.setSafetyMargin(this.values[i]);
        } catch (Exception e) {
            int i2 = WaypointSettingsFragment.defaultCode;
        }
        dialogInterface.dismiss();
    }
}
