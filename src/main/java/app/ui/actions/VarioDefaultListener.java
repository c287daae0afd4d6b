/*
 * Button handler that fills the input with the default 0.15, formatted to two decimals.
 */
package app.ui.actions;

import android.view.View;
import android.widget.EditText;

import com.rennevik.totalvario.ui.TuneVarioActivity;

import java.util.Locale;

public class VarioDefaultListener implements View.OnClickListener {
	public final EditText valueInput;
	@Override
	public void onClick(View v) {
		valueInput.setText(String.format(Locale.US, "%.2f", 0.15f));
		// Moves the caret to the end so typing continues after the value.
		valueInput.setSelection(
			valueInput.getText().length()
		);
	}

	public VarioDefaultListener(TuneVarioActivity activity, EditText valueInput) {
		this.valueInput = valueInput;
	}
}
