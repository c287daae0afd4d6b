/*
 * Queues styled toasts of three kinds (alert, short and mini) so they appear one after another on
 * the main thread, and lets callers pause them. Each show method, under lock, picks a delay from
 * lastShownTime and queuedDelay, advances both, and posts a Runnable to handler. That Runnable
 * rechecks paused, takes 3000 back off queuedDelay, cancels currentToast and shows its own toast
 * in its place. pause clears the timing state, and of these methods only showAlert with force set
 * clears paused again.
 */
package app.math;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.deacbwing.totalvario.beta.R;

public class ToastQueue {
    /**
     * Holds the most recently shown toast. Each posted runnable cancels it before replacing it, so
     * a new toast replaces the previous one rather than overlapping it.
     */
    public static Toast currentToast = null;
    /**
     * Guards paused, lastShownTime and queuedDelay; currentToast is read and replaced outside it.
     */
    public static final Object lock = new Object();
    /**
     * The elapsedRealtime in milliseconds at which the most recently queued toast is due.
     */
    public static long lastShownTime = 0;
    /**
     * Grows by 3000 for each queued toast and shrinks when one runs. A value above zero means
     * something is still pending, so the next toast is chained after lastShownTime.
     */
    public static long queuedDelay = 0;
    /**
     * While set, non-forced requests are dropped both when queued and when their runnable fires.
     */
    public static boolean paused = false;
    /**
     * Bound to the main looper, so every posted toast is built and shown on the UI thread
     * whichever thread called a show method.
     */
    public static final Handler handler = new Handler(android.os.Looper.getMainLooper());

