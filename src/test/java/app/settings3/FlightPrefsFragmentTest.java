/*
 * Opens the settings screens through PreferenceActivity with a FRAGMENT_TAG extra and drives their
 * preferences. Where a preference opens a dialog, the test clicks it, types into the dialog's
 * input field and presses OK. It then checks where each value lands: AppState's QNH, the settings
 * store, or a preference summary. If a value is refused, the error dialog shown last must carry
 * the expected message. Other tests cover the pilot name and glider ID checks, storing the
 * tracking password encrypted, the safety margin list in metres and feet, and the dew point in the
 * atmosphere dialog.
 */
package app.settings3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.rennevik.totalvario.preferences.PreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ballistics.FlightSample;
import app.math.VarioUtils;
import app.settings2.AppState;
import app.settings2.SettingsStore;
import de.deacbwing.totalvario.beta.R;

/** The Flight, Config, Recorder and Waypoints screens, opened as the main menu opens them, edit the options. */
@RunWith(RobolectricTestRunner.class)
public class FlightPrefsFragmentTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the process-wide AppState so each test gets a new one; the refusal tests expect
        // its QNH to still be NaN.
        AppState.instance = null;
        // Airspeed with a polar enables McCready
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_enableAirSpeed", true).putString("pref_polarData", "demo.tpv").commit();
        // The first start makes the install key the password is encrypted with
        SettingsStore.open(app, "first start").generateInstallRandom();
    }

    private BaseSettingsFragment open(String tag) {
        Intent intent = new Intent(app, PreferenceActivity.class).putExtra("FRAGMENT_TAG", tag);
        // setup() runs the activity through create, start and resume, and idling the looper runs
        // posted work so the fragment is attached before it is looked up by tag.
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (BaseSettingsFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the preference, types the value into its dialog and presses OK; returns the dialog shown last. */
    private AlertDialog enter(BaseSettingsFragment fragment, String key, String value) {
        Preference pref = fragment.findPreference(key);
        // The key is the assertion message, so a disabled preference (for example McCready without
        // airspeed and a polar) fails with its name.
        assertTrue(key, pref.isEnabled());
        // Calls the click listener directly, which opens the input dialog the same way a tap
        // would.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        return typeOk(value);
    }

    /** Types the value into the input dialog shown and presses OK; returns the dialog shown last. */
    private static AlertDialog typeOk(String value) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.inputText)).setText(value);
        // After OK, idling runs the handler's posted work; if the value is refused, an error alert
        // becomes the latest dialog, and that is what the helper returns.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void qnhAndMcCreadyDialogsReachTheService() {
        // A store opened under this name reads what the fragment writes, so the McCready value can
        // be checked as the service would read it.
        SettingsStore serviceStore = SettingsStore.open(app, "MainService");
        BaseSettingsFragment flight = open("FlightPreferences");

        enter(flight, "pref_qnhSelect", "1021.5");
        assertEquals(1021.5f, AppState.getInstance(app).getQnh(), 0.001f);

        // Altitude to QNH: the service's sample gives the pressure
        FlightSample sample = new FlightSample();
        // onRecord hands the fragment a sample with a pressure of 950 hPa, and the altitude dialog
        // converts the typed 500 m into QNH with seaLevelPressure(950, 500).
        sample.pressure = 950f;
        ((FlightPrefsFragment) flight).onRecord(sample);
        shadowOf(Looper.getMainLooper()).idle();
        enter(flight, "pref_altiSelect", "500");
        assertEquals((float) VarioUtils.seaLevelPressure(950, 500), AppState.getInstance(app).getQnh(), 0.01f);

        enter(flight, "pref_setMcCready", "3.5");
        assertEquals(3.5f, serviceStore.getMcCreadyMpS(), 0.001f);
        // The summary shows the stored value with its unit.
        assertEquals("3.5 m/s", flight.findPreference("pref_setMcCready").getSummary().toString());
    }

    @Test
    public void emptyOrOutOfRangeValuesAreRefusedWithTheirMessage() {
        BaseSettingsFragment flight = open("FlightPreferences");
        // The value stored before the test, compared exactly later to show that a refused entry
        // writes nothing.
        float mcCready = flight.preferenceStore.getMcCreadyMpS();

        // 700 hPa is below the 800 hPa lower bound, so the error shows the range and QNH stays
        // unset.
        AlertDialog error = enter(flight, "pref_qnhSelect", "700");
        assertEquals("Enter a value between 800.00 and 1200.01 hPa", shadowOf(error).getMessage().toString());
        assertTrue(Float.isNaN(AppState.getInstance(app).getQnh()));

        // 10001 m is one past the 10000 m upper bound.
        error = enter(flight, "pref_altiSelect", "10001");
        assertEquals("Enter a value between -500 and 10000 m", shadowOf(error).getMessage().toString());

        // An empty entry gets the prompt message rather than the range message.
        error = enter(flight, "pref_setMcCready", "");
        assertEquals("Enter McCready value [m/s]", shadowOf(error).getMessage().toString());
        assertEquals(mcCready, flight.preferenceStore.getMcCreadyMpS(), 0f);
    }

    @Test
    public void aLonePointOrMinusSignIsRefusedWithTheMessageOfAnEmptyEntry() {
        BaseSettingsFragment flight = open("FlightPreferences");
        float mcCready = flight.preferenceStore.getMcCreadyMpS();

        // A lone point or minus sign is handled like an empty entry, so the QNH prompt is shown
        // rather than a range error.
        AlertDialog error = enter(flight, "pref_qnhSelect", ".");
        assertEquals("Enter a QNH value [hPa]", shadowOf(error).getMessage().toString());
        assertTrue(Float.isNaN(AppState.getInstance(app).getQnh()));

        error = enter(flight, "pref_altiSelect", "-");
        assertEquals("Enter reference elevation [m]", shadowOf(error).getMessage().toString());

        error = enter(flight, "pref_setMcCready", ".");
        assertEquals("Enter McCready value [m/s]", shadowOf(error).getMessage().toString());
        assertEquals(mcCready, flight.preferenceStore.getMcCreadyMpS(), 0f);

        // Ticking auto QNH asks for the WGS84 offset
        CheckBoxPreference autoQnh = (CheckBoxPreference) flight.findPreference("pref_autoQnh");
        // The listener accepts the tick (returns true) and opens a dialog for the offset, which
        // typeOk answers.
        assertTrue(autoQnh.getOnPreferenceChangeListener().onPreferenceChange(autoQnh, true));
        error = typeOk("-");
        assertEquals("Enter a distance [m]", shadowOf(error).getMessage().toString());
        // The error dialog for the offset stays on screen.
        assertTrue(error.isShowing());
    }

    @Test
    public void configAndWaypointScreensOpenWithTheirOptions() {
        BaseSettingsFragment config = open("ConfigPreferences");
        // The port list's summary shows the selected entry.
        assertEquals("4352", ((ListPreference) config.findPreference("pref_tcpPort1")).getSummary().toString());

        BaseSettingsFragment waypoints = open("WaypointsPreferences");
        Preference margin = waypoints.findPreference("pref_safetyMargin");
        margin.getOnPreferenceClickListener().onPreferenceClick(margin);
        // The third item of the margin list stores 200 m, and the summary follows it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, waypoints.preferenceStore.getSafetyMargin());
        assertEquals("200 m", margin.getSummary().toString());

        // In feet, 100 m reads 328 ft
        waypoints.preferenceStore.setHeightUnit(1);
        margin.getOnPreferenceClickListener().onPreferenceClick(margin);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("328 ft", margin.getSummary().toString());
    }

    @Test
    public void recorderChecksPilotNameGliderIdAndPassword() {
        BaseSettingsFragment recorder = open("RecorderPreferences");
        EditTextPreference pilot = (EditTextPreference) recorder.findPreference("pref_pilotName");
        EditTextPreference glider = (EditTextPreference) recorder.findPreference("pref_gliderId");

        // The listener returns false for a name that starts with a minus sign, so the value is not
        // kept, and it shows an alert quoting the name.
        assertFalse(pilot.getOnPreferenceChangeListener().onPreferenceChange(pilot, "-Anna"));
        assertEquals("'-Anna' is not a valid pilot name",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(pilot.getOnPreferenceChangeListener().onPreferenceChange(pilot, "Anna B"));
        // A glider ID with a space is refused and the hyphenated form is accepted.
        assertFalse(glider.getOnPreferenceChangeListener().onPreferenceChange(glider, "D ABC"));
        assertTrue(glider.getOnPreferenceChangeListener().onPreferenceChange(glider, "D-ABC"));

        // The tracking password goes to the store encrypted, never under its input key
        EditTextPreference pass = (EditTextPreference) recorder.findPreference("pref_liveTrackInputPass");
        // The listener returns false, so the EditTextPreference does not save the typed text under
        // its own key; the listener itself stores it through the store's secure setter.
        assertFalse(pass.getOnPreferenceChangeListener().onPreferenceChange(pass, "s3cret"));
        assertEquals("s3cret", recorder.preferenceStore.getLiveTrackSecurePass());
        // The raw string stored under the secure key must not contain the plain text, while
        // getLiveTrackSecurePass gives it back decrypted.
        assertFalse(recorder.preferenceStore.prefs.getString("pref_liveTrackSecurePass", "").contains("s3cret"));
    }

    @Test
    public void atmosphereDialogShowsTheDewPointOfSaturatedAir() {
        FlightPrefsFragment flight = (FlightPrefsFragment) open("FlightPreferences");
        FlightSample sample = new FlightSample();
        sample.temperature = 20f;
        // 20 °C at 100 % relative humidity, a saturated sample.
        sample.humidity = 100f;
        flight.onRecord(sample);
        shadowOf(Looper.getMainLooper()).idle();

        Preference atmosphere = flight.findPreference("pref_atmosphere");
        atmosphere.getOnPreferenceClickListener().onPreferenceClick(atmosphere);
        // The latest dialog is the atmosphere dialog the click opened; its View4 row holds the dew
        // point, shown with one decimal.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // saturated air: the dew point is the air temperature
        assertEquals("20.0", ((TextView) dialog.findViewById(R.id.View4).findViewById(R.id.ValueText)).getText().toString());
    }
}
