/*
 * Dialog button handler that queues its file for copying, marks on the activity that replacing a
 * folder was confirmed, then calls processPasteQueue to go on with the paste.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;

public class FileSelectAddListener5 implements DialogInterface.OnClickListener
{
    public final File file;
    public final FileSelectActivity activity;

    public FileSelectAddListener5(FileSelectActivity activity, File file)
    {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        FileSelectActivity.copyQueue.add(this.file);
        // The flag is set before processPasteQueue runs, so that call can read it.
        this.activity.folderReplaceConfirmed = true;
        FileSelectActivity.processPasteQueue(this.activity);
    }
}
