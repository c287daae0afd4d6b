/*
 * Builds the main settings menu from R.xml.mainpref and turns each entry into a launcher. The
 * volume, flight, vario, configuration, recorder, settings, waypoint, debug and calibrator entries
 * start child screens for a result, and the finish entry opens a confirmation dialog whose OK goes
 * to ShutdownConfirmListener. Child results come back through onActivityResult, where a cancel
 * closes this screen too. preferenceStore and appState notify the fragment through onMessage and
 * onStateChanged, and onMessage keeps the flight entry's icon matched to the operation mode.
 */
package app.settings3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import app.settings2.AppState;

import c.b.a.callback.MessageListener;
import c.b.a.callback.ProgressListener;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.preferences.PreferenceActivity;
import com.rennevik.totalvario.ui.CalibratorActivity;
import com.rennevik.totalvario.ui.DebugActivity;
import com.rennevik.totalvario.ui.VolumeActivity;

import de.deacbwing.totalvario.beta.R;

public final class MainPreferenceFragment extends BaseSettingsFragment
        implements MessageListener, ProgressListener{

    public Preference volumePref = null;
    public Preference flightPref = null;
    public Preference varioPref = null;
    public Preference configPref = null;
    public Preference settingsPref = null;
    public Preference waypointsPref = null;
    public Preference recorderPref = null;
    public Preference debugPref = null;
    public Preference calibratorPref = null;
    public Preference finishPref = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mainpref);
        getActivity().setTitle("Total Vario");
        // Every key here must exist in R.xml.mainpref: findPreference returns null for a missing
        // key, and the listener setup below would then throw a NullPointerException.
        volumePref = findPreference("pref_screenVolume");
        flightPref = findPreference("pref_screenFlight");
        varioPref = findPreference("pref_screenVario");
        configPref = findPreference("pref_screenConfiguration");
        recorderPref = findPreference("pref_screenRecorder");
        settingsPref = findPreference("pref_screenSettings");
        waypointsPref = findPreference("pref_screenWaypoints");
        debugPref = findPreference("pref_debugPage");
        calibratorPref = findPreference("pref_calibrator");
        finishPref = findPreference("pref_finishApp");

        // Outside recording mode the debug and calibrator entries are disabled, though their click
        // listeners are still installed below.
        if (!AppState.recording){
            setPreferenceEnabled(debugPref,false);
            setPreferenceEnabled(calibratorPref,false);
        }

        volumePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Marks this activity's result as OK before leaving, so if it later finishes
                // without another setResult its starter sees OK rather than the platform default
                // of RESULT_CANCELED.
                getActivity().setResult(Activity.RESULT_OK);
                Intent soundSettingActIntent = new Intent(getActivity(), VolumeActivity.class);
                // Each entry uses its own request code (40 to 46, 9, 3), but onActivityResult
                // ignores the code and reacts only to the result.
                startActivityForResult(soundSettingActIntent, 40);
                return true;
            }
        });

        flightPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().setResult(Activity.RESULT_OK);
                // Six entries reuse PreferenceActivity and differ only in the FRAGMENT_TAG extra
                // and the request code.
                Intent flightPrefIntent = new Intent(getActivity(), PreferenceActivity.class);
                flightPrefIntent.putExtra("FRAGMENT_TAG","FlightPreferences");
                startActivityForResult(flightPrefIntent, 41);
                return true;
            }
        });

        varioPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().setResult(Activity.RESULT_OK);
                Intent varioPrefIntent = new Intent(getActivity(), PreferenceActivity.class);
                varioPrefIntent.putExtra("FRAGMENT_TAG","VarioPreferences");
                startActivityForResult(varioPrefIntent, 42);
                return true;
            }
        });

        configPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().setResult(Activity.RESULT_OK);
                Intent configPrefIntent = new Intent(getActivity(), PreferenceActivity.class);
                configPrefIntent.putExtra("FRAGMENT_TAG","ConfigPreferences");
                startActivityForResult(configPrefIntent, 45);
                return true;
            }
        });

        recorderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().setResult(Activity.RESULT_OK);
                Intent recorderPrefIntent = new Intent(getActivity(), PreferenceActivity.class);
                recorderPrefIntent.putExtra("FRAGMENT_TAG","RecorderPreferences");
                startActivityForResult(recorderPrefIntent, 43);
                return true;
            }
        });

        settingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().setResult(Activity.RESULT_OK);
                Intent settingsPrefIntent = new Intent(getActivity(), PreferenceActivity.class);
                settingsPrefIntent.putExtra("FRAGMENT_TAG","SettingsPreferences");
                startActivityForResult(settingsPrefIntent, 44);
                return true;
            }
        });

        waypointsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().setResult(Activity.RESULT_OK);
                Intent waypointsPrefIntent = new Intent(getActivity(), PreferenceActivity.class);
                waypointsPrefIntent.putExtra("FRAGMENT_TAG","WaypointsPreferences");
                startActivityForResult(waypointsPrefIntent, 46);
                return true;
            }
        });

        debugPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().setResult(Activity.RESULT_OK);
                Intent DebugIntent = new Intent(getActivity(), DebugActivity.class);
                startActivityForResult(DebugIntent, 9);
                return true;
            }
        });

        calibratorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Unlike the other entries, this one does not call setResult before launching.
                Intent cboardIntent = new Intent(getActivity(),CalibratorActivity.class);
                startActivityForResult(cboardIntent, 3);
                return true;
            }
        });


        finishPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is not cancelable, so back or an outside touch cannot close it; only
                // OK or Cancel end it, and Cancel's listener does nothing, so the dialog just
                // closes as button presses normally do.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
                builder.setTitle("Confirmation").setMessage("\nConfirm to terminate Total Vario.\n")
                        .setCancelable(false).setIcon(R.drawable.ic_power_settings_108)
                        .setPositiveButton("OK", new ShutdownConfirmListener(MainPreferenceFragment.this))
                        .setNegativeButton("Cancel", new CancelDialogListener2(MainPreferenceFragment.this));
                AlertDialog dialog = builder.create();
                applyDialogStyle(dialog);
                dialog.show();
                setButtonTextSize(dialog);
                return true;
            }
        });

        // The icon is set once from the current mode before the listeners are registered;
        // registering last means no callback can reach onMessage while the preference fields are
        // still null.
        updateFlightIcon();
        preferenceStore.addListener(this);
        appState.addListener(this);
    }

    /**
     * Picks the flight entry's icon from the operation mode: 1 and 0 each have their own icon, and
     * any other value, for example 2 or -1, falls back to the logo icon.
     */
    public final void updateFlightIcon(){
        int mode=preferenceStore.getOperationMode();
        if (mode == 1) {
                flightPref.setIcon(R.drawable.ic_pg_108);
        } else if (mode == 0) {
                flightPref.setIcon(R.drawable.ic_hg_108);
        } else{
                flightPref.setIcon(R.drawable.ic_logo_trans_108);
        }
    }

    /**
     * Ends the app after the TCP notice: the flight screen closes on the shutdown broadcast and the
     * service is stopped.
     */
    public final void stopMainService() {
        // service is null while not bound, so brightness is restored only with a live connection;
        // the broadcast and stopService still run in either case.
        if (service != null) {
            service.restoreBrightness();
        }
        sendShutdownBroadcast();
        getActivity().stopService(new Intent(getActivity(), MainService.class));
    }

    @Override
    public void onStateChanged(int event) {

    }

    @Override
    public void onMessage(String message) {
        // Only these three keys refresh the icon and all other messages are ignored, although the
        // icon itself depends only on getOperationMode.
        if (message.equals("pref_enableAirSpeed") || message.equals("pref_enableCftEstimator") ||
                message.equals("pref_operationMode")) {
            updateFlightIcon();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code counts: a child that returns RESULT_CANCELED, including one that
        // finishes without setting a result, closes this screen as well. This finish sets no
        // result, so the starter gets whatever was last set here.
        if (resultCode == Activity.RESULT_CANCELED){
            getActivity().finish();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

}
