/*
 * Runnable posted by ConversionActivity.onConversionError; it shows the failure dialog, whose OK
 * button closes the activity, only if the activity is still resumed.
 */
package com.rennevik.totalvario.ui;

public class ConversionFailureTask implements Runnable {

	public final ConversionActivity owner;

	public ConversionFailureTask(final ConversionActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		final ConversionActivity activity = owner;
		int defaultIndex = ConversionActivity.DEFAULT_INDEX;
		if (activity.resumed) {
			activity.showErrorDialog("Error", "\nConversion failed for unknown reason.\n");
		}
	}

}
