package app.settings3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.preferences.IconPreference;
import com.rennevik.totalvario.ui.FileSelectActivity;
import com.rennevik.totalvario.ui.SaveWaypointActivity;
import com.rennevik.totalvario.ui.StatisticsActivity;
import com.rennevik.totalvario.ui.WaypointSelectActivity;

import de.deacbwing.totalvario.beta.R;

import app.ballistics.FlightSample;
import app.settings2.AppState;
import app.settings.DeviceTypes;
import app.math.UnitTables;
import app.math.VarioUtils;
import app.util.AppHelpers;
import app.geometry.AngleMath;
import c.b.a.callback.RecordListener;
import c.b.a.logbook.FlightLog;

import java.io.File;
import java.util.Locale;

/**
 * Flight preference screen. It listens to preferenceStore and appState, and to the service's
 * speed updates once connected, and it caches the last flight sample in fields that are NaN or
 * null when unknown.
 */
public class FlightPrefsFragment extends BaseSettingsFragment implements RecordListener {

	// Flight and performance preferences
	public CheckBoxPreference displayIasPref = null;
	public Preference estimatedHintPref = null;
	public Preference mcCreadyPref = null;
	public Preference pitotZeroPref = null;

	// Local preferences
	public SwitchPreference enableFlightBookPref = null;
	public Preference flightBookPref = null;
	public Preference flightCountPref = null;
	public Preference totalFlightTimePref = null;
	public Preference flightStatisticsPref = null;
	public Preference atmospherePref = null;
	public Preference altiSelectPref = null;
	public Preference qnhSelectPref = null;
	public CheckBoxPreference autoQnhPref = null;
	public Preference positionPref = null;
	public ListPreference flightModePref = null;
	public IconPreference companionPref = null;
	public Preference currentHomePref = null;
	public Preference takeoffAsHomePref = null;

	// Dialogs
	public AlertDialog positionDialog = null;
	public AlertDialog activeDialog = null;
	public AlertDialog atmosphereDialog = null;

	// Temporary data

	public float pressure = Float.NaN;
	public double latitude = Double.NaN;
	public double longitude = Double.NaN;
	public float altitude = Float.NaN;
	public float temperature = Float.NaN;
	public float humidity = Float.NaN;
	public float tasFactor = Float.NaN;
	public float elevation = Float.NaN;

	public String waypointName = null;

	public float waypointDistance = Float.NaN;

	public static final int DEFAULT_VALUE = 0;

	public long flightTimeBase = 0;
	public long flightBookSize = 0;

	/**
	 * Process new flight sample.
	 */
	public static void applyState(final FlightPrefsFragment fragment, final FlightSample sample) {
		fragment.pressure = sample.pressure;
		fragment.latitude = sample.latitude;
		fragment.longitude = sample.longitude;
		fragment.altitude = sample.baroAltitude;

		// Without a location, the name and distance are cleared so a previous waypoint is not
		// shown again.
		if (sample.nearWaypoint != null) {
			fragment.waypointName = VarioUtils.waypointDisplayName(sample.nearWaypoint);
			fragment.waypointDistance = sample.nearWaypoint.distance;
		} else {
			fragment.waypointName = null;
			fragment.waypointDistance = Float.NaN;
		}

		fragment.flightTimeBase = sample.flightDurationSec;
		// The sample's time is kept in flightBookSize, which only feeds the flight book (year)
		// file name summary.
		fragment.flightBookSize = sample.timeMs;

		fragment.temperature = sample.temperature;
		fragment.humidity = sample.humidity;
		fragment.tasFactor = sample.densityFactor;

		// Elevation becomes NaN when the sample has none, and the summaries test for that.
		fragment.elevation = sample.gpsAltitude;

		fragment.updateFlightBookSummary();
		fragment.updatePositionSummary();
		fragment.updateAtmosphereSummary();
	}

	/**
	 * Remove airspeed preferences.
	 */
	public final void hideAirspeedPrefs() {

		PreferenceScreen screen = getPreferenceScreen();
		// findPreference returns null once the key has been removed, so the hide methods can run
		// more than once or in any order.
		Preference category = findPreference("pref_catAirspeed");
		if (category != null) {
			screen.removePreference(category);
		}

		removePreferenceSafely(displayIasPref);
		removePreferenceSafely(estimatedHintPref);
		removePreferenceSafely(pitotZeroPref);
		removePreferenceSafely(mcCreadyPref);
	}

	/**
	 * Remove target preferences.
	 */
	public final void hideTargetPrefs() {

		PreferenceScreen screen = getPreferenceScreen();
		Preference category = findPreference("pref_catTarget");
		if (category != null) {
			screen.removePreference(category);
		}

		removePreferenceSafely(takeoffAsHomePref);
		removePreferenceSafely(currentHomePref);
	}

	/**
	 * Remove wind preferences.
	 */
	public final void hideWindPrefs() {

		PreferenceScreen screen = getPreferenceScreen();
		Preference category = findPreference("pref_catWind");
		if (category != null) {
			screen.removePreference(category);
		}
		screen = getPreferenceScreen();
		// onCreate also removes this key, and the null check covers that case.
		category = findPreference("pref_displayWindDeg");
		if (category != null) {
			screen.removePreference(category);
		}
		screen = getPreferenceScreen();
		category = findPreference("pref_displayWindDir");
		if (category != null) {
			screen.removePreference(category);
		}
	}

	/**
	 * Removes preparation preferences.
	 */
	public final void hidePreparePrefs() {

		PreferenceScreen screen = getPreferenceScreen();
		Preference category = findPreference("pref_catPrepare");
		if (category != null) {
			screen.removePreference(category);
		}

		removePreferenceSafely(flightModePref);
		removePreferenceSafely(altiSelectPref);
		removePreferenceSafely(qnhSelectPref);
		removePreferenceSafely(autoQnhPref);

		removePreferenceSafely(companionPref);
	}

	/**
	 * Removes information preferences.
	 */
	public final void hideInfoPrefs() {

		PreferenceScreen screen = getPreferenceScreen();
		Preference category = findPreference("pref_catInfo");
		if (category != null) {
			screen.removePreference(category);
		}

		removePreferenceSafely(flightStatisticsPref);

		removePreferenceSafely(flightBookPref);
		removePreferenceSafely(flightCountPref);
		removePreferenceSafely(totalFlightTimePref);
	}

	/**
	 * Removes flight book preferences.
	 */
	public final void hideFlightBookPrefs() {

		PreferenceScreen screen = getPreferenceScreen();
		Preference category = findPreference("pref_catFlightBook");
		if (category != null) {
			screen.removePreference(category);
		}

		removePreferenceSafely(enableFlightBookPref);
	}

