package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.SaveWaypointActivity;

import app.waypoint.WaypointTypes;

/**
 * Listener to choose waypoint type
 */
public class SaveWaypointTypeListener implements DialogInterface.OnClickListener {

    public final SaveWaypointActivity activity;

    public SaveWaypointTypeListener(SaveWaypointActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {

        // item indexes knownStylesAndHotspot, so dialog entries must follow the same order. An index beyond
        // the array throws.
        int type = WaypointTypes.knownStylesAndHotspot[item];
        activity.typeText.setText(WaypointTypes.styleName(type));
        // Stored in a static field, so the choice outlives this activity instance.
        SaveWaypointActivity.selectedType = type;

        dialog.dismiss();
    }
}
