/*
 * Runs one of the actions from a file's context menu, chosen by the index of the clicked dialog
 * item. Indices 0 and 1 call back into the file list activity. Indices 2 and 3 open the conversion
 * screen, and index 4 opens the share menu. Any exception is logged and shown as a toast, so a
 * failed action never leaves the dialog handler.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.rennevik.totalvario.ui.ConversionActivity;
import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;

public class FileSelectActionListener implements DialogInterface.OnClickListener {

    public final FileSelectActivity activity;
    public final File file;

    public FileSelectActionListener(FileSelectActivity instance, File aFile) {
        this.activity = instance;
        this.file = aFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The indices must follow the order of the items in the dialog that uses this
            // listener, and an index above 4 does nothing.
            if (which == 0) {
                activity.replayFlight(file);
            } else if (which == 1) {
                activity.showFlightDetails(file);
            } else if (which == 2) {
                // File conversion
                Intent intent = new Intent(activity, ConversionActivity.class);
                intent.putExtra("absolutePath", file.getAbsolutePath());
                // Indices 2 and 3 differ only in this format extra, which ConversionActivity reads
                // together with the file's absolute path.
                intent.putExtra("format", 3);
                // Request code 0 is used for both conversion entries, so the result cannot tell
                // which format was asked for.
                activity.startActivityForResult(intent, 0);
            } else if (which == 3) {
                // File conversion
                Intent intent = new Intent(activity, ConversionActivity.class);
                intent.putExtra("absolutePath", file.getAbsolutePath());
                intent.putExtra("format", 2);
                activity.startActivityForResult(intent, 0);
            } else if (which == 4) {
                // Share menu
                FileSelectActivity.showFdrMoreMenu(activity, file);
            }
        } catch (Exception exc) {
            Log.e("FileSelectAction", "File action failed", exc);
            Toast.makeText(activity, "Action failed: " + exc.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
