/*
 * Drives the waypoint preference screen: the waypoint file, waypoint management, home, arrival
 * height, target radius and a live position line. Live samples arrive in onRecord, which moves
 * them to the UI thread through RecordUpdate; applySample copies each sample into the position
 * fields, and updatePositionSummary redraws the line from those fields. Changes to stored settings
 * arrive in onMessage, which refreshes only the affected summaries, and onResume refreshes the
 * radius, margin and file summaries whenever the screen returns. onCreate must look up the
 * preferences before any update method runs, because those methods write directly to the
 * preference fields. The speed listener registered in onServiceConnected is removed again in
 * onDestroy.
 */
package app.settings3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.ViewGroup;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.ui.FileSelectActivity;
import com.rennevik.totalvario.ui.SaveWaypointActivity;
import com.rennevik.totalvario.ui.WaypointSelectActivity;

import app.ballistics.FlightSample;
import c.b.a.callback.RecordListener;
import app.math.UnitTables;
import app.math.VarioUtils;
import app.waypoint.Waypoint;
import app.geometry.AngleMath;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.util.Locale;

public class WaypointSettingsFragment extends BaseSettingsFragment implements RecordListener {
    public static final int defaultCode = 0;
    /**
     * These preference handles are null until onCreate finds them by key. Each update method
     * writes to at least one of them, so none of those methods may run earlier.
     */
    public Preference waypointFilePref = null;
    public Preference manageWaypointsPref = null;
    public Preference currentHomePref = null;
    public Preference takeoffAsHomePref = null;
    public Preference safetyMarginPref = null;
    public Preference targetRadiusPref = null;
    public Preference positionPref = null;
    public AlertDialog dialog = null;
    /**
     * Position state taken from the latest sample. NaN marks a value that is not yet known, and
     * the summary and menu code check for it before formatting text or offering actions.
     */
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    /**
     * Altitude comes from the sample's barometric value, so a GPS fix can exist while this field
     * is still NaN.
     */
    public float altitude = Float.NaN;
    /**
     * A null name together with a NaN distance means the last sample had no nearby waypoint.
     */
    public String waypointName = null;
    public float waypointDistance = Float.NaN;

    /**
     * Carries one sample onto the UI thread. The sample is applied only when isUsable() returns
     * true, and any exception is caught so a bad sample cannot break the UI thread.
     */
    class RecordUpdate implements Runnable {
        final FlightSample sample;

        RecordUpdate(FlightSample flightSample) {
            this.sample = flightSample;
        }

        public void run() {
            try {
                if (WaypointSettingsFragment.this.isUsable()) {
                    WaypointSettingsFragment.applySample(WaypointSettingsFragment.this, this.sample);
                }
            } catch (Exception e) {
                int i = WaypointSettingsFragment.defaultCode;
            }
        }
    }

