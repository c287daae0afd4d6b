package app.settings3;

import android.content.DialogInterface;

public class PitchConfirmListener implements DialogInterface.OnClickListener {
    public final VarioPreferenceFragment fragment;

    public PitchConfirmListener(VarioPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stores the stepper's rounded value as the pitch. The test then stops by returning to
        // sound test mode 0.
        int value = fragment.st.getRoundedValue();
        fragment.preferenceStore.setVarioPitch(value);
        VarioPreferenceFragment.applyLevelFor(fragment, false, 0);
    }
}
