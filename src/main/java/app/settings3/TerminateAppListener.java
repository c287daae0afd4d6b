/*
 * On confirmation, calls resetVario and marks the activity RESULT_CANCELED before finishing it, so
 * its starter also sees a cancel, then calls stopMainService. finish() only schedules teardown, so
 * getActivity() inside stopMainService still returns the activity.
 */
package app.settings3;

import android.app.Activity;
import android.content.DialogInterface;

public class TerminateAppListener implements DialogInterface.OnClickListener {
    public final MainPreferenceFragment fragment;

    public TerminateAppListener(MainPreferenceFragment mainPreferenceFragment) {
        this.fragment = mainPreferenceFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.resetVario();
        fragment.getActivity().setResult(Activity.RESULT_CANCELED);
        fragment.getActivity().finish();
        fragment.stopMainService();
    }
}
