/*
 * Dialog click handler that discards pending copy state. It resets the activity's three
 * replace-confirmation flags, empties the shared clipboard and copy queue, and then redraws the
 * file list.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

public class FileSelectClearListener2
        implements DialogInterface.OnClickListener {

    public final FileSelectActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.fileReplaceConfirmed = false;
        activity.folderReplaceConfirmed = false;
        activity.mixedReplaceConfirmed = false;
        // clipboard and copyQueue are static, so clearing them affects every FileSelectActivity
        // instance, not only this one.
        FileSelectActivity.clipboard.clear();
        FileSelectActivity.copyQueue.clear();
        this.activity.refreshList();
    }

    public FileSelectClearListener2(FileSelectActivity activity) {
        this.activity = activity;
    }
}
