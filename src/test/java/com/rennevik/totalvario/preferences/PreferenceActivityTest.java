/*
 * Drives PreferenceActivity under Robolectric by opening it with a FRAGMENT_TAG extra and looking
 * the screen up by that tag. Helpers call click listeners directly, press the latest dialog's OK
 * button and read the dialog that follows. They idle the main looper so posted work runs before
 * the checks. The tests cover menu navigation, a changed option reaching a bound MainService,
 * refused number input, the polar summary, restoring defaults, a malformed stored value and app
 * shutdown. Values are written straight into the default shared preferences file before a screen
 * opens.
 */
package com.rennevik.totalvario.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.external.TransmitService;
import com.rennevik.totalvario.tracking.TrackingService;
import com.rennevik.totalvario.ui.VolumeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.settings2.AppState;
import app.settings2.SettingsStore;
import app.settings3.BaseSettingsFragment;
import app.settings3.MainPreferenceFragment;
import de.deacbwing.totalvario.beta.R;

/** The settings activity as MainActivity opens it (Intent with FRAGMENT_TAG). */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the singleton so flags set by an earlier test, such as xcsoarConnected, do not
        // carry over.
        AppState.instance = null;
        // The package name plus "_preferences" is the default file PreferenceManager uses, so
        // values written here are what the screens read.
        prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private PreferenceActivity open(String tag) {
        Intent intent = new Intent(app, PreferenceActivity.class).putExtra("FRAGMENT_TAG", tag);
        // setup() takes the activity through create, start and resume; idling afterwards lets
        // posted fragment work finish so findFragmentByTag can find the screen.
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static BaseSettingsFragment screen(PreferenceActivity activity, String tag) {
        // Returns null if no fragment was added under that tag.
        return (BaseSettingsFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private void serve(Class<?> type, Service instance) {
        Intent intent = new Intent(app, type);
        // Registers the binder from the instance's onBind for this intent, so a bindService for
        // the class connects to that same instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), instance.onBind(intent));
    }

    private static void click(BaseSettingsFragment fragment, String key) {
        Preference pref = fragment.findPreference(key);
        // Calls the listener directly instead of a real click, so the preference must have one
        // set.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    private static void pressOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the OK handler posted, such as a follow-up dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the value into the input dialog shown, presses OK and returns the message shown then. */
    private static String typeOk(String value) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.inputText)).setText(value);
        pressOk();
        // Reads the newest dialog after OK; when the input is refused, that is the dialog carrying
        // the refusal message.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void mainMenuOpensEachScreenByItsTag() {
        PreferenceActivity activity = open("TopLevelPreferences");
        BaseSettingsFragment menu = screen(activity, "TopLevelPreferences");
        assertTrue(menu instanceof MainPreferenceFragment);

        // Each pair is a menu key and the tag of the screen it should open in a new
        // PreferenceActivity.
        String[][] entries = {{"pref_screenFlight", "FlightPreferences"}, {"pref_screenVario", "VarioPreferences"},
                {"pref_screenConfiguration", "ConfigPreferences"}, {"pref_screenRecorder", "RecorderPreferences"},
                {"pref_screenSettings", "SettingsPreferences"}, {"pref_screenWaypoints", "WaypointsPreferences"}};
        for (String[] entry : entries) {
            click(menu, entry[0]);
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // start caused by its own click.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(PreferenceActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(entry[1], next.getStringExtra("FRAGMENT_TAG"));
        }
        click(menu, "pref_screenVolume");
        assertEquals(VolumeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The Vario screen shows its options; a screen closed with RESULT_CANCELED closes the menu too.
        assertTrue(screen(open("VarioPreferences"), "VarioPreferences").findPreference("pref_varioSoundOn").isEnabled());
        // A cancelled result from a child screen must make the menu itself finish.
        menu.onActivityResult(42, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // An unknown tag makes the activity finish at once.
        assertTrue(open("NoSuchScreen").isFinishing());
    }

    @Test
    public void aChangedOptionReachesTheRunningService() {
        prefs.edit().putBoolean("pref_firstStartDone", true).commit();
        // MainService binds these two; Robolectric hands out a null binder unless one is given.
        serve(TrackingService.class, Robolectric.buildService(TrackingService.class).create().get());
        serve(TransmitService.class, Robolectric.buildService(TransmitService.class).create().get());
        // The service is created but not started; its binder is then registered so the settings
        // screen binds to this instance, as the assertion below checks.
        ServiceController<MainService> running = Robolectric.buildService(MainService.class).create();
        MainService service = running.get();
        serve(MainService.class, service);
        final List<String> heard = new ArrayList<>();
        // Records each key that the service's settings report as changed.
        service.systemSettings.addListener(heard::add);
        BaseSettingsFragment settings = screen(open("SettingsPreferences"), "SettingsPreferences");
        assertEquals(service, settings.service);

        ListPreference speedUnit = (ListPreference) settings.findPreference("pref_speedUnit");
        // As the list dialog does: the change listener first, then the value is stored.
        if (speedUnit.getOnPreferenceChangeListener().onPreferenceChange(speedUnit, "3")) speedUnit.setValue("3");
        // Lets posted change handling run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(heard.contains("pref_speedUnit"));
        // The stored value "3" is expected to mean knots in both the service setting and the list
        // summary.
        assertEquals(3, service.systemSettings.getSpeedUnit());
        assertEquals("kt", speedUnit.getSummary().toString());
        running.destroy();
    }

    @Test
    public void aLonePointOrMinusIsRefusedInTheSettingsAndConfigDialogs() {
        // Stored before the screen opens so the screen starts with air speed enabled.
        prefs.edit().putBoolean("pref_enableAirSpeed", true).commit();
        BaseSettingsFragment settings = screen(open("SettingsPreferences"), "SettingsPreferences");
        click(settings, "pref_setStallSpeed");
        // A lone point is not a number, so OK shows this prompt instead of accepting the value.
        assertEquals("Enter a speed value [km/h]", typeOk("."));
        click(settings, "pref_windDistanceSelect");
        assertEquals("Enter a distance [km]", typeOk("."));

        BaseSettingsFragment config = screen(open("ConfigPreferences"), "ConfigPreferences");
        click(config, "pref_calibPreset");
        assertEquals("Enter a value between 0.7 and 1.5", typeOk("."));
        // Unticking auto calibration asks for the manual one
        ((CheckBoxPreference) config.findPreference("pref_calibActive")).setChecked(false);
        // Idling lets the checkbox change post its dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter a value between 0.7 and 1.5", typeOk("."));
        // Choosing a temperature source asks for its offset
        ListPreference source = (ListPreference) config.findPreference("pref_preferredTempSensor");
        // The change listener must accept the new source by returning true, and it then asks for
        // the offset.
        assertTrue(source.getOnPreferenceChangeListener().onPreferenceChange(source, "4"));
        // A lone minus is refused in the same way as a lone point.
        assertEquals("Enter a value between -20 and +20 \u00b0C", typeOk("-"));
    }

    @Test
    public void polarSummaryShowsTheGlideRatioAtTheBestGlideSpeed() {
        // Min sink 1 m/s at 9 m/s, 1.4 m/s at 12 m/s: best glide at 10.17 m/s sinking 1.06 m/s
        prefs.edit().putBoolean("pref_enableAirSpeed", true).putString("pref_polarData", "\"glider\",9,-1,12,-1.4,100").commit();
        BaseSettingsFragment settings = screen(open("SettingsPreferences"), "SettingsPreferences");
        String[] lines = settings.findPreference("pref_setPolarCurve").getSummary().toString().split("\n");
        // The second summary line ends with the glide ratio: 10.17 / 1.06 ≈ 9.59, which rounds to
        // 9.6.
        assertTrue(lines[1], lines[1].endsWith("L/D 9.6"));
    }

    @Test
    public void restoreDefaultsResetsOptionsButKeepsTheFlightCounters() throws Exception {
        // Counters and a non-default speed unit are stored so the reset can be told apart from the
        // kept values.
        prefs.edit().putString("pref_flightCount", "12").putString("pref_totalFlightSec", "5400")
                .putString("pref_speedUnit", "3").commit();
        PreferenceActivity activity = open("SettingsPreferences");

        click(screen(activity, "SettingsPreferences"), "pref_default");
        pressOk();
        // The reset runs on its own thread once the progress dialog shows.
        for (int i = 0; i < 300 && !(shadowOf(activity).getResultCode() == Activity.RESULT_CANCELED && activity.isFinishing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // After the reset the speed unit is back to "2", while the flight counters and the
        // first-start flag keep their values.
        assertEquals("2", prefs.getString("pref_speedUnit", null));
        assertEquals("12", prefs.getString("pref_flightCount", null));
        assertEquals("5400", prefs.getString("pref_totalFlightSec", null));
        assertTrue(prefs.getBoolean("pref_firstStartDone", false));
    }

    @Test
    public void aMalformedStoredNumberDoesNotKeepTheLaterOptionsAtTheirDefaults() {
        // "300 m" cannot be parsed as a number, yet the speed unit stored after it must still be
        // read and shown.
        prefs.edit().putString("pref_safetyMargin", "300 m").putString("pref_speedUnit", "3").commit();
        ListPreference speedUnit = (ListPreference) screen(open("SettingsPreferences"), "SettingsPreferences").findPreference("pref_speedUnit");
        assertEquals("kt", speedUnit.getSummary().toString());
    }

    @Test
    public void finishAppShutsTheAppDownAndStopsTheService() {
        final List<String> broadcasts = new ArrayList<>();
        // Counts shutdown broadcasts; pressOk idles the main looper so a broadcast sent on OK is
        // delivered before the count is checked.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.rennevik.totalvario/.ShutDown"));

        PreferenceActivity activity = open("TopLevelPreferences");
        click(screen(activity, "TopLevelPreferences"), "pref_finishApp");
        pressOk();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // One OK sends exactly one shutdown broadcast.
        assertEquals(1, broadcasts.size());

        // With XCSoar held on a TCP connection a second dialog asks; OK stops the service itself.
        prefs.edit().putBoolean("pref_enableXCSoar", true).putString("pref_interfaceProtocol", "0").commit();
        AppState.getInstance(app).xcsoarConnected = true;
        activity = open("TopLevelPreferences");
        click(screen(activity, "TopLevelPreferences"), "pref_finishApp");
        pressOk();
        assertFalse(activity.isFinishing());
        pressOk();
        assertTrue(activity.isFinishing());
        // The second OK stops MainService directly, which the shadow's stopped-service queue
        // records.
        assertEquals(MainService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
