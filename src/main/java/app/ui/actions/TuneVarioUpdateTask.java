/*
 * Runnable that carries a value and a time to TuneVarioActivity. It marks the activity inactive
 * and, only if the activity is resumed, shows that result.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.TuneVarioActivity;

public class TuneVarioUpdateTask
        implements Runnable {

    public final float value;
    public final TuneVarioActivity activity;
    public final long time;

    @Override
    public void run() {
        // Exceptions are swallowed, so a failure while showing the result is dropped without
        // notice.
        try {
            activity.setActive(false);
            if (activity.resumed) {
                TuneVarioActivity.showResult(activity, value, time);
            }
        } catch (Exception ex) {
            return;
        }
    }

    public TuneVarioUpdateTask(TuneVarioActivity activity, float value, long time) {
        this.activity = activity;
        this.value = value;
        this.time = time;
    }
}