	/**
	 * Updates the summary for the elevation preferences.
	 */
	public final void updateElevationSummary() {

		// Get all required settings
		int heightUnit = preferenceStore.getHeightUnit();
		float elevOffsetM = preferenceStore.getGpsHeightCorr();
		if (Float.isNaN(elevOffsetM)) elevOffsetM = 0.0f;

		// Set summary text
		if (Float.isNaN(preferenceStore.getGpsHeightCorr())) {
			autoQnhPref.setSummary("Needs GPS and local WGS84 offset");
		} else {
			// heightUnit indexes both the factor table and the label table, so it must be valid
			// for both.
			float displayValueM = elevOffsetM * UnitTables.distanceFromMeters[heightUnit];
			autoQnhPref.setSummary(String.format(Locale.US, "Offset Elevation - WGS84:  %.0f %s", displayValueM, UnitTables.distanceLabels[heightUnit]));
		}
	}

	/**
	 * Updates the summary for the flight mode preference.
	 */
	public final void updateFlightModeSummary() {

		// Set the text of the flight mode
		int flightMode = preferenceStore.getFlightMode();

		// Modes 1 and 2 show their entry title in orange. Mode 0 shows "Auto Flying" only when the
		// takeoff position is known and the pilot is flying. Any other value leaves the title untouched.
		if (flightMode == 2 || flightMode == 1) {
			flightModePref.setTitle(VarioUtils.orangeHtml(flightModePref.getEntry().toString()));
		} else if (flightMode == 0) {
			boolean inFlight = false;
			// The takeoff position flag is read under flightStateLock.
			synchronized (appState.flightStateLock) {
				inFlight = appState.takeoffPositionKnown;
			}
			inFlight = inFlight && appState.isFlying();
			flightModePref.setTitle(inFlight ? "Auto Flying" : flightModePref.getEntry().toString());
		}

		// Disable during local prepare mode
		boolean isPrepare = !appState.getReplayFile().isEmpty();
		flightModePref.setEnabled(!isPrepare);
	}

	/**
	 * Updates the summary for the flight book preferences.
	 */
	public final void updateFlightBookSummary() {

		// Update the enabled state
		boolean isInFlight = appState.isFlying();
		boolean isPlayback = !appState.getReplayFile().isEmpty();
		boolean enableFlightBook = false;
		// The flag is read while holding preferenceStore's monitor.
		synchronized (preferenceStore) {
			enableFlightBook = preferenceStore.enableFlightBook;
		}
		// The flight book counts as enabled only when the stored flag is set, the pilot is not
		// flying, and no replay file is loaded.
		enableFlightBook = (!isInFlight && !isPlayback && enableFlightBook);
		enableFlightBookPref.setEnabled(!isPlayback);
		if (isPlayback) {
			BaseSettingsFragment.setPreferenceIconTint(enableFlightBookPref, R.drawable.ic_flightbook_pref_96, 0xff555555);
		} else {
			BaseSettingsFragment.setPreferenceIcon(enableFlightBookPref, R.drawable.ic_flightbook_pref_96);
		}

		// Update the state of the flight book view preference
		if (enableFlightBook) {
			// listFiles returns null when the directory is missing or unreadable. Both null and an
			// empty list disable the browser.
			File[] files = appState.getFlightbookDir().listFiles();
			flightBookPref.setEnabled(files != null && files.length > 0);
		} else {
			flightBookPref.setEnabled(false);
		}

		// Update the text of the flight book item
		flightBookPref.setSummary(FlightLog.displayName(FlightLog.yearFileName(flightBookSize)));

		// Update counters
		flightCountPref.setEnabled(enableFlightBook);
		totalFlightTimePref.setEnabled(enableFlightBook);

		// 0 gives "No flights", 1 gives "1 flight", and other counts show the bare number, such as
		// "5".
		int flightCount = preferenceStore.getFlightCount();
		if (flightCount == 0)
			flightCountPref.setSummary("No flights");
		else if (flightCount == 1)
			flightCountPref.setSummary("1 flight");
		else
			flightCountPref.setSummary("" + flightCount);

		// Playback shows only the session time. In flight the session time is added to the stored
		// total. Otherwise only the stored total is shown.
		long totalFlightSec = 0;
		if (isPlayback) {
			totalFlightSec = flightTimeBase;
		} else if (isInFlight) {
			totalFlightSec = preferenceStore.getTotalFlightSec() + flightTimeBase;
		} else {
			totalFlightSec = preferenceStore.getTotalFlightSec();
		}
		// Splits seconds into h : mm : ss with no wrap at 24 hours. 3725 s gives "1 : 02 : 05",
		// and 90000 s gives "25 : 00 : 00".
		long totSec = totalFlightSec;
		long hh = totSec / 3600;
		totSec -= 3600 * hh;
		long mm = totSec / 60;
		totSec -= 60 * mm;
		long ss = totSec;
		totalFlightTimePref.setSummary(String.format(Locale.US, "%d : %02d : %02d", hh, mm, ss));
	}

	/**
	 * Updates the summary for McCready preference.
	 */
	public final void updateMcCreadySummary() {

		// Get the required info from settings
		boolean polarValid = !preferenceStore.getPolarData().isEmpty();
		boolean enableAirSpeed = preferenceStore.isEnableAirSpeed();

		// Set the enabled state
		mcCreadyPref.setEnabled(enableAirSpeed && polarValid);

		// Get prefs
		float grossClimbSpeedMpS = preferenceStore.getMcCreadyMpS();
		int liftUnit = preferenceStore.getLiftUnit();

		// Set summary text
		mcCreadyPref.setSummary(String.format(Locale.US, "%.1f %s", grossClimbSpeedMpS * UnitTables.speedFromMetersPerSecond[liftUnit], UnitTables.speedLabels[liftUnit]));
	}

