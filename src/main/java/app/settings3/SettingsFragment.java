/*
 * Builds the settings screen from a preference resource and ties each entry to a dialog, another
 * activity or a summary that shows the stored value in the user's chosen units. Click handlers
 * open dialogs whose OK listeners receive the fragment, while list and switch changes pass through
 * onPreferenceChange, which can reject a change until a system permission is granted. Stored
 * changes come back through onMessage and app state changes through onStateChanged, and both
 * refresh the summaries. Flight samples delivered through onRecord feed pressure and a scale
 * factor into the polar summary. Brightness edits write the system settings directly and keep the
 * previous values in shared app state under its lock.
 */
package app.settings3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.ui.AboutActivity;
import com.rennevik.totalvario.ui.FileSelectActivity;
import com.rennevik.totalvario.ui.InfoActivity;

import app.util.AppHelpers;
import app.ballistics.BallisticProfile;
import app.ballistics.BallisticSolver;
import app.ballistics.FlightSample;
import c.b.a.callback.RecordListener;
import app.ui.actions.ValueStepper;
import app.math.ToastQueue;
import app.math.UnitTables;
import app.math.VarioUtils;
import app.settings2.AppState;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.util.Locale;
import java.util.Timer;

/**
 * Preference screen controller that also receives flight samples as a RecordListener; it relies on
 * preferenceStore, appState, capabilities and service from its base class, which must be ready
 * before onCreate runs.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends BaseSettingsFragment implements RecordListener {

	/**
	 * Only ever assigned to a local in the catch block of onRecord.
	 */
	public static final int ERROR_CODE = 0 ;

	//------------------------------------------------------------------------------------------------------------------------
	// Preference controls
	//------------------------------------------------------------------------------------------------------------------------

	public boolean hasSensor = false ;
	
	/**
	 * Opens the file selector; updateManageFilesState enables it only while not recording, not
	 * replaying and not flying.
	 */
	public Preference manageFilesPref = null ;
	/**
	 * Summary shows best glide and minimum sink figures worked out by updatePolarSummary; removed
	 * when airspeed is disabled.
	 */
	public Preference polarCurvePref = null ;
	/**
	 * Gross weight entry, edited through a numeric dialog; it is enabled only when polar data
	 * exists and no replay file is loaded.
	 */
	public Preference weightPref = null ;
	/**
	 * Removed together with the other airspeed entries when airspeed is disabled; it has no
	 * handler in this class.
	 */
	public Preference enableStallPref = null ;
	/**
	 * Stall speed entry whose summary is always shown in the current speed unit with an IAS
	 * suffix.
	 */
	public Preference stallSpeedPref = null ;
	/**
	 * List of stall wait times; the generic list branch of onPreferenceChange keeps its summary
	 * equal to the chosen entry.
	 */
	public ListPreference stallWaitMsPref = null ;
	/**
	 * Opens the seek bar dialog bound to soundControl; its summary shows the signed pitch offset.
	 */
	public Preference stallPitchPref = null ;
	public Preference defaultPref = null ;
	public Preference aboutPref = null ;
	public Preference licensesPref = null ;
	/**
	 * Opens the brightness preset dialog; onResume sets its summary to the stored percent.
	 */
	public Preference brightnessPref = null ;
	/**
	 * Switch whose change is vetoed until the app may write system settings.
	 */
	public SwitchPreference brightControlPref = null ;
	/**
	 * Auto switch to main screen; a change is accepted only if the overlay permission is granted.
	 */
	public ListPreference autoMainSwitchPref = null ;
	/**
	 * Enabled only while autoMainSwitchPref is non-zero and overlays are allowed.
	 */
	public ListPreference autoMainSecPref = null ;
	public CheckBoxPreference autoMainTakeoffPref = null ;
	/**
	 * Auto switch to black screen, gated by the overlay permission in the same way as
	 * autoMainSwitchPref.
	 */
	public ListPreference autoBlackSwitchPref = null ;
	/**
	 * Enabled only while autoBlackSwitchPref is non-zero and overlays are allowed.
	 */
	public ListPreference autoBlackSecPref = null ;
	public CheckBoxPreference autoBlackLandingPref = null ;
	public ListPreference smartClicksPref = null ;
	public ListPreference smartMenuPref = null ;
	/**
	 * Removed, and its stored value cleared, on devices without a proximity sensor.
	 */
	public CheckBoxPreference coverSensorPref = null ;
	public ListPreference stfIntegrationSecPref = null ;
	
	//------------------------------------------------------------------------------------------------------------------------
	// Shared members
	//------------------------------------------------------------------------------------------------------------------------

	public final SoundControl soundControl = new SoundControl() ;
	/**
	 * Schedules the delayed task after a plus or minus press; SoundControl replaces it on each
	 * press because a cancelled Timer cannot schedule again, and onDestroy cancels it.
	 */
	public Timer timer = new Timer() ;
	/**
	 * Seek bar stepper that writes the system brightness live while the preset dialog is open.
	 */
	public final BrightnessControl brightnessControl = new BrightnessControl() ;

	/**
	 * Taken from the application context in onCreate and used for every read and write of the
	 * system brightness settings.
	 */
	public ContentResolver contentResolver = null ;
	
	/**
	 * Each dialog of this kind replaces the previous reference when shown.
	 */
	public AlertDialog brightnessDialog = null ;
	public AlertDialog restoreDialog = null ;

	public Preference windDistancePref = null ;
	public Preference windHeightPref = null ;

	/**
	 * Shared by the weight, stall speed and both wind limit dialogs; the most recently opened one
	 * is held here.
	 */
	public AlertDialog inputDialog = null ;

	public Preference pitotInstallPref = null ;
	public Preference propertiesInstallPref = null ;

	/**
	 * Set by the static installConfigDialog so the confirmation dialog stays reachable through the
	 * fragment.
	 */
	public AlertDialog installDialog = null ;

	/**
	 * NaN until the first flight sample arrives; while either of these two fields is NaN,
	 * updatePolarSummary uses a scale of 1.0 and labels the conditions as MSL.
	 */
	public float latestPressure = Float.NaN ;
	/**
	 * Density factor from the latest sample, passed to BallisticSolver.setScale when both values
	 * are known.
	 */
	public float latestPolarScale = Float.NaN ;
	
	//------------------------------------------------------------------------------------------------------------------------
	// Create
	//------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Binds every control, wires click and change listeners, drops entries that do not apply
		// and fills the initial summaries. Listeners are registered on the stores last, so no
		// callback can arrive before the preference fields are assigned.
		super.onCreate(savedInstanceState) ;
	
		// Must run before any findPreference call; every lookup below depends on this resource,
		// and a missing key would make the later unchecked calls fail.
		addPreferencesFromResource(R.xml.settingspref);
		getActivity().setTitle("Settings");

		//--------------------------------------------------
		
		contentResolver = getActivity().getApplicationContext().getContentResolver() ;

		//--------------------------------------------------
		// Initialize preference controls
		//--------------------------------------------------

		hasSensor = capabilities.hasProximitySensor() ;

		//----

		this.findPreference("pref_manageFilesCat");

		manageFilesPref = this.findPreference("pref_manageFiles");
		polarCurvePref = this.findPreference("pref_setPolarCurve");
		weightPref = this.findPreference("pref_setWeight");
		
		enableStallPref = this.findPreference("pref_enableStall");
		stallSpeedPref = this.findPreference("pref_setStallSpeed");
		stallWaitMsPref = (ListPreference) this.findPreference("pref_stallWaitMs");
		stallPitchPref = this.findPreference("pref_setStallPitch");
		
		brightnessPref = this.findPreference("pref_brightness");
		brightControlPref = (SwitchPreference) this.findPreference("pref_brightControl");
		
		defaultPref = this.findPreference("pref_default") ;
			
		aboutPref = this.findPreference("pref_about");
		licensesPref = this.findPreference("pref_licenses");
		
		autoMainSwitchPref = (ListPreference) this.findPreference("pref_autoMainSwitch");
		autoMainSecPref = (ListPreference) this.findPreference("pref_autoMainSec");
		autoMainTakeoffPref = (CheckBoxPreference) this.findPreference("pref_autoMainTakeoff");

		autoBlackSwitchPref = (ListPreference) this.findPreference("pref_autoBlackSwitch");
		autoBlackSecPref = (ListPreference) this.findPreference("pref_autoBlackSec");
		autoBlackLandingPref = (CheckBoxPreference) this.findPreference("pref_autoBlackLanding");

		smartClicksPref = (ListPreference) this.findPreference("pref_smartClicks");
		smartMenuPref = (ListPreference) this.findPreference("pref_smartMenu");
		
		coverSensorPref = (CheckBoxPreference) this.findPreference("pref_coverSensor");
		stfIntegrationSecPref = (ListPreference) this.findPreference("pref_stfIntegrationSec");
			
		windDistancePref = this.findPreference("pref_windDistanceSelect");
		windHeightPref = this.findPreference("pref_windHeightSelect");
	
		pitotInstallPref = this.findPreference("pref_installPitotComp") ;
		propertiesInstallPref = this.findPreference("pref_installProperties") ;
	
		//--------------------------------------------------
		// Disable physical sensor related options
		//--------------------------------------------------

		if (!hasSensor) {
			// The entry is disabled and the stored flag forced off before removal, so the stored
			// value cannot stay on without a sensor to serve it.
			coverSensorPref.setEnabled(false) ;
			preferenceStore.setCoverSensor(false) ;
			removePreferenceSafely(coverSensorPref) ;
		}
		
		//--------------------------------------------------
		// Setup file management
		//--------------------------------------------------
	
		manageFilesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Request code 13 is returned to onActivityResult; a cancelled result there
				// finishes the host activity.
				Intent intent = new Intent(SettingsFragment.this.getActivity(), FileSelectActivity.class);
				
				intent.putExtra("requestCode", 13);
				intent.putExtra("listItemLayout", R.layout.list_row_complex);
				// The file selector lists only names ending in the extensions held by AppState.
				intent.putExtra("filterExtension", AppState.fileExtensions);
				startActivityForResult(intent, 13);
				return true;
			}

		});

		//--------------------------------------------------
		// Setup polar curve management
		//--------------------------------------------------

		polarCurvePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(SettingsFragment.this.getActivity(), FileSelectActivity.class);
				
				// Same selector as file management, but it lists only .tpv files, under request
				// code 56.
				intent.putExtra("requestCode", 56);
				intent.putExtra("listItemLayout", R.layout.list_row_complex);
				intent.putExtra("filterExtension", new String[]{".tpv"});
				startActivityForResult(intent, 56);
				return true;
			}

		});

		//----

		weightPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_numbertextinput, (ViewGroup) getView(), false);

				final EditText edittext = (EditText) layout.findViewById(R.id.inputText);
				// Whole numbers only, and at most three digits, so the entry cannot go above 999
				// in the chosen unit.
				edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
				edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });

				final int massUnit = preferenceStore.getWeightUnit() ;
				final String massLabel = UnitTables.massLabels[massUnit] ;				
				float massKg = preferenceStore.getFlightMassKg() ;
				
				// The stored mass is clamped to 0..450 kg before display; for example a stored 520
				// kg is shown as 450, and then converted with massFromKg for the current unit.
				if (massKg < 0f) massKg = 0f ;
				else if (massKg > 450f) massKg = 450f ;

				massKg = massKg * UnitTables.massFromKg[massUnit] ;
				// Rounded to a whole number with Locale.US so the decimal separator does not
				// depend on the device locale.
				edittext.setText(String.format(Locale.US, "%.0f", massKg));
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
				AppHelpers.setDialogMessageConcat("Enter gross weight [" , massLabel , "].", AppHelpers.setDialogView(builder, "McCready" , layout , false) )
						.setPositiveButton("OK", new WeightInputListener(SettingsFragment.this, edittext, massLabel, massUnit))
						.setNegativeButton("Cancel", new NoOpDialogListener(SettingsFragment.this));

				inputDialog = builder.create();
				
				// Done before show() so the window's soft input mode is in place when the dialog
				// first appears.
				adjustSoftInput(inputDialog) ;

				applyDialogStyle(inputDialog);
				inputDialog.show();
				// Applied after show() because the dialog's buttons only exist once it has been
				// shown.
				setButtonTextSize(inputDialog) ;

				// Places the cursor after the prefilled text so typing appends to it.
				edittext.setSelection(edittext.getText().length());

				return true;
			}

		});

		//----

		stallSpeedPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_numbertextinput, (ViewGroup) getView(), false);

				final EditText edittext = (EditText) layout.findViewById(R.id.inputText);
				// Decimals allowed with at most four characters, enough for a value such as 49.5.
				edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });

				final int units = preferenceStore.getSpeedUnit() ;
				final String label = UnitTables.speedLabels[units] ;
				
				float speedMS = preferenceStore.getStallSpeedMpS() ;
				
				// The stored speed is clamped to 5.555556..25.000002 m/s before conversion; a
				// stored 3.0 is shown as 5.555556 converted to the current unit and printed with
				// one decimal.
				if (speedMS < 5.555556f) speedMS = 5.555556f ;
				else if (speedMS > 25.000002f) speedMS = 25.000002f ;

				// speedFromMetersPerSecond is indexed by the unit stored in preferences, so the
				// prefilled value always matches the label in the message.
				speedMS = speedMS * UnitTables.speedFromMetersPerSecond[units] ;
				edittext.setText(String.format(Locale.US, "%.1f", speedMS));
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
				AppHelpers.setDialogMessageConcat("Enter the stall speed [" , label , "]. When indicated airspeed goes below this limit, a stall alarm is triggered." , AppHelpers.setDialogView(builder, "Stall Speed" , layout , false) )
						.setPositiveButton("OK", new StallSpeedListener(SettingsFragment.this, edittext, label, units))
						.setNegativeButton("Cancel", new NoOpPrefListener(SettingsFragment.this));

				inputDialog = builder.create();
				
				adjustSoftInput(inputDialog) ;

				applyDialogStyle(inputDialog);
				inputDialog.show();
				setButtonTextSize(inputDialog) ;

				edittext.setSelection(edittext.getText().length());

				return true;
			}
	
		});

		//----

		stallPitchPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				LayoutInflater inflater = getActivity().getLayoutInflater();
				View layout = inflater.inflate(R.layout.dialog_seekbar, (ViewGroup) getActivity().findViewById(R.id.layout), false);
		
				View v1 = layout.findViewById(R.id.include1);		
				// Binds the stepper to the stored stall pitch; the checkbox starts unchecked so no
				// test sound plays until the user checks it.
				soundControl.bind(v1, "Sound", "%+.0f", 20, -100, +10, preferenceStore.getStallPitch()) ;
				soundControl.activeBox.setChecked(false);
				
				soundControl.seekBar.setVisibility(View.VISIBLE);
				soundControl.titleView.setVisibility(View.VISIBLE);
				soundControl.plusButton.setVisibility(View.VISIBLE);
				soundControl.minusButton.setVisibility(View.VISIBLE);
				soundControl.valueView.setVisibility(View.VISIBLE);
			
				// Only the status view is hidden; the checkbox stays visible because it turns the
				// sound test on.
				soundControl.statusView.setVisibility(View.GONE) ;
				soundControl.activeBox.setVisibility(View.VISIBLE) ;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
				
				// The Default button gets no listener here and is wired after show() below.
				AppHelpers.setDialogView(builder, "Pitch", layout, false)
						.setNegativeButton("Default", null)
						.setPositiveButton("OK", new ApplyIndexListener(SettingsFragment.this));
				
				AlertDialog dialog = builder.create();
				
				applyDialogStyle(dialog);
				dialog.show();
				
				Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE) ;
				// Replacing the button's click listener after show() bypasses the dialog's own
				// handler, so pressing Default does not dismiss the dialog.
				button.setOnClickListener(new ZeroOutClickListener(SettingsFragment.this));
				
				setButtonTextSize(dialog) ;
				
				return true;
			}

		});

		//----

		windHeightPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_numbertextinput, (ViewGroup) getView(), false);

				final EditText edittext = (EditText) layout.findViewById(R.id.inputText);
				// Height is entered as a whole number of up to five digits.
				edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
				edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

				final int units = preferenceStore.getHeightUnit() ;
				final String label = UnitTables.distanceLabels[units] ;

				final float heightLimitMeter = preferenceStore.getWindHeight() ;
				
				String validityText = "" ;
				// A NaN stored limit leaves the field empty instead of printing NaN.
				if (!Float.isNaN(heightLimitMeter)) validityText = String.format(Locale.US, "%.0f" , heightLimitMeter * UnitTables.distanceFromMeters[units]);
				edittext.setText(validityText);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
				AppHelpers.setDialogMessageConcat("Enter validity height limit [" , label , "] for wind estimate" , AppHelpers.setDialogView(builder, "Validity Height Limit" , layout , false) )
						.setPositiveButton("Ok", new OffsetValueListener(SettingsFragment.this, edittext, label, units))
						.setNegativeButton("Cancel", new CancelDialogListener(SettingsFragment.this));

				inputDialog = builder.create() ;

				try {
					// The soft keyboard is forced visible only on devices with no hardware keys;
					// any exception here is ignored so the dialog still opens.
					if  (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
						if (inputDialog.getWindow() != null) inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);		
					}
				}

				catch (Exception ex) {
					// ignore
				}

				applyDialogStyle(inputDialog);
				inputDialog.show();
				setButtonTextSize(inputDialog) ;

				edittext.setSelection(edittext.getText().length());

				return true;
			}
		});

		//----

		windDistancePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_numbertextinput, (ViewGroup) getView(), false);

				final EditText edittext = (EditText) layout.findViewById(R.id.inputText);
				// Unlike height, distance accepts decimals and is prefilled with one decimal
				// place.
				edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

				final int units = preferenceStore.getDistanceUnit() ;
				final String label = UnitTables.distanceLabels[units];
				
				final float distanceM = preferenceStore.getWindDistance() ;
				String validityText = "" ;
				
				// Uses the distance unit, not the height unit, although both share the
				// distanceLabels table.
				if (!Float.isNaN(distanceM)) validityText = String.format(Locale.US, "%.1f" , (distanceM * UnitTables.distanceFromMeters[units]));
				edittext.setText(validityText);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);

				AppHelpers.setDialogMessageConcat("Enter validity distance limit [" , label , "] for wind estimate" , AppHelpers.setDialogView(builder, "Validity Distance Limit" , layout , false) )
						.setPositiveButton("Ok", new DistanceInputListener(SettingsFragment.this, edittext, label, units))
						.setNegativeButton("Cancel", new DismissDialogListener(SettingsFragment.this));

				inputDialog = builder.create();
				
				adjustSoftInput(inputDialog) ;
	
				applyDialogStyle(inputDialog);
				inputDialog.show();
				setButtonTextSize(inputDialog);

				edittext.setSelection(edittext.getText().length());

				return true;
			}
		});
		
		//--------------------------------------------------
		// Setup brightness dialog
		//--------------------------------------------------

		brightControlPref.setOnPreferenceChangeListener(this);
		
		//----
		
		brightnessPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				LayoutInflater inflater = getActivity().getLayoutInflater();
				View layout = inflater.inflate(R.layout.dialog_seekbar, (ViewGroup) getActivity().findViewById(R.id.layout), false);

				ValueStepper baseView = brightnessControl ;
				
				View v1 = layout.findViewById(R.id.include1);
				// Binds the stepper to the stored brightness percent; titleView and activeBox are
				// hidden, but the box is checked so the stepper stays enabled.
				baseView.bind(v1, "Brightness", "%.0f", 9, 10, 10, preferenceStore.getBrightness()) ;				
				
				baseView.titleView.setVisibility(View.GONE) ;
				baseView.activeBox.setVisibility(View.GONE) ;
				
				baseView.activeBox.setChecked(true);
				baseView.setEnabledState(true);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
			
				// Only an OK button is given; the slider writes the system brightness as it moves,
				// so the dialog has no cancel that would undo it.
				AppHelpers.setDialogView(builder, "Brightness Preset" , layout , false)
						.setPositiveButton("OK", new PercentSliderListener(SettingsFragment.this) );
		
				brightnessDialog = builder.create();
				applyDialogStyle(brightnessDialog);
				brightnessDialog.show();
				setButtonTextSize(brightnessDialog) ;

				return true;
			}

		});
		
		//--------------------------------------------------
		// Setup misc preferences
		//--------------------------------------------------
		
		defaultPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
	
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
				// Warns that all settings will be deleted; InitSettingsClickListener runs only on
				// OK.
				AppHelpers.setDialogOptions(builder, "Restore Default Settings" , R.drawable.ic_warning_red_96, "\nAll application settings will be deleted. Are you sure?\n", false)
						.setNegativeButton("Cancel", new MainSettingsNoOpListener(SettingsFragment.this))
						.setPositiveButton("OK", new InitSettingsClickListener(SettingsFragment.this));
				
				restoreDialog = builder.create() ;
				applyDialogStyle(restoreDialog);
				restoreDialog.show();
				setButtonTextSize(restoreDialog) ;

				return true;
			}

		});
			
		
		aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(getActivity(), AboutActivity.class);
				// The About activity opens with the confirmed extra set to true.
				intent.putExtra("confirmed", true);

				startActivityForResult(intent, 10);
				return true;
			}

		});
		
		//----

		licensesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(getActivity(), InfoActivity.class);		
				startActivityForResult(intent, 11);				
				return true;
			}
		});
	
		//----

		pitotInstallPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Both install entries share installConfigDialog, which picks an overwrite or a
				// fresh install message depending on whether the file already exists.
				installConfigDialog(SettingsFragment.this, appState.getCfgDir(), "pit.db") ;
				return true ;
			}

		});

		//----

		propertiesInstallPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				installConfigDialog(SettingsFragment.this, appState.getCfgDir(), "xtv.cfg") ;
				return true ;
			}

		});
		
		//--------------------------------------------------
		// Sync list preferences
		//--------------------------------------------------
		
		autoMainTakeoffPref.setOnPreferenceChangeListener(this);
		autoBlackLandingPref.setOnPreferenceChangeListener(this);

		//--------------------------------------------------
		
		ListPreference windAgePref = (ListPreference) findPreference("pref_windAge");
		windAgePref.setOnPreferenceChangeListener(this);
		// Summaries are set once here from the current entry; afterwards onPreferenceChange keeps
		// them in step.
		windAgePref.setSummary(windAgePref.getEntry());
		
		//--------------------------------------------------
		
		ListPreference screenOrientPref = (ListPreference) findPreference("pref_screenOrient");
		screenOrientPref.setOnPreferenceChangeListener(this);
		screenOrientPref.setSummary(screenOrientPref.getEntry());

		//--------------------------------------------------
		
		ListPreference varioIntegSecPref = (ListPreference) this.findPreference("pref_varioIntegSec");
		varioIntegSecPref.setOnPreferenceChangeListener(this);
		varioIntegSecPref.setSummary(varioIntegSecPref.getEntry());
		
		//----
		
		ListPreference avgGlideWindowSecPref = (ListPreference) this.findPreference("pref_avgGlideWindowSec");
		avgGlideWindowSecPref.setOnPreferenceChangeListener(this);
		// The initial summary appends " ago" to the entry, while onPreferenceChange later writes
		// "Relative to position" before it.
		avgGlideWindowSecPref.setSummary(avgGlideWindowSecPref.getEntry() + " ago") ;
		
		//--------------------------------------------------
		// STF and glide integration preferences
		//--------------------------------------------------

		ListPreference instGlideIntegrationSecPref = (ListPreference) this.findPreference("pref_instGlideIntegrationSec");
		instGlideIntegrationSecPref.setOnPreferenceChangeListener(this);
		instGlideIntegrationSecPref.setSummary(instGlideIntegrationSecPref.getEntry());
		
		//----
		
		stfIntegrationSecPref.setOnPreferenceChangeListener(this);
		stfIntegrationSecPref.setSummary(stfIntegrationSecPref.getEntry());

		//--------------------------------------------------
		// Sync auto-switch preferences
		//--------------------------------------------------

		autoBlackSwitchPref.setOnPreferenceChangeListener(this);
		autoBlackSwitchPref.setSummary(autoBlackSwitchPref.getEntry());

		autoBlackSecPref.setOnPreferenceChangeListener(this);
		autoBlackSecPref.setSummary(autoBlackSecPref.getEntry());

		autoMainSwitchPref.setOnPreferenceChangeListener(this);
		autoMainSwitchPref.setSummary(autoMainSwitchPref.getEntry());

		autoMainSecPref.setOnPreferenceChangeListener(this);
		autoMainSecPref.setSummary(autoMainSecPref.getEntry());
		
		//--------------------------------------------------
		// Sync ux and options
		//--------------------------------------------------
		
		smartClicksPref.setOnPreferenceChangeListener(this);
		smartClicksPref.setSummary(smartClicksPref.getEntry());
		
		//----
		
		smartMenuPref.setOnPreferenceChangeListener(this);
		smartMenuPref.setSummary(smartMenuPref.getEntry());
		
		//----
		
		stallWaitMsPref.setOnPreferenceChangeListener(this);
		stallWaitMsPref.setSummary(stallWaitMsPref.getEntry());
		
		//--------------------------------------------------
		// Sync unit list preferences
		//--------------------------------------------------
		
		ListPreference heightUnitPref = (ListPreference) findPreference("pref_heightUnit");
		heightUnitPref.setOnPreferenceChangeListener(this);
		// Unit summaries come from the label tables indexed by the stored unit, not from the list
		// entries, so they match the labels used in the other summaries.
		heightUnitPref.setSummary(UnitTables.distanceLabels[preferenceStore.getHeightUnit()]);

		ListPreference distanceUnitPref = (ListPreference) findPreference("pref_distanceUnit");
		distanceUnitPref.setOnPreferenceChangeListener(this);
		distanceUnitPref.setSummary(UnitTables.distanceLabels[preferenceStore.getDistanceUnit()]);
		
		ListPreference speedUnitPref = (ListPreference) findPreference("pref_speedUnit");
		speedUnitPref.setOnPreferenceChangeListener(this);
		speedUnitPref.setSummary(UnitTables.speedLabels[preferenceStore.getSpeedUnit()]);

		ListPreference liftUnitPref = (ListPreference) findPreference("pref_liftUnit");
		liftUnitPref.setOnPreferenceChangeListener(this);
		liftUnitPref.setSummary(UnitTables.speedLabels[preferenceStore.getLiftUnit()]);

		ListPreference pressureUnitPref = (ListPreference) findPreference("pref_pressureUnit");
		pressureUnitPref.setOnPreferenceChangeListener(this);
		pressureUnitPref.setSummary(UnitTables.pressureLabels[preferenceStore.getPressureUnit()]);

		ListPreference tempUnitPref = (ListPreference) findPreference("pref_temperatureUnit");
		tempUnitPref.setOnPreferenceChangeListener(this);
		tempUnitPref.setSummary(UnitTables.temperatureLabels[preferenceStore.getTemperatureUnit()]);
				
		ListPreference massUnitPref = (ListPreference) findPreference("pref_weightUnit");
		massUnitPref.setOnPreferenceChangeListener(this);
		massUnitPref.setSummary(UnitTables.massLabels[preferenceStore.getWeightUnit()]);
		
		//--------------------------------------------------
		// Dev
		//--------------------------------------------------

		if (!AppState.recording) {
			// Install and developer entries are kept only while the static AppState.recording flag
			// is set.
			removePreferenceSafely(pitotInstallPref);
			removePreferenceSafely(propertiesInstallPref);
			removePreferenceSafely(findPreference("pref_catDeveloper"));
		}

		//--------------------------------------------------
		// Init state summaries
		//--------------------------------------------------

		updateSpeedSummaries() ;
		updateWeightSummary() ;
		updatePolarSummary() ;
		
		if (!preferenceStore.isEnableAirSpeed()) {
			removePreferenceSafely(stfIntegrationSecPref);
			removePreferenceSafely(polarCurvePref);
			removePreferenceSafely(enableStallPref);
			removePreferenceSafely(stallSpeedPref);
			removePreferenceSafely(stallWaitMsPref);
			removePreferenceSafely(stallPitchPref);
			removePreferenceSafely(weightPref);

			// The entries above are removed first, then the whole airfoil category if it is
			// present.
			PreferenceScreen preferenceScreen = this.getPreferenceScreen();		
			Preference airfoilCat = findPreference("pref_catAirfoil");
			if (airfoilCat != null) preferenceScreen.removePreference(airfoilCat);				
		}

		//--------------------------------------------------
		// Listeners
		//--------------------------------------------------
		
		preferenceStore.addListener(this) ;
		// After this, onMessage and onStateChanged can fire; every field they use has been
		// assigned by this point.
		appState.addListener(this) ;
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Destroy components
	//------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		
		// Clears the speed listener that onServiceConnected registered, so the service stops
		// delivering to a destroyed fragment.
		if (service != null) service.setSpeedListener(null) ;

		// Stops any pending delayed task from the stall pitch stepper before the fragment goes
		// away.
		timer.cancel() ;

		super.onDestroy() ;
	}

	//------------------------------------------------------------------------------------------------------------------------
	// On preference change
	//------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object localVal) {
		
		// Each unit key parses the new value as an index into its label table; for example "2"
		// shows speedLabels[2]. Returning true at the end lets the framework persist the value.
		if (preference.getKey().equals("pref_speedUnit")) { 
			String value = (String) localVal ;
			((ListPreference)preference).setValue(value);
			preference.setSummary(UnitTables.speedLabels[Integer.parseInt(value)]);
		}
		
		else if (preference.getKey().equals("pref_distanceUnit")) {  
			String value = (String) localVal ;
			((ListPreference)preference).setValue(value);
			preference.setSummary(UnitTables.distanceLabels[Integer.parseInt(value)]);
		}

		else if (preference.getKey().equals("pref_heightUnit")) {  
			String value = (String) localVal ;
			((ListPreference)preference).setValue(value);
			preference.setSummary(UnitTables.distanceLabels[Integer.parseInt(value)]);
		}
		
		else if (preference.getKey().equals("pref_liftUnit")) {  
			String value = (String) localVal ;
			((ListPreference)preference).setValue(value);
			preference.setSummary(UnitTables.speedLabels[Integer.parseInt(value)]);
		}

		else if (preference.getKey().equals("pref_pressureUnit")) {  
			String value = (String) localVal ;
			((ListPreference)preference).setValue(value);
			preference.setSummary(UnitTables.pressureLabels[Integer.parseInt(value)]);
		}
		
		else if (preference.getKey().equals("pref_temperatureUnit")) {  
			String value = (String) localVal ;
			((ListPreference)preference).setValue(value);
			preference.setSummary(UnitTables.temperatureLabels[Integer.parseInt(value)]);
		}
		
		else if (preference.getKey().equals("pref_weightUnit")) {  
			String value = (String) localVal ;
			((ListPreference)preference).setValue(value);
			preference.setSummary(UnitTables.massLabels[Integer.parseInt(value)]);
		}
		
		//----

		else if (preference.getKey().equals("pref_avgGlideWindowSec")) {  
			String value = (String) localVal ;
			ListPreference listPref = (ListPreference)preference ;

			listPref.setValue(value) ;
			preference.setSummary("Relative to position " + listPref.getEntry() + " ago") ;
		}

		//----

		else if (preference.getKey().equals("pref_autoMainSwitch")) {
			// Without the overlay permission the change is refused with false, the old value stays
			// stored and the permission dialog is shown instead.
			if (canDrawOverlays()) { 
				String value = (String)localVal ;
				ListPreference listPreference = (ListPreference)preference ;
				listPreference.setValue(value);
				preference.setSummary(listPreference.getEntry());	
			}		
			else {
				showOverlayPermissionDialog();
				return false ;
			}
		}
		
		else if (preference.getKey().equals("pref_autoBlackSwitch")) {			
			if (canDrawOverlays()) { 
				String value = (String)localVal ;
				ListPreference listPreference = (ListPreference)preference ;
				listPreference.setValue(value);
				preference.setSummary(listPreference.getEntry());	
			}		
			else {
				showOverlayPermissionDialog(); 
				return false ;
			}
		}

		//----
		
		else if (preference.getKey().equals("pref_brightControl")) {

			boolean value = (Boolean)localVal ;		
			if (value) {
				// On API 23 and later the switch can only turn on once the app may write system
				// settings; on older versions this check is skipped and the change is accepted.
				if ((Build.VERSION.SDK_INT >= 23) ? !Settings.System.canWrite(getActivity()) : false) {

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
					
					AppHelpers.setDialogOptions(builder, "Permission Needed" ,  R.drawable.ic_2gears_96, "\nTo use the brighness lock, please grant the related system settings permission.\n", false)
							.setPositiveButton("OK", new WriteSettingsPermissionListener(this));

					AlertDialog dialog = builder.create();
					applyDialogStyle(dialog);
					dialog.show();				
					setButtonTextSize(dialog) ;		
					
					// Returning false keeps the switch off while the user is sent to grant the
					// permission.
					return false ;
				}

				else return true ;
			}
			
			else return true ;
		}
		
		//----

		else if (preference.getKey().equals("pref_autoMainTakeoff")) {
			// Turning the checkbox off is always allowed; turning it on needs the overlay
			// permission.
			if (!(Boolean)localVal || canDrawOverlays()) return true ;
			else {
				showOverlayPermissionDialog(); 
				return false ;
			}
		}
		
		else if (preference.getKey().equals("pref_autoBlackLanding")) {
			if (!(Boolean)localVal || canDrawOverlays()) return true ;
			else {
				showOverlayPermissionDialog(); 
				return false ;
			}	
		}
		
		//----

		else if (preference instanceof ListPreference) {
			// Fallback for every other list, such as wind age, screen orientation and the
			// integration times: it stores the value and shows the chosen entry as summary.
			String value = (String)localVal ;
			ListPreference listPreference = (ListPreference)preference ;
			listPreference.setValue(value);
			preference.setSummary(listPreference.getEntry());	
		}

		//----
				
		return true ;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Overrides
	//------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onResume() {
		
		// Runs on every return to the screen, so state changed in other activities, such as
		// granted permissions, is reflected here.
		super.onResume() ;
		
		updateWindHeightSummary();
		updateWindDistanceSummary();
		
		updateManageFilesState() ;
		updateAutoSwitchState() ;
		// Reapplies or restores the system brightness, since the write settings permission may
		// have changed while the screen was away.
		updateBrightnessState() ;

		int percent = preferenceStore.getBrightness();		
		// Summary is the stored percent with a percent sign, for example "60%".
		brightnessPref.setSummary(AppHelpers.newBuilderWith("").append(percent).append("%").toString()) ;
	}
		
	//------------------------------------------------------------------------------------------------------------------------
	// Variometer state listener overrides
	//------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onStateChanged(int event) {
		
		// Only replay, recording and flying changes matter here, since they gate file management
		// and weight editing.
		if (event == AppState.REPLAY_FILE_CHANGED || event == AppState.RECORDING_CHANGED || event == AppState.FLYING_CHANGED) {
			updateManageFilesState() ;
			updateWeightSummary() ;
		}		
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Service listener overrides
	//------------------------------------------------------------------------------------------------------------------------
		
	// Set reference on connected
	
	@Override
	public void onServiceConnected(MainService service) {
		// Registers this fragment with the service once connected; onDestroy removes it again.
		if (service != null) service.setSpeedListener(this) ;
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Preference listener overrides
	//------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onMessage(final String key) {
		
		// Called after a stored preference changes. The branches form one else-if chain, so each
		// key triggers at most one branch, while the last if block stands apart and runs as well.
		if (key.equals("pref_heightUnit") || key.equals("pref_distanceUnit")) {
			updateWindHeightSummary() ;
			updateWindDistanceSummary() ;
		}
		
		else if (key.equals("pref_windHeight")) updateWindHeightSummary() ;
		else if (key.equals("pref_windDistance")) updateWindDistanceSummary() ;

		//----
				
		else if (key.equals("pref_smartMenu")) { }
		
		else if (key.equals("pref_autoMainSwitch") || key.equals("pref_autoBlackSwitch")) {
			updateAutoSwitchState() ;
		}
		
		else if (key.equals("pref_brightControl")) updateBrightnessState() ;
		
		else if (key.equals("pref_screenOrient")) getActivity().finish() ;

		//----
		
		else if (key.equals("pref_flightMassKg")) {
			// Weight and polar summaries depend on each other's inputs, so a change to either
			// stored value refreshes both.
			updateWeightSummary() ;
			updatePolarSummary() ;
		}
		
		else if (key.equals("pref_polarData")) {
			updatePolarSummary() ;
			updateWeightSummary() ;
		}
		
		//----
		
		else if (key.equals("pref_enableAirSpeed")) {
			updateSpeedSummaries() ;
			updateWeightSummary() ;
			updatePolarSummary() ;
		}
		
		else if (key.equals("pref_pressureUnit")) {
			updatePolarSummary() ;
		}

		else if (key.equals("pref_weightUnit")) {
			updateWeightSummary() ;
		}
		
		else if (key.equals("pref_liftUnit")) {
			updatePolarSummary() ;
		}

		//----
		
		else if (key.equals("pref_speedUnit")) {
			updateSpeedSummaries() ;
			updatePolarSummary() ;
		}
		
		//----

		if (key.equals("pref_enableExternal") || key.equals("pref_enableCftEstimator") || key.equals("pref_speedSensorType")
				|| key.equals("pref_stallSpeedMpS") || key.equals("pref_stallPitch")) {
			updateSpeedSummaries() ;
		}
	}

	/**
	 * Samples may arrive off the UI thread, so the preference update is posted with runOnUiThread;
	 * a detached fragment has no activity and the sample is dropped.
	 */
	@Override
	public void onRecord(final FlightSample sample) {

		Activity activity = getActivity() ;
		if (activity == null) return ;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Re-checked inside the Runnable because the fragment may have changed state
					// between posting and running.
					if (isUsable()) {
						latestPressure = sample.pressure ;
						latestPolarScale = sample.densityFactor ;
						// Each usable sample recomputes the whole polar summary with the new
						// pressure and scale.
						updatePolarSummary() ;
					}
				}
				catch (Exception ex) {
					int code = ERROR_CODE ;
				}
			}
		});
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// On activity result
	//------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Codes 100 and 101 are left out; any other request that comes back cancelled finishes the
		// host activity with RESULT_CANCELED.
		if (requestCode != 101 && requestCode != 100) {
			if (resultCode == Activity.RESULT_CANCELED) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		}
	}	
		
	//------------------------------------------------------------------------------------------------------------------------
	// Update option summaries
	//------------------------------------------------------------------------------------------------------------------------
	
	public final void updateWeightSummary() {
		
		// Returns early when airspeed is disabled, as onCreate removes the weight entry in that
		// case.
		if (!preferenceStore.isEnableAirSpeed()) return ;
		
		// The replay file and polar data are treated as empty strings when absent, so isEmpty
		// checks for their presence.
		boolean hasReplay = !appState.getReplayFile().isEmpty() ;
		boolean hasPolar = !preferenceStore.getPolarData().isEmpty() ;

		// Weight is editable only with polar data and no replay file loaded, but the summary is
		// updated either way.
		weightPref.setEnabled(!hasReplay && hasPolar) ;

		int massUnits = preferenceStore.getWeightUnit() ;
		String label = UnitTables.massLabels[massUnits] ;
		float mass = preferenceStore.getFlightMassKg() ;

		mass = mass * UnitTables.massFromKg[massUnits] ;		
		// Shown rounded in the current unit, for example 95 kg is printed as "95 kg" when
		// massFromKg for that unit is 1.
		weightPref.setSummary(String.format(Locale.US, "%.0f %s", mass, label));
	}
	
	//----
	
	public final void updatePolarSummary() {
		
		if (!preferenceStore.isEnableAirSpeed()) return ;
		
		boolean hasReplay = !appState.getReplayFile().isEmpty() ;	
		// Polar selection is blocked while a replay file is loaded.
		polarCurvePref.setEnabled(!hasReplay) ;

		final float massKg = preferenceStore.getFlightMassKg() ;				

		final BallisticProfile profile = BallisticProfile.parse(preferenceStore.getPolarData()) ;
		// A null solver means the stored polar data did not yield settings, and the summary shows
		// an orange "Not configured".
		final BallisticSolver settings = BallisticSolver.create(profile, massKg) ;
		
		if (settings == null) polarCurvePref.setSummary(VarioUtils.orangeHtml("Not configured")) ;
		else {			
		
			final int speedUnits = preferenceStore.getSpeedUnit() ;
			final int liftUnits = preferenceStore.getLiftUnit() ;			
			final int pressureUnits = preferenceStore.getPressureUnit() ;			
			final int massUnits = preferenceStore.getWeightUnit() ;
			
			final String speedLabel = UnitTables.speedLabels[speedUnits] ;
			final String liftLabel = UnitTables.speedLabels[liftUnits] ;
			final String pressureLabel = UnitTables.pressureLabels[pressureUnits] ;
			final String massUnitLabel = UnitTables.massLabels[massUnits] ;
			
			String conditionText = "" ;
			
			// Both sample values must be known to apply live conditions; otherwise scale 1.0 is
			// used and the text says MSL.
			if (!(Float.isNaN(latestPolarScale) || Float.isNaN(latestPressure))) {

				settings.setScale(latestPolarScale) ;
				
				conditionText = String.format(Locale.US, "%s @ %.0f %s, %.0f %s", profile.name.toUpperCase(Locale.US) ,
						latestPressure * UnitTables.pressureFromHpa[pressureUnits], pressureLabel ,
						massKg * UnitTables.massFromKg[massUnits], massUnitLabel) ;
			}
			
			else {

				settings.setScale(1.0d) ;
				
				conditionText = String.format(Locale.US, "%s @ MSL, %.0f %s", profile.name.toUpperCase(Locale.US) ,
						massKg * UnitTables.massFromKg[massUnits], massUnitLabel) ;
			}

			//----

			double bestTasMps = Math.sqrt(settings.offsetTerm / settings.dragTerm) ;
			double bestTas = bestTasMps * UnitTables.speedFromMetersPerSecond[speedUnits] ;
			
			// The polynomial is evaluated at the best glide speed; continuing the example with
			// linearTerm 0.13 gives 2.6 - 2.0 - 2.0 = -1.4 m/s before unit conversion.
			double bestSink = bestTasMps * settings.linearTerm + settings.dragTerm * bestTasMps * bestTasMps + settings.offsetTerm ;
			bestSink = bestSink * UnitTables.speedFromMetersPerSecond[liftUnits] ;
			
			// Glide ratio is speed over sink, both in m/s, before any conversion; the example
			// gives 20 / -1.4, about -14.3.
			double bestGlide = bestTasMps / (bestTasMps * settings.linearTerm + settings.dragTerm * bestTasMps * bestTasMps + settings.offsetTerm) ;

			// Minimum sink speed and sink are taken directly from vertexTerm and interceptTerm
			// rather than evaluated from the polynomial.
			double minSinkTas = settings.vertexTerm * UnitTables.speedFromMetersPerSecond[speedUnits] ;
			double minSink = settings.interceptTerm * UnitTables.speedFromMetersPerSecond[liftUnits] ;
			
			double minSinkGlide = settings.vertexTerm / settings.interceptTerm ;

			//----

			String bestSpeedText = String.format(Locale.US, "Best L/D  TAS %.1f %s,  %.1f %s,  L/D %.1f", bestTas, speedLabel, -bestSink, liftLabel, -bestGlide);
			String minSinkText = String.format(Locale.US, "Min Sink  TAS %.1f %s,  %.1f %s,  L/D %.1f", minSinkTas, speedLabel, -minSink, liftLabel, -minSinkGlide);
			
			// Three lines in the summary: conditions, best L/D, min sink.
			polarCurvePref.setSummary(conditionText + "\n" + bestSpeedText + "\n" + minSinkText) ;
		}
	}
	
	//----	
	
	public final void updateSpeedSummaries() {
		
		// Same early return as the other airspeed summaries, since the stall entries are removed
		// when airspeed is disabled.
		if (!preferenceStore.isEnableAirSpeed()) return ;
		
		//----

		float stallMS = preferenceStore.getStallSpeedMpS() ;
		
		final int speedUnits = preferenceStore.getSpeedUnit() ;
		final String label = UnitTables.speedLabels[speedUnits] ;
		
		// Stored in m/s and converted for display only; nothing is written back.
		stallMS = stallMS * UnitTables.speedFromMetersPerSecond[speedUnits] ;		
		stallSpeedPref.setSummary(String.format(Locale.US, "%.1f %s IAS", stallMS, label));		
		
		//---- 
		
		int stallPitch = preferenceStore.getStallPitch() ;	
		
		// Sign is written with spaces around it: +5 gives " + 5", 0 gives " 0" and -3 gives " -
		// 3".
		if (stallPitch > 0) stallPitchPref.setSummary(AppHelpers.newBuilderWith(" + ").append(stallPitch).toString()) ;	
		else if (stallPitch == 0) stallPitchPref.setSummary(" 0") ;	
		else stallPitchPref.setSummary(AppHelpers.newBuilderWith(" - ").append(-stallPitch).toString()) ;
	}
	
	//----
	
	public final void updateAutoSwitchState() {
		
		// Each delay list is enabled only when its switch is non-zero and overlays are allowed, so
		// a revoked permission greys it out on the next refresh.
		if (preferenceStore.getAutoMainSwitch() != 0 && canDrawOverlays()) autoMainSecPref.setEnabled(true);
		else autoMainSecPref.setEnabled(false);
		
		if (preferenceStore.getAutoBlackSwitch() != 0 && canDrawOverlays()) autoBlackSecPref.setEnabled(true);
		else autoBlackSecPref.setEnabled(false);
	}
	
	//----
	
	public final void updateBrightnessState() {

		// On API levels below 23 writing is assumed allowed; otherwise both the stored switch and
		// the live permission must hold before the preset is applied.
		if (preferenceStore.isBrightControl() && (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(getActivity()) : true)) {
			screenBrightnessControl(true) ;
		}
		
		else screenBrightnessControl(false) ;
	}
	
	//----
	
	public final void updateManageFilesState() {
		
		boolean recording = appState.isRecordingActive() ;
		boolean hasReplay = !appState.getReplayFile().isEmpty() ;
		boolean flying = appState.isFlying() ;

		// File management is enabled only when not recording, no replay file is loaded and
		// not flying. Otherwise it is disabled with a grey tint.
		if (!recording && !hasReplay && !flying) {
			manageFilesPref.setEnabled(true);
			// The enabled state uses the plain icon and the disabled state a grey tinted copy.
			setPreferenceIcon(manageFilesPref , R.drawable.ic_swissknife_96) ;
		}
		
		else {
			manageFilesPref.setEnabled(false);
			setPreferenceIconTint(manageFilesPref , R.drawable.ic_swissknife_96 , 0xFF555555) ;
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Stall pitch controls
	//------------------------------------------------------------------------------------------------------------------------
	
	public class SoundControl extends ValueStepper {
		
		//------------------------------------------------------------------------------------------------------------------------
		
		@Override
		public void onValueChanged(final SeekBar seekbar, int progress, boolean isUser) {
			// Every move of the stepper writes the rounded value straight to the store, which then
			// reaches onMessage and refreshes the pitch summary.
			preferenceStore.setStallPitch(getRoundedValue());
		}
		
		//----
		
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// Unchecking returns to sound test mode 0 immediately.
			if (!checked) appState.setSoundTestMode(0);
		}
		
		//----
		
		@Override
		public void onClick(View view) {
			
			// Plus and minus switch to sound test mode 1 only while the box is checked.
			if ((view == plusButton || view == minusButton) && isChecked()) {
				// The Timer is cancelled, purged and replaced because a cancelled Timer throws on
				// schedule; the new task runs after 500 ms with the fragment as owner.
				appState.setSoundTestMode(1);
				timer.cancel(); timer.purge(); timer = new Timer() ;				
				timer.schedule(new OwnerTimerTask(SettingsFragment.this), 500);				
			}
			
			// The base class handles the actual step after the sound test mode is set.
			super.onClick(view);
		}
		
		//----
		
		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
			// Dragging the bar turns on the sound test only while the box is checked.
			if (isChecked()) appState.setSoundTestMode(1);	
		}
		
		//----
		
		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
			// Releasing the seek bar always returns to sound test mode 0, checked or not.
			appState.setSoundTestMode(0);	
		}

		//----

		@Override
		public void setEnabledState(boolean enabled) {			
			// Ignores the argument and always enables the controls.
			super.setEnabledState(true) ;
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Controls
	//------------------------------------------------------------------------------------------------------------------------
	
	public final void updateWindHeightSummary() {
		
			// NaN is not filtered here, unlike in the dialog, so a NaN limit is formatted as is.
			float heightLimitMeter = preferenceStore.getWindHeight() ;
			int heightUnits = preferenceStore.getHeightUnit() ;
			
			String heightLabel = UnitTables.distanceLabels[heightUnits] ;

			heightLimitMeter = heightLimitMeter * UnitTables.distanceFromMeters[heightUnits] ;
			// Rounded to whole units, for example 1500 m shown as "1500 m" when the factor is 1.
			windHeightPref.setSummary(String.format(Locale.US, "%.0f %s", heightLimitMeter, heightLabel));
	}

	//----
	
	public final void updateWindDistanceSummary() {

		float distanceM = preferenceStore.getWindDistance();			
		int distanceUnits = preferenceStore.getDistanceUnit();

		String distanceLabel = UnitTables.distanceLabels[distanceUnits];
		// The cast is a no-op on a float value; the conversion below uses the distance unit and
		// prints one decimal.
		float distanceUnit = (float) distanceM;

		distanceUnit = distanceUnit * UnitTables.distanceFromMeters[distanceUnits];
		windDistancePref.setSummary(String.format(Locale.US, "%.1f %s", distanceUnit, distanceLabel));
	}
	
	//----
	
	// Saves the system brightness and applies the preset when enabled, restores the saved values otherwise
	public final void screenBrightnessControl(boolean enable) {
        
        // Both values are always assigned in one of the two branches before the single write at
        // the end.
        int brightness ;
        int mode ;

        if (enable) {

        	// The current system mode and level are copied into appState under its lock before
        	// the preset overrides them. The defaults (automatic, 128) apply only when the system
        	// has no value. Nothing is copied when the system already holds the preset.
        	int savedMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) ;
        	int savedBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) ;
        	
        	// Percent to the 0..255 system scale with integer division: 60% gives 15300 / 100 =
        	// 153, and 50% gives 127.
        	brightness = preferenceStore.getBrightness() * 255 / 100 ;	
        	mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL ;
        	
        	// Example: if the system is in manual mode at level 153 and the preset is 60%, the
        	// condition is false and the earlier saved values remain in appState.
        	if (savedMode != mode || savedBrightness != brightness) {
        		synchronized (appState.brightnessLock) {
        			appState.savedBrightnessMode = savedMode ;
        		}
        		synchronized (appState.brightnessLock) {
        			appState.savedBrightness = savedBrightness ;
        		}
        	}
        }
        
        else {
        	synchronized (appState.brightnessLock) {
        		// Disabling restores whatever the last enable saved, read under the same lock the
        		// enable path writes with.
        		brightness = appState.savedBrightness ;
        	}
        	synchronized (appState.brightnessLock) {
        		mode = appState.savedBrightnessMode ;
        	}
        }
        
        // Both branches end in the same write, which ignores failures such as a missing
        // permission.
        writeScreenBrightness(brightness, mode) ;
	}
	
	//----
	
	public final void showOverlayPermissionDialog() {
		
		// Shown whenever an overlay gated change is refused; OK opens the system overlay settings
		// page for this package.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);			
		AppHelpers.setDialogOptions(builder, "Permission Needed" ,  R.drawable.ic_2gears_96, "\nPlease grant the overlay permission. This is required for the smart screen switching (main screen, screen saver, companion app).\n", false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The settings page exists only from API 23; on older versions OK just closes the
				// dialog.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					
					try {				
						// Request code 100 is excluded in onActivityResult, so backing out of the
						// permission page does not finish this screen.
						startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,  Uri.parse("package:" + getActivity().getPackageName())), 100) ;	    				
					}	
					catch (ActivityNotFoundException e) {
						// A device without that settings page gets a short alert instead of a
						// crash.
						ToastQueue.showAlert(getActivity(), false, Toast.LENGTH_SHORT, "Failed to launch overlay permissions activity") ;     										
					}
				}
			}
		});

		AlertDialog dialog = builder.create();
		applyDialogStyle(dialog);
		dialog.show();				
		setButtonTextSize(dialog) ;		
	}

	//----

	public static void installConfigDialog(SettingsFragment fragment, File dir, String fileName) {

		// Static so it can take any fragment; it fills the fragment's installDialog field and
		// calls its styling helpers.
		int iconId ;
		String message ;
		String title ;

		// The dialog text and icon depend on whether the target file already exists; the positive
		// listener gets the same name and folder either way.
		if (new File(dir, fileName).exists()) {
			iconId = R.drawable.ic_warning_red_96 ;
			message = AppHelpers.newBuilderWith("\nConfirm to install ").append(dir.getName()).append("/").append(fileName)
					.append(".\n\nA file with similar or identical name already exists. Are you sure?\n").toString() ;
			title = "Overwrite Configuration" ;
		}

		else {
			iconId = R.drawable.ic_admin_setting_96 ;
			message = AppHelpers.newBuilderWith("\nConfirm to install ").append(dir.getName()).append("/").append(fileName).append("\n")
					.toString() ;
			title = "Install Default Configuration" ;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), 0);
		AppHelpers.setDialogOptions(builder, title, iconId, message, false)
				.setNegativeButton("Cancel", new CancelDialogListener3(fragment))
				.setPositiveButton("OK", new FileShareClickListener(fragment, fileName, dir));

		fragment.installDialog = builder.create() ;
		fragment.applyDialogStyle(fragment.installDialog);
		fragment.installDialog.show();
		fragment.setButtonTextSize(fragment.installDialog) ;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Brightness controls
	//------------------------------------------------------------------------------------------------------------------------
	
	public class BrightnessControl extends ValueStepper {
		
		//------------------------------------------------------------------------------------------------------------------------
		
		@Override
		public void onValueChanged(final SeekBar seekbar, int progress, boolean isUser) {
			// Each move writes the preset at once: a rounded 80 becomes 20400 / 100 = 204 in
			// manual mode, so the screen previews it before OK is pressed.
			int percent = getRoundedValue();
			int brightness = percent * 255 / 100 ;	
			writeScreenBrightness(brightness, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
		
		//----
		
		@Override
		public void onClick(View view) {
			// After the base step the box is re-checked and the controls enabled again, so a press
			// can never leave the stepper disabled.
			super.onClick(view) ;

			activeBox.setChecked(true);				
			setEnabledState(true);
		}
	}
	
	//----
	
	public final void writeScreenBrightness(int value, int mode) {
		// Level and mode are written in that order; any exception, such as a missing write
		// permission, is ignored and the system settings keep their previous values.
		try {
			  Settings.System.putInt(contentResolver,Settings.System.SCREEN_BRIGHTNESS, value);
			  Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		} catch (Exception ex) {
			// ignore write error
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
}
