/*
 * Runnable that finishes the ConversionActivity it was given when it runs, and does nothing else.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.ConversionActivity;

public class ConversionFinishTask
        implements Runnable {

    public final ConversionActivity activity;

    @Override
    public void run() {
        activity.finish();
    }

    public ConversionFinishTask(ConversionActivity activity) {
        this.activity = activity;
    }
}
