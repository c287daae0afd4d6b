package app.ui.actions;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.rennevik.totalvario.ui.ConversionActivity;
import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;

/**
 * Listener to perform file action
 */
public class FileSelectActionListener2 implements DialogInterface.OnClickListener {

    public final File file;

    public final FileSelectActivity activity;

    public FileSelectActionListener2(FileSelectActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {

        // Any exception from an action is reported to the user with a short message.
        try {

            // Item indexes must follow the dialog's entry order: 0 and 1 search related .igc and
            // .gpx files, 2 mails, 3 shares and 4 starts a conversion. Other indexes do nothing.
            if (item == 0) {
                activity.searchRelatedFile(file.getName(), ".igc");
            } else if (item == 1) {
                activity.searchRelatedFile(file.getName(), ".gpx");
            } else if (item == 2) {
                activity.openFile(file);
            } else if (item == 3) {
                activity.shareFile(file);
            } else if (item == 4) {
                Intent data = new Intent(activity, ConversionActivity.class);
                data.putExtra("absolutePath", file.getAbsolutePath());
                data.putExtra("format", 1);
                activity.startActivityForResult(data, 0);
                return;
            }

        } catch (Exception e) {
            Toast.makeText(activity, "Action failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
