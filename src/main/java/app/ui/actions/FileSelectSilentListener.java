/*
 * Listener that takes the file activity but keeps nothing from it, and whose onClick has no
 * effect.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

/**
 * Task to do nothing
 */
public class FileSelectSilentListener implements DialogInterface.OnClickListener {

    public FileSelectSilentListener(FileSelectActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
    }
}
