/*
 * Shows one long, centered toast with the standard toast background, an optional left icon and
 * HTML text, and makes it ToastQueue.currentToast. It holds ToastQueue.lock only to check pausing
 * and to lower queuedDelay by 5000. Cancelling, building and showing happen after the lock is
 * released, and an exception at any of those steps ends the run before show is reached.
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

public final class LongToastTask implements Runnable {
    /**
     * When true, the task runs even while ToastQueue is paused, but it leaves the paused flag set.
     */
    public final boolean force;
    public final Context context;
    public final String message;
    public final int iconRes;

    public LongToastTask(boolean force, Context context, String message, int iconRes) {
        this.force = force;
        this.context = context;
        this.message = message;
        this.iconRes = iconRes;
    }

    public void run() {
        try {
            synchronized (ToastQueue.lock) {
                // Only a forced task gets past a pause, and queuedDelay is still lowered for it.
                // After pause has reset the counter to zero, it can go negative, which the show
                // methods treat like an empty queue.
                if (ToastQueue.paused && !force) {
                    return;
                }
                ToastQueue.queuedDelay -= 5_000;
            }
            if (ToastQueue.currentToast != null) {
                ToastQueue.currentToast.cancel();
            }

            ToastQueue.currentToast =
                    Toast.makeText(
                            context.getApplicationContext(),
                            Html.fromHtml(message),
                            Toast.LENGTH_LONG);
            View v = ToastQueue.currentToast.getView();
            v.setBackgroundResource(R.drawable.shape_toast);
            int vertOff = context.getResources().getDimensionPixelSize(R.dimen.toast_long_vertical_off);
            ToastQueue.currentToast.setGravity(Gravity.CENTER, 0, vertOff);

            TextView internalText = v.findViewById(android.R.id.message);
            internalText.setTextColor(Color.WHITE);
            internalText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.text_medium));
            internalText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            int padding =
                    context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            internalText.setPadding(padding, 0, padding, 0);
            // Zero means no icon; any other value is a drawable resource placed left of the text,
            // spaced by activity_horizontal_space.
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
