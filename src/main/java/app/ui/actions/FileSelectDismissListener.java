/*
 * Does nothing when its dialog button is clicked. The constructor ignores the file-select activity
 * it is given, so this listener holds no state.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

public class FileSelectDismissListener implements DialogInterface.OnClickListener {

    public FileSelectDismissListener(FileSelectActivity parent) {
        ;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // just dismiss the dialog
    }
}
