package app.settings3;

import android.content.DialogInterface;

/**
 * No-op listener for GPS offset dialogs. Does nothing.
 */
public class OffsetNoOpAltListener implements DialogInterface.OnClickListener {

    /**
     * The fragment argument is ignored and a click changes nothing.
     */
    public OffsetNoOpAltListener(FlightPrefsFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
