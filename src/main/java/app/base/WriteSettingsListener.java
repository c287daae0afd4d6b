/*
 * Dialog button handler that opens the system screen for letting this app modify system settings,
 * with request code 101 for the result returned to the activity.
 */
package app.base;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.math.ToastQueue;

import com.rennevik.totalvario.MainActivity;

public class WriteSettingsListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public WriteSettingsListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs only on API 23 and above; on earlier versions the click is ignored.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                // The package: URI points the settings screen at this app rather than at a list of
                // all apps.
                intent.setData(Uri.parse("package:" + this.activity.getPackageName()));
                this.activity.startActivityForResult(intent, 101);
            } catch (ActivityNotFoundException e) {
                ToastQueue.showAlert(this.activity, false, 0, "Failed to launch system permissions activity");
            }
        }
    }
}
