/*
 * Creates a sub-folder in the file-select activity's current directory, using the name typed into
 * the given field, and then refreshes the list. The name is trimmed first. It must pass
 * VarioUtils.isValidFileName and must not match any existing file or folder, or a warning is shown
 * and the method returns without refreshing.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.widget.EditText;

import com.rennevik.totalvario.ui.FileSelectActivity;

import app.math.ToastQueue;
import app.math.VarioUtils;

import de.deacbwing.totalvario.beta.R;

import java.io.File;

public class NewFolderListener implements DialogInterface.OnClickListener {

    // arguments
    public final FileSelectActivity activity;
    public final EditText nameInput;

    public NewFolderListener(FileSelectActivity parent, EditText fieldInput) {
        this.activity = parent;
        this.nameInput = fieldInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Determine folder name
        String folderName = nameInput.getText().toString().trim();

        // Reject invalid name
        if (!VarioUtils.isValidFileName(folderName)) {
            activity.showWarningDialog(R.drawable.ic_warning_red_96,
                    "Bad Name", "\nEnter a valid folder name.\n");
            return;
        }

        // Reject name already in use
        File newFolder = new File(activity.currentDir, folderName);
        if (newFolder.exists()) {
            activity.showWarningDialog(R.drawable.ic_warning_red_96,
                    "Name Conflict",
                    "\nA file or folder with identical name already exists. Please use a different name.\n");
            return;
        }

        // Create new sub-folder
        try {
            // A false result from mkdirs and a thrown exception end in the same alert. Either way,
            // the method goes on to clear the filter query and refresh the list.
            boolean ok = newFolder.mkdirs();
            if (!ok) ToastQueue.showAlert(activity, false, 0, "Failed to create folder");
        } catch (Exception ex) {
            ToastQueue.showAlert(activity, false, 0, "Failed to create folder");
        }

        activity.filterQuery = "";

        // Refresh display
        activity.refreshList();
    }
}
