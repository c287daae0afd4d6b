/*
 * Reports that the target file already exists. While the conversion activity is resumed, it
 * empties the note text and shows a "Name Conflict" error dialog naming the file and its parent
 * folder as given by relativePath. Emptying the note first removes any progress message left on
 * screen.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.ConversionActivity;

import app.util.AppHelpers;

import java.io.File;

public class ConversionNameConflictNotifier implements Runnable {
    public final ConversionActivity activity;
    public final File file;

    public ConversionNameConflictNotifier(ConversionActivity parent, File file) {
        this.activity = parent;
        this.file = file;
    }

    @Override
    public void run() {
        if (activity.resumed) {
            activity.noteText.setText("");
            activity.showErrorDialog("Name Conflict",
                    AppHelpers.newBuilderWith("\nA file named '")
                            .append(file.getName()).append("' already exists at\n")
                            .append(activity.getAppState().relativePath(file.getParentFile()))
                            .append("\n").toString());
        }
    }
}
