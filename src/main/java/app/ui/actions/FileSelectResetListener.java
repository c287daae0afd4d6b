/*
 * Dialog click handler that clears the activity's file, folder and mixed replace-confirmation
 * flags and then hands the activity to processPasteQueue.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

public class FileSelectResetListener
        implements DialogInterface.OnClickListener {

    public final FileSelectActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.fileReplaceConfirmed = false;
        activity.folderReplaceConfirmed = false;
        activity.mixedReplaceConfirmed = false;
        // The flags are cleared first, so processPasteQueue starts with none of the earlier
        // confirmations set.
        FileSelectActivity.processPasteQueue(activity);
    }

    public FileSelectResetListener(FileSelectActivity activity) {
        this.activity = activity;
    }
}
