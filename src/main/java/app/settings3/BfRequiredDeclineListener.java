package app.settings3;

import android.content.DialogInterface;

/**
 * Dialog button listener for "decline" of BF-required external source setup.
 *
 * <p>When the user declines, this listener disables the pitot autozero
 * preference and updates the VarioState for the "BfRequiredSet" key.
 */
public class BfRequiredDeclineListener implements DialogInterface.OnClickListener {
    public final ConfigFragment setup;

    public BfRequiredDeclineListener(ConfigFragment setup) {
        this.setup = setup;
    }

    /**
     * Unchecks pitot autozero and calls updateKey with "BfRequiredSet". The dialog is not closed
     * here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        setup.pitotAutozeroPref.setChecked(false);
        setup.appState.addActiveItem("BfRequiredSet");
    }
}
