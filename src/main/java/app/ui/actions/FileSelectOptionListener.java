/*
 * Handles the two-item menu for a chosen file. Item 0 opens FlightBookActivity with the file's
 * absolute path under "bookFile", using request code 13. Item 1 asks the file-select activity to
 * show its file menu for the same file. Any other index does nothing.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.content.Intent;

import com.rennevik.totalvario.ui.FileSelectActivity;
import com.rennevik.totalvario.ui.FlightBookActivity;

import java.io.File;

public class FileSelectOptionListener implements DialogInterface.OnClickListener {


    // arguments
    public final FileSelectActivity activity;
    public final File file;

    public FileSelectOptionListener(FileSelectActivity parent, File f) {
        activity = parent;
        file = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            // view in flight book
            Intent intent = new Intent(activity, FlightBookActivity.class);
            intent.putExtra("bookFile", file.getAbsolutePath());
            activity.startActivityForResult(intent, 13);

        } else if (which == 1) {
            // show file actions
            activity.showFileMenu(file);
        }
    }
}