	/**
	 * Configure the pitot zeroing summary.
	 */
	public final void updatePitotSummary() {

		// Evaluate current state
		int varTab = appState.getBlueflyVersion();
		boolean isDeviceConnected = appState.isDeviceConnected();
		boolean airSpeedEnabled = preferenceStore.isEnableAirSpeed();
		boolean inZeroing = appState.isActiveItem("PitotZeroing");
		boolean extSpeedValid = preferenceStore.getSpeedSensorType() == 2;
		boolean addWheelValid = preferenceStore.getSpeedSensorType() == 1;
		boolean isTabValid = DeviceTypes.isBaseRange(varTab);
		boolean localPrepare = !(appState.getReplayFile().isEmpty());

		// Preference active condition
		boolean prefEnabled = !localPrepare && airSpeedEnabled && extSpeedValid && !inZeroing && isDeviceConnected && isTabValid;
		pitotZeroPref.setEnabled(prefEnabled);

		// Set text and preference summary
		if (inZeroing) {
			pitotZeroPref.setTitle(VarioUtils.orangeHtml("Pitot Zeroing..."));
			pitotZeroPref.setSummary(VarioUtils.orangeHtml("Caution - Cover the Pitot tube"));
		} else {
			pitotZeroPref.setTitle("Set Pitot Zero");
			if (!airSpeedEnabled) {
				pitotZeroPref.setSummary("Airspeed is disabled");
			} else if (!extSpeedValid) {
				pitotZeroPref.setSummary(addWheelValid ? "Using vane wheel" : "No speed sensor");
			} else if (!isDeviceConnected) {
				pitotZeroPref.setSummary("External device not connected");
			} else if (!isTabValid) {
				pitotZeroPref.setSummary("No pitot");
			} else {
				// In local prepare the caution is plain text, and the early return skips the
				// orange version.
				if (localPrepare) {
					pitotZeroPref.setSummary("Caution - Cover the Pitot tube");
					return;
				}
				pitotZeroPref.setSummary(VarioUtils.orangeHtml("Caution - Cover the Pitot tube"));
			}
		}
	}

	/**
	 * Hides or shows the airspeed-related preference items.
	 * Keeps the pitot zero option only when an external speed sensor is configured.
	 */
	public final void updateAirspeedVisibility() {

		if (!preferenceStore.isEnableAirSpeed()) {
			hideAirspeedPrefs();
		} else {
			// With airspeed on, the estimated hint is always dropped, and pitot zero stays only
			// for sensor type 2.
			removePreferenceSafely(estimatedHintPref);

			// Remove pitot zero preference if we are not in external sensor mode
			if (preferenceStore.getSpeedSensorType() != 2) {
				removePreferenceSafely(pitotZeroPref);
			}
		}
	}

	/**
	 * Updates the summary for the temperature and pressure info.
	 */
	public final void updateAtmosphereSummary() {

		// Check if valid or disable menu item
		if (Float.isNaN(temperature) && Float.isNaN(pressure) && Float.isNaN(humidity) && Float.isNaN(tasFactor)) {
			atmospherePref.setEnabled(false);
			atmospherePref.setSummary("No data");
			return;
		}
		atmospherePref.setEnabled(true);

		// Get the required units
		int temperatureUnit = preferenceStore.getTemperatureUnit();
		int pressureUnit = preferenceStore.getPressureUnit();

		// Get the preference text
		String temperatureText = Float.isNaN(temperature) ? "" : String.format(Locale.US, "%.1f %s", UnitTables.convertTemperature(temperature, temperatureUnit), UnitTables.temperatureLabels[temperatureUnit]);
		String pressureText = Float.isNaN(pressure) ? "" : String.format(Locale.US, "%.2f %s", pressure * UnitTables.pressureFromHpa[pressureUnit], UnitTables.pressureLabels[pressureUnit]);
		// "%%" prints a literal percent sign.
		String humidityText = Float.isNaN(humidity) ? "" : String.format(Locale.US, "%.0f %% RH", humidity);

		// Join the texts and create the preference summary
		String text = !temperatureText.isEmpty() && !pressureText.isEmpty() ? AppHelpers.concatTriple(temperatureText, "   |   ", pressureText) : !pressureText.isEmpty() ? pressureText : temperatureText;
		if (!text.isEmpty() && !humidityText.isEmpty()) {
			text = AppHelpers.concatTriple(text, "   |   ", humidityText);
		} else if (!humidityText.isEmpty()) {
			text = humidityText;
		}
		atmospherePref.setSummary(text);
	}

	/**
	 * Updates the summary for current target info.
	 */
	public final void updateTargetSummary() {

		// Evaluate current state
		boolean isPlayback = !appState.getReplayFile().isEmpty();

		String homeName = preferenceStore.getHomeName();
		float homeAlt = preferenceStore.getHomeElevM();
		double homeLat = preferenceStore.getHomeLatDeg();
		double homeLng = preferenceStore.getHomeLongDeg();

		// The target is shown only with a name and both coordinates. A missing altitude just
		// leaves the height text empty.
		if (!homeName.isEmpty() && !Double.isNaN(homeLat) && !Double.isNaN(homeLng)) {
			String heightText = "";
			int heightUnit = preferenceStore.getHeightUnit();

			if (!Float.isNaN(homeAlt)) {
				float heightValue = homeAlt * UnitTables.distanceFromMeters[heightUnit];
				heightText = String.format(Locale.US, "%.0f %s", heightValue, UnitTables.distanceLabels[heightUnit]);
			}

			currentHomePref.setTitle("Current Target");
			currentHomePref.setSummary(AppHelpers.newBuilderPair(homeName, "\n")
							.append(VarioUtils.formatLatitude(homeLat))
							.append("    ")
							.append(VarioUtils.formatLongitude(homeLng))
							.append("    ")
							.append(heightText)
							.toString()
			);

		} else {
			currentHomePref.setTitle("Current Target");
			currentHomePref.setSummary("Not configured");
		}

		boolean takeoffAsHome = preferenceStore.isTakeoffAsHome();
		// A fixed target cannot be chosen while takeoff-as-home is on, and takeoff-as-home is
		// locked during playback.
		currentHomePref.setEnabled(!takeoffAsHome);
		takeoffAsHomePref.setEnabled(!isPlayback);
	}

