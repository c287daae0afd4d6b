/*
 * Dialog click listener that keeps no reference to the activity it is given and ignores every
 * click, so choosing its entry has no effect of its own.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.BlueflyConfigActivity;

/**
 * Task to do nothing
 */
public class BlueflyConfigEmptyListener implements DialogInterface.OnClickListener {

    public BlueflyConfigEmptyListener(BlueflyConfigActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
    }
}
