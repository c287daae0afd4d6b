/*
 * Dialog click handler that asks the EditPolarActivity to save the polar to the given file. Only
 * when that save reports success does it set RESULT_OK and close the activity.
 */
package app.ui.actions;

import android.app.Activity;
import android.content.DialogInterface;

import com.rennevik.totalvario.ui.EditPolarActivity;

import java.io.File;

public class EditPolarSaveListener
        implements DialogInterface.OnClickListener {

    public final File file;
    public final EditPolarActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // On a false return nothing else happens: no result is set and the activity stays open.
        if (activity.savePolar(file)) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    public EditPolarSaveListener(EditPolarActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }
}
