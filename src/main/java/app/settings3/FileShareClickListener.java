/*
 * On a dialog click, starts a new background thread and returns at once without waiting for it.
 * That thread first calls createDirectories on the owner's appState. It then copies the asset
 * named fileName into file with VarioUtils.copyAsset, passing the owner's activity and true as the
 * last flag. Both steps run in that order on the one thread, so the copy starts only after
 * createDirectories returns.
 */
package app.settings3;

import android.app.Activity;
import android.content.DialogInterface;

import java.io.File;

import app.math.VarioUtils;

/**
 * Runs the directory setup and the asset copy on a background thread.
 */
public class FileShareClickListener implements DialogInterface.OnClickListener {
    public final SettingsFragment owner;
    public final String fileName;
    public final File file;

    public FileShareClickListener(SettingsFragment owner, String fileName, File file) {
        this.owner = owner;
        this.fileName = fileName;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // create directories
                owner.appState.createDirectories();
                // copy asset
                Activity activity = owner.getActivity();
                VarioUtils.copyAsset(
                    activity,
                    fileName,
                    file,
                    fileName,
                    true);
            }
        }).start();
    }
}
