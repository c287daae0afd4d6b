package app.settings3;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.math.ToastQueue;

/**
 * Dialog button listener for opening the system write settings permission
 * page.
 *
 * <p>On Android M and newer, launches the ACTION_MANAGE_WRITE_SETTINGS
 * intent to navigate users to the permission screen; shows a message if the
 * intent cannot be launched.
 */
public class WriteSettingsPermissionListener implements DialogInterface.OnClickListener {
    public final SettingsFragment preferences;

    public WriteSettingsPermissionListener(SettingsFragment preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The write settings permission screen exists only from API 23. On older versions this
        // click does nothing.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                // The package URI opens the screen for this app rather than the general list.
                intent.setData(Uri.parse("package:" + preferences.getActivity().getPackageName()));
                // request code 101 identifies the permission result
                preferences.startActivityForResult(intent, 101);
            } catch (ActivityNotFoundException e) {
                // Thrown when no activity handles the intent. The user gets a toast instead.
                ToastQueue.showAlert(preferences.getActivity(), false, 0, "Failed to launch system permissions activity");
            }
        }
    }
}
