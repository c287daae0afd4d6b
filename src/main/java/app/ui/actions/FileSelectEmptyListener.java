/*
 * Listener for the file screen that keeps nothing from its constructor and whose onClick performs
 * no action.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

/**
 * Task to do nothing
 */
public class FileSelectEmptyListener implements DialogInterface.OnClickListener {

    public FileSelectEmptyListener(FileSelectActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
    }
}