	/**
	 * Updates the summary for the current position and waypoint info.
	 */
	public final void updatePositionSummary() {

		// Set the enabled state
		positionPref.setEnabled(!(Double.isNaN(longitude) || Double.isNaN(latitude)));

		// Check if we are near or over a waypoint
		String wayText = "";
		if (waypointName != null && !Float.isNaN(waypointDistance)) {

			// Inside the target radius the waypoint name is shown. Inside nearRadius the name is
			// shown with its distance. Farther away, or with an empty name, nothing is added.
			// "<br>" is used because the summary is rendered as HTML.
			if (waypointDistance < preferenceStore.getTargetRadius() && !waypointName.isEmpty()) {
				wayText = AppHelpers.newBuilderWith("<br>Waypoint: ").append(waypointName).toString();
			} else if (waypointDistance < serviceManager.nearWpLimitM && !waypointName.isEmpty()) {
				int distanceUnit = preferenceStore.getDistanceUnit();
				wayText = String.format(Locale.US, "<br>Near: %s (%.1f %s)", waypointName, waypointDistance * UnitTables.distanceFromMeters[distanceUnit], UnitTables.distanceLabels[distanceUnit]);
			}
		}

		// If we have a valid position, update the summary
		if (!Double.isNaN(longitude) && !Double.isNaN(latitude)) {

			// Combine the summary string
			String latText = VarioUtils.formatLatitude(latitude);
			String lonText = VarioUtils.formatLongitude(longitude);

			// Barometric altitude is preferred, labelled Qnh and shown green. The fallback is GPS
			// elevation plus the gpsHeightCorr offset in grey, and the last resort is "No Elev".
			if (!Float.isNaN(altitude)) {
				int heightUnit = preferenceStore.getHeightUnit();
				float heightValue = altitude * UnitTables.distanceFromMeters[heightUnit];
				String heightText = String.format(Locale.US, "%.0f %s", heightValue, UnitTables.distanceLabels[heightUnit]);
				// Non-breaking spaces keep the gaps, since HTML collapses ordinary runs of spaces.
				String htmlText = latText + "&nbsp;&nbsp;&nbsp;&nbsp;" + lonText + "&nbsp;&nbsp;&nbsp;&nbsp;" + heightText + " Qnh" + wayText;

				positionPref.setTitle(VarioUtils.toColoredHtml("Position", 0xFFFFFFFF));
				positionPref.setSummary(VarioUtils.toColoredHtml(htmlText, 0xFF88FF11));

			} else if (!Float.isNaN(elevation)) {
				float elevOffsetM = preferenceStore.getGpsHeightCorr();
				int heightUnit = preferenceStore.getHeightUnit();
				float heightValue = (elevation + elevOffsetM) * UnitTables.distanceFromMeters[heightUnit];
				String heightText = String.format(Locale.US, "%.0f %s", heightValue, UnitTables.distanceLabels[heightUnit]);
				String htmlText = latText + "&nbsp;&nbsp;&nbsp;&nbsp;" + lonText + "&nbsp;&nbsp;&nbsp;&nbsp;" + heightText + wayText;

				positionPref.setTitle(VarioUtils.toColoredHtml("Position", 0xFFFFFFFF));
				positionPref.setSummary(VarioUtils.toColoredHtml(htmlText, 0xFFBBBBBB));
			} else {
				String htmlText = latText + "&nbsp;&nbsp;&nbsp;&nbsp;" + lonText + "&nbsp;&nbsp;&nbsp;&nbsp;" + "No Elev" + wayText;

				positionPref.setTitle(VarioUtils.toColoredHtml("Position", 0xFFFFFFFF));
				positionPref.setSummary(VarioUtils.toColoredHtml(htmlText, 0xFFBBBBBB));
			}
		} else {

			// No valid position
			positionPref.setTitle(VarioUtils.toColoredHtml("Position", 0xFF555555));
			positionPref.setSummary(VarioUtils.toColoredHtml("No GPS fix", 0xFF555555));
		}
	}

	/**
	 * Updates the states if the preferences during local prepare mode.
	 */
	public final void updateProfileLocks() {

		// Evaluate current state
		boolean isPrepare = !appState.getReplayFile().isEmpty();

		// Enable or disable some preferences
		altiSelectPref.setEnabled(!isPrepare);
		qnhSelectPref.setEnabled(!isPrepare);
		autoQnhPref.setEnabled(!isPrepare);
		positionPref.setEnabled(!isPrepare);
	}

