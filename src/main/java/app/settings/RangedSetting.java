/*
 * Adds text input support to settings with a numeric range. Subclasses supply parseValue to turn
 * text into the stored integer and toFloat to turn it into a comparable number. describeRange
 * builds the range text shown in dialogs and warnings. validateInput checks typed text, showing a
 * warning and returning false on any failure.
 */
package app.settings;

import app.base.BaseServiceActivity;
import app.util.AppHelpers;

import de.deacbwing.totalvario.beta.R;

public abstract class RangedSetting extends Setting {

// + constructor ------------------------------------------------------------------------------------------------------------

    public RangedSetting(String key, int currentValue, String description, String hint, int minValue, int maxValue, int defaultValue, boolean enabled,
                         String unit, String note) {
        super(key, currentValue, description, hint, minValue, maxValue, defaultValue, enabled, unit, note);
    }

// + methods ----------------------------------------------------------------------------------------------------------------

    public String describeRange() {
        StringBuilder builder;
        // A zero minimum is written as a single limit line, e.g. "Limit: 50" plus the unit;
        // otherwise both min and max lines are listed.
        if(toFloat(minValue) == 0f) {
            builder = AppHelpers.newBuilderWith("Limit: ").append(getMaxDisplay());
        } else {
            builder = AppHelpers.newBuilderWith("Valid range:\n      min. ").append(formatValue(minValue)).append(unitSuffix)
                    .append("\n      max. ").append(getMaxDisplay());
        }
        // The unit suffix ends both branches, after the limit or after the max.
        return builder.append(unitSuffix).toString();
    }

    public abstract int parseValue(String valueText);

    public abstract float toFloat(int value);

    public boolean validateInput(String inputText, BaseServiceActivity activity) {
        try {
            // Checked before parsing, so empty text gets its own message instead of the generic
            // Bad Data warning.
            if(inputText.isEmpty()) {
                activity.showWarningDialog(R.drawable.ic_warning_red_96, "Missing Input", "No data has been entered.");
                return false;
            } else if(!isInRange(parseValue(inputText))) {
                activity.showWarningDialog(R.drawable.ic_warning_red_96, "Bad Input",
                        "The input " + inputText + unitSuffix + " is invalid.\n\n" + describeRange());
                return false;
            }
            return true;
        } catch(Exception e) {
            activity.showWarningDialog(R.drawable.ic_warning_red_96, "Bad Data",
                    AppHelpers.appendPair(AppHelpers.newBuilderPair("The value ", inputText), unitSuffix, " is not applicable."));
            return false;
        }
    }
}
