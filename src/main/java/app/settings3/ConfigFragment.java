/*
 * Builds the configuration preference screen and keeps each entry's enabled state, title, summary
 * and icon in step with the stored preferences, the shared app state, the device's hardware and
 * live sensor samples. onCreate reads the hardware flags, looks up every preference, wires click
 * and change listeners, runs the update methods once, removes entries the hardware cannot use, and
 * only then registers with the preference store and app state. Later refreshes arrive through
 * onMessage for preference keys, onStateChanged and onItemAdded/onItemRemoved for app-state
 * events, a Bluetooth adapter broadcast receiver, and onRecord samples applied on the UI thread.
 * Most update methods derive their result only from current stored state, so they can run in any
 * order and repeatedly.
 */
package app.settings3;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.preferences.IconPreference;
import com.rennevik.totalvario.ui.AppSelectActivity;
import com.rennevik.totalvario.ui.BleDeviceActivity;
import com.rennevik.totalvario.ui.BlueflyConfigActivity;
import com.rennevik.totalvario.ui.BluetoothDebugActivity;
import com.rennevik.totalvario.ui.BluetoothDeviceActivity;
import com.rennevik.totalvario.ui.PitotCompActivity;
import com.rennevik.totalvario.ui.TuneVarioActivity;
import com.rennevik.totalvario.ui.VaneWheelActivity;

import app.util.AppHelpers;
import app.settings.DeviceTypes;
import app.ballistics.FlightSample;
import app.settings2.AppState;
import app.settings2.DeviceCapabilities;
import app.sensor.BatteryMonitor;
import app.math.UnitTables;
import app.math.VarioUtils;
import c.b.a.callback.RecordListener;
import app.geometry.AngleMath;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.deacbwing.totalvario.beta.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Preference screen that listens to its own preference changes and to the callbacks it overrides
 * (onMessage, onStateChanged, onItemAdded, onItemRemoved, onRecord, onServiceConnected). The
 * preference fields below stay null until onCreate assigns them, and the update methods
 * dereference them without null checks. Only updateTempOffsetSummary guards its field, so any new
 * caller must run after onCreate's lookups.
 */
