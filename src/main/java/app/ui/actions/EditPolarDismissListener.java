/*
 * Dialog button handler whose onClick does nothing; the constructor ignores its activity argument,
 * so it keeps no state.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.EditPolarActivity;

public class EditPolarDismissListener
        implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    public EditPolarDismissListener(EditPolarActivity activity) {
    }
}
