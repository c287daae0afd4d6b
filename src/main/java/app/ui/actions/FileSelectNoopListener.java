/*
 * Listener that ignores its activity and every click, leaving dialogs it is attached to without
 * any action of its own.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

/**
 * Task to do nothing
 */
public class FileSelectNoopListener implements DialogInterface.OnClickListener {

    public FileSelectNoopListener(FileSelectActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
    }
}
