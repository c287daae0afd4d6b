/*
 * Closes analysis mode by calling setAnalysing(false) and nothing else, so both curves and the
 * zeroed flag keep their current values.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.PitotCompActivity;

/**
 * Listener to close without changing verified data
 */
public class PitotCompCloseListener implements DialogInterface.OnClickListener {

    public final PitotCompActivity activity;

    public PitotCompCloseListener(PitotCompActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setAnalysing(false);
    }
}
