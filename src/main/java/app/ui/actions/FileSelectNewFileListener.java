/*
 * Creates a new waypoint file in the current folder from a name typed into a dialog. The file gets
 * a .cup extension and a single CSV header line. After a bad or clashing name it warns and stops.
 * Otherwise it clears the shared copy state and refreshes the list, even when writing failed.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.widget.EditText;

import com.rennevik.totalvario.ui.FileSelectActivity;

import de.deacbwing.totalvario.beta.R;

import app.math.ToastQueue;
import app.math.VarioUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * Listener for creating a new empty file
 */
public class FileSelectNewFileListener implements DialogInterface.OnClickListener {

    public final EditText nameField;
    public final FileSelectActivity activity;

    public FileSelectNewFileListener(FileSelectActivity activity, EditText nameField) {
        this.activity = activity;
        this.nameField = nameField;
    }

    @Override
    public void onClick(DialogInterface dlg, int item) {

        // The name is trimmed before it is checked, so surrounding spaces never reach the file
        // name.
        String name = nameField.getText().toString().trim();

        if (!VarioUtils.isValidFileName(name)) {
            activity.showWarningDialog(R.drawable.ic_warning_red_96, "Bad Name", "\nEnter a valid file name\n");
            return;
        }

        File folder = activity.currentDir;
        File file;

        // Locale.US keeps the case mapping independent of the device language. A ".cup" ending in
        // any case is stripped and re-added in lower case, so both "Sites.CUP" and "Sites" become
        // "Sites.cup".
        String lc = name.toLowerCase(Locale.US);
        if (lc.endsWith(".cup")) {
            name = name.substring(0, name.length() - 4);
        }
        file = new File(folder, name + ".cup");

        // exists() is true for folders too, so a folder of the same name also blocks creation.
        if (file.exists()) {
            activity.showWarningDialog(R.drawable.ic_warning_red_96, "Name Conflict", "\nA file or folder with identical name already exists. Please use a different name.\n");
            return;
        }

        try {
            file.createNewFile();

            OutputStreamWriter stream;
            // With append set to false, the writer starts from an empty file, and the header
            // becomes its only content.
            stream = new OutputStreamWriter(new FileOutputStream(file, false));
            try {
                stream.write("name,code,country,lat,lon,elev,style,rwdir,rwlen,freq,desc\n");
                stream.flush();
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            // A failure only raises an alert. The steps below still run, so the list is refreshed
            // in either case.
            ToastQueue.showAlert(activity, false, 0, "Failed to create file");
        }

        FileSelectActivity.copyQueue.clear();
        FileSelectActivity.clipboard.clear();

        activity.filterQuery = "";
        activity.refreshList();
    }
}