    /**
     * Queues a long toast with the alert background and always an icon. A true force resumes a
     * paused queue before the request is queued.
     */
    public static void showAlert(final Context context, final boolean force, final int iconRes,
                                 final String message) {
        synchronized (lock) {
            if (force) {
                paused = false;
            }

            if (paused) {
                return;
            }

            long currentTime = SystemClock.elapsedRealtime();
            // a forced toast replaces a visible one right away
            long showDelay = 0;
            // Example: the last toast is due at 10000, it is now 11000 and the queue is not empty,
            // which gives max(0, 13000 - 11000) = 2000 ms. If that time has already passed, the
            // delay is 0.
            if (currentToast == null || !force) {
                // lastShownTime is when the last queued toast is due; while one is still pending,
                // the next follows 3 seconds after it. Math.max keeps the delay at zero or above.
                showDelay = (queuedDelay > 0) ? Math.max(0L, lastShownTime + 3_000 - currentTime) : 0L;
            }

            // lastShownTime records when this toast is due to show.
            lastShownTime = currentTime + showDelay;
            // Each queued toast adds 3000, and its runnable removes it again unless it finds the
            // queue paused and returns first.
            queuedDelay = queuedDelay + 3_000;

            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        synchronized (lock) {
                            // Checked again at run time because pause may have been called after
                            // this runnable was posted. A paused non-forced toast is dropped
                            // without touching queuedDelay, which pause has already zeroed.
                            if (paused && !force) {
                                return;
                            }
                            queuedDelay -= 3_000;
                        }
                        if (currentToast != null) {
                            currentToast.cancel();
                        }

                        // message is parsed as HTML, so markup such as bold tags is rendered, and
                        // literal angle brackets or ampersands must be escaped.
                        currentToast =
                                Toast.makeText(context.getApplicationContext(), Html.fromHtml(message),
                                        Toast.LENGTH_LONG);
                        View v = currentToast.getView();
                        v.setBackgroundResource(R.drawable.shape_toast_alert);
                        int vertOff = context.getResources().getDimensionPixelSize(
                                R.dimen.toast_alert_vertical_off);
                        currentToast.setGravity(Gravity.CENTER, 0, vertOff);

                        TextView internalText = v.findViewById(android.R.id.message);
                        internalText.setTextColor(Color.WHITE);
                        internalText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                context.getResources().getDimension(
                                        R.dimen.text_medium));
                        internalText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        int padding = context.getResources().getDimensionPixelSize(
                                R.dimen.activity_horizontal_margin);
                        internalText.setPadding(padding, 0, padding, 0);
                        if (iconRes != 0) {
                            internalText.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0,
                                    0);
                            internalText.setCompoundDrawablePadding(
                                    context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_space));
                        } else {
                            // With iconRes 0, the warning drawable takes the icon's place.
                            internalText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_108, 0, 0,
                                    0);
                            internalText.setCompoundDrawablePadding(
                                    context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_space));

                        }

                        currentToast.show();
                    } catch (Exception e) {
                    }
                }
            }, showDelay);
        }
    }

    /**
     * Queues a short, small-text toast near the bottom of the screen. Here force only bypasses a
     * pause, and the toast is always chained behind pending ones, even when forced.
     */
    public static void showMini(final Context context, final boolean force, final String message) {
        synchronized (lock) {
            if (paused && !force) {
                return;
            }

            long currentTime = SystemClock.elapsedRealtime();
            long showDelay = (queuedDelay > 0) ? Math.max(0L, lastShownTime + 3_000 - currentTime) : 0L;

            lastShownTime = currentTime + showDelay;
            queuedDelay = queuedDelay + 3_000;

            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        synchronized (lock) {
                            if (paused && !force) {
                                return;
                            }
                            queuedDelay -= 3_000;
                        }
                        if (currentToast != null) {
                            currentToast.cancel();
                        }

                        currentToast =
                                Toast.makeText(context.getApplicationContext(), Html.fromHtml(message),
                                        Toast.LENGTH_SHORT);
                        int vertOff = context.getResources().getDimensionPixelSize(
                                R.dimen.toast_mini_bottom_off);
                        // Anchored to the bottom edge and raised by toast_mini_bottom_off, rather
                        // than centered like the other toasts.
                        currentToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, vertOff);

                        View v = currentToast.getView();
                        v.setBackgroundResource(R.drawable.shape_toast_mini);

                        TextView internalText = v.findViewById(android.R.id.message);
                        internalText.setTextColor(Color.WHITE);
                        internalText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                context.getResources().getDimension(
                                        R.dimen.text_small));
                        internalText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        int padding = context.getResources().getDimensionPixelSize(
                                R.dimen.activity_horizontal_margin);
                        internalText.setPadding(padding, 0, padding, 0);


                        currentToast.show();
                    } catch (Exception e) {
                    }
                }
            }, showDelay);
        }
    }

    /**
     * Queues a short centered toast with an optional icon. force skips the pause check, but unlike
     * in showAlert it does not clear paused.
     */
    public static void showShort(final Context context, final boolean force, final int iconRes,
                                 final String message) {
        synchronized (lock) {
            if (paused && !force) {
                return;
            }

            long currentTime = SystemClock.elapsedRealtime();
            // a forced toast replaces a visible one right away
            long showDelay = 0;
            if (currentToast == null || !force) {
                showDelay = (queuedDelay > 0) ? Math.max(0L, lastShownTime + 3_000 - currentTime) : 0L;
            }

            lastShownTime = currentTime + showDelay;
            queuedDelay = queuedDelay + 3_000;

            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        synchronized (lock) {
                            if (paused && !force) {
                                return;
                            }
                            queuedDelay -= 3_000;
                        }
                        if (currentToast != null) {
                            currentToast.cancel();
                        }

                        currentToast =
                                Toast.makeText(context.getApplicationContext(), Html.fromHtml(message),
                                        Toast.LENGTH_SHORT);
                        View v = currentToast.getView();
                        v.setBackgroundResource(R.drawable.shape_toast);
                        int vertOff = context.getResources().getDimensionPixelSize(
                                R.dimen.toast_short_vertical_off);
                        currentToast.setGravity(Gravity.CENTER, 0, vertOff);

                        TextView internalText = v.findViewById(android.R.id.message);
                        internalText.setTextColor(Color.WHITE);
                        internalText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                context.getResources().getDimension(
                                        R.dimen.text_medium));
                        internalText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        int padding = context.getResources().getDimensionPixelSize(
                                R.dimen.activity_horizontal_margin);
                        internalText.setPadding(padding, 0, padding, 0);
                        if (iconRes != 0) {
                            internalText.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0,
                                    0);
                            internalText.setCompoundDrawablePadding(
                                    context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_space));
                        }

                        currentToast.show();
                    } catch (Exception e) {
                    }
                }
            }, showDelay);
        }
    }

    /**
     * Drops all later non-forced requests and, through the run-time check, those already posted.
     * Resetting lastShownTime and queuedDelay lets the first toast after resuming show at once. A
     * forced runnable that fires afterwards still subtracts 3000, so queuedDelay can fall below
     * zero, which the > 0 tests treat as an empty queue.
     */
    public static void pause() {
        synchronized (lock) {
            paused = true;
            lastShownTime = 0;
            queuedDelay = 0;
        }
    }

}
