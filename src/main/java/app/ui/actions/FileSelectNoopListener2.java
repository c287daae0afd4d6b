/*
 * Its onClick has an empty body, and the activity argument is dropped by the constructor, so it
 * only fills a listener slot on a dialog.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

public class FileSelectNoopListener2 implements DialogInterface.OnClickListener {

    public FileSelectNoopListener2(FileSelectActivity parent) {
        ;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // just dismiss the dialog
    }
}
