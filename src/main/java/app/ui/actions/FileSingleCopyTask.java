/*
 * Copies one source file to one destination. It then goes to the UI thread to dismiss the progress
 * dialog, clear the shared clipboard and copy queue, reset the filter and refresh the list, and it
 * warns only if the copy reported failure.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.FileSelectActivity;

import de.deacbwing.totalvario.beta.R;

import app.math.VarioUtils;

import java.io.File;

/**
 * Task to copy a single file
 */
public class FileSingleCopyTask implements Runnable {

    public final FileSelectActivity activity;
    public final File src;
    public final File dst;

    public FileSingleCopyTask(FileSelectActivity activity, File src, File dst) {
        this.activity = activity;
        this.src = src;
        this.dst = dst;
    }

    @Override
    public void run() {

        try {
            // Waits 300 ms before copying. An interrupt only shortens the wait.
            Thread.sleep(300);
        } catch (Exception ignore) {
        }

        final boolean copied;
        // The result is stored in a final local so that the UI-thread runnable can read it.
        copied = VarioUtils.copyFile(src, dst);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Cleanup runs whether or not the copy succeeded. Any exception swallowed here
                // skips the steps after it, including the warning.
                try {
                    try {
                        activity.progressDialog.dismiss();
                    } catch (Exception ignore) {
                    }
                    FileSelectActivity.clipboard.clear();
                    FileSelectActivity.copyQueue.clear();
                    activity.filterQuery = "";
                    activity.refreshList();

                    if (!copied) {
                        activity.showWarningDialog(R.drawable.ic_warning_red_96, "Error", "\nFailed to copy file '" + src.getName() + "'\n");
                    }
                } catch (Exception ignore) {
                }
            }
        });
    }
}
