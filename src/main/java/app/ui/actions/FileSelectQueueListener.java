/*
 * Dialog button handler that adds its file to FileSelectActivity's static copyQueue and then calls
 * processPasteQueue, without setting the folder-replace flag that FileSelectAddListener5 sets.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;

public class FileSelectQueueListener implements DialogInterface.OnClickListener
{
    public final File file;
    public final FileSelectActivity activity;

    public FileSelectQueueListener(FileSelectActivity activity, File file)
    {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        FileSelectActivity.copyQueue.add(this.file);
        FileSelectActivity.processPasteQueue(this.activity);
    }
}
