/*
 * Dialog button handler with an empty onClick; the activity passed to the constructor is not kept.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

public class FileSelectDismissListener2
        implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    public FileSelectDismissListener2(FileSelectActivity activity) {
    }
}
