package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The Delete button of the folder delete confirmation: it deletes the one folder given. The
 * button index is ignored.
 */
public class FileSelectAddListener3 implements DialogInterface.OnClickListener {

    // arguments
    public final FileSelectActivity activity;
    public final File file;

    public FileSelectAddListener3(FileSelectActivity parent, File f) {
        activity = parent;
        file = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Pass the file on as a one-element list
        ArrayList<File> files = new ArrayList<File>();
        files.add(file);
        activity.deleteFiles(files);
    }
}
