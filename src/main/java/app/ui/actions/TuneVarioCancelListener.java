/*
 * Dialog click handler that marks the tuning activity inactive and shows its configured precision
 * again, without saving the value or finishing the activity.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.TuneVarioActivity;

public class TuneVarioCancelListener
        implements DialogInterface.OnClickListener {

    public final TuneVarioActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setActive(false);
        activity.showConfiguredPrecision();
    }

    public TuneVarioCancelListener(TuneVarioActivity activity) {
        this.activity = activity;
    }
}
