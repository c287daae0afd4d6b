/*
 * Creates the app directories, copies named assets into the config, waypoint and fdr directories,
 * writes eight built-in ballistic profiles as .tpv files, and makes sure pit.db exists. Failures
 * in the profile and pit.db steps are swallowed so later steps still run. One second after the
 * file work, a posted callback closes the progress dialog and shows the hardware report.
 */
package app.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import app.ballistics.BallisticProfile;
import app.math.VarioUtils;

import com.rennevik.totalvario.MainActivity;

import java.io.File;
import java.io.IOException;

public class AssetCopyTask implements Runnable {

    public final MainActivity activity;
    /**
     * The task never closes this directly; the delayed callback at the end of run() dismisses it.
     */
    public final ProgressDialog progressDialog;

    public AssetCopyTask(MainActivity mainActivity, ProgressDialog dialog) {
        this.activity = mainActivity;
        this.progressDialog = dialog;
    }

    @Override
    public void run() {
        Context appContext = this.activity.getApplicationContext();
        // This must come first, because every copy and profile write below targets one of the
        // directories it creates.
        this.activity.getAppState().createDirectories();
        // The final argument is true only for the two icon files; the waypoint and demo files pass
        // false.
        VarioUtils.copyAsset(appContext, "xcsicon.png", this.activity.getAppState().getCfgDir(), "xcsicon.png", true);
        VarioUtils.copyAsset(appContext, "xtvicon.png", this.activity.getAppState().getCfgDir(), "xtvicon.png", true);
        VarioUtils.copyAsset(appContext, "mywaypoints.cup", this.activity.getAppState().getWaypointsDir(), "mywaypoints.cup", false);
        VarioUtils.copyAsset(appContext, "demo.fdr", this.activity.getAppState().getFdrDir(), "demo.fdr", false);
        // All eight profiles are written into this one directory.
        File profileDir = this.activity.getAppState().getPolarsDir();
        BallisticProfile profile = BallisticProfile.HG_US4;
        // Each profile write is attempted on its own; a failure is logged and the rest still run.
        BallisticProfile hgProfile = BallisticProfile.HG_US4;
        // Each file is named from the profile's name plus ".tpv", so a profile named P is written
        // to P.tpv.
        writeProfile(hgProfile, new File(profileDir, hgProfile.name + ".tpv"));

        BallisticProfile hgProfile3 = BallisticProfile.HG_US3;
        writeProfile(hgProfile3, new File(profileDir, hgProfile3.name + ".tpv"));

        BallisticProfile hgProfile2 = BallisticProfile.HG_US2;
        writeProfile(hgProfile2, new File(profileDir, hgProfile2.name + ".tpv"));

        BallisticProfile compProfile = BallisticProfile.PG_COMP;
        writeProfile(compProfile, new File(profileDir, compProfile.name + ".tpv"));

        BallisticProfile pgEnDProfile = BallisticProfile.PG_EN_D;
        writeProfile(pgEnDProfile, new File(profileDir, pgEnDProfile.name + ".tpv"));

        BallisticProfile pgEnCProfile = BallisticProfile.PG_EN_C;
        writeProfile(pgEnCProfile, new File(profileDir, pgEnCProfile.name + ".tpv"));

        BallisticProfile pgEnBProfile = BallisticProfile.PG_EN_B;
        writeProfile(pgEnBProfile, new File(profileDir, pgEnBProfile.name + ".tpv"));

        BallisticProfile pgEnAProfile = BallisticProfile.PG_EN_A;
        writeProfile(pgEnAProfile, new File(profileDir, pgEnAProfile.name + ".tpv"));

        // Make sure the pit database file exists and is accessible.
        BaseActivity baseActivity = this.activity;
        // The IOException thrown below is caught by the empty catch, so an unusable pit.db never
        // stops the task. The second check catches cases that createNewFile skips, for example a
        // directory named pit.db: exists() is true, so nothing is created, but isFile() is false.
        try {
            File pitFile = new File(baseActivity.getAppState().getCfgDir(), "pit.db");
            if (!pitFile.exists()) {
                pitFile.createNewFile();
            }
            if (!pitFile.exists() || !pitFile.canRead() || !pitFile.isFile()) {
                throw new IOException("Unable to access file " + pitFile.getAbsolutePath());
            }
        } catch (Exception ignored) {
        }

        // Dismissing and reporting wait 1000 ms after the file work, and any exception from them
        // is dropped inside the callback.
        this.activity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AssetCopyTask.this.progressDialog.dismiss();
                    MainActivity.showHardwareReport(AssetCopyTask.this.activity);
                } catch (Exception ignored) {
                }
            }
        }, 1000);
    }

    /**
     * Logs at warning level with the absolute target path and the exception, then returns
     * normally.
     */
    private static void writeProfile(BallisticProfile profile, File file) {
        try {
            profile.writeToFile(file);
        } catch (Exception e) {
            Log.w("AssetCopyTask", "Unable to write profile " + file.getAbsolutePath(), e);
        }
    }
}
