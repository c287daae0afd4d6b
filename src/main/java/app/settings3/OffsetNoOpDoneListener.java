package app.settings3;

import android.content.DialogInterface;

/**
 * No-op click listener for GPS offset dialogs.
 */
public class OffsetNoOpDoneListener implements DialogInterface.OnClickListener {

    /**
     * The fragment argument is ignored and a click changes no setting.
     */
    public OffsetNoOpDoneListener(FlightPrefsFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // intentionally empty
    }
}
