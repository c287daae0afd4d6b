/*
 * Handles the shutdown button. When an enabled TCP client link is connected, it asks again through
 * a second, non-cancelable dialog whose OK and Cancel go to other listeners; otherwise it shuts
 * down at once. The immediate path resets replay state, finishes the activity with a canceled
 * result, restores screen brightness through the service if one is set, and sends the local
 * shutdown broadcast.
 */
package app.settings3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

public class ShutdownConfirmListener implements DialogInterface.OnClickListener {
    public final MainPreferenceFragment fragment;

    public ShutdownConfirmListener(MainPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // protocol 0 is TCP
        boolean clientConnected = fragment.appState.isXcsoarConnected() &&
                fragment.preferenceStore.isEnableXCSoar() &&
                (fragment.preferenceStore.getInterfaceProtocol() == 0);
        // Only then is the second dialog needed. The follow setting, which also requires the
        // enable flag, chooses a notice that the service keeps running until the link ends instead
        // of a shutdown-anyway question.
        if (clientConnected) {
            boolean followingXCSoar = fragment.preferenceStore.isFollowXCSoar() &&
                    fragment.preferenceStore.isEnableXCSoar();
            int icon;
            String title, message;
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), 0);
            if (followingXCSoar) {
                icon = R.drawable.ic_error_108;
                title = "Notice";
                message = "\nThe service will stay running until the current TCP connection is terminated.\n";
            }
            else {
                icon = R.drawable.ic_warning_red_96;
                title = "Confirmation";
                message = "\nA TCP connection is still active. Shutdown anyway?\n";
            }

            // Not cancelable, so back presses and outside taps cannot close it; the user must pick
            // OK or Cancel. Styling runs before show and button sizing after it.
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setIcon(icon)
                    .setPositiveButton("OK", new TerminateAppListener(fragment))
                    .setNegativeButton("Cancel", new NoOpMainClickListener(fragment));
            AlertDialog confirm = builder.create();
            fragment.applyDialogStyle(confirm);
            confirm.show();
            fragment.setButtonTextSize(confirm);
        }
        else {
            // exit immediately
            fragment.resetVario();
            // finish() only schedules the end of the activity, so getActivity() still returns it
            // for the broadcast sent below.
            fragment.getActivity().setResult(Activity.RESULT_CANCELED);
            fragment.getActivity().finish();
            MainService service = fragment.service;
            if (service != null) {
                service.restoreBrightness();
            }
            fragment.sendShutdownBroadcast();
        }
    }
}
