/*
 * Adds one file to the shared static copy queue and then resumes paste processing for the
 * activity.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;

/**
 * Task to queue a file and continue pasting
 */
public class FileSelectAddListener2 implements DialogInterface.OnClickListener {

    public final File file;
    public final FileSelectActivity activity;

    public FileSelectAddListener2(FileSelectActivity activity, File dst) {
        this.activity = activity;
        file = dst;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // The file must be queued before processPasteQueue runs, so the resumed pass sees it.
        FileSelectActivity.copyQueue.add(file);
        FileSelectActivity.processPasteQueue(activity);
    }
}
