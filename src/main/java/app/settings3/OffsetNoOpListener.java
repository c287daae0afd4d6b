package app.settings3;

import android.content.DialogInterface;

/**
 * No-op click listener for GPS offset configuration dialogs.
 */
public class OffsetNoOpListener implements DialogInterface.OnClickListener {

    /**
     * The fragment argument is ignored and a click changes no setting.
     */
    public OffsetNoOpListener(FlightPrefsFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // intentionally empty
    }
}