	/**
	 * Updates the summary for the current QNH preferences.
	 */
	public final void updateQnhSummary() {

		// Get the required units and values
		int pressureUnit = preferenceStore.getPressureUnit();

		// Retrieve the QNH value and set the preference text
		float qnh = appState.getQnh();
		if (!Float.isNaN(qnh)) {
			qnhSelectPref.setTitle("QNH");
			qnhSelectPref.setSummary(String.format(Locale.US, "%.2f %s", qnh * UnitTables.pressureFromHpa[pressureUnit], UnitTables.pressureLabels[pressureUnit]));
		} else {
			qnhSelectPref.setTitle(VarioUtils.orangeHtml("QNH"));
			qnhSelectPref.setSummary("No QNH value set");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.flightpref);

		// Determine the fragment tag and set the title
		Bundle extras = getActivity().getIntent().getExtras();
		// The FRAGMENT_TAG extra picks the quick variant. When it is absent, "UNKNOWN_FRAGMENT"
		// falls through to the full screen.
		String quickPreps = (extras != null) ? extras.getString("FRAGMENT_TAG") : null;
		quickPreps = quickPreps != null ? quickPreps : "UNKNOWN_FRAGMENT";
		getActivity().setTitle("Flight");

		// Initialize the airspeed preferences
		displayIasPref = (CheckBoxPreference) findPreference("pref_displayIAS");
		estimatedHintPref = findPreference("pref_estimatedHint");

		// Initialize the "altitude select" and "qnh select" preferences
		altiSelectPref = findPreference("pref_altiSelect");
		qnhSelectPref = findPreference("pref_qnhSelect");
		autoQnhPref = (CheckBoxPreference) findPreference("pref_autoQnh");

		// Initialize the flight mode preference
		flightModePref = (ListPreference) findPreference("pref_flightMode");
		companionPref = (IconPreference) findPreference("pref_launchCompanion");

		// Initialize the "take home" preference
		takeoffAsHomePref = findPreference("pref_takeoffAsHome");
		currentHomePref = findPreference("pref_currentHome");

		// Initialize the position and "set pitot zero" preferences
		positionPref = findPreference("pref_position");
		pitotZeroPref = findPreference("pref_isPitotZero");

		// Initialize the "set McCready" and info preferences
		mcCreadyPref = findPreference("pref_setMcCready");
		atmospherePref = findPreference("pref_atmosphere");
		flightStatisticsPref = findPreference("pref_flightStatistics");

		// Find flight summary preferences
		enableFlightBookPref = (SwitchPreference) findPreference("pref_enableFlightBook");
		flightBookPref = findPreference("pref_flightBook");
		flightCountPref = findPreference("pref_flightCount");
		totalFlightTimePref = findPreference("pref_totalFlightSec");

		// Update preference summaries
		updateFlightBookSummary();
		updateFlightModeSummary();
		updateMcCreadySummary();
		updatePitotSummary();

		// Register this fragment to receive preference change callbacks
		autoQnhPref.setOnPreferenceChangeListener(this);
		flightModePref.setOnPreferenceChangeListener(this);

		companionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// This does nothing unless the service is bound. Returning false leaves the click
				// unconsumed.
				if (service != null) {
					service.onResumed();
					getActivity().setResult(Activity.RESULT_CANCELED);
					getActivity().finish();
				}
				return false;
			}
		});

		flightCountPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Create view from template
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View view = inflater.inflate(R.layout.dialog_numbertextinput, (ViewGroup) getView(), false);

				EditText inputText = view.findViewById(R.id.inputText);
				inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
				// Digits only, up to 6, so the count is at most 999999.
				inputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });

				// Set initial text and value from preferences
				int initialValue = preferenceStore.getFlightCount();
				inputText.setText("" + initialValue);

				// Create and display dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
				builder.setTitle("Flight Counter")
						.setView(view)
						.setCancelable(true)
						.setMessage("The flight counter is incremented after each flight. Change the value if needed.")
						.setPositiveButton("OK", new FlightCounterListener(FlightPrefsFragment.this, inputText))
						.setNegativeButton("Cancel", new OffsetNoOpCloseListener(FlightPrefsFragment.this));

				activeDialog = builder.create();
				applyDialogStyle(activeDialog);
				activeDialog.show();
				setButtonTextSize(activeDialog);
				inputText.setSelection(inputText.getText().length());
				return true;
			}
		});

		totalFlightTimePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Create view from template
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View view = inflater.inflate(R.layout.dialog_duration, (ViewGroup) getView(), false);

				EditText hhText = view.findViewById(R.id.hours);
				EditText mmText = view.findViewById(R.id.minutes);
				EditText ssText = view.findViewById(R.id.seconds);

				hhText.setInputType(InputType.TYPE_CLASS_NUMBER);
				// Hours allow up to 9999. Minutes and seconds are limited to two digits, not to
				// 59.
				hhText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });

				mmText.setInputType(InputType.TYPE_CLASS_NUMBER);
				mmText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });

				ssText.setInputType(InputType.TYPE_CLASS_NUMBER);
				ssText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });

				// Set initial text and value from preferences
				long flightTime = preferenceStore.getTotalFlightSec();
				long totSec = flightTime;
				long hh = totSec / 3600;
				totSec -= 3600 * hh;
				long mm = totSec / 60;
				totSec -= 60 * mm;
				long ss = totSec;

				hhText.setText(String.format(Locale.US,"%d", hh));
				mmText.setText(String.format(Locale.US, "%02d", mm));
				ssText.setText(String.format(Locale.US, "%02d", ss));

				// Create and display dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
				builder.setTitle("Total Flight Time")
						.setView(view)
						.setCancelable(true)
						.setMessage("The total flight time is updated after each flight. Change the value if needed.")
						.setPositiveButton("OK", new FlightTimeListener(FlightPrefsFragment.this, hhText, mmText, ssText))
						.setNegativeButton("Cancel", new OffsetNoOpAltListener(FlightPrefsFragment.this));

				activeDialog = builder.create();
				applyDialogStyle(activeDialog);
				activeDialog.show();
				setButtonTextSize(activeDialog);
				hhText.setSelection(hhText.getText().length());
				mmText.setSelection(mmText.getText().length());
				ssText.setSelection(ssText.getText().length());
				return true;
			}
		});

		mcCreadyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Create view from template
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View view = inflater.inflate(R.layout.dialog_numbertextinput, (ViewGroup) getView(), false);

				EditText mcText = view.findViewById(R.id.inputText);
				mcText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				mcText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });

				// Set initial text and value from preferences
				int liftUnit = preferenceStore.getLiftUnit();
				String unitStr = UnitTables.speedLabels[liftUnit];
				float liftValMpS = preferenceStore.getMcCreadyMpS();
				// Clamped to 0.5..10 m/s before conversion. A stored 12 m/s opens as 10, and 0.2
				// opens as 0.5.
				liftValMpS = liftValMpS < 0.5f ? 0.5f : liftValMpS > 10.0f ? 10.0f : liftValMpS;
				String valueText = String.format(Locale.US, "%.1f", liftValMpS * UnitTables.speedFromMetersPerSecond[liftUnit]);
				mcText.setText(valueText);

				// Create and display dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
				AppHelpers.setDialogMessageConcat("Enter McCready expected gross climb speed [", unitStr, "]",
								AppHelpers.setDialogView(builder, "McCready", view, false))
						.setPositiveButton("OK", new McCreadyListener(FlightPrefsFragment.this, mcText, unitStr, liftUnit))
						.setNegativeButton("Cancel", new OffsetNoOpListener(FlightPrefsFragment.this));

				activeDialog = builder.create();
				adjustSoftInput(activeDialog);
				applyDialogStyle(activeDialog);
				activeDialog.show();
				setButtonTextSize(activeDialog);
				mcText.setSelection(mcText.getText().length());
				return true;
			}
		});

		pitotZeroPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Check the device type
				int varTab = appState.getBlueflyVersion();
				if (!DeviceTypes.isTypeOrRange(appState.getDeviceType(), varTab)) {
					return true;
				}

				// The activity is finished before the "PitotZeroing" item is added.
				// updatePitotSummary reads that same item through isActiveItem to show the zeroing
				// state.
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();

				// Start the zeroing process
				appState.addActiveItem("PitotZeroing");
				return true;
			}
		});

		// Call summary routines for all items
		updateProfileLocks();
		updateElevationSummary();
		updateQnhSummary();
		updateTargetSummary();
		updatePositionSummary();
		updateAtmosphereSummary();

		// Configure companion preference

		// Resolve for companion settings
		String companionValue = preferenceStore.getCompanionApp();
		ResolveInfo companionInfo = AngleMath.findCompanionApp(getActivity(), companionValue);
		Drawable companionIcon = null;
		PackageManager pm = getActivity().getPackageManager();

		boolean enableCompanion;


		// Make the companion title and icon depend on the settings
		if (companionInfo != null) {
			CharSequence label = companionInfo.loadLabel(pm);
			companionPref.setTitle(label);
			companionPref.setSummary(null);

			// Load companion app icon
			enableCompanion = preferenceStore.isEnableCompanion() && !preferenceStore.getCompanionApp().isEmpty();
			companionIcon = companionInfo.loadIcon(pm);

			// Convert to grayscale and apply alpha when not in use
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			if (!enableCompanion) {
				ColorMatrix matrixA = new ColorMatrix();
				matrixA.setScale(0.5f, 0.5f, 0.5f, 0.5f);
				matrix.postConcat(matrixA);
			}
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			companionIcon.setColorFilter(filter);
		}
		else {
			companionPref.setTitle("Companion Application");
			companionPref.setSummary("Not configured");
			enableCompanion = false;
		}

		// Set the companion icon and set the enabled state of the companion pref
		companionPref.setDrawable(companionIcon);

		// Set the enabled state of the companion preference
		companionPref.setEnabled(enableCompanion);

		// Remove the companion pref if not enabled
		if (!enableCompanion) {
			getPreferenceScreen();
			removePreferenceSafely(companionPref);
		}

		// Register a callback for the altitude select preference
		altiSelectPref.setOnPreferenceClickListener(new AltiSelectClickListener(this));

		// Register a callback for selecting a QNH for altitude correction
		qnhSelectPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Create view from template
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View view = inflater.inflate(R.layout.dialog_numbertextinput, (ViewGroup) getView(), false);

				EditText qnhText = view.findViewById(R.id.inputText);
				qnhText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				// Seven characters fit a value like "1013.25".
				qnhText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });

				// Set initial text and value from preferences
				int pressureUnit = preferenceStore.getPressureUnit();
				String unitStr = UnitTables.pressureLabels[pressureUnit];
				float qnhValue = appState.getQnh();
				// An unset QNH opens an empty field.
				String valueText = Float.isNaN(qnhValue) ? "" : String.format(Locale.US, "%.2f", qnhValue * UnitTables.pressureFromHpa[pressureUnit]);
				qnhText.setText(valueText);

				// The pressure is copied when the dialog opens, so the OK listener gets that value
				// even if later samples change the field.
				float curPressure = pressure;

				// Create and display dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
				AppHelpers.setDialogMessageConcat("Enter current QNH value [", unitStr, "]",
								AppHelpers.setDialogView(builder, "Set QNH", view, false))
						.setPositiveButton("OK", new QnhClickListener(FlightPrefsFragment.this, qnhText, unitStr, pressureUnit, curPressure))
						.setNegativeButton("Cancel", new DismissClickListener(FlightPrefsFragment.this));

				activeDialog = builder.create();
				adjustSoftInput(activeDialog);
				applyDialogStyle(activeDialog);
				activeDialog.show();
				setButtonTextSize(activeDialog);
				qnhText.setSelection(qnhText.getText().length());
				return true;
			}
		});

		// Register a callback for selecting a home from the waypoint file
		currentHomePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Show the waypoint selector activity
				Intent intent = new Intent(getActivity(), WaypointSelectActivity.class);
				intent.putExtra("MODE", "choose");
				intent.putExtra("HINT", "Choose waypoint file and select a waypoint as home");
				startActivityForResult(intent, 50);
				return true;
			}
		});

		// Register a callback for selecting a menu entry from the position summary
		positionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Check for valid position
				if (Double.isNaN(longitude) || Double.isNaN(latitude)) {
					showErrorDialog(R.drawable.ic_error_108, "No GPS", "The current position is unknown");
					return true;
				}

				// Compute the intents
				Intent mapsIntent = AngleMath.createMapsViewIntent(latitude, longitude);
				Intent osmIntent = AngleMath.createOsmViewIntent(latitude, longitude);

				// Create position menu
				Builder builder = new Builder(getActivity())
						.setTitle("Current Position")
						.setIcon(R.drawable.ic_place_108)
						.setNegativeButton("Cancel", new PositionDialogNoOpListener(FlightPrefsFragment.this));

				// Configure the dialog
				if (Float.isNaN(altitude)) {
					CharSequence[] positionOptionsNoAlt = {"Show OSM (openstreetmap.org)", "Show Maps (google.com/maps)", "Share..."};
					builder.setItems(positionOptionsNoAlt,
							new PositionOptionsListener(FlightPrefsFragment.this, osmIntent, mapsIntent));
				} else if (appState.getReplayFile().isEmpty()) {
					CharSequence[] locationOptions = {"Set Target", "Add Waypoint", "Show OSM (openstreetmap.org)", "Show Maps (google.com/maps)", "Share..."};
					builder.setItems(locationOptions,
							new LocationOptionsListener(FlightPrefsFragment.this, osmIntent, mapsIntent));
				} else {
					CharSequence[] targetOptions = {"Add Waypoint", "Show OSM (openstreetmap.org)", "Show Maps (google.com/maps)", "Share..."};
					builder.setItems(targetOptions,
							new TargetOptionsListener(FlightPrefsFragment.this, osmIntent, mapsIntent));
				}
				// Show the dialog and update the button text size
				AlertDialog thisDialog = builder.create();
				applyDialogStyle(thisDialog);
				thisDialog.show();
				setButtonTextSize(thisDialog);

				return true;
			}
		});

		// Register a callback for browsing the flight book files
		flightBookPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Activity activity = FlightPrefsFragment.this.getActivity();
				Intent intent = new Intent(activity, FileSelectActivity.class);
				intent.putExtra("requestCode", 55);
				intent.putExtra("listItemLayout", R.layout.list_row_complex);
				intent.putExtra("filterExtension", new String[] { ".ftx" });
				startActivityForResult(intent, 55);
				return true;
			}
		});

		// Register a callback for showing the activity that collects the statistics
		flightStatisticsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), StatisticsActivity.class);
				startActivityForResult(intent, 60);
				return true;
			}
		});

		atmospherePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				if (Float.isNaN(temperature) && Float.isNaN(pressure) && Float.isNaN(humidity) && Float.isNaN(tasFactor)) {
					return true;
				}

				// Prepare units and data
				int pressureUnit = preferenceStore.getPressureUnit();
				int temperatureUnit = preferenceStore.getTemperatureUnit();
				int heightUnit = preferenceStore.getHeightUnit();
				float convertedTemperature = UnitTables.convertTemperature(temperature, temperatureUnit);

				// Humidity is stored in percent and passed as a fraction, so 60 becomes 0.6.
				float dewPoint = VarioUtils.dewPoint(temperature, humidity * 0.01f);
				float convertedDewPoint = UnitTables.convertTemperature(dewPoint, temperatureUnit);

				// Spread divided by 0.0098 gives metres (dry adiabatic lapse of 0.0098 degrees per
				// metre), converted to the height unit, then rounded to the nearest 100. With a
				// metre factor of 1, a 5 degree spread gives 510.2 m, which becomes 5.102, rounds
				// to 5, and shows as +500.
				float cloudHeight = Math.round((temperature - dewPoint) / 0.0098f * 0.01f * UnitTables.distanceFromMeters[heightUnit]) * 100;

				// Inflate View from layout
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View view = inflater.inflate(R.layout.dialog_atmosphere, (ViewGroup) getView(), false);

				// Set the values for all rows
				setAtmosphereRow(view.findViewById(R.id.View1), "Temperature", String.format(Locale.US, "%.1f", convertedTemperature), UnitTables.temperatureLabels[temperatureUnit], Float.isNaN(temperature));
				setAtmosphereRow(view.findViewById(R.id.View2), "Air Pressure", String.format(Locale.US, "%.2f", pressure * UnitTables.pressureFromHpa[pressureUnit]), UnitTables.pressureLabels[pressureUnit], Float.isNaN(pressure));
				setAtmosphereRow(view.findViewById(R.id.View3), "Rel. Humidity", String.format(Locale.US, "%.0f", humidity), "%", Float.isNaN(humidity));
				setAtmosphereRow(view.findViewById(R.id.View4), "Dew Point", String.format(Locale.US, "%.1f", convertedDewPoint), UnitTables.temperatureLabels[temperatureUnit], Float.isNaN(temperature) || Float.isNaN(humidity));
				// The spread is taken from converted values, so it is already in the display
				// temperature unit.
				setAtmosphereRow(view.findViewById(R.id.View5), "Spread", String.format(Locale.US, "%.1f", convertedTemperature - convertedDewPoint), UnitTables.temperatureLabels[temperatureUnit], Float.isNaN(temperature) || Float.isNaN(humidity));
				setAtmosphereRow(view.findViewById(R.id.View6), "Cloud Base", String.format(Locale.US, "%+.0f", cloudHeight), UnitTables.distanceLabels[heightUnit], Float.isNaN(temperature) || Float.isNaN(humidity));
				setAtmosphereRow(view.findViewById(R.id.View7), "TAS Factor", String.format(Locale.US, "%.2f", tasFactor), "* IAS", Float.isNaN(tasFactor));

				// Create dialog from builder and set the dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
				AppHelpers.setDialogView(builder, "Atmosphere", view, true)
						.setPositiveButton("OK", new OffsetNoOpDoneListener(FlightPrefsFragment.this));

				// Show the dialog
				atmosphereDialog = builder.create();
				applyDialogStyle(atmosphereDialog);
				atmosphereDialog.show();
				setButtonTextSize(atmosphereDialog);
				return true;
			}
		});

		// Register this for new events
		preferenceStore.addListener(this);
		appState.addListener(this);

		// Remove the wind direction preference
		PreferenceScreen screen = getPreferenceScreen();
		Preference category = findPreference("pref_displayWindDeg");
		if (category != null) {
			screen.removePreference(category);
		}

		// Each quick variant keeps only its own section: prepare, home, airspeed or wind.
		if (quickPreps.equals("QuickPrepare")) {

			// Remove most items
			hideTargetPrefs();
			hideAirspeedPrefs();
			hideWindPrefs();
			removePreferenceSafely(positionPref);
			hideInfoPrefs();
			removePreferenceSafely(atmospherePref);
		} else if (quickPreps.equals("QuickHome")) {

			// Remove most items
			hidePreparePrefs();
			hideAirspeedPrefs();
			hideWindPrefs();
			hideInfoPrefs();
			hideFlightBookPrefs();
			removePreferenceSafely(atmospherePref);

		} else if (quickPreps.equals("QuickAirspeed")) {

			// Remove most items
			hidePreparePrefs();
			hideTargetPrefs();
			hideWindPrefs();
			removePreferenceSafely(positionPref);
			hideInfoPrefs();
			hideFlightBookPrefs();
			removePreferenceSafely(atmospherePref);
			updateAirspeedVisibility();

		} else if (quickPreps.equals("QuickWind")) {

			// Remove most items
			hidePreparePrefs();
			hideTargetPrefs();
			hideAirspeedPrefs();
			removePreferenceSafely(positionPref);
			hideInfoPrefs();
			hideFlightBookPrefs();

		} else {

			// Update airspeed visibility (keeping the pitot pref when configured as external)
			updateAirspeedVisibility();
		}
	}

	@Override
	public void onDestroy() {

		// Deregister from the service
		if (service != null) {
			service.setSpeedListener(null);
		}

		super.onDestroy();
	}

	/*
	 * Handles changes of the flight mode, the auto QNH and list preferences
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// Check for flight mode change
		if (preference.getKey().equals("pref_flightMode")) {

			// Parse the selected value
			int flightMode = Integer.parseInt((String) newValue);

			// Init the takeoff location if we just activated takeoff mode
			if (flightMode == 1) {

				// Warn when the current position is unknown
				boolean validPosition = !(Double.isNaN(latitude) || Double.isNaN(longitude));
				boolean validElevation = !Float.isNaN(altitude);
				boolean validCorrection = !Float.isNaN(elevation);

				if (!validPosition) {
					showErrorDialog(R.drawable.ic_warning_red_96, "Unknown Position", "The current position is unknown. Takeoff location will be set when GPS has a valid fix.");
				} else if (!validElevation && !validCorrection) {
					showErrorDialog(R.drawable.ic_warning_red_96, "Unknown Elevation", "The current elevation is unknown. Takeoff location will be set when elevation is valid.");
				} else {
					getActivity().setResult(Activity.RESULT_CANCELED);
					getActivity().finish();

				}
			}
			return true;
		}

		// Check for auto qnh change
		else if (preference.getKey().equals("pref_autoQnh")) {

			// Check the new value: display interface for entering
			// the elevation offset when we just activated the auto Qnh feature
			if (!(Boolean)newValue) {
				autoQnhPref.setSummary("Needs GPS and local WGS84 offset");
				return true;
			}

			// Create view from template
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog_numbertextinput, (ViewGroup) getView(), false);

			EditText initialText = view.findViewById(R.id.inputText);
			initialText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			// A signed whole number of up to four characters, such as "-120".
			initialText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });

			// Set initial text and value from preferences
			int heightUnit = preferenceStore.getHeightUnit();
			String unitStr = UnitTables.distanceLabels[heightUnit];
			float elevOffsetM = preferenceStore.getGpsHeightCorr();
			String elevText = Float.isNaN(elevOffsetM) ? "" : String.format(Locale.US, "%.0f", elevOffsetM * UnitTables.distanceFromMeters[heightUnit]);
			initialText.setText(elevText);

			// Create and display dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
			AppHelpers.setDialogMessageConcat("Enter elevation offset [", unitStr, "] relative to WGS84 (regional 'geoid undulation'). Wrong offset may cause a significant elevation error. Set to 0 if unknown.",
							AppHelpers.setDialogView(builder, "Elevation Offset for Auto-Qnh", view, false))
					.setPositiveButton("OK", new OffsetDistanceListener(FlightPrefsFragment.this, initialText, unitStr, heightUnit))
					.setNegativeButton("Cancel", new GpsOffsetDeclineListener(FlightPrefsFragment.this));

			activeDialog = builder.create();
			adjustSoftInput(activeDialog);
			applyDialogStyle(activeDialog);
			activeDialog.show();
			setButtonTextSize(activeDialog);
			initialText.setSelection(initialText.getText().length());
			return true;
		}

		// All ListPreferences need corrections
		if (preference instanceof ListPreference) {
			String prefVal = (String)newValue;
			ListPreference lPref = (ListPreference)preference;
			lPref.setValue(prefVal);
			lPref.setSummary(lPref.getEntry());
		}
		return true;
	}

	/**
	 * Updates the layout of a single row in the atmosphere window.
	 * @param view	  The view to update the row text
	 * @param itemName  The value to set as item text
	 * @param valueText The value to set as value text
	 * @param unitText  The value to set as unit text
	 * @param hideRow   Hides the row instead of showing it
	 */
	public final void setAtmosphereRow(View view, String itemName, String valueText, String unitText, boolean hideRow) {

		// GONE rows take no space in the dialog.
		if (hideRow) {
			view.setVisibility(View.GONE);
			return;
		}

		view.setVisibility(View.VISIBLE);
		TextView item = view.findViewById(R.id.ItemText);
		TextView value = view.findViewById(R.id.ValueText);
		TextView unit = view.findViewById(R.id.UnitText);

		item.setText(itemName);
		value.setText(valueText);
		unit.setText(unitText);
	}

	@Override
	public void onStateChanged(int event) {

		// Device events refresh pitot, replay events the locks and McCready, a QNH change the QNH,
		// and a flying change the flight mode. Other events are ignored.
		if (event == AppState.DEVICE_CONNECTED_CHANGED || event == AppState.BLUEFLY_VERSION_CHANGED || event == AppState.DEVICE_TYPE_CHANGED) {
			updatePitotSummary();
			return;
		}

		if (event == AppState.REPLAY_FILE_CHANGED) {
			updateProfileLocks();
			updateMcCreadySummary();
			return;
		}

		if (event == AppState.QNH_CHANGED) {
			updateQnhSummary();
			return;
		}

		if (event == AppState.FLYING_CHANGED) {
			updateFlightModeSummary();
			return;
		}
	}

	@Override
	public void onRecord(final FlightSample sample) {

		// Make sure that we are not detached and that the UI is present
		Activity activity = getActivity();
		// getActivity is null once the fragment is detached, and the sample is then dropped.
		if(activity == null) {
			return;
		}

		// Run in UI thread. May throw exception if activity disappears during execution
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The fragment may detach between posting and running, so usability is checked
					// again on the UI thread. Exceptions thrown while applying the sample are
					// swallowed.
					if (isUsable()) {
						applyState(FlightPrefsFragment.this, sample);
					}
				} catch (Exception ignored) {
					int misbehave = DEFAULT_VALUE;
				}
			}
		});
	}

	@Override
	public void onServiceConnected(MainService service) {
		if (service != null) {
			service.setSpeedListener(this);
		}
	}

	/**
	 * Calls back when a sub-activity ends.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any sub-activity that ends with RESULT_CANCELED closes this screen too, whatever its
		// request code (50, 54, 55 or 60).
		if (resultCode == Activity.RESULT_CANCELED) {
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		}
	}

	public static void startSaveWaypoint(FlightPrefsFragment fragment) {
		Intent saveWpActivity = new Intent(fragment.getActivity(), SaveWaypointActivity.class);
		saveWpActivity.putExtra("Filename", fragment.preferenceStore.getWaypointFile());
		saveWpActivity.putExtra("LatiDeg", fragment.latitude);
		saveWpActivity.putExtra("LongDeg", fragment.longitude);
		// The altitude may be NaN and is passed as is.
		saveWpActivity.putExtra("AltiM", fragment.altitude);
		fragment.startActivityForResult(saveWpActivity, 54);
	}

	public static void showPositionMenu(FlightPrefsFragment fragment) {
		String positionStr = VarioUtils.positionText(fragment.latitude, fragment.longitude);
		Intent openMail = AngleMath.createEmailIntent("Current Position", positionStr);
		Intent openShare = AngleMath.createSmsIntent(fragment.getActivity(), "Current Position: " + positionStr);
		Intent openOther = AngleMath.createShareIntent("Current Position", positionStr);

		CharSequence[] items = { "Send Email", "Send SMS", "Other..." };
		AlertDialog dialog = new Builder(fragment.getActivity(), 0)
				.setTitle("Current Position")
				.setItems(items, new IntentChooserListener(fragment, openMail, openShare, openOther))
				.setNegativeButton("Cancel", new FlightPrefsCancelListener(fragment))
				.create();

		fragment.applyDialogStyle(dialog);
		dialog.show();
		fragment.setButtonTextSize(dialog);
	}

	@Override
	public void onItemRemoved(String item) {

		// Refresh the pitot summary when the zeroing state changes
		if (item.equals("PitotZeroing")) {
			updatePitotSummary();
		}
	}

	@Override
	public void onItemAdded(String item) {

		// Refresh the pitot summary when the zeroing state changes
		if (item.equals("PitotZeroing")) {
			updatePitotSummary();
		}
	}

	@Override
	public void onMessage(String propKey) {

		// Each key triggers only the summaries that depend on it.
		if (propKey.equals("pref_enableFlightBook") || propKey.equals("pref_totalFlightSec") || propKey.equals("pref_flightCount")) {
			updateFlightBookSummary();
		} else if (propKey.equals("pref_flightMode")) {
			updateFlightModeSummary();
		} else if (propKey.equals("pref_gpsHeightCorr")) {
			updateElevationSummary();
		}

		// Update the McCready summary when its value or the polar changes
		else if (propKey.equals("pref_mcCreadyMpS") || propKey.equals("pref_polarData")) {
			updateMcCreadySummary();
		} else if (propKey.equals("pref_enableAirSpeed")) {
			updatePitotSummary();
			updateMcCreadySummary();
		} else if (propKey.equals("pref_pressureUnit")) {
			updateQnhSummary();
		} else if (propKey.equals("pref_heightUnit")) {
			updateElevationSummary();
			updateQnhSummary();
		} else if (propKey.equals("pref_liftUnit")) {
			updateMcCreadySummary();
		} else if (propKey.equals("pref_speedUnit")) {
			updatePitotSummary();
			updateMcCreadySummary();
		}

        // Update the pitot summary if some affecting preferences change
        if (propKey.equals("pref_enableExternal") || propKey.equals("pref_enableCftEstimator") || propKey.equals("pref_speedSensorType") || propKey.equals("pref_stallSpeedMpS") || propKey.equals("pref_stallPitch")) {
            updatePitotSummary();
        }

		// Update the home summary when home changes
		if (propKey.equals("pref_homeName") || propKey.equals("pref_homeLatDeg") || propKey.equals("pref_homeLongDeg") || propKey.equals("pref_homeElevM") || propKey.equals("pref_takeoffAsHome") || propKey.equals("pref_heightUnit")) {
			updateTargetSummary();
		}
	}
}
