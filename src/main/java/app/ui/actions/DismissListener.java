/*
 * No-op dialog click listener; the constructor ignores its activity argument.
 */
package app.ui.actions;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	public DismissListener(FileActionActivity activity) {
	}
}
