/*
 * Dialog button handler that requests the RECORD_AUDIO runtime permission for the activity.
 */
package app.base;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rennevik.totalvario.MainActivity;

public class MicPermissionListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public MicPermissionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Request the microphone permission only if it is not granted yet.
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.RECORD_AUDIO") != 0) {
            // Request code 104 comes back to the activity's permission result callback so it can
            // tell this request apart; the clicked button is ignored.
            ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.RECORD_AUDIO"}, 104);
        }
    }
}
