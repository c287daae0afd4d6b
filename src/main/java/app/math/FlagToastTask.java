/*
 * Shows one short, centered toast with the flag background, an optional left icon and
 * HTML-formatted text, using the static state of ToastQueue. Under ToastQueue.lock it gives up if
 * toasts are paused and otherwise takes 5000 from queuedDelay. Outside the lock it cancels
 * ToastQueue.currentToast, then stores and shows the new toast in its place.
 */
package app.math;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.deacbwing.totalvario.beta.R;

public final class FlagToastTask implements Runnable {
    public final Context context;
    public final String message;
    public final int iconRes;

    public FlagToastTask(Context context, String message, int iconRes) {
        this.context = context;
        this.message = message;
        this.iconRes = iconRes;
    }

    public void run() {
        try {
            synchronized (ToastQueue.lock) {
                // There is no force flag here, so once ToastQueue.pause has run this task does
                // nothing.
                if (ToastQueue.paused) {
                    return;
                }
                // The show methods delay a toast only while queuedDelay is above zero, so this
                // subtraction can let the next queued toast show without waiting.
                ToastQueue.queuedDelay -= 5_000;
            }
            if (ToastQueue.currentToast != null) {
                ToastQueue.currentToast.cancel();
            }

            ToastQueue.currentToast =
                    Toast.makeText(context.getApplicationContext(), Html.fromHtml(message),
                            Toast.LENGTH_SHORT);
            View v = ToastQueue.currentToast.getView();
            v.setBackgroundResource(R.drawable.shape_toast_flag);
            int vertOff = context.getResources().getDimensionPixelSize(
                    R.dimen.toast_flag_vertical_off);
            ToastQueue.currentToast.setGravity(Gravity.CENTER, 0, vertOff);

            TextView internalText = v.findViewById(android.R.id.message);
            internalText.setTextColor(Color.WHITE);
            // getDimension already returns pixels, so the PX unit keeps the size from being scaled
            // a second time.
            internalText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(
                            R.dimen.text_bigger));
            internalText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            int padding = context.getResources().getDimensionPixelSize(
                    R.dimen.activity_horizontal_margin);
            internalText.setPadding(padding, 0, padding, 0);

            if (iconRes != 0) {
                internalText.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                internalText.setCompoundDrawablePadding(
                        context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_space));
            }

            ToastQueue.currentToast.show();
        } catch (Exception e) {
        }
    }
}
