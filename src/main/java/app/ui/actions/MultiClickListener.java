/*
 * Detects a run of quick taps on a view. Each tap adds to clickCount, and the callback fires when
 * the count reaches requiredClicks. The first tap of a run posts a timer lasting requiredClicks
 * times intervalMs. When the timer ends, the count is reset, and if too few taps came a short
 * toast can show the number required. Callers set multiClickCallback, requiredClicks and message
 * directly on the public fields.
 */
package app.ui.actions;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.Locale;

import app.math.ToastQueue;

public class MultiClickListener implements View.OnClickListener {

	public final Context context;
	public final Handler handler;
	public Runnable pendingRunnable;
	/**
	 * Counts taps since the last reset; it is shared between onClick and the posted runnable, and
	 * both run on the handler's thread.
	 */
	public int clickCount;
	public int requiredClicks;
	public int intervalMs;
	public OnMultiClickListener multiClickCallback;
	public String message;

	public MultiClickListener(Context instance) {
		this.context = instance;
		this.handler = new Handler();
		this.clickCount = 0;
		this.requiredClicks = 1;
		this.intervalMs = 300;
		this.message = null;
	}
	
    /**
     * Both parameters are ignored; the method only removes the callback.
     */
    public void clearCallback(OnMultiClickListener instance, View view) {
		this.multiClickCallback = null;
    }

	@Override
	public void onClick(final View view) {
        this.clickCount ++;
        // The callback fires on the tap that makes the count equal requiredClicks, so a null
        // multiClickCallback throws there. Extra taps in the same window do not fire it again.
        if(this.clickCount == requiredClicks) {
            multiClickCallback.onMultiClick(view);
        }
        
    	// Make a new runnable for the mini toast
        if (clickCount == 1) {
            this.pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // message is used as a format string with requiredClicks as its argument,
                        // for example "Tap %d times".
                        if(clickCount < requiredClicks) {
                            // Show a mini toast with the required click count
                            if (message != null) {
                            	ToastQueue.showMini(context, false, String.format(Locale.US, message, requiredClicks));
                            }
                        }
                    } catch(Exception exc) { }

                    // The count goes back to zero whether or not the callback fired, which starts
                    // a new run.
                    clickCount = 0;
                }
            };

            // Post the runnable
            this.handler.postDelayed(pendingRunnable, this.requiredClicks * this.intervalMs);
        }
    }
	
    public interface OnMultiClickListener {
        public void onMultiClick(View view);
    }
}
