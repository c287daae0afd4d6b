/*
 * Dialog button handler with an empty onClick; nothing from the constructor argument is kept.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.TuneVarioActivity;

public class TuneVarioDismissListener2
        implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    public TuneVarioDismissListener2(TuneVarioActivity activity) {
    }
}
