/*
 * Checks the typed variance and stores it for the external or internal vario, depending on the
 * activity's externalSensor flag, then refreshes the shown precision. Empty or out-of-range text
 * shows a warning and stores nothing.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.widget.EditText;

import com.rennevik.totalvario.ui.TuneVarioActivity;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

import app.settings2.SettingsStore;

public class TuneVarioValueListener implements DialogInterface.OnClickListener {
	public final EditText valueInput;
	public final TuneVarioActivity activity;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String rawValue = valueInput.getText().toString();
		if (rawValue.isEmpty()) {
			activity.showWarningDialog(
				R.drawable.ic_warning_red_96,
				"Bad Data",
				String.format(
					Locale.US,
					"Enter a value between %.2f and %.2f",
					0.01f, 1.0f
				)
			);
		} else {
			float newValue;
			try {
				newValue = Float.parseFloat(rawValue);
			} catch (NumberFormatException ex) {
				// Text that can't be parsed becomes -1, so it fails the range test and gets the
				// same warning.
				newValue = -1f;
			}
			// The bounds are inclusive: 0.01 and 1.0 pass, while 1.5 or 0.005 are rejected.
			if ((newValue < 0.01f) || (newValue > 1.0f)) {
				activity.showWarningDialog(
					R.drawable.ic_warning_red_96,
					"Bad Data",
					String.format(
						Locale.US,
						"Enter a value between %.2f and %.2f",
						0.01f, 1.0f
					)
				);
			} else {
				TuneVarioActivity a = activity;
				boolean e = a.externalSensor;
				SettingsStore m = a.getSettingsManager();
				if (e) {
					m.setExternalVarioVariance(newValue);
				} else {
					m.setInternalVarioVariance(newValue);
				}
				// The refresh happens only after a value was stored.
				activity.showConfiguredPrecision();
			}
		}
	}
	
	public TuneVarioValueListener(TuneVarioActivity activity, EditText valueInput) {
		this.activity = activity;
		this.valueInput = valueInput;
	}
}
