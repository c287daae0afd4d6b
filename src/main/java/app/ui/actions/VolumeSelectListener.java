/*
 * Applies the stream choice from a list dialog and closes the dialog.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.VolumeActivity;

public class VolumeSelectListener implements DialogInterface.OnClickListener {
	
	public final int[] values;
	public final VolumeActivity activity;

	public VolumeSelectListener(VolumeActivity instance, int[] aValues) {
		this.activity = instance;
		this.values = aValues;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the position of the clicked item, so values must list the streams in the same
		// order as the dialog items.
		activity.getSettingsManager().setStream(values[which]);
		dialog.dismiss();
	}
}
