/*
 * Dialog click handler for a three-item choice in StatisticsActivity. It sets RESULT_OK, launches
 * the first or second intent for items 0 and 1, or opens a chooser titled "Select Application" for
 * the third intent on item 2, and finally dismisses the dialog.
 */
package app.ui.actions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.rennevik.totalvario.ui.StatisticsActivity;

public class StatisticsChoiceListener
        implements DialogInterface.OnClickListener {

    public final Intent thirdIntent;
    public final Intent secondIntent;
    public final Intent firstIntent;
    public final StatisticsActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // RESULT_OK is set before the branch, so any other index still yields OK while launching
        // nothing.
        activity.setResult(Activity.RESULT_OK);
        if (which == 0) {
            activity.launchActivity(firstIntent);
        } else if (which == 1) {
            activity.launchActivity(secondIntent);
        } else if (which == 2) {
            activity.startChooser(thirdIntent, "Select Application");
        }
        // The dialog is dismissed after every index, including ones that launched nothing.
        dialog.dismiss();
    }

    public StatisticsChoiceListener(StatisticsActivity activity, Intent firstIntent, Intent secondIntent, Intent thirdIntent) {
        this.activity = activity;
        this.firstIntent = firstIntent;
        this.secondIntent = secondIntent;
        this.thirdIntent = thirdIntent;
    }
}
