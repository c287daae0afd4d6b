/*
 * Resets all stored settings on a background thread once the dialog it is attached to is shown,
 * then closes the settings activity and sends a shutdown broadcast. The usage counters, the
 * install time and an enabled timeout flag survive the reset. Sensor options are then set from the
 * device capabilities. Running the work off the UI thread lets the progress dialog keep animating
 * while preferences are cleared and reloaded.
 */
package app.settings3;

import android.content.DialogInterface;

import app.settings2.SettingsStore;

public class ResetSettingsOnShowListener implements DialogInterface.OnShowListener {
    public final SettingsFragment fragment;

    public class ResetTask implements Runnable {
        public ResetTask() {
        }

        public void run() {
            ResetSettingsOnShowListener.this.fragment.resetVario();
            SettingsStore store = ResetSettingsOnShowListener.this.fragment.preferenceStore;
            // Clears all settings but keeps the counters and the timeout flag
            synchronized (store) {
                // These four values are read before clear(), which would otherwise erase them
                // along with everything else.
                long usageTime = store.totalFlightSec;
                int startCount = store.flightCount;
                long installTime = store.lastInstallTime;
                boolean timeoutEnabled = store.timeout;
                // commit() writes synchronously, so loadPreferences() below sees the emptied
                // preferences.
                store.prefs.edit().clear().commit();
                store.loadPreferences(null, "");
                store.setFirstStartDone(true);
                store.applyDefaults();
                // The saved values are written back only after applyDefaults(), so any default it
                // sets for them is replaced by the saved value.
                store.setLastInstallTime(installTime);
                store.setTotalFlightSec(usageTime);
                store.setFlightCount(startCount);
                // The timeout flag is restored only when it was true; a false flag stays as the
                // defaults left it. The nested lock is on the same store and Java monitors are
                // reentrant, so it does not block.
                if (timeoutEnabled) {
                    synchronized (store) {
                        store.timeout = true;
                        store.prefs.edit().putBoolean("pref_timeout", true).commit();
                    }
                }
            }
            // The sensor choices are made after the locked block, through the store's setters, so
            // they apply on top of the freshly reset values.
            if (ResetSettingsOnShowListener.this.fragment.capabilities.hasTemperatureSensor()) {
                ResetSettingsOnShowListener.this.fragment.preferenceStore.setPreferredTempSensor(2);
            }
            if (ResetSettingsOnShowListener.this.fragment.capabilities.hasPressureSensor()) {
                ResetSettingsOnShowListener.this.fragment.preferenceStore.setEnableInternal(true);
            }
            // Result code 0 (Activity.RESULT_CANCELED) is set before finish() so the caller
            // receives it; the shutdown broadcast is sent last.
            ResetSettingsOnShowListener.this.fragment.getActivity().setResult(0);
            ResetSettingsOnShowListener.this.fragment.getActivity().finish();
            ResetSettingsOnShowListener.this.fragment.sendShutdownBroadcast();
        }
    }

    public ResetSettingsOnShowListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    public void onShow(DialogInterface dialogInterface) {
        // Each show starts a new thread, so every time the dialog is shown one reset runs.
        new Thread(new ResetTask()).start();
    }
}