    /**
     * Opens the waypoint-save screen with the current file and position; NaN coordinates or
     * altitude are passed through unchanged. The result returns to onActivityResult, which does
     * not check the request code.
     */
    public static void startSaveWaypoint(WaypointSettingsFragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), SaveWaypointActivity.class);
        intent.putExtra("Filename", fragment.preferenceStore.getWaypointFile());
        intent.putExtra("LatiDeg", fragment.latitude);
        intent.putExtra("LongDeg", fragment.longitude);
        intent.putExtra("AltiM", fragment.altitude);
        fragment.startActivityForResult(intent, 54);
    }

    /**
     * Must run on the UI thread because it ends in updatePositionSummary, which writes to a
     * Preference; RecordUpdate makes sure of that. Every call overwrites all position fields, so a
     * sample without a nearby waypoint clears the previous name and distance.
     */
    public static void applySample(WaypointSettingsFragment fragment, FlightSample flightSample) {
        float speed = flightSample.speed;
        fragment.latitude = flightSample.latitude;
        fragment.longitude = flightSample.longitude;
        fragment.altitude = flightSample.baroAltitude;
        Waypoint waypoint = flightSample.nearWaypoint;
        float distance;
        if (waypoint != null) {
            fragment.waypointName = VarioUtils.waypointDisplayName(waypoint);
            distance = flightSample.nearWaypoint.distance;
        } else {
            fragment.waypointName = null;
            distance = Float.NaN;
        }
        fragment.waypointDistance = distance;
        fragment.updatePositionSummary();
    }

    /**
     * Builds the share menu for the current position. ChooserClickListener receives the email, SMS
     * and generic share intents in the same order as the three items.
     */
    public static void showShareMenu(WaypointSettingsFragment fragment) {
        String position = VarioUtils.positionText(fragment.latitude, fragment.longitude);
        Intent emailIntent = AngleMath.createEmailIntent("Current Position", position);
        Intent smsIntent = AngleMath.createSmsIntent(fragment.getActivity(), "Current Position: " + position);
        Intent shareIntent = AngleMath.createShareIntent("Current Position", position);
        CharSequence[] items = {"Send Email", "Send SMS", "Other..."};
        AlertDialog create = new AlertDialog.Builder(fragment.getActivity(), 0).setTitle("Current Position").setItems(items, new ChooserClickListener(fragment, emailIntent, smsIntent, shareIntent)).setNegativeButton("Cancel", new NoopClickListener(fragment)).create();
        fragment.applyDialogStyle(create);
        create.show();
        fragment.setButtonTextSize(create);
    }

    public final void updateHomeSummary() {
        // True when a replay file is configured; it disables the takeoff-as-home option further
        // down.
        boolean hasTarget = !this.appState.getReplayFile().isEmpty();
        String str = "Current Target";
        String homeName = this.preferenceStore.getHomeName();
        float x = this.preferenceStore.getHomeElevM();
        double y = this.preferenceStore.getHomeLatDeg();
        double z2 = this.preferenceStore.getHomeLongDeg();
        int w = this.preferenceStore.getHeightUnit();
        // Elevation is converted with the height unit. For example, 500 m with a factor of 3.28
        // prints "1640" followed by the unit label, while a NaN elevation leaves this part empty.
        String elevation = Float.isNaN(x) ? "" : String.format(Locale.US, "%.0f %s", new Object[]{Float.valueOf(x * UnitTables.distanceFromMeters[w]), UnitTables.distanceLabels[w]});
        // The full summary needs a non-empty name and both coordinates. Elevation is optional, so
        // a home without one is still shown.
        if (!homeName.isEmpty() && !Double.isNaN(y) && !Double.isNaN(z2)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(homeName);
            stringBuilder.append("\n");
            stringBuilder.append(VarioUtils.formatLatitude(y));
            stringBuilder.append("    ");
            stringBuilder.append(VarioUtils.formatLongitude(z2));
            stringBuilder.append("    ");
            stringBuilder.append(elevation);
            this.currentHomePref.setTitle(str);
            this.currentHomePref.setSummary(stringBuilder.toString());
        } else {
            this.currentHomePref.setTitle(str);
            this.currentHomePref.setSummary("Not configured");
        }
        // Choosing a home by hand is blocked while takeoff-as-home is on, and the takeoff option
        // is blocked while a replay file is set.
        this.currentHomePref.setEnabled(!this.preferenceStore.isTakeoffAsHome());
        this.takeoffAsHomePref.setEnabled(!hasTarget);
    }

    public final void updatePositionSummary() {
        // The position line is clickable only when both coordinates are known, which matches the
        // NaN check in its click handler.
        boolean z = (Double.isNaN(this.latitude) || Double.isNaN(this.longitude)) ? false : true;
        this.positionPref.setEnabled(z);
        String str = "";
        // Waypoint suffix: inside the target radius it shows "Waypoint: name". Failing that,
        // closer than serviceManager.nearWpLimitM it shows "Near: name (distance)". Both comparisons
        // use metres.
        if (this.waypointName != null && !Float.isNaN(this.waypointDistance)) {
            // The target radius is checked first, so a waypoint inside it is never shown as
            // "Near". With a radius of 400 and a distance of 250 the suffix is "Waypoint: name".
            // With a distance of 1500, a limit of 2000 and a unit factor of 1 it is "Near: name
            // (1500.0 label)". An empty name adds no suffix.
            if (this.waypointDistance < this.preferenceStore.getTargetRadius() && !this.waypointName.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("<br>");
                stringBuilder.append("Waypoint: ");
                stringBuilder.append(this.waypointName);
                str = stringBuilder.toString();
            } else if (this.waypointDistance < this.serviceManager.nearWpLimitM && !this.waypointName.isEmpty()) {
                int distanceUnit = this.preferenceStore.getDistanceUnit();
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("<br>");
                stringBuilder2.append(String.format(Locale.US, "Near: %s (%.1f %s)", new Object[]{this.waypointName, Float.valueOf(this.waypointDistance * UnitTables.distanceFromMeters[distanceUnit]), UnitTables.distanceLabels[distanceUnit]}));
                str = stringBuilder2.toString();
            }
        }
        // Any NaN coordinate falls through to the "No GPS fix" text. When the coordinates are
        // known but the altitude is not, the line shows "No QNH" where the height would go.
        if (!Double.isNaN(this.longitude)) {
            if (!Double.isNaN(this.latitude)) {
                if (Float.isNaN(this.altitude)) {
                    this.positionPref.setTitle(VarioUtils.toColoredHtml("Position", -1));
                    // &nbsp; keeps the gaps, because the text is rendered as HTML, where plain
                    // runs of spaces collapse.
                    this.positionPref.setSummary(VarioUtils.toColoredHtml(VarioUtils.formatLatitude(this.latitude) + "&nbsp;&nbsp;&nbsp;&nbsp;" + VarioUtils.formatLongitude(this.longitude) + "&nbsp;&nbsp;&nbsp;&nbsp;No QNH" + str, -4473925));
                    return;
                }
                int heightUnit = this.preferenceStore.getHeightUnit();
                // Altitude is rounded to whole height units; for example, 1234.6 m at a factor of
                // 1 shows as 1235.
                String format = String.format(Locale.US, "%.0f %s", new Object[]{Float.valueOf(this.altitude * UnitTables.distanceFromMeters[heightUnit]), UnitTables.distanceLabels[heightUnit]});
                this.positionPref.setTitle(VarioUtils.toColoredHtml("Position", -1));
                this.positionPref.setSummary(VarioUtils.toColoredHtml(VarioUtils.formatLatitude(this.latitude) + "&nbsp;&nbsp;&nbsp;&nbsp;" + VarioUtils.formatLongitude(this.longitude) + "&nbsp;&nbsp;&nbsp;&nbsp;" + format + str, -7799023));
                return;
            }
        }
        this.positionPref.setTitle(VarioUtils.toColoredHtml("Position", -11184811));
        this.positionPref.setSummary(VarioUtils.toColoredHtml("No GPS fix", -11184811));
    }

    /**
     * The unit factor is applied and the result rounded to whole units, so with a factor of 3.28
     * a radius of 100 shows as 328.
     */
    public final void updateTargetRadiusSummary() {
        int heightUnit = this.preferenceStore.getHeightUnit();
        // This uses the height unit, not the distance unit, which is why onMessage refreshes this
        // summary for either unit key.
        float i = UnitTables.distanceFromMeters[heightUnit];
        Preference preference = this.targetRadiusPref;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("");
        stringBuilder.append(Math.round(this.preferenceStore.getTargetRadius() * i));
        stringBuilder.append(" ");
        stringBuilder.append(UnitTables.distanceLabels[heightUnit]);
        preference.setSummary(stringBuilder.toString());
    }

    /**
     * Same conversion as the target radius summary, applied to the stored arrival height.
     */
    public final void updateSafetyMarginSummary() {
        int heightUnit = this.preferenceStore.getHeightUnit();
        // The same index reads both unit tables. The stored value stays in metres, and only the
        // displayed text is converted.
        float i = UnitTables.distanceFromMeters[heightUnit];
        Preference preference = this.safetyMarginPref;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("");
        stringBuilder.append(Math.round(this.preferenceStore.getSafetyMargin() * i));
        stringBuilder.append(" ");
        stringBuilder.append(UnitTables.distanceLabels[heightUnit]);
        preference.setSummary(stringBuilder.toString());
    }

    public final void updateWaypointFileSummary() {
        String waypointFile = this.preferenceStore.getWaypointFile();
        // An empty path and a path that isWritableFile rejects both show the same prompt.
        if (waypointFile.isEmpty()) {
            this.waypointFilePref.setSummary("Select a waypoint file to be used or create a new one");
        } else if (VarioUtils.isWritableFile(waypointFile)) {
            // Splits the path so that the folder, as appState.relativePath returns it, sits on the
            // first line with a trailing slash and the file name sits on the second.
            File file = new File(waypointFile);
            waypointFile = this.appState.relativePath(file.getParentFile());
            String name = file.getName();
            Preference preference = this.waypointFilePref;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(waypointFile);
            stringBuilder.append("/\n");
            stringBuilder.append(name);
            preference.setSummary(stringBuilder.toString());
        } else {
            this.waypointFilePref.setSummary("Select a waypoint file to be used or create a new one");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The XML must be loaded before the findPreference lookups below, otherwise they return
        // null.
        addPreferencesFromResource(R.xml.waypointspref);
        getActivity().setTitle("Waypoints");
        getActivity().getApplicationContext().getContentResolver();
        this.waypointFilePref = findPreference("pref_selectWaypointFile");
        this.manageWaypointsPref = findPreference("pref_manageWaypoints");
        this.takeoffAsHomePref = findPreference("pref_takeoffAsHome");
        this.currentHomePref = findPreference("pref_currentHome");
        this.safetyMarginPref = findPreference("pref_safetyMargin");
        this.targetRadiusPref = findPreference("pref_targetRadius");
        this.positionPref = findPreference("pref_position");
        // The home and position summaries are filled here. The margin, radius and file summaries
        // are filled in onResume, which the lifecycle runs after onCreate, so all of them are set
        // before the screen appears.
        updateHomeSummary();
        updatePositionSummary();
        // Manage and choose-home both open the waypoint list with request code 50 and differ only
        // in the MODE and HINT extras. onActivityResult does not tell them apart.
        this.manageWaypointsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(WaypointSettingsFragment.this.getActivity(), WaypointSelectActivity.class);
                intent.putExtra("MODE", "manage");
                intent.putExtra("HINT", "Select a waypoint. Long click for multiple selection.");
                WaypointSettingsFragment.this.startActivityForResult(intent, 50);
                return true;
            }
        });
        // The picker receives the request code as an extra as well as through
        // startActivityForResult. It lists only .cup files and starts from the current file path.
        this.waypointFilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String waypointFile = WaypointSettingsFragment.this.preferenceStore.getWaypointFile();
                Intent intent = new Intent(WaypointSettingsFragment.this.getActivity(), FileSelectActivity.class);
                intent.putExtra("requestCode", 51);
                intent.putExtra("listItemLayout", R.layout.list_row_complex);
                intent.putExtra("filterExtension", new String[]{".cup"});
                intent.putExtra("filePath", waypointFile);
                WaypointSettingsFragment.this.startActivityForResult(intent, 51);
                return true;
            }
        });
        this.currentHomePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(WaypointSettingsFragment.this.getActivity(), WaypointSelectActivity.class);
                intent.putExtra("MODE", "choose");
                intent.putExtra("HINT", "Choose waypoint file and select a waypoint as home");
                WaypointSettingsFragment.this.startActivityForResult(intent, 50);
                return true;
            }
        });
        this.safetyMarginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                WaypointSettingsFragment.this.getActivity().getLayoutInflater().inflate(R.layout.dialog_numbertextinput, (ViewGroup) WaypointSettingsFragment.this.getView(), false);
                // The list is built from the metre values in the safetyMarginM array, and each
                // label is converted to the current height unit.
                int[] intArray = WaypointSettingsFragment.this.getActivity().getResources().getIntArray(R.array.safetyMarginM);
                String[] strArr = new String[intArray.length];
                int heightUnit = WaypointSettingsFragment.this.preferenceStore.getHeightUnit();
                float i = UnitTables.distanceFromMeters[heightUnit];
                String str = UnitTables.distanceLabels[heightUnit];
                int safetyMargin = WaypointSettingsFragment.this.preferenceStore.getSafetyMargin();
                int i2 = 0;
                for (int i3 = 0; i3 < intArray.length; i3++) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("");
                    stringBuilder.append(Math.round(intArray[i3] * i));
                    stringBuilder.append(" ");
                    stringBuilder.append(str);
                    strArr[i3] = stringBuilder.toString();
                    // Preselects the entry equal to the stored margin. If nothing matches, item 0
                    // stays checked; for example, a stored 150 against entries 0, 100 and 200
                    // checks item 0.
                    if (intArray[i3] == safetyMargin) {
                        i2 = i3;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSettingsFragment.this.getActivity());
                // The click listener receives the raw metre array, so a tapped index maps back to
                // metres without parsing the label.
                AlertDialog create = builder.setTitle("Arrival Height").setSingleChoiceItems(strArr, i2, new SafetyMarginClickListener(WaypointSettingsFragment.this, intArray)).setNegativeButton("Cancel", new ArrivalHeightCancelListener(WaypointSettingsFragment.this)).create();
                WaypointSettingsFragment.this.applyDialogStyle(create);
                create.show();
                WaypointSettingsFragment.this.setButtonTextSize(create);
                return true;
            }
        });
        this.targetRadiusPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                WaypointSettingsFragment.this.getActivity().getLayoutInflater().inflate(R.layout.dialog_numbertextinput, (ViewGroup) WaypointSettingsFragment.this.getView(), false);
                // Uses the same list pattern as arrival height, with the targetRadiusM array and
                // the stored target radius.
                int[] intArray = WaypointSettingsFragment.this.getActivity().getResources().getIntArray(R.array.targetRadiusM);
                String[] strArr = new String[intArray.length];
                int heightUnit = WaypointSettingsFragment.this.preferenceStore.getHeightUnit();
                float i = UnitTables.distanceFromMeters[heightUnit];
                String str = UnitTables.distanceLabels[heightUnit];
                int targetRadius = WaypointSettingsFragment.this.preferenceStore.getTargetRadius();
                int i2 = 0;
                for (int i3 = 0; i3 < intArray.length; i3++) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("");
                    stringBuilder.append(Math.round(intArray[i3] * i));
                    stringBuilder.append(" ");
                    stringBuilder.append(str);
                    strArr[i3] = stringBuilder.toString();
                    if (intArray[i3] == targetRadius) {
                        i2 = i3;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(WaypointSettingsFragment.this.getActivity());
                AlertDialog create = builder.setTitle("Target Radius").setSingleChoiceItems(strArr, i2, new TargetRadiusClickListener(WaypointSettingsFragment.this, intArray)).setNegativeButton("Cancel", new TargetRadiusCancelListener(WaypointSettingsFragment.this)).create();
                WaypointSettingsFragment.this.applyDialogStyle(create);
                create.show();
                WaypointSettingsFragment.this.setButtonTextSize(create);
                return true;
            }
        });
        this.positionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Without both coordinates, the click shows the "No GPS" error instead of a menu.
                if (!Double.isNaN(WaypointSettingsFragment.this.longitude)) {
                    if (!Double.isNaN(WaypointSettingsFragment.this.latitude)) {
                        Intent mapsIntent = AngleMath.createMapsViewIntent(WaypointSettingsFragment.this.latitude, WaypointSettingsFragment.this.longitude);
                        Intent osmIntent = AngleMath.createOsmViewIntent(WaypointSettingsFragment.this.latitude, WaypointSettingsFragment.this.longitude);
                        AlertDialog.Builder negativeButton = new AlertDialog.Builder(WaypointSettingsFragment.this.getActivity()).setTitle("Current Position").setIcon(R.drawable.ic_place_108).setNegativeButton("Cancel", new PositionCancelListener(WaypointSettingsFragment.this));
                        // The menu depends on state. Without altitude it offers only the map and
                        // share items. With altitude and no replay file it also offers "Set
                        // Target" and "Add Waypoint". With a replay file it adds only "Add
                        // Waypoint". Each listener receives the OSM intent before the Maps intent,
                        // matching the item order.
                        if (Float.isNaN(WaypointSettingsFragment.this.altitude)) {
                            negativeButton.setItems(new CharSequence[]{"Show OSM (openstreetmap.org)", "Show Maps (google.com/maps)", "Share..."}, new IntentDialogListener(WaypointSettingsFragment.this, osmIntent, mapsIntent));
                        } else if (WaypointSettingsFragment.this.appState.getReplayFile().isEmpty()) {
                            negativeButton.setItems(new CharSequence[]{"Set Target", "Add Waypoint", "Show OSM (openstreetmap.org)", "Show Maps (google.com/maps)", "Share..."}, new HomeLocationListener(WaypointSettingsFragment.this, osmIntent, mapsIntent));
                        } else {
                            negativeButton.setItems(new CharSequence[]{"Add Waypoint", "Show OSM (openstreetmap.org)", "Show Maps (google.com/maps)", "Share..."}, new DialogChoiceListener(WaypointSettingsFragment.this, osmIntent, mapsIntent));
                        }
                        AlertDialog create = negativeButton.create();
                        WaypointSettingsFragment.this.applyDialogStyle(create);
                        create.show();
                        WaypointSettingsFragment.this.setButtonTextSize(create);
                        return true;
                    }
                }
                WaypointSettingsFragment.this.showErrorDialog(R.drawable.ic_error_108, "No GPS", "The current position is unknown");
                return true;
            }
        });
        // Registration comes last, after every preference handle is assigned, so a message that
        // arrives early cannot reach a null field.
        this.preferenceStore.addListener(this);
        this.appState.addListener(this);
    }

    @Override
    public void onDestroy() {
        // Removes the speed listener that onServiceConnected set, before the fragment is torn
        // down; the null check covers the case where no service is held.
        MainService service = this.service;
        if (service != null) {
            service.setSpeedListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onRecord(FlightSample flightSample) {
        Activity activity = getActivity();
        // getActivity() returns null once the fragment is detached, and the sample is then
        // dropped.
        if (activity == null) {
            return;
        }
        // Samples may arrive on another thread. runOnUiThread posts the update to the UI thread,
        // or runs it at once when the caller is already on that thread.
        activity.runOnUiThread(new RecordUpdate(flightSample));
    }

    @Override
    public void onMessage(String str) {
        // A unit change refreshes both list summaries. The home check below is a separate if, so
        // pref_heightUnit also refreshes the home elevation.
        if (str.equals("pref_heightUnit") || str.equals("pref_distanceUnit")) {
            updateSafetyMarginSummary();
            updateTargetRadiusSummary();
        } else if (str.equals("pref_safetyMargin")) {
            updateSafetyMarginSummary();
        } else if (str.equals("pref_targetRadius")) {
            updateTargetRadiusSummary();
        } else if (str.equals("pref_waypointFile")) {
            updateWaypointFileSummary();
        }
        if (str.equals("pref_homeName") || str.equals("pref_homeLatDeg") || str.equals("pref_homeLongDeg") || str.equals("pref_homeElevM") || str.equals("pref_takeoffAsHome") || str.equals("pref_heightUnit")) {
            updateHomeSummary();
        }
    }

    @Override
    public void onServiceConnected(MainService mainService) {
        if (mainService != null) {
            // Registers this fragment as the service's speed listener; onDestroy removes it.
            mainService.setSpeedListener(this);
        }
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        // Result code 0 (Activity.RESULT_CANCELED) from any child screen closes this screen and
        // passes the same result up. Any other result leaves the screen open, and onResume then
        // refreshes the summaries.
        if (i2 == 0) {
            getActivity().setResult(0);
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every return to the screen, so a file picked or a value changed elsewhere
        // is shown without waiting for a message.
        updateSafetyMarginSummary();
        updateTargetRadiusSummary();
        updateWaypointFileSummary();
    }
}
