package app.ui.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.rennevik.totalvario.ui.FileSelectActivity;

import de.deacbwing.totalvario.beta.R;

import java.io.File;

public class FileSelectOptionsListener
        implements DialogInterface.OnClickListener {

    public final CharSequence[] itemsSecond;
    public final CharSequence[] itemsThird;
    public final FileSelectActivity activity;
    public final File targetFile;
    public final CharSequence[] itemsFirst;
    public final File existingFile;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (itemsFirst != itemsSecond) {
            if (itemsFirst != itemsThird) return;
            if (which == 0) {
                try {
                    if (existingFile.exists()) {
                        FileSelectActivity.showFileExistsDialog(activity, existingFile);
                        return;
                    }
                    FileSelectActivity.importFile(activity, targetFile, existingFile);
                    return;
                } catch (Exception ex) {
                    Log.e("FileSelectOptions", "Import failed", ex);
                    Toast.makeText(activity, "Import failed: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (which == 1) {
                AlertDialog warningDialog = new AlertDialog.Builder(activity, 0).setIcon(R.drawable.ic_error_108)
                        .setTitle("Important")
                        .setMessage("\nNOTE: Do not edit waypoints while this waypoint file is in use by another app.\n")
                        .setPositiveButton("OK", new FileSelectConfirmListener(activity, targetFile)).create();
                activity.configureDialog(warningDialog);
                warningDialog.show();
                activity.scaleDialogButtons(warningDialog);
                return;
            } else if (which != 2) return;
        } else if (which == 0) {
            activity.getSettingsManager().setWaypointFile(targetFile.getAbsolutePath());
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            return;
        } else if (which != 1) {
            return;
        }
        activity.showFileMenu(targetFile);
    }

    public FileSelectOptionsListener(FileSelectActivity activity, CharSequence[] itemsFirst, CharSequence[] itemsSecond, File targetFile, CharSequence[] itemsThird, File existingFile) {
        this.activity = activity;
        this.itemsFirst = itemsFirst;
        this.itemsSecond = itemsSecond;
        this.targetFile = targetFile;
        this.itemsThird = itemsThird;
        this.existingFile = existingFile;
    }
}
