/*
 * Handles the option menu for a polar curve file. Item 0 reads the file's data line and parses it
 * into a BallisticProfile; on success it stores the profile in settings as a CSV line and finishes
 * the activity. Item 1 opens EditPolarActivity on the file's path with "UseDefault" false and
 * request code 13. Item 2 shows the file menu.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.content.Intent;

import com.rennevik.totalvario.ui.EditPolarActivity;
import com.rennevik.totalvario.ui.FileSelectActivity;

import app.ballistics.BallisticProfile;
import app.math.ToastQueue;

import de.deacbwing.totalvario.beta.R;

import java.io.File;

public class FileSelectPolarListener implements DialogInterface.OnClickListener {

    // arguments
    public final FileSelectActivity activity;
    public final File file;

    public FileSelectPolarListener(FileSelectActivity parent, File f) {
        activity = parent;
        file = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (which == 0) {
            // select polar curve
            try {
                // just read the file, but don't store the file's path
                final File polarFile = file;
                BallisticProfile currentDefinition;
                BallisticProfile newDefinition;
                currentDefinition = BallisticProfile.HG_US4;
                newDefinition = null;
                // Any exception from reading or parsing leaves newDefinition null, which leads to
                // the invalid-data warning rather than the toast below.
                try {
                    newDefinition = BallisticProfile.parse(BallisticProfile.readDataLine(polarFile));
                } catch (Exception ignored) {
                    ;
                }

                if (newDefinition != null) {
                    currentDefinition = newDefinition;
                    activity.getSettingsManager().setPolarData(currentDefinition.toCsvLine());
                    activity.finish();
                } else {
                    activity.showWarningDialog(R.drawable.ic_warning_red_96,
                            "Invalid Data", "The polar curve definition is invalid.");
                }
            } catch (Exception ex) {
                // Reached only when storing the settings, finishing or showing the warning throws.
                ToastQueue.showAlert(activity, false, 0, "Failed to read polar data");
            }
        }

        // This is a separate if, not an else-if, but neither of its branches matches 0, so each
        // click runs at most one action.
        if (which == 1) {
            // edit polar curve file
            final Intent editPolarData = new Intent(activity, EditPolarActivity.class);

            final File polarFile = file;
            editPolarData.putExtra("FilePath", polarFile.getAbsolutePath());
            editPolarData.putExtra("UseDefault", false);
            activity.startActivityForResult(
                    editPolarData, 13);

        } else if (which == 2) {
            // show file actions
            activity.showFileMenu(file);
        }
    }
}