public class ConfigFragment extends BaseSettingsFragment implements Preference.OnPreferenceChangeListener, RecordListener {
    public ListPreference operationModePref = null;
    public CheckBoxPreference cftEstimatorPref = null;
    public Preference tuneInternalPref = null;
    public SwitchPreference enableInternalPref = null;
    public Preference tuneExternalPref = null;
    public Preference blueDeviceSelectPref = null;
    public Preference bluetoothModePref = null;
    public SwitchPreference buzzerSoundPref = null;
    public Preference blueflyParametersPref = null;
    public Preference blueflyPodPref = null;
    public Preference blueflySoundPref = null;
    public Preference blueflyConfigurePref = null;
    public SwitchPreference enableExternalPref = null;
    public Preference debugExternalPref = null;
    public CheckBoxPreference forceBluetoothPref = null;
    public SwitchPreference enableAirSpeedPref = null;
    public ListPreference speedSensorTypePref = null;
    public Preference calibPresetPref = null;
    public CheckBoxPreference calibActivePref = null;
    public ListPreference preferredTempSensorPref = null;
    /**
     * Installed on blueflyConfigurePref by updateBluetoothSummaries only in its BLE branch for
     * device types 6 and 7. The type is read again at click time, so a click that arrives after
     * the type has changed opens nothing and just returns true.
     */
    public final Preference.OnPreferenceClickListener xctOptionsClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            int deviceType = ConfigFragment.this.appState.getDeviceType();
            // XCTracer device types
            if (deviceType == 6 || deviceType == 7) {
                ConfigFragment fragment = ConfigFragment.this;
                // Inflated against the activity's layout container so layout parameters resolve,
                // but with attachToRoot false, because the dialog becomes the view's parent
                // through setView.
                View view = fragment.getActivity().getLayoutInflater()
                        .inflate(R.layout.dialog_xctoptions,
                        (ViewGroup) fragment.getActivity().findViewById(R.id.layout), false);
                NumberPicker picker = (NumberPicker) view.findViewById(R.id.integrator);
                // The picker offers integration windows 1 to 6 without wrapping, so scrolling
                // stops at either end instead of jumping from 6 back to 1.
                picker.setWrapSelectorWheel(false);
                picker.setMinValue(1);
                picker.setMaxValue(6);
                picker.setValue(fragment.preferenceStore.getXctIntegrationWindow());
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), 0);
                builder.setView(view).setTitle("XCTracer Options").setCancelable(true)
                        .setPositiveButton("OK", new NumberPickerConfirmListener(fragment, picker))
                        .setNegativeButton("Cancel", new EmptyClickListener(fragment));
                AlertDialog dialog = builder.create();
                // Styling is applied before show(), and the button text size after it, because an
                // AlertDialog creates its buttons only when it is first shown. The other dialogs
                // here use the same order.
                fragment.applyDialogStyle(dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                fragment.setButtonTextSize(dialog);
            }
            // Returning true marks the click as handled even when the device type did not match
            // and no dialog appeared.
            return true;
        }
    };
    public Preference setPitotCompPref = null;
    public Preference checkVaneWheelPref = null;
    public IconPreference companionPref = null;
    public CheckBoxPreference showCompanionPref = null;
    public CheckBoxPreference launchParallelPref = null;
    public CheckBoxPreference followXcsoarPref = null;
    public CheckBoxPreference autoTerminatePref = null;
    public SwitchPreference enableXcsoarPref = null;
    public CheckBoxPreference isSendGpsPref = null;
    public CheckBoxPreference useExternalGpsPref = null;
    public CheckBoxPreference playToXcsoarPref = null;
    /**
     * The has* flags are set once in onCreate from the device capabilities and never change
     * afterwards. hasAirspeedSensor comes from the microphone check, because the vane wheel sensor
     * reads the analog microphone input.
     */
    public boolean hasBluetooth = false;
    public boolean hasAirspeedSensor = false;
    public boolean hasInternalSensor = false;
    public boolean hasBuiltInTemp = false;
    public boolean hasBatteryTemp = false;
    /**
     * tempC, altitude and sensorCalibration stay NaN until applyFlightSample copies in the first
     * sample. updateTempOffsetSummary shows "no data", "Error" or "(no altitude)" while they are
     * NaN.
     */
    public float tempC = Float.NaN;
    public float altitude = Float.NaN;
    public float sensorCalibration = Float.NaN;
    /**
     * calibrationKnown is false while the sample's calibration is NaN. calibrationValid mirrors
     * the sample's readiness flag. The calibration summary appears only when both are true.
     */
    public boolean calibrationKnown = false;
    public boolean calibrationValid = false;
    /**
     * Holds whichever of the calibration or temperature-offset dialogs was opened last. Each new
     * dialog replaces the reference.
     */
    public AlertDialog calibrationDialog = null;
    public CheckBoxPreference pitotAutozeroPref = null;
    /**
     * Set on blueflyConfigurePref by updateBluetoothSummaries when isSensorSupported holds and the
     * mode is not BLE. A click rechecks that condition and then asks for confirmation through
     * showBlueflyConfigDialog. If the condition no longer holds, the click is consumed and nothing
     * opens.
     */
    public final Preference.OnPreferenceClickListener pitotZeroClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (DeviceTypes.isSensorSupported(ConfigFragment.this.appState.getDeviceType(),
                    ConfigFragment.this.appState.getBlueflyVersion())) {
                ConfigFragment.showBlueflyConfigDialog(ConfigFragment.this);
            }
            return true;
        }
    };
    /**
     * Used for legacy protocol types on classic Bluetooth. A sensor-supported device goes to the
     * hardware-settings confirmation. A legacy type gets an explanation dialog whose Continue
     * button is handled by ServiceRefreshListener. Any other type just consumes the click.
     */
    public final Preference.OnPreferenceClickListener protocolClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            int deviceType = ConfigFragment.this.appState.getDeviceType();
            if (DeviceTypes.isSensorSupported(deviceType, ConfigFragment.this.appState.getBlueflyVersion())) {
                ConfigFragment.showBlueflyConfigDialog(ConfigFragment.this);
            } else if (DeviceTypes.isLegacyType(deviceType)) {
                ConfigFragment fragment = ConfigFragment.this;
                int currentType = fragment.appState.getDeviceType();
                // The message starts with a newline and ends with one, padding the text above and
                // below inside the dialog. The device's short name is placed first, before the
                // fixed explanation.
                String message = AppHelpers.newBuilderWith("\n").append(DeviceTypes.getShortName(currentType))
                        .append(" is a generic protocol and no model or version information was provided by the device. If this is a Bluefly Vario, please confirm to query its version now.\n\nNo further configuration is needed for other devices.\n")
                        .toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), 0);
                AppHelpers.setDialogOptions(builder, "Confirm Bluetooth Device", R.drawable.ic_2gears_96,
                        message, false).setNegativeButton("Close", new SetupNoOpCloseListener(fragment))
                        .setPositiveButton("Continue", new ServiceRefreshListener(fragment));
                AlertDialog dialog = builder.create();
                fragment.applyDialogStyle(dialog);
                dialog.show();
                fragment.setButtonTextSize(dialog);
            }
            return true;
        }
    };
    /**
     * Registered in onCreate only when hasBluetooth is true, for the adapter state-change action.
     * The intent's contents are ignored: updateBluetoothSummaries reads the adapter state itself,
     * so each broadcast runs the same four-step refresh as the app-state callbacks.
     */
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConfigFragment.this.updateBluetoothSummaries();
            ConfigFragment.this.updateTempCompensation();
            ConfigFragment.this.updatePitotAutozero();
            ConfigFragment.this.updateCalibrationSummary();
        }
    };

    /**
     * Static helper that asks for confirmation before hardware settings are changed. Cancel goes
     * to SetupNoOpDoneListener and Continue to BfRequiredDeclineListener. Both click listeners
     * that reach this point recheck isSensorSupported first.
     */
    public static void showBlueflyConfigDialog(ConfigFragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), 0);
        AppHelpers.setDialogOptions(builder, "Configure Bluefly", R.drawable.ic_warning_red_96,
                "\nThis will change basic Bluefly hardware settings (Mode, Speed, Qnh, Pitot). Are you sure?\n", false)
                .setNegativeButton("Cancel", new SetupNoOpDoneListener(fragment))
                .setPositiveButton("Continue", new BfRequiredDeclineListener(fragment));
        AlertDialog dialog = builder.create();
        fragment.applyDialogStyle(dialog);
        dialog.show();
        fragment.setButtonTextSize(dialog);
    }

    /**
     * Runs on the UI thread, posted by onRecord. It copies the sample's temperature, altitude and
     * calibration into the fields, then refreshes the temperature, calibration and speed sensor
     * summaries that depend on them.
     */
    public static void applyFlightSample(ConfigFragment fragment, FlightSample sample) {
        fragment.tempC = sample.temperature;
        // Altitude comes from the sample's baro altitude first. Next comes GPS altitude plus the
        // configured offset, but only with a GPS fix; otherwise NaN. For example, GPS altitude
        // 1200 with offset 35 gives 1235.
        if (!Float.isNaN(sample.baroAltitude)) {
            fragment.altitude = sample.baroAltitude;
        } else if (!Float.isNaN(sample.gpsAltitude) && sample.locValid) {
            float pressureAltitude = sample.gpsAltitude;
            fragment.altitude = fragment.preferenceStore.getGpsHeightCorr() + pressureAltitude;
        } else {
            fragment.altitude = Float.NaN;
        }
        // A NaN calibration in the sample makes calibrationKnown false. That keeps a NaN from
        // being formatted into the summary below.
        fragment.sensorCalibration = sample.speedCalibration;
        fragment.calibrationKnown = !Float.isNaN(sample.speedCalibration);
        fragment.calibrationValid = sample.calibrationReady;
        fragment.updateTempOffsetSummary();
        // With a valid, known calibration of 1.2346 the summary reads "1.235". Locale.US keeps the
        // decimal point a dot on any device locale. Otherwise the summary is cleared to null.
        if (fragment.calibrationValid && fragment.calibrationKnown) {
            fragment.calibActivePref.setSummary(String.format(Locale.US, "%.3f", Float.valueOf(fragment.sensorCalibration)));
        } else {
            fragment.calibActivePref.setSummary(null);
        }
        // The speed sensor summary is only maintained when some speed sensor option exists. Value
        // "1" is the vane wheel entry, which needs the microphone, so it reports the missing
        // permission instead of the entry name.
        if (fragment.hasAirspeedSensor || fragment.hasBluetooth) {
            if ("1".equals(fragment.speedSensorTypePref.getValue()) && !fragment.hasRecordAudioPermission()) {
                fragment.speedSensorTypePref.setSummary("Microphone permission denied");
            } else {
                fragment.speedSensorTypePref.setSummary(fragment.speedSensorTypePref.getEntry().toString());
            }
        }
    }

    /**
     * Prompts for the microphone permission only when all of these hold: the vane wheel is the
     * selected sensor (type 1), airspeed is enabled, the hardware exists, no replay file is set,
     * and the permission is missing. It runs from onCreate and whenever the airspeed switch or the
     * sensor type changes.
     */
    public final void checkVaneWheelPermission() {
        boolean hasPermission = hasRecordAudioPermission();
        boolean busy = !appState.getReplayFile().isEmpty();
        boolean vaneWheelActive = hasAirspeedSensor && preferenceStore.isEnableAirSpeed() && preferenceStore.getSpeedSensorType() == 1;
        if (vaneWheelActive && !busy && !hasPermission) {
            showMicrophonePermissionDialog();
        }
    }

    /**
     * Warns only when the external Pitot setup is active (airspeed on, external on, type 2) and
     * the service is bound. Before onServiceConnected the field is null, so no warning is
     * possible. The warning appears when the service's input buffer reports too little range.
     */
    public final void warnIfCompensationNeeded() {
        if (preferenceStore.isEnableAirSpeed() && preferenceStore.isEnableExternal() && preferenceStore.getSpeedSensorType() == 2) {
            MainService mainService = this.service;
            if (mainService != null && !mainService.inputBuffer.hasSufficientRange()) {
                showErrorDialog(R.drawable.ic_warning_red_96, "Warning",
                        getString(R.string.compensation_explain));
            }
        }
    }

    /**
     * True while any of the seven hardware operations tracked as app-state items is running.
     * BluetoothTrying is deliberately outside this set. The calibration, autozero and
     * temperature-compensation entries use this to stay disabled during those operations.
     */
    public final boolean isBluflyBusy() {
        return appState.isActiveItem("PitotZeroing") || appState.isActiveItem("BfRequiredSet")
                || appState.isActiveItem("BfSuggestedSet") || appState.isActiveItem("BfSoundSet")
                || appState.isActiveItem("BfBuzzer") || appState.isActiveItem("BfReset")
                || appState.isActiveItem("BfRestore");
    }

    /**
     * Central refresh for the external-device section, called from onCreate, the Bluetooth
     * receiver, onMessage and every app-state callback. It snapshots the stored and live state
     * first, then sets the enable switch, the device picker and the configure entry. For the
     * configure entry it picks one of six device cases and sets the matching title, summary and
     * click listener. An active Pitot zeroing overrides all of this, and a closed tail path
     * disables everything when external use is not currently possible.
     */
    public final void updateBluetoothSummaries() {
        buzzerSoundPref.setChecked(appState.isBuzzerOn());
        int bluetoothMode = preferenceStore.getBluetoothMode();
        int blueflyVersion = appState.getBlueflyVersion();
        int deviceType = appState.getDeviceType();
        String shortName = DeviceTypes.getShortName(deviceType);
        String displayName = DeviceTypes.getDisplayName(deviceType);
        // A non-empty replay file name counts as busy throughout this class. Most controls are
        // disabled while a replay is set.
        boolean busy = !appState.getReplayFile().isEmpty();
        boolean externalEnabled = preferenceStore.isEnableExternal();
        boolean connected = appState.isDeviceConnected();
        // Each active-item flag is read once here, so every enable decision below sees the same
        // snapshot.
        boolean pitotZeroing = appState.isActiveItem("PitotZeroing");
        boolean requiredSet = appState.isActiveItem("BfRequiredSet");
        boolean suggestedSet = appState.isActiveItem("BfSuggestedSet");
        boolean resetting = appState.isActiveItem("BfReset");
        boolean restoring = appState.isActiveItem("BfRestore");
        boolean soundSet = appState.isActiveItem("BfSoundSet");
        boolean buzzerSet = appState.isActiveItem("BfBuzzer");
        boolean trying = appState.isActiveItem("BluetoothTrying");
        String blueflyName;
        // Version 100 gets a wildcard label; any other version number is shown as it is, e.g. 10
        // gives "Bluefly V10".
        if (blueflyVersion == 100) {
            blueflyName = "Bluefly V*";
        } else {
            blueflyName = "Bluefly V" + blueflyVersion;
        }
        // BLE mode (0) uses the last BLE device name, and the other modes the classic device name.
        // Only a stored value with at least two lines yields a name, taken from the last line:
        // "x\nVario" gives "Vario". A single-line or empty value yields "", which is shown as no
        // device configured.
        String[] deviceLines = (bluetoothMode == 0 ? preferenceStore.getLastBleDeviceName() : preferenceStore.getBlueDeviceName()).split("\n");
        String deviceName = deviceLines.length > 1 ? deviceLines[deviceLines.length - 1] : "";
        int state;
        // A missing adapter and any exception while reading it both count as STATE_OFF, which
        // routes the method into its disabled tail path.
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter != null) {
                state = defaultAdapter.getState();
            } else {
                state = BluetoothAdapter.STATE_OFF;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            state = BluetoothAdapter.STATE_OFF;
        }
        boolean transitioning = state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_TURNING_ON;
        boolean adapterOn = state == BluetoothAdapter.STATE_ON;
        // The enable switch stays usable while the adapter is off, so external use can still be
        // switched on. It is locked only while the adapter is changing state or a replay is set.
        setExternalEnabled(hasBluetooth && !transitioning && !busy);
        forceBluetoothPref.setEnabled(hasBluetooth && !transitioning && externalEnabled && !busy);
        String protocolSummary = "No device configured";
        // All four conditions must hold to reach the device branches. Otherwise the tail after
        // this block disables the device controls and shows only the stored name.
        if (externalEnabled && adapterOn && !transitioning && !busy) {
            debugExternalPref.setEnabled(true);
            useExternalGpsPref.setEnabled(true);
            blueDeviceSelectPref.setEnabled(true);
            bluetoothModePref.setEnabled(true);
            Preference tunePref;
            boolean tuneEnabled;
            // The branch order matters: sensor-supported non-BLE devices first, then types 6 and 7
            // over BLE, then supported types on classic and on BLE, then an unsupported nonzero
            // type, and finally type 0, with no protocol known yet.
            if (DeviceTypes.isSensorSupported(deviceType, blueflyVersion) && bluetoothMode != 0) {
                // Unless isXCTracer holds, external GPS is unchecked, disabled and cleared in the
                // store. The store therefore never keeps it on for these devices, and the orange
                // warning summary below disappears with it.
                if (!DeviceTypes.isXCTracer(deviceType)) {
                    useExternalGpsPref.setEnabled(false);
                    useExternalGpsPref.setChecked(false);
                    preferenceStore.setUseExternalGps(false);
                }
                blueflyConfigurePref.setOnPreferenceClickListener(pitotZeroClickListener);
                boolean modeBound;
                Spanned summary;
                // Whether the device counts as mode-bound depends on its version. With version 10
                // the bound type is 4; with any other version it is 2. Only a bound device enables
                // the buzzer, pod and sound entries. An unbound device gets a "Bind" title, plus
                // its current mode when the type is nonzero.
                if (blueflyVersion == 10) {
                    if (deviceName.isEmpty()) {
                        blueDeviceSelectPref.setSummary("No device configured");
                    } else {
                        blueDeviceSelectPref.setSummary(VarioUtils.greenHtml(deviceName + "<br>Bluefly V" + blueflyVersion));
                    }
                    if (deviceType != 4) {
                        if (deviceType != 0) {
                            blueflyConfigurePref.setTitle("Bind " + blueflyName);
                            summary = VarioUtils.whiteHtml("Current mode: " + shortName + "<br>"
                                    + "Click to accept and optimize hardware settings");
                        } else {
                            blueflyConfigurePref.setTitle("Bind " + blueflyName);
                            summary = VarioUtils.whiteHtml("Click to accept and optimize hardware settings");
                        }
                        blueflyConfigurePref.setSummary(summary);
                        modeBound = false;
                    } else {
                        blueflyConfigurePref.setTitle(blueflyName + " Mode " + shortName);
                        blueflyConfigurePref.setSummary("Click to refresh required hardware settings");
                        modeBound = true;
                    }
                } else {
                    if (deviceName.isEmpty()) {
                        blueDeviceSelectPref.setSummary("No device configured");
                    } else {
                        blueDeviceSelectPref.setSummary(VarioUtils.greenHtml(deviceName + "<br>Bluefly V" + blueflyVersion));
                    }
                    if (deviceType != 2) {
                        if (deviceType != 0) {
                            blueflyConfigurePref.setTitle("Bind " + blueflyName);
                            summary = VarioUtils.whiteHtml("Current mode: " + shortName + "<br>"
                                    + "Click to accept and optimize hardware settings");
                        } else {
                            blueflyConfigurePref.setTitle("Bind " + blueflyName);
                            summary = VarioUtils.whiteHtml("Click to accept and optimize hardware settings");
                        }
                        blueflyConfigurePref.setSummary(summary);
                        modeBound = false;
                    } else {
                        blueflyConfigurePref.setTitle(blueflyName + " Mode " + shortName);
                        blueflyConfigurePref.setSummary("Click to refresh required hardware settings");
                        modeBound = true;
                    }
                }
                // The configure and parameters entries need a connection and no running hardware
                // operation. They do not check modeBound, so an unbound device can still be bound
                // from here.
                blueflyConfigurePref.setEnabled(connected && !resetting && !restoring && !buzzerSet && !suggestedSet && !soundSet && !requiredSet);
                buzzerSoundPref.setEnabled(connected && modeBound && !resetting && !requiredSet && !restoring && !suggestedSet && !soundSet && !buzzerSet);
                blueflyPodPref.setEnabled(connected && modeBound && !resetting && !requiredSet && !restoring && !buzzerSet && !soundSet && !suggestedSet);
                blueflySoundPref.setEnabled(connected && modeBound && !resetting && !requiredSet && !restoring && !buzzerSet && !suggestedSet && !soundSet);
                blueflyParametersPref.setEnabled(connected && !resetting && !requiredSet && !restoring && !buzzerSet && !soundSet && !suggestedSet);
                tunePref = tuneExternalPref;
                // External tuning needs a connection, no replay, and a device type that
                // isSensorType accepts.
                tuneEnabled = connected && !busy && DeviceTypes.isSensorType(deviceType);
            } else if ((deviceType == 6 || deviceType == 7) && bluetoothMode == 0) {
                // XCTracer over BLE
                if (!DeviceTypes.isXCTracer(deviceType)) {
                    useExternalGpsPref.setEnabled(false);
                    useExternalGpsPref.setChecked(false);
                    preferenceStore.setUseExternalGps(false);
                }
                useExternalGpsPref.setEnabled(true);
                blueflyConfigurePref.setOnPreferenceClickListener(xctOptionsClickListener);
                if (deviceName.isEmpty()) {
                    blueDeviceSelectPref.setSummary("No device configured");
                } else {
                    blueDeviceSelectPref.setSummary(VarioUtils.greenHtml(deviceName));
                }
                blueflyConfigurePref.setTitle(displayName);
                blueflyConfigurePref.setSummary(VarioUtils.whiteHtml("Click to setup vario damping"));
                blueflyConfigurePref.setEnabled(true);
                // disableBluflyControls turns off the parameters, buzzer, pod and sound entries,
                // which only the sensor-supported branch enables.
                disableBluflyControls();
                tunePref = tuneExternalPref;
                tuneEnabled = false;
            } else if (DeviceTypes.isSupportedType(deviceType) && bluetoothMode != 0) {
                if (!DeviceTypes.isXCTracer(deviceType)) {
                    useExternalGpsPref.setEnabled(false);
                    useExternalGpsPref.setChecked(false);
                    preferenceStore.setUseExternalGps(false);
                }
                if (deviceName.isEmpty()) {
                    blueDeviceSelectPref.setSummary("No device configured");
                } else {
                    blueDeviceSelectPref.setSummary(VarioUtils.greenHtml(deviceName));
                }
                boolean configurable;
                // Legacy protocol types get protocolClickListener and stay enabled. Other
                // supported types on classic Bluetooth show "Supported", with no click listener,
                // and are disabled.
                if (DeviceTypes.isLegacyType(deviceType)) {
                    blueflyConfigurePref.setTitle("Protocol " + shortName);
                    blueflyConfigurePref.setSummary(VarioUtils.whiteHtml("Click to configure device"));
                    blueflyConfigurePref.setOnPreferenceClickListener(protocolClickListener);
                    configurable = true;
                } else {
                    blueflyConfigurePref.setTitle("Protocol " + shortName);
                    blueflyConfigurePref.setSummary("Supported");
                    blueflyConfigurePref.setOnPreferenceClickListener(null);
                    configurable = false;
                }
                blueflyConfigurePref.setEnabled(configurable);
                disableBluflyControls();
                tunePref = tuneExternalPref;
                tuneEnabled = connected && !busy && DeviceTypes.isSensorType(deviceType);
            } else if (DeviceTypes.isSupportedType(deviceType) && bluetoothMode == 0) {
                if (!DeviceTypes.isXCTracer(deviceType)) {
                    useExternalGpsPref.setEnabled(false);
                    useExternalGpsPref.setChecked(false);
                    preferenceStore.setUseExternalGps(false);
                }
                if (deviceName.isEmpty()) {
                    blueDeviceSelectPref.setSummary("No device configured");
                } else {
                    blueDeviceSelectPref.setSummary(VarioUtils.greenHtml(deviceName));
                }
                blueflyConfigurePref.setTitle("Protocol " + shortName);
                blueflyConfigurePref.setSummary("Supported");
                blueflyConfigurePref.setOnPreferenceClickListener(null);
                // On BLE a supported type leaves the entry enabled but without a click listener,
                // so a tap has no action.
                blueflyConfigurePref.setEnabled(true);
                disableBluflyControls();
                tunePref = tuneExternalPref;
                tuneEnabled = connected && !busy && DeviceTypes.isSensorType(deviceType);
            } else if (deviceType != 0) {
                if (deviceName.isEmpty()) {
                    blueDeviceSelectPref.setSummary("No device configured");
                } else {
                    // A known but unsupported type is shown in orange, both on the device picker
                    // and on the configure entry.
                    blueDeviceSelectPref.setSummary(VarioUtils.orangeHtml(deviceName + "<br>Not supported"));
                }
                blueflyConfigurePref.setTitle("Protocol " + shortName);
                blueflyConfigurePref.setSummary(VarioUtils.orangeHtml("Not supported"));
                blueflyConfigurePref.setOnPreferenceClickListener(null);
                blueflyConfigurePref.setEnabled(false);
                tuneEnabled = false;
                disableBluflyControls();
                tunePref = tuneExternalPref;
            } else {
                // no protocol detected yet
                blueflyConfigurePref.setOnPreferenceClickListener(null);
                blueflyConfigurePref.setEnabled(false);
                blueflyConfigurePref.setTitle("Protocol");
                // Summary order: no stored name, then not connected while the BluetoothTrying item
                // is active, then connected but with no data yet, then plain not connected.
                // protocolSummary keeps its "No device configured" default only in the first case.
                if (deviceName.isEmpty()) {
                    blueDeviceSelectPref.setSummary("No device configured");
                } else if (!connected && trying) {
                    blueDeviceSelectPref.setSummary(VarioUtils.toColoredHtml(deviceName + "<br>Trying to connect", -7824897));
                    protocolSummary = "No device connected";
                } else if (connected) {
                    blueDeviceSelectPref.setSummary(VarioUtils.orangeHtml(deviceName + "<br>Connected, waiting for data"));
                    protocolSummary = "Unknown";
                } else {
                    blueDeviceSelectPref.setSummary(VarioUtils.orangeHtml(deviceName
                            + (bluetoothMode == 0 ? "<br>Not connected" : "<br>Not connected, waiting")));
                    protocolSummary = "No device connected";
                }
                blueflyConfigurePref.setSummary(protocolSummary);
                disableBluflyControls();
                // Here external tuning is switched off directly, and the shared enable step at the
                // end applies to the parameters entry instead. That entry opens in non-BLE mode
                // when connected and no required, restore or reset operation is running, even
                // before the device type is known.
                tuneExternalPref.setEnabled(false);
                tunePref = blueflyParametersPref;
                tuneEnabled = bluetoothMode != 0 && connected && !requiredSet && !restoring && !resetting;
            }
            // Applies the enable choice of whichever branch ran to that branch's chosen tuning
            // entry.
            tunePref.setEnabled(tuneEnabled);
            // The summary follows the stored value, which a non-tracker branch above may just have
            // cleared. It turns orange only while external GPS is on.
            if (preferenceStore.isUseExternalGps()) {
                useExternalGpsPref.setSummary(VarioUtils.orangeHtml("Flight logs will not be signed for contest<br>(no 'G' record)"));
            } else {
                useExternalGpsPref.setSummary("If enabled, flight logs will not be signed for contest (no 'G' record)");
            }
            // Pitot zeroing must override every enable set above, so this block has to stay after
            // the branch choices. It locks the picker, mode, configure, switch, force and tuning
            // entries until the item is removed.
            if (pitotZeroing) {
                useExternalGpsPref.setEnabled(false);
                blueDeviceSelectPref.setEnabled(false);
                bluetoothModePref.setEnabled(false);
                blueflyConfigurePref.setEnabled(false);
                blueflyConfigurePref.setSummary(VarioUtils.orangeHtml("Zeroing Pitot sensor"));
                setExternalEnabled(false);
                forceBluetoothPref.setEnabled(false);
                tuneExternalPref.setEnabled(false);
                disableBluflyControls();
            }
            return;
        }
        // Disabled path: external use is off, the adapter is not on, the adapter is changing
        // state, or a replay is set. The enable switch and force option were already settled
        // above. The stored name appears here without color.
        useExternalGpsPref.setSummary("If enabled, flight logs will not be signed for contest (no 'G' record)");
        useExternalGpsPref.setEnabled(false);
        bluetoothModePref.setEnabled(false);
        tuneExternalPref.setEnabled(false);
        debugExternalPref.setEnabled(false);
        blueDeviceSelectPref.setEnabled(false);
        if (deviceName.isEmpty()) {
            blueDeviceSelectPref.setSummary("No device configured");
        } else {
            blueDeviceSelectPref.setSummary(deviceName);
        }
        blueflyConfigurePref.setOnPreferenceClickListener(null);
        blueflyConfigurePref.setEnabled(false);
        blueflyConfigurePref.setTitle("Protocol");
        if (deviceName.isEmpty()) {
            blueflyConfigurePref.setSummary("No device configured");
        } else {
            blueflyConfigurePref.setSummary("No device connected");
        }
        disableBluflyControls();
    }

    /**
     * Calibration entries are available when airspeed is enabled and no replay is set. In
     * addition, the sensor must not be Pitot, or the device must be disconnected, or isTypeOrRange
     * must accept the connected device. For example, a connected Pitot setup whose device fails
     * isTypeOrRange disables both entries. The title follows the auto-calibration flag, and the
     * summary always shows the stored preset to three decimals.
     */
    public final void updateCalibrationSummary() {
        boolean airSpeedEnabled = preferenceStore.isEnableAirSpeed();
        boolean connected = appState.isDeviceConnected();
        boolean pitot = preferenceStore.getSpeedSensorType() == 2;
        boolean idle = appState.getReplayFile().isEmpty();
        int blueflyVersion = appState.getBlueflyVersion();
        boolean typeOrRange = DeviceTypes.isTypeOrRange(appState.getDeviceType(), blueflyVersion);
        boolean available = airSpeedEnabled && idle && (!pitot || !connected || typeOrRange);
        boolean busy = isBluflyBusy();
        this.calibPresetPref.setEnabled(available && !busy);
        calibActivePref.setEnabled(available && !busy);
        if (preferenceStore.isCalibActive()) {
            this.calibPresetPref.setTitle("Auto Calibration Preset");
        } else {
            this.calibPresetPref.setTitle("Manual Calibration");
        }
        this.calibPresetPref.setSummary(String.format(Locale.US, "%.3f", Float.valueOf(preferenceStore.getSpeedCalibration())));
    }

    /**
     * Looks up the stored companion app. Without a match the picker still follows the enable
     * switch, so an app can be chosen, but the two dependent options stay disabled. With a match,
     * its label and icon are shown.
     */
    public final void updateCompanionApp() {
        boolean enabled = preferenceStore.isEnableCompanion();
        ResolveInfo info = AngleMath.findCompanionApp(getActivity(), preferenceStore.getCompanionApp());
        if (info == null) {
            companionPref.setEnabled(enabled);
            companionPref.setSummary("None");
            launchParallelPref.setEnabled(false);
            showCompanionPref.setEnabled(false);
        } else {
            companionPref.setEnabled(enabled);
            launchParallelPref.setEnabled(enabled);
            showCompanionPref.setEnabled(enabled);
            PackageManager packageManager = getActivity().getPackageManager();
            CharSequence label = info.loadLabel(packageManager);
            companionPref.setSummary(label);
            Drawable drawable = info.loadIcon(packageManager);
            // Saturation 0 makes the icon grayscale. When the companion is disabled, the 0.5 scale
            // is concatenated after it and halves all four channels including alpha, so a gray
            // value of 200 ends at 100 and the icon is also half transparent.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.0F);
            if (!enabled) {
                // dim the icon when the companion app is disabled
                ColorMatrix dimMatrix = new ColorMatrix();
                dimMatrix.setScale(0.5F, 0.5F, 0.5F, 0.5F);
                matrix.postConcat(dimMatrix);
            }
            drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
            companionPref.setDrawable(drawable);
        }
    }

    /**
     * Operation mode 1 shows the paraglider icon and title, and any other value shows hang glider.
     * For hang glider the estimator option is always unchecked and disabled. For paraglider it is
     * unchecked when airspeed is on, and it is enabled unless a replay is set without recording.
     */
    public final void updateOperationMode() {
        boolean paraglider = preferenceStore.getOperationMode() == 1;
        preferenceStore.isEnableCftEstimator();
        boolean airSpeedEnabled = preferenceStore.isEnableAirSpeed();
        boolean recording = AppState.recording;
        boolean busy = !appState.getReplayFile().isEmpty();
        if (paraglider) {
            operationModePref.setIcon(R.drawable.ic_pg_108);
            operationModePref.setTitle("Paraglider");
        } else {
            operationModePref.setIcon(R.drawable.ic_hg_108);
            operationModePref.setTitle("Hangglider");
        }
        operationModePref.setSummary("");
        if (airSpeedEnabled) {
            if (!paraglider) {
                cftEstimatorPref.setChecked(false);
                cftEstimatorPref.setEnabled(false);
                return;
            }
            cftEstimatorPref.setChecked(false);
        } else {
            if (!paraglider) {
                cftEstimatorPref.setEnabled(false);
                cftEstimatorPref.setChecked(false);
                return;
            }
        }
        cftEstimatorPref.setEnabled(!busy || recording);
    }

    /**
     * Autozero is available only for an enabled Pitot sensor (type 2) with no replay set. A
     * connected device must also pass isTypeOrRange. Running hardware operations disable it.
     */
    public final void updatePitotAutozero() {
        boolean connected = appState.isDeviceConnected();
        boolean airSpeedEnabled = preferenceStore.isEnableAirSpeed();
        boolean pitot = preferenceStore.getSpeedSensorType() == 2;
        boolean idle = appState.getReplayFile().isEmpty();
        int blueflyVersion = appState.getBlueflyVersion();
        boolean typeOrRange = DeviceTypes.isTypeOrRange(appState.getDeviceType(), blueflyVersion);
        boolean available = idle && airSpeedEnabled && pitot && (!connected || typeOrRange);
        boolean busy = isBluflyBusy();
        pitotAutozeroPref.setEnabled(available && !busy);
    }

    /**
     * Temperature compensation follows the same rules as autozero, except that a connected device
     * must satisfy isInternal instead of isTypeOrRange. When the entry is enabled and the bound
     * service reports too little input range, the title turns orange and asks for a compensation
     * run.
     */
    public final void updateTempCompensation() {
        boolean connected = appState.isDeviceConnected();
        boolean airSpeedEnabled = preferenceStore.isEnableAirSpeed();
        boolean pitot = preferenceStore.getSpeedSensorType() == 2;
        boolean idle = appState.getReplayFile().isEmpty();
        boolean internal = DeviceTypes.isInternal(appState.getDeviceType());
        boolean available = airSpeedEnabled && pitot && idle && (!connected || internal);
        boolean busy = isBluflyBusy();
        boolean enabled = available && !busy;
        setPitotCompPref.setEnabled(enabled);
        MainService mainService = this.service;
        boolean compensationNeeded = enabled && mainService != null && !mainService.inputBuffer.hasSufficientRange();
        if (compensationNeeded) {
            setPitotCompPref.setTitle(VarioUtils.orangeHtml("Run Temperature Compensation"));
            setPitotCompPref.setSummary("For correct Pitot function at variable temperature, a compensation run is needed");
        } else {
            setPitotCompPref.setTitle("Temperature Compensation");
            setPitotCompPref.setSummary("Run or verify Pitot temperature compensation");
        }
    }

    /**
     * The sensor choices come from the hardware. A vane wheel (value "1") needs the
     * microphone-based sensor, and a Pitot (value "2") needs Bluetooth. With only one of them, the
     * list is reduced to that entry and the value is forced and stored. With both, the two entries
     * are offered and the current value is kept. With neither, "None" is shown and the entry is
     * disabled.
     */
    public final void updateSpeedSensorEntries() {
        boolean enabled = preferenceStore.isEnableAirSpeed() && appState.getReplayFile().isEmpty();
        if (!hasBluetooth && hasAirspeedSensor) {
            CharSequence[] entries = {"Vane Wheel"};
            CharSequence[] values = {"1"};
            speedSensorTypePref.setEntries(entries);
            speedSensorTypePref.setEntryValues(values);
            speedSensorTypePref.setValue("1");
            preferenceStore.setSpeedSensorType(1);
        } else if (hasBluetooth && !hasAirspeedSensor) {
            CharSequence[] entries = {"Pitot"};
            CharSequence[] values = {"2"};
            speedSensorTypePref.setEntries(entries);
            speedSensorTypePref.setEntryValues(values);
            speedSensorTypePref.setValue("2");
            preferenceStore.setSpeedSensorType(2);
        } else {
            // Only the neither-available case reaches this point, and its early return skips the
            // final enable.
            if (!hasBluetooth || !hasAirspeedSensor) {
                CharSequence[] entries = {"None"};
                CharSequence[] values = {"0"};
                speedSensorTypePref.setEntries(entries);
                speedSensorTypePref.setEntryValues(values);
                speedSensorTypePref.setValue("0");
                speedSensorTypePref.setEnabled(false);
                return;
            }
            CharSequence[] entries = {"Vane Wheel", "Pitot"};
            CharSequence[] values = {"1", "2"};
            speedSensorTypePref.setEntries(entries);
            speedSensorTypePref.setEntryValues(values);
        }
        // Enabled only while airspeed is on and no replay file is set.
        speedSensorTypePref.setEnabled(enabled);
    }

    /**
     * Only types 1 and 2 change the icon. Any other type returns early and keeps the current icon.
     */
    public final void updateAirspeedIcon() {
        int icon;
        if (preferenceStore.getSpeedSensorType() == 1) {
            icon = R.drawable.ic_vanewheel_96;
        } else {
            if (preferenceStore.getSpeedSensorType() != 2) {
                return;
            }
            icon = R.drawable.ic_pitot_108;
        }
        this.enableAirSpeedPref.setIcon(icon);
    }

    /**
     * The list is rebuilt only when no replay is set; during a replay the old list stays and the
     * entry is disabled. The values are the sensor codes that onPreferenceChange switches on.
     * "Estimate" is always added, so the list is never empty.
     */
    public final void updateTempSensorEntries() {
        boolean idle = appState.getReplayFile().isEmpty();
        if (idle) {
            boolean pitot = preferenceStore.isEnableAirSpeed() && preferenceStore.getSpeedSensorType() == 2;
            boolean externalEnabled = preferenceStore.isEnableExternal();
            ArrayList<String> entries = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            if (hasBuiltInTemp) {
                entries.add("Built-in sensor");
                values.add("2");
            }
            if (pitot) {
                entries.add("Pitot sensor");
                values.add("1");
            }
            if (externalEnabled) {
                entries.add("External sensor");
                values.add("0");
            }
            if (hasBatteryTemp) {
                entries.add("Battery sensor");
                values.add("3");
            }
            entries.add("Estimate");
            values.add("4");
            // Both lists are copied into arrays, because ListPreference takes its entries and
            // values as CharSequence arrays.
            CharSequence[] entryArray = new CharSequence[entries.size()];
            for (int index = 0; index < entries.size(); index++) {
                entryArray[index] = entries.get(index);
            }
            CharSequence[] valueArray = new CharSequence[values.size()];
            for (int index = 0; index < values.size(); index++) {
                valueArray[index] = values.get(index);
            }
            preferredTempSensorPref.setEntries(entryArray);
            preferredTempSensorPref.setEntryValues(valueArray);
            // A stored value that no longer matches any offered entry leaves getEntry null. For
            // example, an external source with external use now switched off triggers the warning
            // dialog.
            if (preferredTempSensorPref.getEntry() == null) {
                showErrorDialog(R.drawable.ic_warning_red_96, "Warning",
                        "The configured air temperature source is invalid.");
            }
        }
        preferredTempSensorPref.setEnabled(idle);
        updateTempOffsetSummary();
    }

    /**
     * The summary is built from the current entry, the last sample's temperature and altitude, and
     * the stored offset. The null check lets applyFlightSample call this before onCreate has
     * looked up the preference. With a replay set the summary reads "Inactive", and a stored value
     * with no matching entry reads "Invalid".
     */
    public final void updateTempOffsetSummary() {
        if (this.preferredTempSensorPref == null) {
            return;
        }
        String summary;
        if (appState.getReplayFile().isEmpty()) {
            CharSequence entry = this.preferredTempSensorPref.getEntry();
            String value = this.preferredTempSensorPref.getValue();
            if (entry != null) {
                int unit = preferenceStore.getTemperatureUnit();
                // The unit index is used directly to pick the label, so a stored unit must be a
                // valid index into the label table.
                String unitLabel = UnitTables.temperatureLabels[unit];
                float offset = preferenceStore.getTempOffset();
                float temperature;
                // For unit 1 the temperature is converted, while the offset is only scaled by 1.8,
                // because it is a difference and takes no zero shift. An offset of 2.0 becomes 3.6
                // and later prints as "4" under %.0f.
                if (unit == 1) {
                    offset *= 1.8F;
                    temperature = UnitTables.convertTemperature(tempC, 1);
                } else {
                    temperature = tempC;
                }
                String entryText = entry.toString();
                String text;
                // Value "4" is the estimate source. A NaN temperature shows "Error"; a missing
                // altitude shows the default constant; otherwise the temperature is shown with the
                // altitude in metres to one decimal.
                if (value.equals("4")) {
                    if (Float.isNaN(temperature)) {
                        text = AppHelpers.newBuilderWith(entryText).append(":  Error").toString();
                    } else if (Float.isNaN(altitude)) {
                        text = String.format(Locale.US, "Default constant:  %.1f %s  (no altitude)", Float.valueOf(temperature),
                                unitLabel);
                    } else {
                        StringBuilder entryBuilder = AppHelpers.newBuilderWith(entryText);
                        Locale locale = Locale.US;
                        StringBuilder builder = AppHelpers.newBuilderWith(entryBuilder.append(String.format(locale, ":  %.1f %s",
                                Float.valueOf(temperature), unitLabel)).toString());
                        text = builder.append(String.format(locale, " at altitude %.1f m", Float.valueOf(altitude))).toString();
                    }
                } else {
                    boolean noData = Float.isNaN(temperature);
                    text = AppHelpers.newBuilderWith(entryText)
                            .append(!noData ? String.format(Locale.US, ":  %.1f %s", Float.valueOf(temperature), unitLabel) : ":  no data")
                            .toString();
                }
                // The offset line is added only when the offset, in the display unit, is nonzero.
                String withOffset = offset != 0.0F
                        ? AppHelpers.newBuilderWith(text)
                        .append(String.format(Locale.US, "\nOffset:  %.0f %s", Float.valueOf(offset), unitLabel)).toString() : text;
                this.preferredTempSensorPref.setSummary(withOffset);
                return;
            }
            summary = "Invalid";
        } else {
            summary = "Inactive";
        }
        this.preferredTempSensorPref.setSummary(summary);
    }

    /**
     * Without an internal pressure sensor, the toggle and tuning entries are disabled and removed,
     * together with their category. Otherwise the toggle is blocked only during a replay, and
     * tuning also needs internal use enabled. When both sources are on, the toggle is shown in
     * orange as the backup.
     */
    public final void updateInternalSensor() {
        if (!hasInternalSensor) {
            setInternalEnabled(false);
            tuneInternalPref.setEnabled(false);
            tuneInternalPref.setSummary("No internal pressure sensor found");
            removePreferenceSafely(tuneInternalPref);
            removePreferenceSafely(enableInternalPref);
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            Preference category = findPreference("pref_catInternal");
            if (category != null) {
                preferenceScreen.removePreference(category);
            }
            return;
        }
        boolean busy = !appState.getReplayFile().isEmpty();
        setInternalEnabled(!busy);
        tuneInternalPref.setEnabled(preferenceStore.isEnableInternal() && !busy);
        tuneInternalPref.setSummary("Setup Kalman filter for internal pressure sensor");
        if (!busy) {
            if (preferenceStore.isEnableExternal() && preferenceStore.isEnableInternal()) {
                enableInternalPref.setSummary(VarioUtils.orangeHtml("as backup"));
                enableInternalPref.setTitle(VarioUtils.orangeHtml("Use Internal"));
                // The return skips the plain title below, so the orange title stays. Every other
                // path resets the title, clearing an earlier orange one.
                return;
            }
            if (preferenceStore.isEnableExternal() && !preferenceStore.isEnableInternal()) {
                enableInternalPref.setSummary("as backup");
            } else {
                enableInternalPref.setSummary(null);
            }
        } else {
            enableInternalPref.setSummary(null);
        }
        enableInternalPref.setTitle("Use Internal");
    }

    /**
     * The vane wheel check needs the same conditions as the permission prompt in
     * checkVaneWheelPermission, but with the permission already granted.
     */
    public final void updateVaneWheelCheck() {
        boolean hasPermission = hasRecordAudioPermission();
        boolean busy = !appState.getReplayFile().isEmpty();
        boolean vaneWheelActive = hasAirspeedSensor && preferenceStore.isEnableAirSpeed() && preferenceStore.getSpeedSensorType() == 1;
        checkVaneWheelPref.setEnabled(vaneWheelActive && !busy && hasPermission);
    }

    /**
     * The integration switch is enabled when no replay is set or recording is on; when disabled
     * its icon is tinted. The follow and auto-terminate options are unchecked, disabled and
     * removed on every call. The GPS-sharing summary turns orange only while integration and GPS
     * sending are both on.
     */
    public final void updateXcsoarOptions() {
        boolean idle = appState.getReplayFile().isEmpty();
        boolean enabled = idle || AppState.recording;
        enableXcsoarPref.setEnabled(enabled);
        if (enabled) {
            BaseSettingsFragment.setPreferenceIcon(enableXcsoarPref, R.drawable.ic_swift_circle_108);
        } else {
            BaseSettingsFragment.setPreferenceIconTint(enableXcsoarPref, R.drawable.ic_swift_circle_108, -11184811);
        }
        followXcsoarPref.setChecked(false);
        followXcsoarPref.setEnabled(false);
        removePreferenceSafely(followXcsoarPref);
        autoTerminatePref.setChecked(false);
        autoTerminatePref.setEnabled(false);
        removePreferenceSafely(autoTerminatePref);
        boolean warn = enabled && preferenceStore.isEnableXCSoar() && preferenceStore.isSendGps();
        CharSequence summary = "With external GPS data most applications do not produce IGC files for contest (no 'G' record)";
        if (warn) {
            summary = VarioUtils.orangeHtml("With external GPS data most applications do not produce IGC files for contest (no 'G' record)");
        }
        isSendGpsPref.setSummary(summary);
    }

    /**
     * Opens one of two numeric input dialogs depending on the auto-calibration flag, each with the
     * range hint 0.7 .. 1.5 in its message. The auto preset starts from the stored value. The
     * manual value falls back to 1.0 when the stored value is NaN. Neither dialog is cancelable,
     * so it closes only through its buttons.
     */
    public final void showCalibrationDialog() {
        if (preferenceStore.isCalibActive()) {
            Locale locale = Locale.US;
            String message = String.format(locale, "Enter new calibration preset (%.1f .. %.1f)", Float.valueOf(0.7F),
                    Float.valueOf(1.5F));
            View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_numbertextinput, (ViewGroup) getView(), false);
            EditText text = (EditText) view.findViewById(R.id.inputText);
            text.setInputType(8194);
            text.setText(String.format(locale, "%.3f", Float.valueOf(preferenceStore.getSpeedCalibration())));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
            builder.setTitle("Auto Calibration Preset").setView(view).setCancelable(false).setMessage(message)
                    .setPositiveButton("OK", new ScaleFactorListener(this, text))
                    .setNegativeButton("Cancel", new SetupNoOpListener(this));
            calibrationDialog = builder.create();
            // Soft-input adjustment and styling are applied before show(). The cursor is moved to
            // the end afterwards, so typing continues after the prefilled "1.000"-style text.
            adjustSoftInput(calibrationDialog);
            applyDialogStyle(calibrationDialog);
            calibrationDialog.show();
            setButtonTextSize(calibrationDialog);
            text.setSelection(text.getText().length());
        } else {
            Locale locale = Locale.US;
            String message = String.format(locale,
                    "Set a fixed, MANUAL calibration (%.1f .. %.1f).\nUse this option with caution.\nFor most configurations the automatic mode will give better results.",
                    Float.valueOf(0.7F), Float.valueOf(1.5F));
            float calibration = preferenceStore.getSpeedCalibration();
            float initial = Float.isNaN(calibration) ? 1.0F : calibration;
            View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_numbertextinput, (ViewGroup) getView(), false);
            EditText text = (EditText) view.findViewById(R.id.inputText);
            text.setInputType(8194);
            text.setText(String.format(locale, "%.3f", Float.valueOf(initial)));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
            builder.setTitle("Manual Calibration").setView(view).setCancelable(false).setMessage(message)
                    .setPositiveButton("OK", new RatioInputListener(this, text))
                    .setNegativeButton("Cancel", new SetupNoOpAltListener(this));
            calibrationDialog = builder.create();
            adjustSoftInput(calibrationDialog);
            applyDialogStyle(calibrationDialog);
            calibrationDialog.show();
            setButtonTextSize(calibrationDialog);
            text.setSelection(text.getText().length());
        }
    }

    /**
     * Receives the key of a changed stored preference. Airspeed and the estimator are kept
     * exclusive first: turning airspeed on unchecks the estimator, and turning the estimator on
     * switches airspeed off. The other refreshes for the key run after that.
     */
    @Override
    public void onMessage(String key) {
        if (key.equals("pref_enableAirSpeed")) {
            if (preferenceStore.isEnableAirSpeed()) {
                cftEstimatorPref.setChecked(false);
            }
        } else if (key.equals("pref_enableCftEstimator") && preferenceStore.isEnableCftEstimator()) {
            enableAirSpeedPref.setChecked(false);
        }
        if (key.equals("pref_enableCftEstimator") || key.equals("pref_operationMode")) {
            updateOperationMode();
        }
        if (key.equals("pref_enableAirSpeed")) {
            updateOperationMode();
            updateAirspeedIcon();
            updateSpeedSensorEntries();
            updateTempSensorEntries();
            updateTempCompensation();
            updatePitotAutozero();
            updateCalibrationSummary();
            warnIfCompensationNeeded();
            updateVaneWheelCheck();
            checkVaneWheelPermission();
        }
        if (key.equals("pref_speedSensorType")) {
            updateAirspeedIcon();
            updateSpeedSensorEntries();
            updateTempCompensation();
            updatePitotAutozero();
            updateCalibrationSummary();
            warnIfCompensationNeeded();
            updateVaneWheelCheck();
            checkVaneWheelPermission();
            // Changing the sensor type resets the stored calibration to 1.0 before the dialog
            // opens, so the dialog is prefilled with "1.000" for the new sensor.
            preferenceStore.setSpeedCalibration(1.0F);
            showCalibrationDialog();
        }
        if (key.equals("pref_preferredTempSensor") || key.equals("pref_enableExternal")) {
            updateTempSensorEntries();
        }
        if (key.equals("pref_enableInternal") || key.equals("pref_enableExternal")) {
            updateInternalSensor();
        }
        // One else-if chain. Calibration keys refresh the calibration summary, and only
        // pref_calibActive also opens the dialog. The XCSoar and GPS-sending keys reach the final
        // else. All other keys are checked for companion or interface settings.
        if (key.equals("pref_calibActive")) {
            updateCalibrationSummary();
            showCalibrationDialog();
        } else if (key.equals("pref_speedCalibration")) {
            updateCalibrationSummary();
        } else if (!key.equals("pref_enableXCSoar") && !key.equals("pref_isSendGps")) {
            if (key.equals("pref_companionApp") || key.equals("pref_showCompanion")) {
                updateCompanionApp();
            } else if (key.equals("pref_enableCompanion")) {
                updateCompanionApp();
                // Enabling the companion with no app stored opens the app picker with the same
                // request code as the picker entry.
                if (preferenceStore.isEnableCompanion() && preferenceStore.getCompanionApp().isEmpty()) {
                    startActivityForResult(new Intent(getActivity(), AppSelectActivity.class), 63);
                }
            } else if (key.equals("pref_interfaceProtocol") || key.equals("pref_followXCSoar")
                    || key.equals("pref_autoTerminate")) {
                updateXcsoarOptions();
            }
        } else {
            updateXcsoarOptions();
        }
        // Any change to the external device, its mode, its stored names or its sound and pod
        // settings runs the full Bluetooth refresh sequence.
        if (key.equals("pref_enableExternal") || key.equals("pref_useExternalGps") || key.equals("pref_bluetoothMode")
                || key.equals("pref_blueDeviceName") || key.equals("pref_lastBleDeviceName")
                || key.equals("pref_blueflySoundSettings") || key.equals("pref_blueflyPodSettings")) {
            updateBluetoothSummaries();
            updateTempCompensation();
            updatePitotAutozero();
            updateCalibrationSummary();
        }
    }

    /**
     * Removal of BfReset asks the service to refresh the vario and then falls through to the
     * refresh. The other tracked items only refresh, and any other item returns early.
     */
    @Override
    public void onItemRemoved(String item) {
        if (item.equals("BfReset")) {
            service.refreshVario();
        } else if (!item.equals("PitotZeroing") && !item.equals("BfRequiredSet") && !item.equals("BfSuggestedSet")
                && !item.equals("BfSoundSet") && !item.equals("BfBuzzer") && !item.equals("BfRestore")
                && !item.equals("BluetoothTrying")) {
            return;
        }
        updateBluetoothSummaries();
        updateTempCompensation();
        updatePitotAutozero();
        updateCalibrationSummary();
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Null or empty arrays are ignored. Every result must equal 0, the platform's granted
        // value. Only request 104, the code sent by showMicrophonePermissionDialog, then selects
        // the vane wheel value.
        if (permissions != null && grantResults != null && permissions.length > 0 && grantResults.length > 0) {
            boolean allGranted = true;
            for (int result : grantResults) {
                allGranted = allGranted && result == 0;
            }
            if (requestCode == 104 && allGranted) {
                speedSensorTypePref.setValue("1");
            }
        }
    }

    /**
     * Reads the hardware flags before anything uses them, then looks up every preference, wires
     * the listeners, and runs the update methods so the first display is consistent. Entries the
     * hardware cannot use are removed afterwards. Registration with the preference store and app
     * state comes last, so callbacks always find every field assigned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.configpref);
        getActivity().setTitle("Configuration");
        hasBluetooth = this.capabilities.hasBluetooth();
        hasAirspeedSensor = this.capabilities.hasMicrophone();
        hasInternalSensor = this.capabilities.hasPressureSensor();
        hasBuiltInTemp = this.capabilities.hasTemperatureSensor();
        // A fresh battery monitor is read once here. hasBatteryTemp becomes true only when its
        // temperature is not NaN after update().
        BatteryMonitor batteryMonitor = new BatteryMonitor();
        synchronized (batteryMonitor) {
            batteryMonitor.context = this.capabilities.appContext;
            batteryMonitor.readBattery();
        }
        batteryMonitor.update();
        boolean batteryTemperatureKnown;
        synchronized (batteryMonitor) {
            batteryTemperatureKnown = !Float.isNaN(batteryMonitor.temperature);
        }
        hasBatteryTemp = batteryTemperatureKnown;
        if (hasBluetooth) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            getActivity().registerReceiver(bluetoothStateReceiver, filter);
        }
        getPreferenceScreen();
        operationModePref = (ListPreference) findPreference("pref_operationMode");
        cftEstimatorPref = (CheckBoxPreference) findPreference("pref_enableCftEstimator");
        buzzerSoundPref = (SwitchPreference) findPreference("pref_buzzerSound");
        forceBluetoothPref = (CheckBoxPreference) findPreference("pref_forceBluetooth");
        calibPresetPref = findPreference("pref_calibPreset");
        calibActivePref = (CheckBoxPreference) findPreference("pref_calibActive");
        tuneInternalPref = findPreference("pref_tuneInternal");
        enableInternalPref = (SwitchPreference) findPreference("pref_enableInternal");
        speedSensorTypePref = (ListPreference) findPreference("pref_speedSensorType");
        enableAirSpeedPref = (SwitchPreference) findPreference("pref_enableAirSpeed");
        preferredTempSensorPref = (ListPreference) findPreference("pref_preferredTempSensor");
        enableExternalPref = (SwitchPreference) findPreference("pref_enableExternal");
        blueDeviceSelectPref = findPreference("pref_blueDeviceSelect");
        bluetoothModePref = findPreference("pref_bluetoothMode");
        blueflyParametersPref = findPreference("pref_blueflyParameters");
        blueflyConfigurePref = findPreference("pref_blueflyConfigureSettings");
        blueflyPodPref = findPreference("pref_blueflyPodSettings");
        blueflySoundPref = findPreference("pref_blueflySoundSettings");
        tuneExternalPref = findPreference("pref_tuneExternal");
        debugExternalPref = findPreference("pref_debugExternal");
        pitotAutozeroPref = (CheckBoxPreference) findPreference("pref_pitotAutozero");
        setPitotCompPref = findPreference("pref_setPitotComp");
        checkVaneWheelPref = findPreference("pref_checkVaneWheel");
        SwitchPreference enableCompanionPref = (SwitchPreference) findPreference("pref_enableCompanion");
        companionPref = (IconPreference) findPreference("pref_selectCompanion");
        showCompanionPref = (CheckBoxPreference) findPreference("pref_showCompanion");
        launchParallelPref = (CheckBoxPreference) findPreference("pref_launchParallel");
        playToXcsoarPref = (CheckBoxPreference) findPreference("pref_playToXCSoar");
        followXcsoarPref = (CheckBoxPreference) findPreference("pref_followXCSoar");
        autoTerminatePref = (CheckBoxPreference) findPreference("pref_autoTerminate");
        enableXcsoarPref = (SwitchPreference) findPreference("pref_enableXCSoar");
        isSendGpsPref = (CheckBoxPreference) findPreference("pref_isSendGps");
        useExternalGpsPref = (CheckBoxPreference) findPreference("pref_useExternalGps");
        // Only these preferences, and the lists wired near the end, pass through
        // onPreferenceChange. Other preferences are stored directly and reach this class through
        // onMessage.
        enableXcsoarPref.setOnPreferenceChangeListener(this);
        playToXcsoarPref.setOnPreferenceChangeListener(this);
        isSendGpsPref.setOnPreferenceChangeListener(this);
        buzzerSoundPref.setOnPreferenceChangeListener(this);
        cftEstimatorPref.setOnPreferenceChangeListener(this);
        preferredTempSensorPref.setOnPreferenceChangeListener(this);
        updateXcsoarOptions();
        updateCompanionApp();
        // Cleared here; updateBluetoothSummaries installs the right listener for the current
        // device.
        blueflyConfigurePref.setOnPreferenceClickListener(null);
        companionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(ConfigFragment.this.getActivity(), AppSelectActivity.class);
                ConfigFragment.this.startActivityForResult(intent, 63);
                return true;
            }
        });
        calibPresetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ConfigFragment.this.showCalibrationDialog();
                return true;
            }
        });
        tuneInternalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(ConfigFragment.this.getActivity(), TuneVarioActivity.class);
                intent.putExtra("EXTERNAL", false);
                ConfigFragment.this.startActivityForResult(intent, 4);
                return true;
            }
        });
        blueDeviceSelectPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent;
                PreferenceFragment fragment;
                int requestCode;
                // The picker depends on the Bluetooth mode at click time. Mode 0 opens the BLE
                // picker with request code 5, and any other mode opens the classic picker with
                // code 6.
                if (ConfigFragment.this.preferenceStore.getBluetoothMode() == 0) {
                    intent = new Intent(ConfigFragment.this.getActivity(), BleDeviceActivity.class);
                    fragment = ConfigFragment.this;
                    requestCode = 5;
                } else {
                    intent = new Intent(ConfigFragment.this.getActivity(), BluetoothDeviceActivity.class);
                    fragment = ConfigFragment.this;
                    requestCode = 6;
                }
                fragment.startActivityForResult(intent, requestCode);
                return true;
            }
        });
        blueflyParametersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(ConfigFragment.this.getActivity(), BlueflyConfigActivity.class);
                ConfigFragment.this.startActivityForResult(intent, 7);
                return true;
            }
        });
        blueflyPodPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The pod and sound clicks only add an app-state item. onItemAdded then disables
                // the related entries until the item is removed.
                ConfigFragment.this.appState.addActiveItem("BfSuggestedSet");
                return true;
            }
        });
        blueflySoundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ConfigFragment.this.appState.addActiveItem("BfSoundSet");
                return true;
            }
        });
        tuneExternalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(ConfigFragment.this.getActivity(), TuneVarioActivity.class);
                intent.putExtra("EXTERNAL", true);
                ConfigFragment.this.startActivityForResult(intent, 4);
                return true;
            }
        });
        debugExternalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(ConfigFragment.this.getActivity(), BluetoothDebugActivity.class);
                ConfigFragment.this.startActivityForResult(intent, 14);
                return true;
            }
        });
        setPitotCompPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(ConfigFragment.this.getActivity(), PitotCompActivity.class);
                ConfigFragment.this.startActivityForResult(intent, 61);
                return true;
            }
        });
        checkVaneWheelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(ConfigFragment.this.getActivity(), VaneWheelActivity.class);
                ConfigFragment.this.startActivityForResult(intent, 62);
                return true;
            }
        });
        updateOperationMode();
        // The Bluetooth and calibration refreshes run before the removals below. The removed
        // entries are still held by the fields, so later refreshes work on them harmlessly.
        updateBluetoothSummaries();
        updateCalibrationSummary();
        // If the estimator is already on at start, airspeed is switched off, which keeps the two
        // options exclusive from the first display.
        if (preferenceStore.isEnableCftEstimator()) {
            enableAirSpeedPref.setChecked(false);
        }
        updateSpeedSensorEntries();
        updateTempSensorEntries();
        updateAirspeedIcon();
        updateInternalSensor();
        updateVaneWheelCheck();
        checkVaneWheelPermission();
        ListPreference bluetoothModeList = (ListPreference) findPreference("pref_bluetoothMode");
        bluetoothModeList.setOnPreferenceChangeListener(this);
        bluetoothModeList.setSummary(bluetoothModeList.getEntry());
        ListPreference speedSensorTypeList = (ListPreference) findPreference("pref_speedSensorType");
        speedSensorTypeList.setOnPreferenceChangeListener(this);
        speedSensorTypeList.setSummary(speedSensorTypeList.getEntry());
        ListPreference interfaceProtocolList = (ListPreference) findPreference("pref_interfaceProtocol");
        interfaceProtocolList.setOnPreferenceChangeListener(this);
        interfaceProtocolList.setSummary(interfaceProtocolList.getEntry());
        // The port list string has its spaces removed and is split on commas: "100, 200" becomes
        // ["100", "200"]. The result serves as both entries and values for both TCP port lists.
        String[] ports = serviceManager.xcsPorts.replace(" ", "").split(",");
        ListPreference tcpPort1List = (ListPreference) findPreference("pref_tcpPort1");
        tcpPort1List.setOnPreferenceChangeListener(this);
        tcpPort1List.setEntries(ports);
        tcpPort1List.setEntryValues(ports);
        tcpPort1List.setSummary(tcpPort1List.getEntry());
        ListPreference tcpPort2List = (ListPreference) findPreference("pref_tcpPort2");
        tcpPort2List.setOnPreferenceChangeListener(this);
        tcpPort2List.setEntries(ports);
        tcpPort2List.setEntryValues(ports);
        tcpPort2List.setSummary(tcpPort2List.getEntry());
        // Without Bluetooth, external use is switched off in the store. The external and device
        // categories and their entries are removed, including the Pitot autozero and compensation
        // entries.
        if (!hasBluetooth) {
            preferenceStore.setEnableExternal(false);
            PreferenceScreen externalScreen = getPreferenceScreen();
            Preference externalCategory = findPreference("pref_catExternal");
            if (externalCategory != null) {
                externalScreen.removePreference(externalCategory);
            }
            removePreferenceSafely(enableExternalPref);
            removePreferenceSafely(tuneExternalPref);
            removePreferenceSafely(debugExternalPref);
            removePreferenceSafely(bluetoothModePref);
            removePreferenceSafely(forceBluetoothPref);
            removePreferenceSafely(blueDeviceSelectPref);
            PreferenceScreen blueflyScreen = getPreferenceScreen();
            Preference blueflyCategory = findPreference("pref_catBluefly");
            if (blueflyCategory != null) {
                blueflyScreen.removePreference(blueflyCategory);
            }
            removePreferenceSafely(blueflyPodPref);
            removePreferenceSafely(blueflySoundPref);
            removePreferenceSafely(buzzerSoundPref);
            removePreferenceSafely(blueflyParametersPref);
            removePreferenceSafely(blueflyConfigurePref);
            removePreferenceSafely(pitotAutozeroPref);
            removePreferenceSafely(setPitotCompPref);
        }
        // With neither sensor possible, airspeed is switched off and the type set to 0 in the
        // store, and the whole airspeed section is removed.
        if (!hasBluetooth && !hasAirspeedSensor) {
            preferenceStore.setEnableAirSpeed(false);
            preferenceStore.setSpeedSensorType(0);
            removePreferenceSafely(enableAirSpeedPref);
            removePreferenceSafely(speedSensorTypePref);
            removePreferenceSafely(checkVaneWheelPref);
            removePreferenceSafely(calibPresetPref);
            removePreferenceSafely(calibActivePref);
            PreferenceScreen airspeedScreen = getPreferenceScreen();
            Preference airspeedCategory = findPreference("pref_catAirspeed");
            if (airspeedCategory != null) {
                airspeedScreen.removePreference(airspeedCategory);
            }
        }
        // The pod and sound entries stay only while recording with Bluetooth present. Playback to
        // the integration is stored as off and removed unless recording.
        if (!AppState.recording || !hasBluetooth) {
            removePreferenceSafely(blueflyPodPref);
            removePreferenceSafely(blueflySoundPref);
        }
        if (!AppState.recording) {
            preferenceStore.setPlayToXCSoar(false);
            removePreferenceSafely(playToXcsoarPref);
        }
        preferenceStore.addListener(this);
        appState.addListener(this);
    }

    /**
     * The receiver is unregistered under the same hasBluetooth flag that registered it, and any
     * exception from that is ignored. Clearing the speed listener undoes the registration made in
     * onServiceConnected.
     */
    @Override
    public void onDestroy() {
        try {
            if (hasBluetooth) {
                getActivity().unregisterReceiver(bluetoothStateReceiver);
            }
        } catch (Exception exception) {}
        MainService mainService = this.service;
        if (mainService != null) {
            mainService.setSpeedListener(null);
        }
        super.onDestroy();
    }

    /**
     * Returning true lets the framework store the new value; false rejects it. The estimator,
     * operation mode, temperature source and buzzer get special handling. The vane wheel choice is
     * rejected until the microphone permission exists. Other list preferences get their value and
     * summary set here.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("pref_enableCftEstimator")) {
            // Only informs the user; the airspeed switch is actually turned off by onMessage once
            // the estimator value is stored.
            if ((Boolean) newValue && preferenceStore.isEnableAirSpeed()) {
                showErrorDialog(R.drawable.ic_error_108, "Information",
                        "The airspeed sensor option is turned off now.");
            }
            return true;
        }
        if (preference.getKey().equals("pref_operationMode")) {
            String value = (String) newValue;
            ListPreference listPreference = (ListPreference) preference;
            // The value is set before the title is read, so getEntry already returns the new
            // choice.
            listPreference.setValue(value);
            listPreference.setTitle(listPreference.getEntry());
            listPreference.setSummary("");
            return true;
        }
        if (preference.getKey().equals("pref_preferredTempSensor")) {
            // Sensor codes match those built in updateTempSensorEntries. Codes 1 and 0, the Pitot
            // and external sources, also show the typical-range hint.
            int sensor = Integer.parseInt((String) newValue);
            int unit = preferenceStore.getTemperatureUnit();
            String unitLabel = UnitTables.temperatureLabels[unit];
            String rangeHint = AppHelpers.concatTriple("The typical range is about 0 to ",
                    AppHelpers.appendPair(new StringBuilder(), unit == 1 ? "-20" : "-10", unitLabel),
                    " depending on the sensor location.");
            String message;
            String title;
            if (sensor == 1) {
                message = "Enter offset (" + unitLabel + ") to obtain correct air temperature from pitot sensor. " + rangeHint;
                title = "Pitot Temp Sensor Offset";
            } else if (sensor == 2) {
                message = AppHelpers.concatTriple("Enter offset (", unitLabel,
                        ") to obtain correct air temperature from built-in sensor.");
                title = "Built-in Temp Sensor Offset";
            } else if (sensor == 0) {
                message = "Enter offset (" + unitLabel + ") to obtain correct air temperature from external sensor. " + rangeHint;
                title = "External Temp Sensor Offset";
            } else if (sensor == 3) {
                message = AppHelpers.concatTriple("Enter offset (", unitLabel,
                        ") to obtain correct air temperature from battery sensor.");
                title = "Battery Temp Sensor Offset";
            } else if (sensor == 4) {
                message = AppHelpers.concatTriple("Enter offset (", unitLabel, ") to obtain correct air temperature estimate.");
                title = "Estimated Temp Offset";
            } else {
                message = AppHelpers.concatTriple("Enter offset (", unitLabel, ") to obtain correct air temperature.");
                title = "Temp Sensor Offset";
            }
            View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_numbertextinput, (ViewGroup) getView(), false);
            EditText text = (EditText) view.findViewById(R.id.inputText);
            text.setInputType(4098);
            float offset;
            float lowerLimit;
            float limit;
            // The initial offset is clamped to ±20 in Celsius, or ±40 after the ×1.8 scaling for
            // unit 1. For example, a stored 25 shows 20, a stored -30 shows -20, and a stored 10
            // with unit 1 shows 18.
            if (unit == 1) {
                offset = Math.min(preferenceStore.getTempOffset() * 1.8F, 40.0F);
                lowerLimit = -40.0F;
                limit = 40.0F;
            } else {
                offset = Math.min(preferenceStore.getTempOffset(), 20.0F);
                lowerLimit = -20.0F;
                limit = 20.0F;
            }
            float clamped = Math.max(offset, lowerLimit);
            Locale locale = Locale.US;
            text.setText(String.format(locale, "%.0f", Float.valueOf(clamped)));
            String rangeMessage = String.format(locale, "Enter a value between -%.0f and +%.0f %s", Float.valueOf(limit),
                    Float.valueOf(limit), unitLabel);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
            // This dialog has only an OK button and cannot be canceled. The range text, limit and
            // unit go to the OK listener.
            builder.setTitle(title).setView(view).setCancelable(false).setMessage(message)
                    .setPositiveButton("OK", new ScaledRangeListener(this, text, rangeMessage, limit, unit));
            calibrationDialog = builder.create();
            adjustSoftInput(calibrationDialog);
            applyDialogStyle(calibrationDialog);
            calibrationDialog.show();
            setButtonTextSize(calibrationDialog);
            text.setSelection(text.getText().length());
            return true;
        }
        if (preference.getKey().equals("pref_buzzerSound")) {
            // Stores the buzzer state in the app state and adds the BfBuzzer item, which disables
            // the hardware entries until the item is removed.
            boolean buzzerOn = (Boolean) newValue;
            appState.setBuzzerOn(buzzerOn);
            appState.addActiveItem("BfBuzzer");
            return true;
        }
        String value;
        if (preference.getKey().equals("pref_speedSensorType")) {
            value = (String) newValue;
            // Rejecting the change keeps the old value. onPermissionsResult selects "1" itself
            // once the permission is granted.
            if (!hasRecordAudioPermission() && value.equals("1")) {
                showMicrophonePermissionDialog();
                return false;
            }
        } else {
            if (!(preference instanceof ListPreference)) {
                return true;
            }
            value = (String) newValue;
        }
        ListPreference listPreference = (ListPreference) preference;
        // The value is set before returning so getEntry, and thus the summary, already reflect the
        // new choice.
        listPreference.setValue(value);
        listPreference.setSummary(listPreference.getEntry());
        return true;
    }

    public final void disableBluflyControls() {
        blueflyParametersPref.setEnabled(false);
        buzzerSoundPref.setEnabled(false);
        blueflyPodPref.setEnabled(false);
        blueflySoundPref.setEnabled(false);
    }

    public final boolean hasRecordAudioPermission() {
        // The result is compared with 0, the platform's granted value.
        return ContextCompat.checkSelfPermission(getActivity(), "android.permission.RECORD_AUDIO") == 0;
    }

    /**
     * A disabled switch keeps its icon but with a tint.
     */
    public final void setExternalEnabled(boolean enabled) {
        enableExternalPref.setEnabled(enabled);
        if (enabled) {
            BaseSettingsFragment.setPreferenceIcon(enableExternalPref, R.drawable.ic_bluetooth_pref_108);
        } else {
            BaseSettingsFragment.setPreferenceIconTint(enableExternalPref, R.drawable.ic_bluetooth_pref_108, -11184811);
        }
    }

    public final void setInternalEnabled(boolean enabled) {
        enableInternalPref.setEnabled(enabled);
        if (enabled) {
            BaseSettingsFragment.setPreferenceIcon(enableInternalPref, R.drawable.ic_chip_96);
        } else {
            BaseSettingsFragment.setPreferenceIconTint(enableInternalPref, R.drawable.ic_chip_96, -11184811);
        }
    }

    public final void showMicrophonePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        AppHelpers.setDialogOptions(builder, "Permission Needed", R.drawable.ic_2gears_96,
                "\nThe vane wheel sensor uses the analog microphone input. Please grant the related permission. Otherwise the sensor signal cannot be processed.\n",
                false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Request code 104 is the one onPermissionsResult checks before selecting the vane
                // wheel.
                ActivityCompat.requestPermissions(ConfigFragment.this.getActivity(),
                        new String[]{"android.permission.RECORD_AUDIO"}, 104);
            }
        });
        AlertDialog dialog = builder.create();
        applyDialogStyle(dialog);
        dialog.show();
        setButtonTextSize(dialog);
    }

    @Override
    public void onStateChanged(int event) {
        // Device connection, Bluefly version and device type events refresh the
        // connection-dependent entries. Event 8 (replay) also rebuilds the speed and temperature
        // sensor lists, and a buzzer change refreshes only the Bluetooth summaries. All other
        // events are ignored.
        if (event != AppState.BLUEFLY_VERSION_CHANGED && event != AppState.DEVICE_TYPE_CHANGED && event != AppState.DEVICE_CONNECTED_CHANGED) {
            if (event == AppState.BUZZER_CHANGED) {
                updateBluetoothSummaries();
            } else if (event == AppState.REPLAY_FILE_CHANGED) {
                updateBluetoothSummaries();
                updateTempCompensation();
                updatePitotAutozero();
                updateCalibrationSummary();
                updateSpeedSensorEntries();
                updateTempSensorEntries();
            }
        } else {
            updateBluetoothSummaries();
            updateTempCompensation();
            updatePitotAutozero();
            updateCalibrationSummary();
        }
    }

    /**
     * Samples may arrive off the UI thread, so they are posted to it. A detached fragment has no
     * activity, and the sample is dropped. isUsable is checked again inside the runnable, because
     * the fragment can detach before it runs. Exceptions while applying a sample are swallowed.
     */
    @Override
    public void onRecord(final FlightSample flightSample) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ConfigFragment.this.isUsable()) {
                        ConfigFragment.applyFlightSample(ConfigFragment.this, flightSample);
                    }
                } catch (Exception exception) {}
            }
        });
    }

    /**
     * The same items that onItemRemoved handles, including BluetoothTrying and BfReset, trigger
     * the four-step refresh when added.
     */
    @Override
    public void onItemAdded(String item) {
        if (item.equals("PitotZeroing") || item.equals("BfRequiredSet") || item.equals("BfSuggestedSet") || item.equals("BfReset")
                || item.equals("BfRestore") || item.equals("BfSoundSet") || item.equals("BfBuzzer")
                || item.equals("BluetoothTrying")) {
            updateBluetoothSummaries();
            updateTempCompensation();
            updatePitotAutozero();
            updateCalibrationSummary();
        }
    }

    @Override
    public void onServiceConnected(MainService mainService) {
        if (mainService != null) {
            mainService.setSpeedListener(this);
            updateTempCompensation();
            updatePitotAutozero();
            updateCalibrationSummary();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result code of 0 from any activity started here closes the host activity with that
        // same code. Other result codes are ignored.
        if (resultCode == 0) {
            getActivity().setResult(0);
            getActivity().finish();
        }
    }
}
