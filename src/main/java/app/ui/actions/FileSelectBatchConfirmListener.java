/*
 * Confirmation click handler that hands its stored file list to the activity's deleteFiles,
 * whichever button or item was chosen.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Task to confirm file batch action
 */
public class FileSelectBatchConfirmListener implements DialogInterface.OnClickListener {

    public final FileSelectActivity activity;
    public final ArrayList<File> files;

    public FileSelectBatchConfirmListener(FileSelectActivity activity, ArrayList<File> files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        activity.deleteFiles(files);
    }
}
