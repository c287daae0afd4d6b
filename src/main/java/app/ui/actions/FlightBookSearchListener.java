/*
 * Passes the text typed in the flight book search dialog to FlightBookActivity.applyFilter as it
 * stands, without trimming or lowercasing it.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.widget.EditText;

import com.rennevik.totalvario.ui.FlightBookActivity;

public class FlightBookSearchListener implements DialogInterface.OnClickListener {

	public final FlightBookActivity activity;
	public final EditText text;
	
	public FlightBookSearchListener(FlightBookActivity instance, EditText textView) {
		this.activity = instance;
		this.text = textView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
                FlightBookActivity.applyFilter(activity, text.getText().toString());
	}
}
