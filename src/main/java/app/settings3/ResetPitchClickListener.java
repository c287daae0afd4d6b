/*
 * Sets the shared pitch stepper to 0; because it is attached straight to the Default button, it
 * resets without closing the dialog.
 */
package app.settings3;

import android.view.View;

public class ResetPitchClickListener implements View.OnClickListener {
    public final VarioPreferenceFragment fragment;

    public ResetPitchClickListener(VarioPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.st.setValue(0.0f);
    }
}
