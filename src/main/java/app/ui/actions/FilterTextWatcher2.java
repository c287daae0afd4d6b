package app.ui.actions;

import android.text.Editable;
import android.text.TextWatcher;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.util.Locale;

/**
 * Re-filters the file list with the whole current text of the filter dialog on every change.
 */
public class FilterTextWatcher2 implements TextWatcher {

    public final FileSelectActivity activity;

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.filterQuery = s.toString().toLowerCase(Locale.US);
        activity.refreshList();
    }

    public FilterTextWatcher2(FileSelectActivity activity) {
        this.activity = activity;
    }
}
