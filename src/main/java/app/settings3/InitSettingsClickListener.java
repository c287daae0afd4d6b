/*
 * On click, shows an indeterminate progress dialog that neither a touch outside nor the back key
 * can close. The settings reset itself is handed to ResetSettingsOnShowListener. That listener
 * starts the work from the dialog's show event, so the dialog is already on screen when the reset
 * begins.
 */
package app.settings3;

import android.app.ProgressDialog;
import android.content.DialogInterface;

public class InitSettingsClickListener implements DialogInterface.OnClickListener {
    public final SettingsFragment fragment;

    public InitSettingsClickListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        SettingsFragment settingsFragment = this.fragment;
        ProgressDialog progressDialog = new ProgressDialog(settingsFragment.getActivity());
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage("Initializing settings...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setOnShowListener(new ResetSettingsOnShowListener(settingsFragment));
        progressDialog.show();
    }
}
