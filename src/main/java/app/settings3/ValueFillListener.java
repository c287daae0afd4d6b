/*
 * Click handler that fills the edit field with a stored meter value, converted to the chosen
 * distance unit and rounded to a whole number. For example, 1234.6 with a factor of 1 becomes
 * "1235".
 */
package app.settings3;

import android.view.View;
import android.widget.EditText;

import java.util.Locale;

import app.math.UnitTables;

public class ValueFillListener implements View.OnClickListener {
    public final EditText input;
    public final float value;
    public final int unitIndex;

    public ValueFillListener(FlightPrefsFragment fragment, EditText input, float value, int unitIndex) {
        this.input = input;
        this.value = value;
        this.unitIndex = unitIndex;
    }

    @Override
    public void onClick(View option) {
        input.setText(String.format(Locale.US, "%.0f", value * UnitTables.distanceFromMeters[unitIndex]));
    }
}
