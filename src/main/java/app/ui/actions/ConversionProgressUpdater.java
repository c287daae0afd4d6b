/*
 * While the conversion activity is resumed, sets its progress bar to the value captured at
 * construction. Any exception thrown while doing so is discarded.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.ConversionActivity;

public class ConversionProgressUpdater implements Runnable {
    public final ConversionActivity activity;
    public final int progress;

    public ConversionProgressUpdater(ConversionActivity parent, int progressVal) {
        this.activity = parent;
        this.progress = progressVal;
    }

    @Override
    public void run() {
        try {
            if (activity.resumed) {
                activity.progressBar.setProgress(progress);
            }
        } catch (Exception ex) {
            ;
        }
    }
}
