package app.ui.actions;

import android.text.Editable;
import android.text.TextWatcher;

import com.rennevik.totalvario.ui.FlightBookActivity;

/**
 * Re-filters the flight book with the whole current text of the find dialog on every change.
 */
public class FilterTextWatcher implements TextWatcher {

    public final FlightBookActivity activity;

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        FlightBookActivity.applyFilter(activity, s.toString());
    }

    public FilterTextWatcher(FlightBookActivity activity) {
        this.activity = activity;
    }
}
