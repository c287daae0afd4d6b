/*
 * Discards a pending compensation. It ends verification, redraws the UI, and resets the activity's
 * pitot curve when one exists.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.PitotCompActivity;

/**
 * Listener to discard new compensation
 */
public class PitotCompCancelListener implements DialogInterface.OnClickListener {

    public final PitotCompActivity activity;

    public PitotCompCancelListener(PitotCompActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.verifying = false;
        activity.refreshUi();

        // A null check is needed because the curve may not exist yet. In that case only the flag
        // and UI change.
        if (activity.pitotCurve != null) {
            activity.pitotCurve.reset();
        }
    }
}
