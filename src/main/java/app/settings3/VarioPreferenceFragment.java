/*
 * Builds the vario sound settings screen and runs its sound test through appState's sound test
 * mode. Checking the screen's test box sets mode 4, checking the box in the pitch dialog sets mode
 * 5, and clearing either sets mode 0; updateSoundTestState reads the mode back and treats only
 * mode 4 as a running test. While a test runs, FlightSample records reaching onRecord put the
 * averaged vario into the test box summary. onResume rebuilds every derived summary and state, and
 * onDestroy returns to mode 0 and detaches from the service.
 */
package app.settings3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import app.ballistics.FlightSample;
import app.math.UnitTables;
import app.math.VarioUtils;
import app.settings.DeviceTypes;
import app.settings2.AppState;
import app.ui.actions.ValueStepper;
import app.util.AppHelpers;

import c.b.a.callback.RecordListener;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.ui.VarioProfileActivity;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;
import java.util.Timer;

public class VarioPreferenceFragment extends BaseSettingsFragment
        implements RecordListener{

    public static final int UNSET                              = 0;
    public Preference      profilePref       = null;
    public Preference      pitchPref         = null;
    public CheckBoxPreference soundCheckPref = null;
    public SwitchPreference   soundOnPref  = null;
    public CheckBoxPreference buzzerBindPref = null;
    public CheckBoxPreference autoOffPref=null;
    public ListPreference tecLevelPref   = null;
    public ListPreference sharpUpPref  = null;
    public ListPreference sharpDownPref  = null;
    public CheckBoxPreference trickleModePref=null;
    public ListPreference trickleGainPref = null;

    /**
     * Mirrors whether appState is in the running test state, and only updateSoundTestState sets
     * it. It decides whether onRecord updates the test summary and how the dialog checkbox starts.
     */
    public boolean soundTestRunning   = false;
    /**
     * Lift unit index, read once in onCreate, which is the only place in this class that sets it.
     * It indexes UnitTables.speedLabels and speedFromMetersPerSecond in updateGainSummary, so it
     * must lie within those arrays.
     */
    public int schemeIndex = 0;


    /**
     * One stepper is shared by every pitch dialog: each opening rebinds it to the new view, and
     * PitchConfirmListener and ResetPitchClickListener read or move it. Its timer is cancelled in
     * onDestroy.
     */
    public final SoundTestControls st = new SoundTestControls();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.variopref);
        getActivity().setTitle("Vario");

        schemeIndex=preferenceStore.getLiftUnit();

        // These keys must exist in R.xml.variopref; a missing one gives null and the listener
        // setup below throws.
        profilePref=findPreference("pref_varioProfile");
        pitchPref = findPreference("pref_setVarioPitch");
        soundOnPref = (SwitchPreference) findPreference("pref_varioSoundOn");
        soundCheckPref = (CheckBoxPreference) findPreference("pref_varioSoundCheck");
        buzzerBindPref = (CheckBoxPreference) findPreference("pref_buzzerBind");
        autoOffPref = (CheckBoxPreference) findPreference("pref_varioAutoOff");
        tecLevelPref = (ListPreference) findPreference("pref_tecLevel");
        sharpUpPref = (ListPreference) findPreference("pref_soundSharpUp");
        sharpDownPref = (ListPreference) findPreference("pref_soundSharpDown");
        trickleModePref = (CheckBoxPreference) findPreference("pref_trickleMode");
        trickleGainPref = (ListPreference) findPreference("pref_varioTrickleGainType");

        profilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent soundSettingActIntent = new Intent(getActivity(), VarioProfileActivity.class);
                startActivityForResult(soundSettingActIntent, 8);
                return true;
            }
        });

        pitchPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                View seekbarView = getActivity().getLayoutInflater().inflate(R.layout.dialog_seekbar,
                        (ViewGroup) getActivity().findViewById(R.id.layout), false);
                View seekbar = seekbarView.findViewById(R.id.include1);
                // Binding starts the stepper at the pitch stored in preferenceStore, so the dialog
                // always opens on the saved value.
                st.bind(seekbar, "Test Sound", "%+.0f", 20, -100, 10,preferenceStore.getVarioPitch());
                st.activeBox.setChecked(soundTestRunning);
                st.seekBar.setVisibility(View.VISIBLE);
                st.titleView.setVisibility(View.VISIBLE);
                st.plusButton.setVisibility(View.VISIBLE);
                st.minusButton.setVisibility(View.VISIBLE);
                st.valueView.setVisibility(View.VISIBLE);
                st.statusView.setVisibility(View.GONE);
                st.activeBox.setVisibility(View.VISIBLE);

                AlertDialog.Builder pitchBuilder = new AlertDialog.Builder(getActivity(), 0);
                // Default gets a null listener here only so that the button exists; its real
                // handler is attached after show().
                AppHelpers.setDialogView(pitchBuilder, "Pitch",
                        seekbarView, false).setNegativeButton("Default", null)
                        .setPositiveButton("OK",new PitchConfirmListener(VarioPreferenceFragment.this));
                AlertDialog pitchPicker = pitchBuilder.create();
                applyDialogStyle(pitchPicker);
                pitchPicker.show();
                // getButton returns null until the dialog is shown, hence this order. A listener
                // set on the button itself replaces the dialog's handler, so Default moves the
                // stepper to 0 and the dialog stays open; only OK closes it and stores the pitch.
                pitchPicker.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new ResetPitchClickListener(VarioPreferenceFragment.this));
                setButtonTextSize(pitchPicker);
                return true;
            }
        });

        // Either output is enough: for example, with no speaker but a buzzer, the switch is still
        // enabled.
        boolean en=capabilities.isSpeakerAvailable();
        boolean bm=capabilities.isBuzzerAvailable();
        soundOnPref.setEnabled(en || bm);

        soundOnPref.setOnPreferenceChangeListener(this);
        soundCheckPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean newValueBool = (Boolean) newValue;
                // Selects sound test mode 4 when the test is checked and mode 0 when it is cleared. It also
                // registers for altitude samples so the summary can update.
                applyLevelFor(VarioPreferenceFragment.this,newValueBool,4);
                registerWithService();
                return true;
            }
        });

        // Each list shows its current entry as its summary from the start, and onPreferenceChange
        // keeps that summary current after each choice.
        ListPreference soundSchemePref = (ListPreference) findPreference("pref_soundScheme");
        soundSchemePref.setOnPreferenceChangeListener(this);
        soundSchemePref.setSummary(soundSchemePref.getEntry());
        ListPreference varioUpRangePref = (ListPreference) findPreference("pref_varioRangeUp");
        varioUpRangePref.setOnPreferenceChangeListener(this);
        varioUpRangePref.setSummary(varioUpRangePref.getEntry());
        ListPreference varioDownRangePref = (ListPreference) findPreference("pref_varioRangeDown");
        varioDownRangePref.setOnPreferenceChangeListener(this);
        varioDownRangePref.setSummary(varioDownRangePref.getEntry());
        ListPreference liftGainPref = (ListPreference) findPreference("pref_varioLiftGainType");
        liftGainPref.setOnPreferenceChangeListener(this);
        liftGainPref.setSummary(liftGainPref.getEntry());
        ListPreference sinkGainPref = (ListPreference) findPreference("pref_varioSinkGainType");
        sinkGainPref.setOnPreferenceChangeListener(this);
        sinkGainPref.setSummary(sinkGainPref.getEntry());
        ListPreference trickleGainPref = (ListPreference) findPreference("pref_varioTrickleGainType");
        trickleGainPref.setOnPreferenceChangeListener(this);
        trickleGainPref.setSummary(trickleGainPref.getEntry());
        ListPreference sharpUpPref = (ListPreference) findPreference("pref_soundSharpUp");
        sharpUpPref.setOnPreferenceChangeListener(this);
        sharpUpPref.setSummary(sharpUpPref.getEntry());
        ListPreference sharpDownPref = (ListPreference) findPreference("pref_soundSharpDown");
        sharpDownPref.setOnPreferenceChangeListener(this);
        sharpDownPref.setSummary(sharpDownPref.getEntry());

        preferenceStore.addListener(this);
        appState.addListener(this);

        // Without air speed, the TEC category and the level entry are removed from the screen.
        if (!preferenceStore.isEnableAirSpeed()) {
            PreferenceScreen screen = getPreferenceScreen();
            Preference pref = findPreference("pref_catVarioTec");
            // Each lookup is null-checked because removePreference on the root screen only touches
            // its direct children, and a key may already be gone after the first removal.
            if (pref != null) {
                screen.removePreference(pref);
            }
            screen = getPreferenceScreen();
            pref = findPreference("pref_tecLevel");
            if (pref != null) {
                screen.removePreference(pref);
            }
        }
        // The same pattern hides the weak thermal category and trickle mode outside recording
        // mode. The fields keep their references, so updatePreferenceStates still calls setEnabled
        // on the detached entries.
        if (!AppState.recording) {
            PreferenceScreen screen = getPreferenceScreen();
            Preference pref = findPreference("pref_catWeakThermalType");
            if (pref != null) {
                screen.removePreference(pref);
            }
            screen = getPreferenceScreen();
            pref = findPreference("pref_trickleMode");
            if (pref != null) {
                screen.removePreference(pref);
            }
        }
    }

    @Override
    public void onDestroy(){
        // Leaving the screen ends any test by returning to mode 0, then stops the service from
        // calling onRecord on this fragment.
        setSoundLevel(false,0);
        if (service!=null) {service.setAltitudeListener(null);}
        st.soundCheckTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onMessage(String message){
        // pref_varioPitch updates the summary, the sharp flags and the sound switch refresh
        // enabled states, and pref_tecLevel updates the level summary; other keys are ignored.
        // Turning sound off also ends a running test.
        if (message.equals("pref_varioPitch")){
            updateVarioPitchSummary();
        } else if (message.equals("pref_sharpUpEnabled")
                || message.equals("pref_sharpDownEnabled")){
            updatePreferenceStates();
        } else if (message.equals("pref_varioSoundOn")){
            if (!preferenceStore.isVarioSoundOn()){
                setSoundLevel(false,0);
            }
            updatePreferenceStates();
        } else if (message.equals("pref_tecLevel")){
            updateTecLevelSummary();
        }
    }

    @Override
    public void onStateChanged(int event){
        // Device events refresh enabled states; replay and sound test events the sound test state.
        if ((event == AppState.DEVICE_CONNECTED_CHANGED)
                || (event == AppState.BLUEFLY_VERSION_CHANGED)
                || (event == AppState.DEVICE_TYPE_CHANGED)) {
            updatePreferenceStates();
        } else if ((event == AppState.REPLAY_FILE_CHANGED)
                || (event == AppState.REPLAY_SPEED_CHANGED)
                || (event == AppState.SOUND_TEST_CHANGED)) {
            updateSoundTestState();
        }
    }

    @Override
    public void onRecord(final FlightSample sample) {
        // Records may arrive off the UI thread, so the summary update is posted there; a detached
        // fragment has no activity and drops the sample.
        Activity act=getActivity();
        if (act==null){return;}
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // soundTestRunning is read when the task runs, not when the sample came in, so
                    // a test stopped in between shows no late value.
                    if (soundTestRunning && isUsable()) {
                        updateGainSummary(VarioPreferenceFragment.this,sample.averagedVario);
                    }
                } catch (Exception e) {}
            }});
    }

    public final void registerWithService(){
        // Does nothing until the service is bound; onServiceConnected calls it again so the
        // registration is not lost.
        if (service!=null) {
            service.setAltitudeListener(VarioPreferenceFragment.this);
        }
    }
    @Override
    public void onServiceConnected(MainService srv) {
        // The test state is read again once the service exists, and then this fragment is attached
        // as its altitude listener.
        updateSoundTestState();
        registerWithService();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes a cancel upward: this screen closes with RESULT_CANCELED, so a starter that
        // handles results the same way closes too. Other results, and the request code, are
        // ignored.
        if (resultCode == Activity.RESULT_CANCELED){
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // updateTecLevelSummary formats this entry's summary as a percentage, so the list entry
        // text is not used here.
        if (preference.getKey().equals("pref_tecLevel")){
            return true;
        } else if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference)preference;
            String newVal = (String)newValue;
            // The value is set first because getEntry reads the current value; without it the
            // summary would show the previous choice. Returning true then stores the same value.
            list.setValue(newVal);
            list.setSummary(list.getEntry());
            return true;
        }
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebuilds every derived state and summary and re-registers with the service, so the
        // screen is current after returning from a child screen.
        updateSoundTestState();
        registerWithService();
        updatePreferenceStates();
        updateVarioPitchSummary();
        updateTecLevelSummary();
    }

    public final void updateVarioPitchSummary() {
        int pitch = preferenceStore.getVarioPitch();
        // Examples: 15 shows " + 15", 0 shows " 0" and -20 shows " - 20".
        if (pitch>0) {
            pitchPref.setSummary(" + " + pitch);
        } else if (pitch==0){
            pitchPref.setSummary(" 0");
        } else {
            pitchPref.setSummary(" - " + (-pitch));
        }
    }

    public final void updateTecLevelSummary(){
        // The level is stored as a fraction and shown as a whole percent: 0.35 gives 35 and "35
        // %", while 0.004 rounds to 0 and, like any negative value, shows Off.
        int tecLevel=Math.round(100.f*preferenceStore.getTecLevel());
        if (tecLevel<=0){
            tecLevelPref.setSummary("Off");
        } else {
            // ListPreference formats its summary, so "%%" shows as "%"
            tecLevelPref.setSummary(tecLevel+" %%");
        }
    }

    public final void setSoundLevel(boolean test, int page){
        // Sound test mode 0 is selected whenever no test runs, whatever mode is passed.
        appState.setSoundTestMode(test?page:0);
    }

    public final void updatePreferenceStates() {
        // available needs a connected device whose type and version pass both DeviceTypes checks;
        // the buzzer binding needs that plus sound on.
        boolean en=preferenceStore.isVarioSoundOn();
        int blueflyVersion=appState.getBlueflyVersion();
        int sensorIndex = appState.getDeviceType();
        boolean available = appState.isDeviceConnected() && DeviceTypes.isSensorSupported(sensorIndex,blueflyVersion) && DeviceTypes.isHighRange(blueflyVersion);
        autoOffPref.setEnabled(en);
        buzzerBindPref.setEnabled(en && available);
        if (en) {
            setPreferenceIcon(this.profilePref, R.drawable.ic_tune_108);
        } else {
            // With sound off, the profile icon is drawn with a fixed tint instead of plain.
            setPreferenceIconTint(this.profilePref, R.drawable.ic_tune_108, -11184811);
        }

        // The sharp lists follow only their own flags, not the sound switch, while both trickle
        // entries need sound on and the pre-thermal flag.
        sharpUpPref.setEnabled(preferenceStore.isSharpUpEnabled());
        sharpDownPref.setEnabled(preferenceStore.isSharpDownEnabled());
        trickleModePref.setEnabled(en && preferenceStore.isPreThermalEnabled());
        trickleGainPref.setEnabled(en && preferenceStore.isPreThermalEnabled());
    }

    public final void updateSoundTestState() {
        boolean sound = preferenceStore.isVarioSoundOn();
        // The test counts as running only in state 4 with sound on, and with no replay or replay
        // speed 1.
        boolean active = appState.getReplayFile().isEmpty() || appState.getReplaySpeed() == 1;
        boolean idle = appState.getSoundTestMode()==4;
        if (idle && sound && active){
            soundCheckPref.setSummary("");
            // setChecked does not call the change listener, so mirroring the state here never
            // starts or stops a test.
            soundCheckPref.setChecked(true);
            soundTestRunning = true;
        } else {
            soundCheckPref.setSummary("Run a sound test loop\n(toggle twice to change direction)");
            soundCheckPref.setChecked(false);
            soundTestRunning = false;
        }
        // The test box and the pitch entry are enabled whenever sound is on and the replay rule
        // holds, even with no test running. Example: a replay at speed 2 disables both.
        soundCheckPref.setEnabled(sound & active);
        pitchPref.setEnabled(sound & active);
    }

    public static void applyLevelFor(VarioPreferenceFragment varioPreferenceFragment, boolean testing, int page) {
        varioPreferenceFragment.setSoundLevel(testing,page);
    }


    /**
     * Binds the pitch dialog's stepper to the vario pitch and its checkbox to the dialog's own
     * test mode.
     */
    public class SoundTestControls extends ValueStepper {
        Timer soundCheckTimer = new Timer();

        @Override
        public void onValueChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Whenever the stepper reports a change, the rounded value is stored at once, so the
            // pitch follows the stepper before OK is pressed.
            preferenceStore.setVarioPitch(getRoundedValue());
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking the box in the dialog runs the test in sound test mode 5; clearing it returns
            // to mode 0.
            applyLevelFor(VarioPreferenceFragment.this,isChecked,5);
            registerWithService();
        }

        @Override
        public void setEnabledState(boolean enabled) {
            // The argument is ignored: the controls are always enabled and drawn white, and the
            // status line stays hidden.
            plusButton.setEnabled(true);
            minusButton.setEnabled(true);
            seekBar.setEnabled(true);
            valueView.setTextColor(Color.WHITE);
            valueView.setVisibility(View.VISIBLE);
            plusButton.setTextColor(Color.WHITE);
            minusButton.setTextColor(Color.WHITE);
            statusView.setVisibility(View.GONE);
        }
    }
    /**
     * Writes a live vario reading into the test box summary: the value in metres per second is
     * multiplied by the unit factor for schemeIndex and labelled with that unit's text.
     */
    public static void updateGainSummary(VarioPreferenceFragment varioPreferenceFragment, float value) {
        if (varioPreferenceFragment.soundCheckPref != null) {
            String speedUnit = UnitTables.speedLabels[varioPreferenceFragment.schemeIndex];
            float speedOut=value*UnitTables.speedFromMetersPerSecond[varioPreferenceFragment.schemeIndex];
            // A missing reading (NaN) shows "---" and the unit, without the orangeHtml wrapper.
            if (Float.isNaN(value)){
                varioPreferenceFragment.soundCheckPref.setSummary(String.format(Locale.US,"--- %s",speedUnit));
            } else if (varioPreferenceFragment.schemeIndex == 0) {
                // Only scheme 1 uses one decimal and every other index uses two. Example: a value
                // of 0.5 with a factor of 2 gives "+1.0" under scheme 1 and "+1.00" otherwise.
                varioPreferenceFragment.soundCheckPref.setSummary(VarioUtils.orangeHtml(String.format(Locale.US, "%+.2f %s", speedOut, speedUnit)));
            } else if (varioPreferenceFragment.schemeIndex == 1) {
                varioPreferenceFragment.soundCheckPref.setSummary(VarioUtils.orangeHtml(String.format(Locale.US, "%+.1f %s", speedOut, speedUnit)));
            } else if (varioPreferenceFragment.schemeIndex == 3) {
                varioPreferenceFragment.soundCheckPref.setSummary(VarioUtils.orangeHtml(String.format(Locale.US, "%+.2f %s", speedOut, speedUnit)));
            } else {
                varioPreferenceFragment.soundCheckPref.setSummary(VarioUtils.orangeHtml(String.format(Locale.US, "%+.2f %s", speedOut, speedUnit)));
            }
        }
    }
}
