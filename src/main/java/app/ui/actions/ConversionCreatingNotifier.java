/*
 * While the conversion activity is resumed, writes a note into its note text naming the file being
 * created and that file's parent folder, as rendered by the app state's relativePath. For example,
 * a file named track.igc gives "Creating 'track.igc' at", then the folder on its own line.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.ConversionActivity;

import app.util.AppHelpers;

import java.io.File;

public class ConversionCreatingNotifier implements Runnable {

    public final ConversionActivity activity;
    public final File file;

    public ConversionCreatingNotifier(ConversionActivity parent, File file) {
        this.activity = parent;
        this.file = file;
    }

    @Override
    public void run() {
        if (activity.resumed) {
            activity.noteText.setText(
                    AppHelpers.newBuilderWith("Creating '")
                            .append(file.getName())
                            .append("' at\n")
                            .append(activity.getAppState().relativePath(file.getParentFile()))
                            .append("\n")
                            .toString());
        }
    }
}
