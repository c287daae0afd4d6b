package app.settings3;

import android.content.DialogInterface;

/**
 * Dialog button listener for "decline" of GPS altitude offset setup.
 *
 * <p>Decline resets the automatic QNH setting and updates summary text.
 */
public class GpsOffsetDeclineListener implements DialogInterface.OnClickListener {
    public final FlightPrefsFragment fragment;

    public GpsOffsetDeclineListener(FlightPrefsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Unchecks auto QNH, restores the summary text OffsetDistanceListener sets on a rejected
     * offset, then cancels the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.autoQnhPref.setChecked(false);
        fragment.autoQnhPref.setSummary("Needs GPS and local WGS84 offset");
        dialog.cancel();
    }
}
