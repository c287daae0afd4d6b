/*
 * Runs first-start initialisation once the progress dialog appears. onShow starts a background
 * thread that wipes and re-defaults the settings, records install data, and sets the waypoint file
 * and sensor options from the device's capabilities. It then dismisses the dialog. On the UI
 * thread it checks permissions, registers the activity as a settings and app-state listener, and
 * binds and starts MainService.
 */
package app.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.settings2.SettingsStore;

import com.rennevik.totalvario.MainActivity;
import com.rennevik.totalvario.MainService;

public class DialogShowListener implements DialogInterface.OnShowListener {

    public final MainActivity activity;
    /**
     * Stored as the waypoint file setting after the reset.
     */
    public final String profileName;
    public final ProgressDialog progressDialog;

    public DialogShowListener(MainActivity mainActivity, String str, ProgressDialog dialog) {
        this.activity = mainActivity;
        this.profileName = str;
        this.progressDialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SettingsStore settingsStore = DialogShowListener.this.activity.getSettingsManager();
                // Holding the store's monitor makes the clear-and-default sequence atomic for
                // other code that synchronizes on the same store.
                synchronized (settingsStore) {
                    // commit() writes synchronously, so the wipe is persisted before defaults are
                    // applied; swapping these two steps would erase the defaults.
                    settingsStore.prefs.edit().clear().commit();
                    settingsStore.applyDefaults();
                    // BaseServiceActivity binds MainService only once this flag is true.
                    settingsStore.setFirstStartDone(true);
                    settingsStore.generateInstallRandom();
                    settingsStore.setLastInstallTime(System.currentTimeMillis());
                }

                // This runs after the reset, so the clear above does not wipe it.
                DialogShowListener.this.activity.getSettingsManager().setWaypointFile(DialogShowListener.this.profileName);
                if (DialogShowListener.this.activity.getDeviceCapabilities().hasTemperatureSensor()) {
                    DialogShowListener.this.activity.getSettingsManager().setPreferredTempSensor(2);
                }

                if (DialogShowListener.this.activity.getDeviceCapabilities().hasPressureSensor()) {
                    DialogShowListener.this.activity.getSettingsManager().setEnableInternal(true);
                }

                DialogShowListener.this.progressDialog.dismiss();
                DialogShowListener.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogShowListener.this.activity.checkPermissions();
                        DialogShowListener.this.activity.getSettingsManager().addListener(DialogShowListener.this.activity);
                        DialogShowListener.this.activity.getAppState().addListener(DialogShowListener.this.activity);
                        Intent serviceIntent = new Intent(DialogShowListener.this.activity, MainService.class);
                        // This extra goes only on the binding intent; the startService intent
                        // below carries none.
                        serviceIntent.putExtra("EXTRA_NO_START_BANNER", true);
                        DialogShowListener.this.activity.bindMainService(serviceIntent);
                        DialogShowListener.this.activity.startService(new Intent(DialogShowListener.this.activity, MainService.class));
                    }
                });
            }
        }).start();
    }
}
