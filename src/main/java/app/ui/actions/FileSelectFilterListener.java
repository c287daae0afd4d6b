/*
 * Applies the text typed in the filter dialog to the file list. The text is lowercased with the US
 * locale and the list is refreshed with it.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.widget.EditText;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.util.Locale;

public class FileSelectFilterListener implements DialogInterface.OnClickListener {

	public final FileSelectActivity activity;
	public final EditText filterInput;
	
	public FileSelectFilterListener(FileSelectActivity instance, EditText filterTextView) {
		this.activity = instance;
		this.filterInput = filterTextView;
	}
		
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The US locale keeps the lowercasing the same on every device language.
		activity.filterQuery = filterInput.getText().toString().toLowerCase(Locale.US);
		activity.refreshList();
		// The applied query is also stored in the static savedFilter, which
		// FileSelectRestoreListener reads to go back to this filter.
		FileSelectActivity.savedFilter = activity.filterQuery;
	}
}
