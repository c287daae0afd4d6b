/*
 * Drives the recorder and live-tracking settings screen. It binds preferences from recorderpref,
 * validates edited names and passwords, and turns button clicks into requests on appState for
 * replay, recording and live tracking. State comes back through onMessage for preference keys,
 * onStateChanged for appState events, onItemAdded and onItemRemoved for active items, and onRecord
 * for tracking samples. Each of these re-runs refreshAll or one of its three update methods.
 * refreshAll takes the liveActive and fileSelected snapshots first, and the update methods then
 * enable, tint and label every preference from those snapshots plus appState and preferenceStore.
 */
package app.settings3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.TypedValue;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.ui.ClearTrackingActivity;
import com.rennevik.totalvario.ui.FileSelectActivity;

import de.deacbwing.totalvario.beta.R;

import c.b.a.callback.RecordListener;
import app.ballistics.FlightSample;
import app.settings2.AppState;
import app.tracking.TrackConnection;
import app.tracking.TrackStatus;
import app.math.VarioUtils;
import app.util.AppHelpers;

import java.io.File;
import java.util.Arrays;

/*----------------------------------------------------------------------------
Description:    Recorder settings fragment
//---------------------------------------------------------------------------*/

public class RecorderSettingsFragment extends BaseSettingsFragment
        implements Preference.OnPreferenceChangeListener, RecordListener {
    public static final int ERROR_NONE = 0;
    // preferences
    public SwitchPreference recordFlyingPref = null;
    /**
     * Every preference field stays null until onCreate looks it up by key, and all update methods
     * dereference them, so none of those methods may run before onCreate.
     */
    public Preference recordManualPref = null;
    public Preference playStartPref = null;
    public Preference playRecordStopPref = null;
    public Preference recorderStatusPref = null;
    public ListPreference recorderModePref = null;
    public EditTextPreference nameSchemePref = null;
    public EditTextPreference pilotNamePref = null;
    public EditTextPreference gliderIdPref = null;
    public ListPreference gliderTypePref = null;
    public Preference trackFlyingPref = null;
    public Preference liveTrackStartPref = null;
    public Preference liveTrackStopPref = null;
    public Preference liveTrackStatusPref = null;
    public EditTextPreference liveTrackUserPref = null;
    public EditTextPreference liveTrackPassPref = null;
    public ListPreference liveTrackIntervalPref = null;
    public ListPreference liveTrackServerPref = null;
    
    // live tracking state
    public int httpCode = 0;
    /**
     * sessionCount, positionCount and statusCode, together with httpCode above, are filled from
     * each FlightSample in onRecord and read by updateLiveTrackStatus and the status click
     * handler; they stay 0 until the first sample arrives.
     */
    public int sessionCount = 0;
    public int positionCount = 0;
    public int statusCode = 0;
    
    // state change helper
    public boolean fileSelected = false;
    /**
     * fileSelected and liveActive are snapshots taken in refreshAll. The update methods read these
     * fields instead of appState, so refreshAll must run before them whenever that state may
     * have changed.
     */
    public boolean liveActive = false;
    
    //-----------------------------------------------------------------------------

    public final void updateLiveTrackPrefs() {
        // Server, password and user are read fresh from preferenceStore on each call. fullCreds is
        // true only when the server is neither empty nor "Off" and both user and password are
        // non-empty, so a set server and user with an empty password gives false.
        String server = preferenceStore.getLiveTrackServer();
        String pass = preferenceStore.getLiveTrackSecurePass();
        String user = preferenceStore.getLiveTrackUser();
        boolean fullCreds = !server.equals("Off") && !server.isEmpty()
                && !user.isEmpty() && !pass.isEmpty();
        
        // server
        if (server.isEmpty() || server.equals("Off")) {
            // An empty server and the value "Off" both show as "Off".
            liveTrackServerPref.setSummary("Off");
        }
        else {
            liveTrackServerPref.setSummary(server);
        }

        // password
        if (pass.isEmpty()) {
            liveTrackPassPref.setSummary("Not configured");
        }
        else {
            // The summary gets one asterisk per character, so a 6-character password shows as
            // "******". The edit text is then reset to empty, so the dialog never opens holding
            // the stored password.
            char[] asterisks = pass.toCharArray();
            Arrays.fill(asterisks, '*');
            liveTrackPassPref.setSummary(new String(asterisks));
        }

        // clear password input, then username
        liveTrackPassPref.setText("");
        if (user.isEmpty()) {
            liveTrackUserPref.setSummary("Not configured");
        }
        else {
            liveTrackUserPref.setSummary(user);
        }
        
        // tracking interval
        liveTrackIntervalPref.setSummary(liveTrackIntervalPref.getEntry());
        
        // enable or disable the tracking buttons
        trackFlyingPref.setEnabled(fullCreds && (!fileSelected || AppState.logging));
        // With tracking stopped, full credentials and no replay file, canStart is true. While a
        // replay file is selected it also needs AppState.logging. Once liveActive is true, Start
        // is disabled and Stop enabled instead.
        boolean canStart = !liveActive && fullCreds
                && (!fileSelected || AppState.logging);
        liveTrackStartPref.setEnabled(canStart);
        if (canStart) {
            setPreferenceIcon(liveTrackStartPref, R.drawable.ic_antenna_red_144);
        }
        else {
            // Disabled buttons get the same drawable with a fixed tint instead of the plain icon,
            // so the icon always follows the enabled state.
            setPreferenceIconTint(liveTrackStartPref, R.drawable.ic_antenna_red_144, 0xff555555);
        }
        // Stop depends only on liveActive and not on credentials, so a running session can always
        // be stopped.
        liveTrackStopPref.setEnabled(liveActive);
        if (liveActive) {
            setPreferenceIcon(liveTrackStopPref, R.drawable.ic_stop_live_96);
        }
        else {
            setPreferenceIconTint(liveTrackStopPref, R.drawable.ic_stop_live_96, 0xff555555);
        }
    
        // other preferences
        liveTrackUserPref.setEnabled(!liveActive && (!fileSelected || AppState.logging));
        // Account, server and interval fields are locked while tracking runs, or while a replay
        // file is selected without logging; this is the same condition that gates Start.
        liveTrackPassPref.setEnabled(!liveActive && (!fileSelected || AppState.logging));
        liveTrackServerPref.setEnabled(!liveActive && (!fileSelected || AppState.logging));
        liveTrackIntervalPref.setEnabled(!liveActive && (!fileSelected || AppState.logging));
    }

    //-----------------------------------------------------------------------------

    public final void updateLiveTrackStatus() {
        // create summary text 1
        String line1 = "";
        // Counts below 2 add no text, so one session or one queued position shows nothing;
        // sessionCount 3 gives "3 sessions".
        if (sessionCount >= 2) {
            line1 = AppHelpers
                    .newBuilderWith(line1)
                    .append(sessionCount)
                    .append(" sessions")
                    .toString();
        }
        // create summary text 2
        String line2 = "";
        if (positionCount >=2) {
            line2 = AppHelpers
                    .newBuilderWith(line2)
                    .append(positionCount)
                    .append(" positions to be sent")
                    .toString();
        }
        // create summary text 3
        String line3 = AppHelpers
                .newBuilderWith("HTTP Server Error ")
                .append(httpCode)
                .toString();
        // status name
        String statusName = TrackStatus.statusName(statusCode);
        
        // determine if tracking is inactive
        if (fileSelected && !AppState.logging) {
            // tracking off
            liveTrackStatusPref.setTitle("Inactive");
            liveTrackStatusPref.setSummary("");
            liveTrackStatusPref.setEnabled(false);
            // Returning here leaves the row disabled and skips all title logic below until a later
            // call finds tracking possible again.
            return;
        }
        // set preference enabled
        liveTrackStatusPref.setEnabled(true);
        
        // tracking mode name with color
        //------------------------------
        
        // status name
        if (statusCode == 15) {
            // The title colour is chosen by statusCode group. Code 14 appears twice: the earlier
            // branch shows "Stopping" only when liveActive is false, so while tracking is still
            // active, 14 falls through to the green group.
            liveTrackStatusPref.setTitle(VarioUtils.toColoredHtml(statusName, 0xff8899ff));
        } else if (!liveActive && statusCode == 14) {
            liveTrackStatusPref.setTitle(VarioUtils.grayHtml("Stopping"));
        } else if (statusCode == 4
                || statusCode == 3
                || statusCode == 8
                || statusCode == 9
                || statusCode == 13
                || statusCode == 12
                || statusCode == 2
                || statusCode == 1) {
            // In this group a non-zero httpCode replaces the status name with line3, so httpCode
            // 503 shows "HTTP Server Error 503".
            if (httpCode == 0) {
                liveTrackStatusPref.setTitle(VarioUtils.orangeHtml(statusName));
            } else {
                liveTrackStatusPref.setTitle(VarioUtils.orangeHtml(line3));
            }
        } else if (statusCode == 14
                || statusCode == 7
                || statusCode == 11) {
            liveTrackStatusPref.setTitle(VarioUtils.greenHtml(statusName));
        } else if (statusCode == 5
                || statusCode == 6
                || statusCode == 10) {
            liveTrackStatusPref.setTitle(VarioUtils.whiteHtml(statusName));
        } else {
            // Any code not listed above, including the initial 0, gets the gray title.
            liveTrackStatusPref.setTitle(VarioUtils.grayHtml(statusName));
        }

        // tracking status summary text
        //-----------------------------
        
        // status name
        if (statusCode == 6) {
            // Codes 6 and 10 replace the counters with the stored session number. Otherwise the
            // counter texts are joined, as in "3 sessions, 5 positions to be sent", or line2 alone
            // is used when line1 is empty.
            line1 = "Session #" + preferenceStore.getLiveTrackSession();
        } else if (statusCode == 10) {
            line1 = "Session #" + preferenceStore.getLiveTrackSession();
        } else if (line1.isEmpty()) {
            line1 = line2;
        } else if (!line2.isEmpty()) {
            line1 = AppHelpers.concatTriple(line1, ", ", line2);
        }
        liveTrackStatusPref.setSummary(VarioUtils.whiteHtml(line1));
    }

    //-----------------------------------------------------------------------------

    public final boolean validateInput(String errorMsg, EditTextPreference pref, String value) {
        // Empty input passes. Otherwise the value must start with a letter, digit or underscore
        // and continue with those, dots or hyphens, with no spaces: "glider-1.a" passes, while
        // ".x" and "a b" fail. onPreferenceChange returns this result, so false keeps the old
        // value.
        boolean isGoodName = true;
        // check name
        if (!value.isEmpty() && !value.matches("^[a-zA-Z0-9_][a-zA-Z0-9_.\\-]*$")) {
            isGoodName = false;
        }
        // update preference
        if (!isGoodName) {
            showErrorDialog(R.drawable.ic_warning_red_96,
                    "Bad Input",
                    "'" + value + "' " +
                    errorMsg);
        }
        else {
            // The summary changes only on success; on failure the error dialog quotes the raw
            // value.
            pref.setSummary(value);
        }
        return isGoodName;
    }

    //-----------------------------------------------------------------------------
    // preference fragment onCreate

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get preferences
        addPreferencesFromResource(R.xml.recorderpref);
        getActivity().setTitle("Recorder");

        // elements
        recordFlyingPref = (SwitchPreference) findPreference("pref_isRecordFlying");
        // Each lookup casts to the concrete preference type, and the setup calls below use every
        // field, so each key must exist in recorderpref.
        recorderModePref = (ListPreference) findPreference("pref_recorderMode");
        recordManualPref = (Preference) findPreference("pref_recordManual");
        playStartPref = (Preference) findPreference("pref_playStart");
        playRecordStopPref = (Preference) findPreference("pref_playRecordStop");
        recorderStatusPref = (Preference) findPreference("pref_recorderStatus");
        gliderIdPref = (EditTextPreference) findPreference("pref_gliderId");
        gliderTypePref = (ListPreference) findPreference("pref_listGliderType");
        pilotNamePref = (EditTextPreference) findPreference("pref_pilotName");
        nameSchemePref = (EditTextPreference) findPreference("pref_nameScheme");
        trackFlyingPref = (Preference) findPreference("pref_isTrackFlying");
        liveTrackStartPref = (Preference) findPreference("pref_liveTrackStart");
        liveTrackStopPref = (Preference) findPreference("pref_liveTrackStop");
        liveTrackStatusPref = (Preference) findPreference("pref_liveTrackStatus");
        liveTrackUserPref = (EditTextPreference) findPreference("pref_liveTrackUser");
        liveTrackPassPref = (EditTextPreference)  findPreference("pref_liveTrackInputPass");
        liveTrackIntervalPref = (ListPreference)  findPreference("pref_liveTrackIntervalSec");
        liveTrackServerPref = (ListPreference) findPreference("pref_liveTrackServer");

        // set styles
        setEditTextStyle(nameSchemePref);
        setEditTextColor(nameSchemePref);
        nameSchemePref.setDialogMessage(VarioUtils.whiteHtml(
                "<br>" +
                "Use placeholders #LOC for local time or #UTC for UTC time. " +
                "If no placeholder is present, raw local time without timezone information is prepended."));
        setEditTextStyle(pilotNamePref);
        setEditTextColor(pilotNamePref);
        pilotNamePref.setDialogMessage(VarioUtils.whiteHtml(
                "<br>" +
                "The pilot name is stored as meta data in log files etc."));
        setEditTextStyle(gliderIdPref);
        setEditTextColor(gliderIdPref);
        gliderIdPref.setDialogMessage(VarioUtils.whiteHtml(
                "<br>" +
                "The glider ID is stored as meta data in log files etc."));
        setEditTextStyle(liveTrackUserPref);
        setEditTextColor(liveTrackUserPref);
        liveTrackUserPref.setDialogMessage(VarioUtils.whiteHtml(
                "<br>" +
                "Enter the user name of your live tracking account."));
        // set larger text and a password input type
        liveTrackPassPref.getEditText().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_bigger));
        // The password field gets a text password input type so typed characters are hidden. Its
        // size is set by hand because setEditTextStyle is not applied to this field.
        liveTrackPassPref.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // text color
        setEditTextColor(liveTrackPassPref);
        liveTrackPassPref.setDialogMessage(VarioUtils.whiteHtml(
                "<br>" +
                "Enter the password of your live tracking account.<br><br>" +
                "WARNING: Please be aware that the password storage uses weak encryption. " +
                "Never use the same password for different accounts."));

        // add change listeners (see onPreferenceChange for subsequent actions)
        recorderModePref.setOnPreferenceChangeListener(this);
        gliderIdPref.setOnPreferenceChangeListener(this);
        gliderTypePref.setOnPreferenceChangeListener(this);
        pilotNamePref.setOnPreferenceChangeListener(this);
        nameSchemePref.setOnPreferenceChangeListener(this);
        liveTrackUserPref.setOnPreferenceChangeListener(this);
        liveTrackPassPref.setOnPreferenceChangeListener(this);
        liveTrackIntervalPref.setOnPreferenceChangeListener(this);
        // add live tracking servers
        String[] serverList = serviceManager.trackServers.replace(" ", "").split(",");
        // Server names come from serviceManager.trackServers with spaces removed and split on
        // commas: "A, B" becomes ["A","B"]. Entries and values are the same array, so the stored
        // value equals the shown name.
        liveTrackServerPref.setOnPreferenceChangeListener(this);
        liveTrackServerPref.setEntries(serverList);
        liveTrackServerPref.setEntryValues(serverList);

        // add click listeners
        playStartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An empty replay file means nothing is loaded. In that case the button resets to
                // speed 1, unpaused, and opens the picker limited to ".fdr" files with request
                // code 52. With a file loaded it toggles pause instead, so one button serves as
                // Replay, Pause and Continue.
                if (appState.getReplayFile().isEmpty()) {
                    // set mode auto-play
                    appState.setReplaySpeed(1);
                    appState.setReplayPaused(false);
                    // select a file
                    appState.setReplayFile("");
                    Intent fileSelectIntent = new Intent(getActivity(), FileSelectActivity.class);
                    // set request code
                    fileSelectIntent.putExtra("requestCode", 52);
                    // set the other view
                    fileSelectIntent.putExtra("listItemLayout", R.layout.list_row_complex);
                    fileSelectIntent.putExtra("filterExtension", new String[] {".fdr"});
                    // onActivityResult acts only on a cancelled result and does not check this
                    // request code.
                    startActivityForResult(fileSelectIntent, 52);
                } else {
                    // set mode auto-play
                    appState.setReplaySpeed(1);
                    // Speed is reset to 1 on each toggle. The Pause or Continue label comes from
                    // updateRecorderPrefs, which reads isReplayPaused on its next run.
                    appState.setReplayPaused(!appState.isReplayPaused());
                }
                return true;
            }
        });
        // Starts recording at normal speed without pause. This entry is removed from the screen at
        // the end of onCreate.
        recordManualPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // set mode recording
                appState.setReplaySpeed(1);
                appState.setReplayPaused(false);
                appState.setRecordingActive(true);
                return true;
            }
        });
        playRecordStopPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clearing both the recording flag and the replay file ends either a recording or
                // a replay with one button.
                appState.setReplaySpeed(1);
                appState.setReplayPaused(false);
                appState.setRecordingActive(false);
                // stop playback or recording, exit pause
                appState.setReplayFile("");
                return true;
            }
        });
        liveTrackStartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Start and stop only flip this flag. refreshAll reads it back as liveActive under
                // liveTrackingLock.
                appState.setLiveTrackingActive(true);
                return true;
            }
        });
        liveTrackStopPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                appState.setLiveTrackingActive(false);
                return true;
            }
        });
        liveTrackStatusPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The current counters travel as extras so the clearing screen can show them.
                Intent clearTrackIntent = new Intent(getActivity(), ClearTrackingActivity.class);
                clearTrackIntent.putExtra("sessions", sessionCount);
                clearTrackIntent.putExtra("total", positionCount);
                clearTrackIntent.putExtra("status", statusCode);
                clearTrackIntent.putExtra("httpCode", httpCode);
                // The clearing screen opens when sessions or positions are queued, or when the
                // status is 7, 12, 13 or 14. Otherwise "CheckTrackAccount" is added as an active
                // item, and onItemAdded answers it with updateLiveTrackPrefs.
                if (sessionCount > 0 || positionCount > 0
                        || (statusCode == 7)
                        || (statusCode == 12)
                        || (statusCode == 13)
                        || (statusCode == 14)
                ) {
                    // open dialog
                    getActivity().startActivity(clearTrackIntent);
                }
                else {
                    // check account session creation
                    appState.addActiveItem("CheckTrackAccount");
                }
                // the status might get updated anytime, thus disable the preference
                liveTrackStatusPref.setEnabled(false);
                // The row stays disabled and titled "Wait" until updateLiveTrackStatus runs again
                // and re-enables it, unless a selected replay file without logging keeps it
                // inactive.
                liveTrackStatusPref.setTitle(VarioUtils.grayHtml("Wait"));
                return true;
            }
        });
        // subscribe changes
        preferenceStore.addListener(this);
        appState.addListener(this);
        // set status of all elements
        refreshAll();

        // remove manual record preference
        removePreferenceSafely(recordManualPref);
    }

    //-----------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // unregister listener from service
        if (service != null) {
            // Undoes the registration made in onServiceConnected before the base teardown; with no
            // service there is nothing to undo.
            service.setSpeedListener(null);
        }
        // handover
        super.onDestroy();
    }

    //-----------------------------------------------------------------------------
    // respond to preference change events

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // isGoodName starts true, so list preferences, which have no text check, are always
        // accepted. Returning false leaves the stored value unchanged, which is how rejected input
        // is dropped.
        boolean isGoodName = true;

        // Unlike validateInput, pilot names may contain spaces after the first character: "Team 2"
        // passes and " Team" fails. The summary shows the trimmed value while the value as typed
        // is stored.
        if (preference.getKey().equals("pref_pilotName")) {
            EditTextPreference pref = (EditTextPreference) preference;
            String value = (String) newValue;
            // check name
            isGoodName = value.isEmpty()
                    || value.matches("^[a-zA-Z0-9_][a-zA-Z0-9 _.\\-]*$");
            // update preference
            if (!isGoodName) {
                showErrorDialog(R.drawable.ic_warning_red_96,
                        "Bad Input",
                        AppHelpers
                                .newBuilderWith("'")
                                .append(value.trim())
                                .append("' ")
                                .append("is not a valid pilot name")
                                .toString());
            } else {
                pref.setSummary(value.trim());
            }
        }
        if (preference.getKey().equals("pref_nameScheme")) {
            EditTextPreference pref = (EditTextPreference) preference;
            String value = (String) newValue;
            // check name
            isGoodName = value.isEmpty()
                    || value.matches("^[a-zA-Z0-9_][a-zA-Z0-9 _.\\-]*$")
                    || value.matches("^[a-zA-Z0-9_]*[a-zA-Z0-9 _.\\-]*#LOC[a-zA-Z0-9 _.\\-]*$")
                    || value.matches("^[a-zA-Z0-9_]*[a-zA-Z0-9 _.\\-]*#UTC[a-zA-Z0-9 _.\\-]*$");
            // update preference
            if (!isGoodName) {
                showErrorDialog(R.drawable.ic_warning_red_96,
                        "Bad Input",
                        AppHelpers
                                .newBuilderWith("'")
                                .append(value.trim())
                                .append("' ")
                                .append("is not a valid name scheme")
                                .toString());
            } else {
                pref.setSummary(value.trim());
            }
        }
        else if (preference.getKey().equals("pref_liveTrackUser")) {
            isGoodName = validateInput("is not a valid user name",
                    (EditTextPreference) preference, (String) newValue);
        }
        else if (preference.getKey().equals("pref_liveTrackInputPass")) {
            EditTextPreference pref = (EditTextPreference) preference;
            // The whole password must be free of whitespace, and an empty one passes. This branch
            // always returns false, so the plain text is never stored under this key; a valid
            // value goes to preferenceStore instead.
            String value = (String) newValue;
            // set summary
            isGoodName = value.matches("[\\S]*$");
            if (!isGoodName) {
                showErrorDialog(R.drawable.ic_warning_red_96,
                        "Bad Input",
                        "'" + value + "' is not a valid password");
            } else {
                // The summary is cleared here; updateLiveTrackPrefs later fills it with asterisks
                // from the stored password.
                pref.setSummary("");
            }
            // save password
            if (isGoodName) {
                preferenceStore.setLiveTrackSecurePass("");
                preferenceStore.setLiveTrackSecurePass(value);
            }
            // don't save the password as string
            return false;
        }
        else if (preference.getKey().equals("pref_gliderId")) {
            isGoodName = validateInput("is not a valid glider ID",
                    (EditTextPreference) preference, (String) newValue);
        }
        // set summary for the non-edit-text preferences
        if (preference instanceof ListPreference) {
            // The new value is applied before the summary is set, so getEntry returns the label of
            // the chosen item rather than the old one.
            String value = (String) newValue;
            ListPreference pref = (ListPreference) preference;
            // set value
            pref.setValue(value);
            // set summary
            pref.setSummary(pref.getEntry());
        }

        // return value
        return isGoodName;
    }

    //-----------------------------------------------------------------------------

    // refresh all view elements of this page
    public final void refreshAll() {
        // store state
        synchronized (appState.liveTrackingLock) {
            // The snapshots are taken first, and liveTrackingActive is read under liveTrackingLock. All
            // three update methods below depend on liveActive and fileSelected.
            liveActive = appState.liveTrackingActive;
        }
        // fileSelected is true whenever a replay file path is set, whether that replay is playing
        // or paused.
        fileSelected = !appState.getReplayFile().isEmpty();
        // update all the preferences
        updateRecorderPrefs();
        updateLiveTrackPrefs();
        updateLiveTrackStatus();
    }

    //-----------------------------------------------------------------------------

    public final void updateRecorderPrefs() {
        // set title and summary
        recorderModePref.setSummary(recorderModePref.getEntry());
        // The status row only displays state and is always disabled; its title and summary carry
        // the information.
        recorderStatusPref.setEnabled(false);
        gliderIdPref.setSummary(preferenceStore.getGliderId());
        // The glider type summary is the name TrackConnection maps from the stored list value, not
        // the list entry text.
        gliderTypePref.setSummary(TrackConnection.gliderTypeName(preferenceStore.getListGliderType()));
        pilotNamePref.setSummary(preferenceStore.getPilotName());
        nameSchemePref.setSummary(preferenceStore.getNameScheme());

        // grab common information
        boolean isRecording = appState.isRecordingActive();
        // The pause flag counts only while a replay file is set, so an old pause state has no
        // effect when idle.
        boolean isPaused = fileSelected && appState.isReplayPaused();
        int recorderMode;
        // recorderMode is read while holding the preferenceStore monitor.
        synchronized (preferenceStore) {
            recorderMode = preferenceStore.recorderMode;
        }
        boolean isFlying = appState.isFlying();

        // enable selectors
        nameSchemePref.setEnabled(!isRecording && !fileSelected);
        pilotNamePref.setEnabled(!isRecording && !fileSelected);
        // Glider ID and type are also locked during live tracking; pilot name and name scheme are
        // not.
        gliderIdPref.setEnabled(!isRecording && !liveActive && !fileSelected);
        gliderTypePref.setEnabled(!isRecording && !liveActive && !fileSelected);

        // Three exclusive layouts follow. While recording, every control is dimmed except the
        // record-flying switch. With a replay file selected, Play acts as Pause or Continue and
        // Stop is enabled. When idle, Record and Replay are enabled and Stop is dimmed.
        if (isRecording) {
            // elements not selectable while recording
            recordFlyingPref.setEnabled(true);
            recorderModePref.setEnabled(false);
            // record manual
            recordManualPref.setEnabled(false);
            setPreferenceIconTint(recordManualPref, R.drawable.ic_record_red_108, 0xff555555);
            recordManualPref.setTitle("Record");

            // play start
            playStartPref.setEnabled(false);
            setPreferenceIconTint(playStartPref, R.drawable.ic_play_96, 0xff555555);
            playStartPref.setTitle("Replay");

            // play stop / record stop
            playRecordStopPref.setEnabled(false);
            setPreferenceIconTint(playRecordStopPref, R.drawable.ic_stop_play_record_96, 0xff555555);

            // recording status
            String summary = "";
            // recorderMode 1, 2 and 3 pick the FDR, GPX and IGC labels, with "flight" added while
            // flying; any other mode leaves the title empty.
            if (recorderMode == 1) {
                if (isFlying) {
                    summary = "Recording flight (FDR)";
                } else {
                    summary = "Recording (FDR)";
                }
            } else if (recorderMode == 2) {
                if (isFlying) {
                    summary = "Recording flight (GPX)";
                } else {
                    summary = "Recording (GPX)";
                }
            } else if (recorderMode == 3) {
                if (isFlying) {
                    summary = "Recording flight (IGC)";
                } else {
                    summary = "Recording (IGC)";
                }
            }
            recorderStatusPref.setTitle(VarioUtils.toColoredHtml(summary, 0xff88ff11));
        } else {
            if (fileSelected) {
                // elements not selectable while playing
                recordFlyingPref.setEnabled(false);
                recorderModePref.setEnabled(false);
                // record manual
                recordManualPref.setEnabled(false);
                setPreferenceIconTint(recordManualPref, R.drawable.ic_record_red_108, 0xff555555);
                recordManualPref.setTitle("Record");

                // extract file name
                File file = new File(appState.getReplayFile());
                // The file name is shown as its parent directory, made relative by appState,
                // plus "/" and the name.
                String name = appState.relativePath(file.getParentFile())
                        + "/" + file.getName();

                // play start
                playStartPref.setEnabled(true);
                // When paused, the button shows Continue with the play icon; when playing, it
                // shows Pause with the pause icon. This matches the toggle in the Play click
                // handler.
                if (isPaused) {
                    setPreferenceIcon(playStartPref, R.drawable.ic_play_96);
                    playStartPref.setTitle("Continue");
                    recorderStatusPref.setTitle(VarioUtils.toColoredHtml("Paused", 0xffffcc00));
                } else {
                    setPreferenceIcon(playStartPref, R.drawable.ic_paused_108);
                    playStartPref.setTitle("Pause");
                    recorderStatusPref.setTitle(VarioUtils.toColoredHtml("Playing", 0xff88ff11));
                }
                recorderStatusPref.setSummary(VarioUtils.toColoredHtml(name, 0xffffffff));

                //play stop / record stop
                playRecordStopPref.setEnabled(true);
                setPreferenceIcon(playRecordStopPref, R.drawable.ic_stop_play_record_96);
                // The early return keeps the file-name summary; the recording and idle branches
                // fall through to the empty summary at the end.
                return;
            } else {
                // all elements selectable
                recordFlyingPref.setEnabled(true);
                recorderModePref.setEnabled(true);
                // record manual
                recordManualPref.setEnabled(true);
                setPreferenceIcon(recordManualPref, R.drawable.ic_record_red_108);
                recordManualPref.setTitle("Record");

                // play start
                playStartPref.setEnabled(true);
                setPreferenceIcon(playStartPref, R.drawable.ic_play_96);
                playStartPref.setTitle("Replay");

                // play stop / record stop
                playRecordStopPref.setEnabled(false);
                setPreferenceIconTint(playRecordStopPref, R.drawable.ic_stop_play_record_96, 0xff555555);

                // recording status
                recorderStatusPref.setTitle(VarioUtils.whiteHtml("Stopped"));
            }
        }
        recorderStatusPref.setSummary("");
    }

    //-----------------------------------------------------------------------------
    // settings changed

    @Override
    public void onMessage(String key) {
        // Recorder mode and the record-flying switch only affect the recorder block. The naming,
        // tracking and XCSoar keys listed below redo the whole page, and any other key is ignored.
        if (key.equals("pref_recorderMode")
                || key.equals("pref_isRecordFlying")) {
            updateRecorderPrefs();
        }
        else if (key.equals("pref_pilotName")
                || key.equals("pref_nameScheme")
                || key.equals("pref_gliderId")
                || key.equals("pref_listGliderType")
                || key.equals("pref_liveTrackUser")
                || key.equals("pref_liveTrackSecurePass")
                || key.equals("pref_liveTrackServer")
                || key.equals("pref_liveTrackIntervalSec")
                || key.equals("pref_isTrackFlying")
                || key.equals("pref_enableXCSoar")
                || key.equals("pref_playToXCSoar")) {
            // These keys can change credentials, locks or button states, so the snapshots and all
            // three blocks are rebuilt.
            refreshAll();
        }
    }

    //-----------------------------------------------------------------------------

    @Override
    public void onItemAdded(String item) {
        // Adding and removing "CheckTrackAccount" both refresh the tracking buttons, so they
        // follow the account check from start to end.
        if (item.equals("CheckTrackAccount")) {
            updateLiveTrackPrefs();
        }
    }

    //-----------------------------------------------------------------------------

    @Override
    public void onItemRemoved(String item) {
        if (item.equals("CheckTrackAccount")) {
            updateLiveTrackPrefs();
        }
    }

    //-----------------------------------------------------------------------------

    @Override
    public void onServiceConnected(MainService service) {
        // register listener to service
        if (service != null) {
            // Registers this fragment as the service's speed listener; onDestroy clears it again.
            service.setSpeedListener(this);
        }
    }

    //-----------------------------------------------------------------------------
    // respond to Activity.startActivityForResult(  ) calls

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled result, whatever its request code, closes the whole host activity with
        // RESULT_CANCELED; other results are ignored here.
        if (resultCode == Activity.RESULT_CANCELED) {
            // tell calling application we were cancelled
            getActivity().setResult(Activity.RESULT_CANCELED);
            // shut down
            getActivity().finish();
        }
    }

    //-----------------------------------------------------------------------------

    @Override
    public void onStateChanged(int event) {
        // Only recording, live tracking, replay and flying changes trigger a full refresh.
        if (event == AppState.REPLAY_FILE_CHANGED
                || event == AppState.RECORDING_CHANGED
                || event == AppState.LIVE_TRACKING_CHANGED
                || event == AppState.FLYING_CHANGED) {
            refreshAll();
        }
    }

    //-----------------------------------------------------------------------------
    // received with live tracking state

    @Override
    public void onRecord(final FlightSample sample) {
        // update button
        Activity activity = getActivity();
        // With no activity the fragment is detached, so the sample is dropped.
        if (activity == null) { return; }
        // Fields and preferences are touched only on the UI thread. isUsable is checked inside the
        // runnable because it runs later than the post.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // update only if active
                    if (isUsable()) {
                        // update data
                        httpCode = sample.modeD;
                        // modeD, modeA, modeB and modeC map to httpCode, sessionCount,
                        // positionCount and statusCode. Only updateLiveTrackStatus is rerun, not
                        // refreshAll, so liveActive and fileSelected keep their last snapshot.
                        sessionCount = sample.modeA;
                        positionCount = sample.modeB;
                        statusCode = sample.modeC;
                        updateLiveTrackStatus();
                    }
                }
                catch (Exception ignored) {
                    int test = ERROR_NONE;
                }
            }
        });
    }

    //-----------------------------------------------------------------------------

    @Override
    public void onResume() {
        // prepare layout
        super.onResume();
    }
}
