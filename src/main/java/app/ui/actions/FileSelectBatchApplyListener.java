/*
 * On any click, passes the file list captured at construction to the activity's deleteFiles. The
 * list is held by reference, so later changes to it by the caller are seen.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Task to apply selection file batch action
 */
public class FileSelectBatchApplyListener implements DialogInterface.OnClickListener {

    public final FileSelectActivity activity;
    public final ArrayList<File> files;

    public FileSelectBatchApplyListener(FileSelectActivity activity, ArrayList<File> files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        activity.deleteFiles(files);
    }
}
