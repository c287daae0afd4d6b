/*
 * Dialog button handler that reads the text typed in the EditText, applies it as the waypoint list
 * filter, then copies the activity's resulting filter into the static lastFilter.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.widget.EditText;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

public class WaypointNameDialogListener implements DialogInterface.OnClickListener
{
    public final WaypointSelectActivity activity;
    public final EditText text;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.applyFilter(this.text.getText().toString());
        // This is read after applyFilter, so lastFilter holds the value the activity ended up
        // with.
        WaypointSelectActivity.lastFilter = this.activity.filter;
    }

    public WaypointNameDialogListener(WaypointSelectActivity activity, EditText text)
    {
        this.activity = activity;
        this.text = text;
    }
}
