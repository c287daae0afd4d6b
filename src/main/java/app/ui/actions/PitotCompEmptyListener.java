/*
 * Click listener that ignores its activity argument and does nothing when a dialog item or button
 * is chosen.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.PitotCompActivity;

/**
 * Task to do nothing
 */
public class PitotCompEmptyListener implements DialogInterface.OnClickListener {

    public PitotCompEmptyListener(PitotCompActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
    }
}
