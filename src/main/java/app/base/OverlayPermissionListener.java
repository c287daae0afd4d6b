/*
 * Dialog button handler that opens the system screen where the user can let this app draw over
 * other apps. It uses request code 100 so the activity's onActivityResult can recognise the
 * return.
 */
package app.base;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.math.ToastQueue;

import com.rennevik.totalvario.MainActivity;

public class OverlayPermissionListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public OverlayPermissionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The overlay settings screen exists from API 23; on older versions the click does
        // nothing.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                this.activity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + this.activity.getPackageName())), 100);
            } catch (ActivityNotFoundException e) {
                // Raised when no activity on the device handles the intent, so the user gets an
                // alert instead of a crash.
                ToastQueue.showAlert(this.activity, false, 0, "Failed to launch overlay permissions activity");
            }
        }
    }
}
