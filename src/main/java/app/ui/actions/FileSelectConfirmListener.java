/*
 * Dialog click handler that stores the chosen file's absolute path as the waypoint file in the
 * settings. It then sets RESULT_OK and finishes the FileSelectActivity.
 */
package app.ui.actions;

import android.app.Activity;
import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;

public class FileSelectConfirmListener
        implements DialogInterface.OnClickListener {

    public final FileSelectActivity activity;
    public final File file;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The absolute path is stored, so a file given by a relative path still names the same
        // location when read back later.
        activity.getSettingsManager().setWaypointFile(file.getAbsolutePath());
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public FileSelectConfirmListener(FileSelectActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }
}
