/*
 * Copies each file in a collection into the activity's current folder and keeps a numbered backup
 * of any existing target until the copy is known to succeed. For each file it posts a progress
 * message to the UI thread and moves any existing target aside. It then attempts the copy, and
 * deletes the backup on success or renames it back on failure. Outcomes go into the caller's
 * failed and copied lists. After the last file, one UI-thread step dismisses the progress dialog,
 * clears the input and the shared clipboard state, reports the result and refreshes the list.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.FileSelectActivity;

import de.deacbwing.totalvario.beta.R;

import app.math.ToastQueue;
import app.math.VarioUtils;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;

/**
 * Task to copy files
 */
public class FileCopyTask implements Runnable {

    public final FileSelectActivity activity;
    public final AbstractCollection<File> files;
    public final ArrayList<File> failed;
    public final ArrayList<File> copied;

    public FileCopyTask(FileSelectActivity activity, AbstractCollection<File> files, ArrayList<File> failed, ArrayList<File> copied) {
        this.activity = activity;
        this.files = files;
        this.failed = failed;
        this.copied = copied;
    }

    @Override
    public void run() {

        try {
            // Waits 300 ms before the first file. An interrupt only ends the wait early.
            Thread.sleep(300);
        } catch (Exception ignore) {
        }

        for (File file : files) {

            // Only the dialog label is touched here. Any error from the dialog is ignored so that
            // copying goes on.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        activity.progressDialog.setMessage("Copying '" + file.getName() + "'");
                    } catch (Exception ignore) {
                    }
                }
            });

            File dst = new File(activity.currentDir, file.getName());
            File bak = null;

            if (dst.exists()) {

                // Probes the suffixes .0, .1, ... for the first unused backup name. For example,
                // if 'log.igc.0' exists but 'log.igc.1' does not, the old target becomes
                // 'log.igc.1'.
                int bck = 0;
                bak = new File(dst.getAbsolutePath() + ".0");

                while (bak.exists()) {
                    bck++;
                    bak = new File(dst.getAbsolutePath() + "." + bck);
                }

                // If the target cannot be moved aside, the file counts as failed and is skipped
                // rather than overwritten.
                if (!dst.renameTo(bak)) {
                    ToastQueue.showAlert(activity, false, 0, "Failed to create backup of '" + dst.getName() + "'");
                    failed.add(file);
                    continue;
                }
            }

            boolean status;

            try {

                VarioUtils.copyRecursive(file, activity.currentDir);
                status = true;

            } catch (Exception e) {
                status = false;
            }

            if (status) {

                copied.add(file);

                // bak is non-null only when a target already existed, so files new to the folder
                // skip backup cleanup.
                if ((bak != null) && !VarioUtils.deleteRecursive(bak)) {
                    ToastQueue.showAlert(activity, false, 0, "Failed to delete backup of '" + dst.getName() + "'");
                }

            } else {

                failed.add(file);

                // Renaming the backup to the target name brings the previous content back after a
                // failed copy.
                if ((bak != null) && !bak.renameTo(dst)) {
                    ToastQueue.showAlert(activity, false, 0, "Failed to restore backup of '" + dst.getName() + "'");
                }
            }
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                int result = 0;

                // Any exception here is swallowed, so a failure in one step skips the steps after
                // it, such as clearing the clipboard and refreshing the list.
                try {
                    try {
                        activity.progressDialog.dismiss();
                    } catch (Exception ignore) {
                    }
                    files.clear();

                    result = failed.size();

                    // With no failures, the copied list goes to the keep-originals dialog. With
                    // one or more failures, a warning shows the count instead, in singular or
                    // plural wording.
                    if (result == 0) {
                        FileSelectActivity.showKeepOriginalsDialog(activity, copied);
                    } else if (result == 1) {
                        activity.showWarningDialog(R.drawable.ic_warning_red_96, "Error", "\nOne item could not be copied for unknown reason.\n");
                    } else {
                        activity.showWarningDialog(R.drawable.ic_warning_red_96, "Error", "\n" + result + " items could not be copied for unknown reason.\n");
                    }

                    FileSelectActivity.clipboard.clear();
                    FileSelectActivity.copyQueue.clear();

                    activity.filterQuery = "";
                    activity.refreshList();

                } catch (Exception ignore) {
                }
            }
        });
    }
}
