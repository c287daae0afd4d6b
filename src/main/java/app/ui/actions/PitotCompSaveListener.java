/*
 * Stores the newly measured compensation curve. It writes a temporary file in the configuration
 * folder, loads that file into the default curve, and then renames it over the live file. At the
 * end it always clears the zeroed flag and leaves analysis mode, except when a curve is missing,
 * in which case it returns before doing anything.
 */
package app.ui.actions;

import android.content.DialogInterface;

import app.math.ToastQueue;

import com.rennevik.totalvario.ui.PitotCompActivity;

import java.io.File;
import java.io.IOException;

/**
 * Listener to save verified data
 */
public class PitotCompSaveListener implements DialogInterface.OnClickListener {

    public final PitotCompActivity activity;

    public PitotCompSaveListener(PitotCompActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog,int which) {

        if ((activity.pitotCurve == null) || (activity.defaultCurve == null)) {
            return;
        }

        // msg holds the alert text for the outer catch. It starts as the save error and changes
        // once reloading has failed.
        String msg = "Failed to store compensation data";

        try {

            activity.pitotCurve.save(activity.getAppState().getCfgDir(), "pit.db.tmp");

            try {

                // Reading the just-written temporary file into the default curve confirms it is
                // readable before it replaces the live file.
                activity.defaultCurve.load(activity.getAppState().getCfgDir(), "pit.db.tmp");

            } catch (IOException e) {
                ToastQueue.showAlert(activity, false, 0, "Failed to reload compensation data");
                msg = "Failed to recover original compensation data";
                // Falls back to the previous live file. If this load also throws, the outer catch
                // reports the recovery failure. The return skips the rename, but the finally block
                // still runs.
                activity.defaultCurve.load(activity.getAppState().getCfgDir(), "pit.db");
                return;
            }

            // A failed rename only raises an alert, and the pitot curve is still reset afterwards.
            if (!new File(activity.getAppState().getCfgDir(), "pit.db.tmp").renameTo(new File(activity.getAppState().getCfgDir(), "pit.db"))) {
                ToastQueue.showAlert(activity, false, 0, "Failed to install new compensation file");
            }

            activity.pitotCurve.reset();

        } catch (IOException e) {
            ToastQueue.showAlert(activity, false, 0, msg);
        } finally {
            activity.zeroed = false;
            activity.setAnalysing(false);
        }
    }
}
