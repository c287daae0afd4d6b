package app.settings3;

import android.content.DialogInterface;

/**
 * Dialog click listener that does nothing.
 */
public class NoopClickListener implements DialogInterface.OnClickListener {
    /**
     * The helper argument is neither stored nor used.
     */
    public NoopClickListener(WaypointSettingsFragment pf) {}

    @Override
    public void onClick(DialogInterface dialog, int id) {}
}
