/*
 * Text watcher that re-filters the waypoint list on every change by passing the field's whole
 * current text to applyFilter; the before and after callbacks do nothing.
 */
package app.ui.actions;

import android.text.Editable;
import android.text.TextWatcher;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

public class WaypointSearchWatcher
        implements TextWatcher {

    public final WaypointSelectActivity activity;

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s holds the full text after the change, so each keystroke filters by the whole field,
        // not just the typed characters.
        activity.applyFilter(s.toString());
    }

    public WaypointSearchWatcher(WaypointSelectActivity activity) {
        this.activity = activity;
    }
}
