/*
 * Runs the main flight display screen. It builds the instrument views on each resume, binds and
 * starts MainService, and registers with the preferences and the data manager, so flight snapshots
 * from any thread are posted to the UI thread and passed to every gauge. Startup is a chain of
 * steps: onCreate goes to the disclaimer (request 10), to the permission request (103) or to
 * initializeApp, and a confirmed disclaimer leads to checkHardwareAndInstall, which runs
 * DataInstallTask on its own thread. Multi-tap handlers on the gauges and the back key all end in
 * onMultiClick, which opens preference screens, replay controls or the black screen. A file opened
 * through the launch intent is kept in a pending path field and acted on only once onServiceBound
 * runs.
 */
package com.rennevik.totalvario.application;

import vario.shared.util.AppUtil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import vario.core.app.ui.SettingsInitListener;
import vario.core.app.ui.OverlayPermissionListener;
import vario.core.app.ui.AudioPermissionListener;
import vario.core.app.ui.WriteSettingsPermissionListener;
import vario.core.app.ui.VersionNoticeListener;
import vario.core.app.ui.DataInstallTask;
import vario.core.app.ui.BaseActivity;
import vario.core.app.ui.MultiClickHandler;
import vario.core.app.ui.SliderControl;
import vario.core.app.data.FlightSnapshot;
import vario.core.app.listener.DataListener;
import vario.core.app.listener.SensorListener;
import vario.core.app.model.AppPreferences;
import vario.core.app.model.DataManager;
import vario.core.app.model.DeviceInfo;
import vario.core.app.model.DisplayConfig;
import vario.core.app.util.MessageUtil;
import vario.core.app.graphics.BitmapCache;

import com.rennevik.totalvario.graph.AirSpeed;
import com.rennevik.totalvario.graph.AirTime;
import com.rennevik.totalvario.graph.Battery;
import com.rennevik.totalvario.graph.Clock;
import com.rennevik.totalvario.graph.Glide;
import com.rennevik.totalvario.graph.Ground;
import com.rennevik.totalvario.graph.Height;
import com.rennevik.totalvario.graph.Track;
import com.rennevik.totalvario.graph.Vario;
import com.rennevik.totalvario.graph.Way;
import com.rennevik.totalvario.graph.Wind;
import com.rennevik.totalvario.preferences.PreferenceActivity;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the data manager's DataListener, as the service's speed listener (set in onServiceBound,
 * cleared in onDestroy) and as the single OnMultiClickListener shared by all eight click handlers
 * below.
 */
public final class MainActivity extends BaseActivity implements DataListener, SensorListener, MultiClickHandler.OnMultiClickListener {

    public static final int DEFAULT_INDEX = 0;

    /** Application view objects */
    public Track track;
    /**
     * Gauge views are looked up again after every setContentView in onResume, so references from
     * an earlier layout are replaced on each resume.
     */
    public Glide glide;
    public Vario vario;

    public Height height;
    public Ground ground;

    public Wind wind;
    public Way way;

    /**
     * Null when onResume inflates the layout without airspeed; pushFlightData and the click wiring
     * check for that.
     */
    public AirSpeed airSpeed;
    public AirTime airTime;

    public Clock clock;

    public Battery internalBattery;
    /**
     * Remembers whether externalBattery is shown, so pushFlightData changes visibility only when
     * the external level switches between NaN and a number; onResume resets it to false and hides
     * the view.
     */
    public boolean batteryVisible = false;
    public Battery externalBattery;

    public final Handler handler= new Handler();

    /**
     * One handler per tappable gauge plus one for the back key, all reporting to onMultiClick,
     * which tells them apart by the view passed (null for back); clicksRequired comes from
     * preferences in onResume and onPreferenceChanged.
     */
    public final MultiClickHandler backClickHandler = new MultiClickHandler(this);
    public final MultiClickHandler groundClickHandler = new MultiClickHandler(this);
    public final MultiClickHandler heightClickHandler = new MultiClickHandler(this);
    public final MultiClickHandler airSpeedClickHandler = new MultiClickHandler(this);
    public final MultiClickHandler windClickHandler = new MultiClickHandler(this);
    public final MultiClickHandler wayClickHandler = new MultiClickHandler(this);
    public final MultiClickHandler clockClickHandler = new MultiClickHandler(this);
    public final MultiClickHandler airTimeClickHandler = new MultiClickHandler(this);

    /**
     * Replay dialog widgets, reassigned each time showReplayDialog builds a dialog and read by
     * updateReplayControls; they stay null until the first replay dialog, which the null checks on
     * replayDialog and progressBar rely on.
     */
    public View replayGainView;
    public Dialog replayDialog;
    public ImageView playButton;
    public ImageView pauseButton;
    public ImageView stopButton;
    public ImageView fastButton;
    public ProgressBar progressBar;
    public TextView playStatusView;
    /**
     * Single slider instance, set up again for each new replay dialog view.
     */
    public final GainSlider gainSlider = new GainSlider();
    /**
     * Used as a FIFO: addDialog pushes at the head and showNextDialog polls the tail, so dialogs A
     * then B added in that order are shown A first, then B.
     */
    public final ArrayDeque<AlertDialog> pendingDialogs = new ArrayDeque<>();

    /**
     * Forces both gauge tiers to redraw on the next snapshot after a resume; pushFlightData clears
     * it after one pass.
     */
    public boolean needsRefresh = true;

    /**
     * Filled by initializeApp from the launch URI and consumed by onServiceBound, which handles
     * one of them per bind (replay, then cup, ftx, tpv) and clears it afterwards.
     */
    public String pendingReplayPath = null;
    public String pendingCupPath    = null;
    public String pendingFtxPath    = null;
    public String pendingTpvPath    = null;

    /**
     * Replay gain slider that is always active: the enable switch is hidden and forced on, and
     * setActive ignores its argument, so the base class never shows it disabled.
     */
    public class GainSlider extends SliderControl {

        @Override
        public void setup(final View view, final String label, final String format,
                                 final int steps, final float min, final float max, final float defaultValue) {
            super.setup(view, label, format, steps, min, max, defaultValue);
            // The value text is made visible and sized from the medium text dimension, converted
            // as raw pixels, because getDimension already returns pixels.
            valueText.setVisibility(View.VISIBLE);
            final float textSize = MainActivity.this.getResources().getDimension(R.dimen.text_medium);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // The hidden switch is checked so the control's enabled state matches the forced
            // active state.
            enableSwitch.setVisibility(View.GONE);
            enableSwitch.setChecked(true);
            super.setActive(true);
        }

        @Override
        public void setActive(final boolean init) {
            // Any request to deactivate is turned into activation, keeping the gain adjustable at
            // all times.
            super.setActive(true);
        }

        @Override
        public void onSliderChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Every change, including ones not made by the user, is written straight to the replay
            // gain preference as an int.
            MainActivity.this.getAppPreferences().setReplayGain((int) getValue());
        }
    }

    /**
     * Clears the queue, then queues the version notice, one dialog per hardware condition that
     * applies, a sound warning if needed and two fixed notices, and shows the first; each OK shows
     * the next, and the last OK leads to settings initialization in showNextDialog.
     */
    public static void showWelcomeDialogs(final MainActivity activity) {
        activity.pendingDialogs.clear();
        activity.addDialog(R.drawable.ic_logo_trans_108,"Total Vario  "+activity.getVersionName(),
                String.format(Locale.US, activity.getString(R.string.betaversionText),
                        String.valueOf(activity.getVersionCode())));

        // getSensorName prefixes the text with a vendor/name block ending in a blank line, or with
        // nothing if neither can be read.
        if (activity.getDeviceInfo().hasBaroSensor())
            activity.addDialog(0, "Baro Sensor Found", activity.getSensorName(Sensor.TYPE_PRESSURE)+
                    "The sensor can possibly be used for the variometer function in standalone mode. "+
                    "However the delay and quality should be checked using the Check&Tune function.");

        // This check and the next split on Bluetooth, so at most one of the two temperature
        // dialogs is queued.
        if (!activity.getDeviceInfo().hasTemperatureSensor() && !activity.getDeviceInfo().hasBluetooth())
            activity.addDialog(0,"No Temperature Sensor",
                "This device has no temperature sensor. Without temperature, IAS and stall alarm " +
                        "will be less precise when using an airspeed sensor.");

        if (!activity.getDeviceInfo().hasTemperatureSensor() && activity.getDeviceInfo().hasBluetooth())
            activity.addDialog(0,"No Temperature Sensor",
                    "This device has no temperature sensor. If possible, temperature will be " +
                            "obtained from the external vario. Without temperature, IAS and stall alarm " +
                            "will be less precise when using an airspeed sensor.");

        if (!activity.getDeviceInfo().hasProximitySensor() && !activity.getDeviceInfo().hasLightSensor())
            activity.addDialog(0,"No Proximity or Light Sensor",
                    "This device has no proximity or light sensor. Swap screen by gesture is not possible.");

        // Same split on Bluetooth for the vane wheel: with Bluetooth only the sensor is
        // unsupported, without it airspeed is unavailable altogether.
        if (!activity.getDeviceInfo().supportsVaneWheel() && activity.getDeviceInfo().hasBluetooth())
            activity.addDialog(0,"Vane Wheel Not Supported",
                    "A vane wheel speed sensor cannot be used with this device.");

        if (!activity.getDeviceInfo().supportsVaneWheel() && !activity.getDeviceInfo().hasBluetooth())
            activity.addDialog(0,"Airspeed Not Supported",
                    "This device has no Bluetooth and a vane wheel speed sensor cannot be used. "+
                    "Airspeed is not available.");

        if (activity.getDeviceInfo().hasBluetooth() && !activity.getDeviceInfo().hasBaroSensor())
            activity.addDialog(0,"No Baro Sensor",
                    "This device has no baro sensor, so an external Bluetooth vario is needed in any case.");

        if (!activity.getDeviceInfo().hasBluetooth() && activity.getDeviceInfo().hasBaroSensor())
            activity.addDialog(0,"No Bluetooth",
                    "This device has no Bluetooth, so an external Bluetooth vario cannot be connected. "+
                            "If the internal baro sensor has sufficient speed and precision, it can be used instead.");

        if (!activity.getDeviceInfo().hasGps() && activity.getDeviceInfo().hasBluetooth())
            activity.addDialog(0,"No GPS",
                    "This device has no built-in GPS. Perhaps you can use a Bluetooth device that provides GPS.");

        if (activity.getDeviceInfo().hasHumiditySensor())
            activity.addDialog(0, "Built-in Humidity Sensor", activity.getSensorName(Sensor.TYPE_RELATIVE_HUMIDITY)+
                    "If airspeed is enabled, the built-in air humidity sensor is used for increased precision.");


        if (activity.getDeviceInfo().hasTemperatureSensor())
            activity.addDialog(0, "Build-in Temperature Sensor", activity.getSensorName(Sensor.TYPE_AMBIENT_TEMPERATURE)+
                    "If airspeed is enabled, the built-in OAT sensor can be used for increased precision.");

        // Index 0 is the minimum, 1 the maximum and 2 the default sample rate reported by the
        // device info.
        final int[] rates = activity.getDeviceInfo().getSampleRateRange();
        final int  minRate    = rates[0];
        final int  maxRate    = rates[1];
        final int  defaultRate = rates[2];
        // Sound counts as unsupported when the device can't reach down to 6000 or up to 44100;
        // e.g. a range 8000..48000 fails because 8000 > 6000, while 4000..48000 passes.
        final boolean rateBad = (minRate > 6000 || maxRate < 44100);
        // The range is quoted only when maxRate is positive, so a device reporting 0 gets the
        // generic message alone.
        final String hint =
                (maxRate > 0) ? (" The sample rate range is too small ("+minRate+" .. "+maxRate+").") : "";
        if (rateBad)
            activity.addDialog(0, "Sound Not Supported",
                    "Unfortunately this device has no compatible audio output." + hint +
                                 "\n\nThe acoustic vario and alarms will NOT work.");

        activity.addDialog(R.drawable.ic_error_108, "Important",
                "\nUse the Back function to open the main menu.\n\n" +
                "Use Main Menu - Terminate to stop Total Vario.\n");

        activity.addDialog(R.drawable.ic_error_108, "Important",
                "\nTotal Vario data is stored at\n"+AppUtil.getDataDir().getAbsolutePath()+"\n\n" +
                "Don't delete this folder except if you want to remove the app completely.\n\n" +
                "Do not forget to back up your data regularly.\n");

        // Starts the chain; each queued dialog's OK calls showNextDialog again until the queue is
        // empty.
        activity.showNextDialog();
    }

    /**
     * Passes one snapshot to the gauges in two tiers, fast (track, vario, glide, airspeed, wind,
     * way) and slow (ground, height, airTime, clock, batteries). Each gauge gets the snapshot and
     * the current display config before invalidate, so its next draw uses both. It touches views
     * and must run on the UI thread, which onFlightData arranges.
     */
    public static void pushFlightData(final MainActivity activity, final FlightSnapshot flightData) {

        // Bit 0 of validityFlags cleared means vertical speed is present; e.g. flags 0x02 give
        // true, 0x03 give false.
        final boolean vertSpeedAvailable = ((flightData.validityFlags & 0x01) == 0);

        final AppPreferences prefs = activity.getAppPreferences();
        boolean powerSaving;
        // Read under the preferences monitor, like the other preference fields this class reads
        // directly.
        synchronized(prefs) { powerSaving = prefs.powerSaving; }
        final boolean alwaysRedraw = !powerSaving;

        // An updateLevel above 1 counts as carrying airspeed and redraws both tiers.
        final boolean hasAirSpeed = flightData.updateLevel > 1;
        final DisplayConfig config = activity.getDisplayConfig();

        // With power saving off every snapshot redraws the fast tier; with it on, only snapshots
        // with airspeed or vertical speed, or a pending refresh, do.
        if (hasAirSpeed || alwaysRedraw || vertSpeedAvailable || activity.needsRefresh) {
            activity.track.flightData = flightData;
            activity.track.displayConfig = config;
            activity.track.invalidate();

            activity.vario.flightData = flightData;
            activity.vario.displayConfig = config;
            activity.vario.invalidate();

            activity.glide.flightData = flightData;
            activity.glide.displayConfig = config;
            activity.glide.invalidate();

            // Absent in the layout without airspeed.
            if (activity.airSpeed != null) {
                activity.airSpeed.flightData = flightData;
                activity.airSpeed.displayConfig = config;
                activity.airSpeed.invalidate();
            }

            activity.wind.flightData = flightData;
            activity.wind.displayConfig = config;
            activity.wind.invalidate();

            activity.way.flightData = flightData;
            activity.way.displayConfig = config;
            activity.way.invalidate();
        }

        // The slow tier ignores power saving and redraws only on airspeed snapshots, snapshots
        // flagged slowUpdate, or a pending refresh.
        if (hasAirSpeed || flightData.slowUpdate || activity.needsRefresh) {
            // Replay progress is pushed only while a replay dialog has been built; the value is
            // truncated to an int.
            if(flightData.replayActive && activity.progressBar != null && activity.replayDialog != null)
                activity.progressBar.setProgress((int) flightData.replayProgress);

            activity.ground.flightData = flightData;
            activity.ground.displayConfig = config;
            activity.ground.invalidate();

            activity.height.flightData = flightData;
            activity.height.displayConfig = config;
            activity.height.invalidate();

            activity.airTime.flightData = flightData;
            activity.airTime.displayConfig = config;
            activity.airTime.invalidate();

            activity.clock.flightData = flightData;
            activity.clock.displayConfig = config;
            activity.clock.invalidate();

            // Visibility changes only on a transition: shown to NaN hides the view, hidden to a
            // number shows it, and repeated values leave it alone.
            if (activity.batteryVisible && Float.isNaN(flightData.externalBatteryLevel)) {
                activity.externalBattery.setVisibility(View.GONE);
            }
            else if (!activity.batteryVisible && !Float.isNaN(flightData.externalBatteryLevel)) {
                activity.externalBattery.setVisibility(View.VISIBLE);
            }
            activity.batteryVisible = !Float.isNaN(flightData.externalBatteryLevel);
            // The external gauge is fed only while a level is present; the internal one is fed on
            // every slow-tier pass.
            if (activity.batteryVisible) {
                activity.externalBattery.flightData = flightData;
                activity.externalBattery.displayConfig = config;
                activity.externalBattery.invalidate();
            }

            activity.internalBattery.flightData = flightData;
            activity.internalBattery.displayConfig = config;
            activity.internalBattery.invalidate();
        }

        // Cleared after one pass, so the forced full redraw after a resume happens exactly once.
        activity.needsRefresh = false;
    }

    /**
     * Builds a block such as "\nV N\n\n" from the vendor V and name N of the default sensor of the
     * given type, to prefix a dialog message. With only a name it gives " N\n\n", and with neither
     * it returns "" so the message starts directly.
     */
    public final String getSensorName(final int type) {
        String supplier = null;
        String sensorType = null;

        final DeviceInfo vendorInfo = getDeviceInfo();
        // getDefaultSensor returns null when the device lacks the sensor; the resulting exception
        // is caught and the vendor stays null.
        try {
            supplier = vendorInfo.sensorManager.getDefaultSensor(type).getVendor();
        } catch (final Exception e) {
            // sensor not available
        }

        final DeviceInfo nameInfo = getDeviceInfo();
        try {
            sensorType = nameInfo.sensorManager.getDefaultSensor(type).getName();
        } catch (final Exception e) {
            // sensor not available
        }

        String name = "";

        if (supplier != null && !supplier.isEmpty()) {
            name = "\n" + supplier;
        }

        if (sensorType != null && !sensorType.isEmpty()) {
            name = name + " " + sensorType;
        }

        return !name.isEmpty() ? name + "\n\n" : name;
    }

    /**
     * Decides whether gauge taps may open menus, from menuAccessMode and the data manager's
     * in-flight state: 3 always allows, 1 only in flight, 2 only when not in flight, and any other
     * value (e.g. 0) never.
     */
    public final boolean isFlightActive() {
        final AppPreferences prefs = getAppPreferences();
        int state;
        synchronized(prefs) {
            state = prefs.menuAccessMode;
        }
        final boolean playing = getDataManager().isInFlight();
        return state == 3 ||
               (playing && state == 1) ||
               (!playing && state == 2);
    }

    /**
     * Checks, in this order, a little-endian CPU, Bluetooth or GPS, Bluetooth or an internal baro
     * sensor, then a write probe in the data directory, and reports the first failure in a fatal
     * dialog. If every check passes, it shows a spinner that can't be cancelled and starts
     * DataInstallTask on a new thread with that dialog; nothing in this class dismisses it.
     */
    public final void checkHardwareAndInstall() {
        String  msg     = null;
        String  title   = "No compatible hardware";
        boolean error   = false;
        boolean appinit = false;

        // Byte orders are compared by their string form, which is either BIG_ENDIAN or
        // LITTLE_ENDIAN.
        if (!ByteOrder.nativeOrder().toString().equals(ByteOrder.LITTLE_ENDIAN.toString())) {
            error   = true;
            msg     = "Total Vario cannot run on this processor architecture";
        }
        else if((!getDeviceInfo().hasBluetooth()) && (!getDeviceInfo().hasGps())) { // neither BT nor GPS
            error   = true;
            msg     = "Total Vario cannot run on this device because it has no GPS and no Bluetooth.";
        }
        else if(!getDeviceInfo().hasBluetooth() && (!getDeviceInfo().hasBaroSensor())) { // no BT and no internal baro
            error   = true;
            msg     = "Total Vario cannot run on this device because it has no Bluetooth and no internal baro sensor.";
        }
        else {
            boolean writable    = false;
            boolean readable    = false;

            // Storage is probed only when external storage is mounted; otherwise appinit stays
            // false and the storage error below is shown.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                writable =
                        Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                readable    = true;
            }

            if (writable && readable) {
                try {
                    final File  file    = AppUtil.getDataDir();

                    // The mkdirs result is not checked; if the directory can't be created, opening
                    // the probe file throws an IOException and appinit stays false.
                    file.mkdirs();
                    final File    f       = new File(file, ".tmp");
                    // A one-character probe file is written, closed in finally even if the write
                    // fails, and then deleted; only a completed write sets appinit.
                    final OutputStreamWriter    s       = new OutputStreamWriter(new FileOutputStream(f));

                    try {
                        s.write(" ");
                    } finally {
                        s.close();
                    }
                    f.delete();
                    appinit     = true;
                } catch (final IOException e) {
                    // storage not writable
                }
            }

            if (!appinit) {
                title   = "No compatible system";
                msg     = "For unknown reason Total Vario failed to access the internal storage.";
                error   = true;
            }
        }

        // The fatal dialog's only button finishes the activity, so no installation starts.
        if (error) {
            showFatalError(title,msg);
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Installing data...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // do the setup in separate thread
        new Thread(new DataInstallTask(this, progressDialog)).start();
    }

    /**
     * Builds a fresh replay control dialog for the file on every call, rebinding the replay widget
     * fields and the gain slider, and wires the four buttons to the DataManager singleton. Returns
     * early while no service is bound.
     */
    public final void showReplayDialog(final String filePath) {
        if (service == null) return;

        final File f = new File(filePath);
        // The dialog shows the parent directory's display path on one line and the file name below
        // it.
        String msg = AppUtil.getDisplayPath(f.getParentFile()) + "\n" + f.getName();

        final View localView = getLayoutInflater().inflate(R.layout.dialog_replay_control,
                (ViewGroup) findViewById(R.id.layout), false);

        ((TextView) localView.findViewById(R.id.filename)).setText(msg);
        playButton = (ImageView) localView.findViewById(R.id.play);
        pauseButton = (ImageView) localView.findViewById(R.id.pause);
        stopButton = (ImageView) localView.findViewById(R.id.stop);
        fastButton = (ImageView) localView.findViewById(R.id.fast);
        progressBar = (ProgressBar) localView.findViewById(R.id.progress);
        playStatusView = (TextView) localView.findViewById(R.id.playstatus);
        replayGainView = localView.findViewById(R.id.replayGain);
        // The gain slider spans 0..1 in 10 steps and starts at the stored replay gain.
        gainSlider.setup(replayGainView, "Gain", "%.0f", 10, 0.0F, 1.0F, getAppPreferences().getReplayGain());
        replayDialog = new Dialog(this);
        replayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        replayDialog.setContentView(localView);

        // Volume keys pressed while the dialog is in front adjust the audio stream the app plays
        // on.
        replayDialog.setVolumeControlStream(getAppPreferences().getAudioStream());
        replayDialog.setCancelable(false);
        // A touch outside closes the dialog; that path calls nothing on the DataManager, and only
        // the stop button clears the replay file.
        replayDialog.setCanceledOnTouchOutside(true);

        final Window subLocalObject = replayDialog.getWindow();

        // Without a window the dialog is never shown and its buttons stay unwired.
        if (subLocalObject == null) return;

        subLocalObject.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.dialog_transparent)));

        // Sets the position and button states before the listeners are attached and the dialog is
        // shown.
        updateReplayControls();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final DataManager dm = DataManager.getInstance();
                // Play resumes at normal speed.
                dm.setReplaySpeed(1);
                dm.setPaused(false);
                updateReplayControls();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final DataManager dm = DataManager.getInstance();
                // Pause also resets the speed to 1, so a later play doesn't return to a
                // fast-forward speed.
                dm.setPaused(true);
                dm.setReplaySpeed(1);
                updateReplayControls();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final DataManager dm = DataManager.getInstance();
                // An empty replay file is what onActivityResult, onMultiClick and
                // updateReplayControls treat as no replay.
                dm.setReplayFile("");
                dm.setReplaySpeed(1);
                dm.setPaused(false);
                updateReplayControls();
                replayDialog.dismiss();
            }
        });
        fastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final DataManager dm = DataManager.getInstance();
                int next;
                // Each press steps 1→2→5→10→20→50→100 and then wraps to 2, not 1; any speed
                // outside the list resets to 1. Pressing fast also unpauses.
                switch (dm.getReplaySpeed()) {
                    case 1: next =  2; break;
                    case 2: next =  5; break;
                    case 5: next = 10; break;
                    case 10: next = 20; break;
                    case 20: next = 50; break;
                    case 50: next = 100; break;
                    case 100: next = 2; break;
                    default: next = 1; break;
                }
                dm.setReplaySpeed(next);
                dm.setPaused(false);
                updateReplayControls();
            }
        });
        replayDialog.show();

    }
    /**
     * Shows the oldest queued dialog; its OK calls back here, so the queue drains one dialog at a
     * time. Once the queue is empty, a spinner that can't be cancelled is shown, and its show
     * listener, SettingsInitListener, receives the default waypoint path (mywaypoints.cup in the
     * waypoint directory) and the spinner itself.
     */
    public final void showNextDialog() {
        final AlertDialog dialog = pendingDialogs.pollLast();
        if (dialog != null) {
            prepareDialog(dialog);
            dialog.show();
            onDialogShown(dialog);
        } else {
            final String                        initDefault =
                    (new File(AppUtil.getWaypointDir(), "mywaypoints.cup")).getAbsolutePath();
            final ProgressDialog                progressDialog = new ProgressDialog(this);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Initializing settings...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);

            progressDialog.setOnShowListener(new SettingsInitListener(this, initDefault, progressDialog));

            progressDialog.show();
        }
    }

    /**
     * Shared start path once the disclaimer and permissions are settled: permission prompts, a
     * version notice when the version code changed, listener registration, service bind and start,
     * then, for a fresh start only, reading a file URI from the launch intent.
     */
    public final void initializeApp(final boolean initFromBundle) {
        // The feature permission prompts are shown before the version notice is built.
        checkPermissions();

        {
            final AppPreferences prefs = getAppPreferences();
            int value;
            synchronized (prefs) {
                value = prefs.lastVersionCode;
            }

            // The stored code is overwritten right after, so the notice appears once for each
            // change of version code.
            if (value != getVersionCode()) {
                final String title = "Total Vario  "+getVersionName();
                final String message = String.format(Locale.US, getString(R.string.betaversionText),
                        String.valueOf(getVersionCode()));
                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this, 0);
                final SpannableString s = new SpannableString(message);
                Linkify.addLinks(s, Linkify.WEB_URLS);
                final TextView tv = new TextView(this);
                tv.setText(s);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setTextSize(18);
                tv.setPadding(24, 24, 24, 24);
                builder.setTitle(title)
                        .setCancelable(false)
                        .setPositiveButton("OK", new VersionNoticeListener(this))
                        .setView(tv);
                builder.setIcon(R.drawable.ic_logo_trans_108);

                final AlertDialog dialog = builder.create();
                prepareDialog(dialog);
                dialog.show();
                onDialogShown(dialog);
            }
            getAppPreferences().setLastVersionCode(getVersionCode());
        }

        // Registers for preference changes (onPreferenceChanged) and as DataListener with the data
        // manager (onFlightData, onDataEvent).
        getAppPreferences().addListener(this);
        getDataManager().addListener(this);

        // If binding throws, only an alert is shown; the service is still started below.
        try {
            final Intent starter = new Intent(this, MainService.class);

            starter.putExtra("EXTRA_NO_START_BANNER", true);
            getClass().getCanonicalName();
            bindMainService(starter);
        } catch (final Exception e) {
            MessageUtil.showAlert(this, true, 0, "Failed to launch service");
        }

        // Started as well as bound, so the service keeps running when the activity unbinds;
        // onDestroy stops it only when the activity is finishing.
        startService(new Intent(this, MainService.class));
        // When onCreate passes false (the activity was recreated from saved state), the launch URI
        // is not read again.
        if (!initFromBundle)
            return;

        final Intent intent = getIntent();

        if (intent == null)
            return;
        final Uri uri = intent.getData();

        if (uri == null)
            return;
        // The extension, compared case-insensitively, decides which pending path is set. The file
        // is opened and closed to prove it can be read, and any failure shows a warning quoting
        // the URI. Other extensions are ignored.
        try {
            pendingReplayPath = null;
            pendingCupPath = null;
            uri.getEncodedPath();
            uri.toString();
            final String filePath = uri.getPath();
            File f;
            if (filePath != null) {
                if (filePath.toLowerCase(Locale.US).endsWith(".fdr")) {
                    f = new File(filePath);
                    new FileInputStream(f).close();
                    pendingReplayPath = filePath;
                } else if (filePath.toLowerCase(Locale.US).endsWith(".cup")) {
                    f = new File(filePath);
                    new FileInputStream(f).close();
                    pendingCupPath = filePath;
                } else if (filePath.toLowerCase(Locale.US).endsWith(".ftx")) {
                    f = new File(filePath);
                    new FileInputStream(f).close();
                    pendingFtxPath = filePath;
                } else if (filePath.toLowerCase(Locale.US).endsWith(".tpv")) {
                    f = new File(filePath);
                    new FileInputStream(f).close();
                    pendingTpvPath = filePath;
                }
            }
        }
        catch (final IOException e) {
            showMessage(R.drawable.ic_warning_red_96, "File access failed",
              "Unable to read URI\n\n" + uri);
        }
    }

    /**
     * Opens the preference screen at the named fragment with request code 2 and calls the
     * service's onSleepRequested; on return, onActivityResult reopens the replay dialog if a
     * replay file is set and clears the service's pendingSuspend.
     */
    public final void openPreferences(final String initialFragment) {
        final Intent preferenceIntent = new Intent(this, PreferenceActivity.class);
        preferenceIntent.putExtra("FRAGMENT_TAG", initialFragment);
        startActivityForResult(preferenceIntent, 2);
        if (service != null)
            service.onSleepRequested();
    }

    /**
     * Three independent checks, each of which may show its own non-cancelable prompt: microphone,
     * overlay drawing and system settings write. onActivityResult codes 100 and 101 re-check the
     * last two permissions.
     */
    public final void checkPermissions() {
        boolean granted;

        granted =
                (a.c.c.a_2.a(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED);
        // The microphone is requested only when speed sensor type 1 is selected and airspeed is
        // enabled; OK goes to AudioPermissionListener.
        if (!granted && getAppPreferences().getSpeedSensorType() == 1 &&
                getAppPreferences().isAirspeedEnabled()) {
            final AlertDialog.Builder  builder = new AlertDialog.Builder(this, 0);
            builder.setTitle("Permission Needed").setIcon(R.drawable.ic_2gears_96)
                    .setMessage("\nThe vane wheel sensor uses " +
                            "the analog microphone input. Please grant the related permission. Otherwise " +
                            "the sensor signal cannot be processed.\n").setCancelable(false);
            builder.setPositiveButton("OK", new AudioPermissionListener(this));
            final AlertDialog alertDialog = builder.create();
            prepareDialog(alertDialog);
            alertDialog.show();
            onDialogShown(alertDialog);
        }

        // Check if we already have permission for drawing over other apps
        granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        Settings.canDrawOverlays(this);
        if (!granted) {
            final AppPreferences prefs = getAppPreferences();
            // Overlay is needed if any of main screen mode, screen saver, companion screen mode or
            // companion app is on; evaluation stops at the first one found.
            boolean needed = prefs.getMainScreenMode() != 0;
            if (!needed) {
                boolean screenSaver;
                synchronized (prefs) {
                    screenSaver = prefs.screenSaverEnabled;
                }
                needed = screenSaver || prefs.getCompanionScreenMode() != 0;
                if (!needed) {
                    synchronized (prefs) {
                        needed = prefs.companionAppEnabled;
                    }
                }
            }
            if (needed) {
                final AlertDialog.Builder  builder = new AlertDialog.Builder(this, 0);
                builder.setTitle("Permission Needed").setIcon(R.drawable.ic_2gears_96)
                        .setMessage("\nPlease grant the overlay " +
                                "permission. This is required for the smart screen switching " +
                                "(main screen, screen saver, companion app).\n").setCancelable(false);
                builder.setPositiveButton("OK", new OverlayPermissionListener(this));
                final AlertDialog alertDialog = builder.create();
                prepareDialog(alertDialog);
                alertDialog.show();
                onDialogShown(alertDialog);
            }
        }

        // Check if we already have permission for modifying the device settings
        granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                         Settings.System.canWrite(this);
        // Write-settings permission matters only while brightness lock is on.
        if (!granted && getAppPreferences().isBrightnessLock()) {
            final AlertDialog.Builder  builder = new AlertDialog.Builder(this, 0);
            builder.setTitle("Permission Needed").setIcon(R.drawable.ic_2gears_96)
                    .setMessage("\nTo use the brighness lock, please grant the " +
                    "related system settings permission.\n").setCancelable(false);
            builder.setPositiveButton("OK", new WriteSettingsPermissionListener(this));
            final AlertDialog alertDialog = builder.create();
            prepareDialog(alertDialog);
            alertDialog.show();
            onDialogShown(alertDialog);
        }
    }

    /**
     * Only the smart clicks key is handled here; it updates all eight click handlers, so the new
     * count applies without waiting for a resume.
     */
    @Override
    public void onPreferenceChanged(final String keyStr) {
        super.onPreferenceChanged(keyStr);
        if (keyStr.equals("pref_smartClicks")) {
            final int clicks = getAppPreferences().getSmartClicks();
            backClickHandler.clicksRequired = clicks;
            groundClickHandler.clicksRequired = clicks;
            heightClickHandler.clicksRequired = clicks;
            airSpeedClickHandler.clicksRequired = clicks;
            windClickHandler.clicksRequired = clicks;
            wayClickHandler.clicksRequired = clicks;
            airTimeClickHandler.clicksRequired = clicks;
            clockClickHandler.clicksRequired = clicks;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Code 2 is the return from openPreferences, 62 from PitotCompActivity, 10 from the
        // disclaimer, and 100 and 101 from the overlay and write-settings permission screens.
        if (requestCode == 2) {
            // Returning from preferences with a replay file set reopens the replay dialog;
            // exceptions while building it are only printed.
            if (!getDataManager().getReplayFile().isEmpty()) {
                try {
                    showReplayDialog(getDataManager().getReplayFile());
                }
                catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            if (service == null) return;

            // The suspend request that was pending while the preferences were open is cancelled.
            service.pendingSuspend = false;
        }
        else if (requestCode == 62) {
            if (service == null) return;

            service.pendingSuspend = false;
        }
        else if (requestCode == 10) {
            // Counts as confirmed only when the result carries confirmed=true; a missing intent
            // (e.g. the screen was left with back) counts as refusal and finishes the activity.
            boolean confirmed = false;
            if (data != null) {
                if (data.getBooleanExtra("confirmed", false)) {
                    confirmed = true;
                }
            }
            if (confirmed) {
                if (!hasPermissions()) {
                    requestAppPermissions(102);
                    return; // activity will be recreated
                }
                checkHardwareAndInstall();
            } else {
                finish();
            }
        } else if (requestCode == 100) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    showMessage(R.drawable.ic_warning_red_96,
                            "Overlay Permission Missing",
                            "\nThe smart screen " +
                                    "features are switched off now. Please check the configuration.\n");

                    // All four features whose settings made checkPermissions ask for overlay are
                    // switched off.
                    getAppPreferences().setMainScreenMode(0);
                    getAppPreferences().setCompanionScreenMode(0);
                    getAppPreferences().setScreenSaverEnabled(false);
                    getAppPreferences().setCompanionAppEnabled(false);
                }
            }
        } else if (requestCode == 101) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    showMessage(R.drawable.ic_warning_red_96,
                            "Settings Permission Missing",
                           "\nThe brightness lock " +
                                   "is switched off now. Please check the configuration.\n");
                    getAppPreferences().setBrightnessLock(false);
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The shared display config instance is dropped under its lock before the base class runs
        // its creation.
        synchronized(DisplayConfig.instanceLock) {
            DisplayConfig.instance = null;
        }
        super.onCreate(savedInstanceState);
        setTitle("Total Vario Beta");

        pendingReplayPath = null;
        pendingCupPath = null;
        // Until the disclaimer is confirmed, AboutActivity is shown with confirmed=false and setup
        // continues in onActivityResult code 10.
        if (!getAppPreferences().isDisclaimerConfirmed()) {
            final Intent intent = new Intent(this, AboutActivity.class);
            intent.putExtra("confirmed", false);
            startActivityForResult(intent, 10);
            return;
        }

        if (!hasPermissions()) {
            requestAppPermissions(103);
            return; // activity will be recreated
        }
        // Only a fresh start (no saved state) reads the launch intent for a file to open.
        initializeApp(savedInstanceState == null);
    }

    /**
     * Unbinds on every destroy, but stops the service and recycles the cached bitmaps only when
     * the activity is finishing, so a configuration change keeps both.
     */
    @Override
    public void onDestroy() {
        if (service != null) service.setSpeedListener(null);

        if (serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
        }
        serviceBound = false;
        if (isFinishing()) {
            getApplicationContext().stopService(new Intent(this, MainService.class));
            // Iterates and clears while holding the cache's monitor, skipping bitmaps already
            // recycled, then empties the map.
            synchronized (BitmapCache.cache) {
                for(final Map.Entry<String,Bitmap> entry : BitmapCache.cache.entrySet()) {
                    final Bitmap scaled = entry.getValue();
                    if (scaled.isRecycled())
                        continue;
                    scaled.recycle();
                }
                BitmapCache.cache.clear();
            }
        }
        super.onDestroy();
    }

    /**
     * Routes a completed multi-tap by view identity: clock or airTime opens the main menu, height,
     * airSpeed, wind and way open their quick screens, ground opens the replay dialog if a replay
     * file is set and otherwise starts the black screen, and null (the back key) opens the main
     * menu. Every gauge route except an active replay requires isFlightActive; the back route does
     * not. Nothing happens while no service is bound.
     */
    @Override
    public void onMultiClick(final View view) {
        if (service == null) return;

        if (view != null && (view == clock || view == airTime)) {
            if (!isFlightActive()) return;
            openPreferences("TopLevelPreferences");
        }
        else if (view != null && view == ground) {
            // Start or stop PFD replay

            final String path = getDataManager().getReplayFile();

            if(!path.isEmpty()) {
                showReplayDialog(path);
            }
            else {
                if (!isFlightActive()) return;
                if (service == null) return;

                // Before the black screen starts, the pending suspend is dropped and the idle and
                // sleep timers are cancelled.
                service.pendingSuspend = false;
                service.cancelIdleTimer();
                service.cancelSleepTimer();
                service.startBlackScreen();
            }
        }
        else if (view != null && view == height) {
            if (!isFlightActive()) return;

            openPreferences("QuickPrepare");
        }
        else if (view != null && view == airSpeed) {
            if (!isFlightActive()) return;
            openPreferences("QuickAirspeed");
        }
        else if (view != null && view == wind) {
            if (!isFlightActive()) return;
            openPreferences("QuickWind");
        }
        else if (view != null && view == way) {
            if (!isFlightActive()) return;
            openPreferences("QuickHome");
        }
        else if (view == null) {
            // back button opens the main menu
            openPreferences("TopLevelPreferences");
        }
    }

    /**
     * Clears paragliderFlag and cancels the idle timer; onResume and onServiceBound set the flag
     * again and reschedule the idle stop.
     */
    @Override
    public void onPause() {
        if (service != null) {
            service.paragliderFlag = false;
            service.cancelIdleTimer();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {

        // A null or empty result is handled as a denial whatever the request code, showing the
        // dialog that finishes the activity.
        if (permissions == null || grantResults == null) {
            showPermissionsMissing();
            return;
        }

        if (permissions.length <= 0 || grantResults.length <= 0) {
            showPermissionsMissing();
            return;
        }

        // Every entry must be granted; e.g. [GRANTED, DENIED] gives false.
        boolean granted = true;
        for (final int result : grantResults) {
            granted =
                    (granted && (result == PackageManager.PERMISSION_GRANTED));
        }

        // Code 102 follows the disclaimer, 103 comes from onCreate, and 104 only warns about the
        // microphone while the activity keeps running.
        if (requestCode == 102) {
            if (granted) {
                checkHardwareAndInstall();
            } else {
                showPermissionsMissing();
            }
        }
        else if (requestCode == 103) {
            if (granted) {
                // Passes true so the launch intent is read, just as a fresh onCreate would.
                initializeApp(true);
            }
            else {
                showPermissionsMissing();
            }
        }
        else if (requestCode == 104) {
            if (!granted) {
                showMessage(R.drawable.ic_warning_red_96, "Microphone Permission Missing",
                        "\nThe vane wheel " +
                                "sensor will not work. Please check the configuration.\n");

                }
        }
    }

    /**
     * Rebuilds the whole view tree on every resume, choosing the layout by whether airspeed is
     * enabled, so a toggled preference takes effect when returning from settings. It then looks up
     * the gauges again, rewires the click handlers, hides the external battery and forces a full
     * redraw.
     */
    @Override
    public void onResume() {
        super.onResume();

        final boolean full = getAppPreferences().isAirspeedEnabled();

        if (full) {
            setContentView(R.layout.activity_main);
        }
        else {
            setContentView(R.layout.activity_main_notas);
        }

        // get all drawings elements
        track = (Track) findViewById(R.id.imageViewTrack);

        glide = (Glide) findViewById(R.id.imageViewGlide);
        // The glide gauge's scale mode is taken from the current display config on each resume.
        glide.setScaleMode(getDisplayConfig().scaleMode);

        vario = (Vario) findViewById(R.id.imageViewVario);

        way = (Way) findViewById(R.id.imageViewWay);
        ground = (Ground) findViewById(R.id.imageViewGround);
        height = (Height) findViewById(R.id.imageViewHeight);

        wind = (Wind) findViewById(R.id.imageViewWind);

        clock = (Clock) findViewById(R.id.imageViewClock);
        airTime = (AirTime) findViewById(R.id.imageViewAirTime);

        if (full) {
            airSpeed = (AirSpeed) findViewById(R.id.imageViewAirSpeed);
        }
        else {
            // Cleared so pushFlightData and onMultiClick don't reach an airspeed view left from an
            // earlier layout.
            airSpeed = null;
        }

        internalBattery = (Battery) findViewById(R.id.imageViewInternalBat);
        // Both battery gauges use the same view class; the flag chooses which level each one
        // shows.
        internalBattery.setExternal(false);
        externalBattery = (Battery) findViewById(R.id.imageViewExternalBat);
        externalBattery.setExternal(true);

        // The gauge hints name the quick menus, while the clock, air time and back hints name the
        // setup menu, matching the routes in onMultiClick.
        groundClickHandler.hintFormat="Click %d times for quick menu";
        heightClickHandler.hintFormat="Click %d times for quick menu";
        airSpeedClickHandler.hintFormat="Click %d times for quick menu";
        windClickHandler.hintFormat="Click %d times for quick menu";
        wayClickHandler.hintFormat="Click %d times for quick menu";
        airTimeClickHandler.hintFormat="Click %d times to enter setup menu";
        clockClickHandler.hintFormat="Click %d times to enter setup menu";
        backClickHandler.hintFormat="Click %d times to enter setup menu";

        int clicks = getAppPreferences().getSmartClicks();

        groundClickHandler.clicksRequired = clicks;
        heightClickHandler.clicksRequired = clicks;
        airSpeedClickHandler.clicksRequired = clicks;
        windClickHandler.clicksRequired = clicks;
        wayClickHandler.clicksRequired = clicks;
        airTimeClickHandler.clicksRequired = clicks;
        clockClickHandler.clicksRequired = clicks;
        backClickHandler.clicksRequired = clicks;

        groundClickHandler.listener = this;
        if(ground != null) {
            ground.setOnClickListener(groundClickHandler);
        }

        heightClickHandler.listener = this;
        if(height != null) {
            height.setOnClickListener(heightClickHandler);
        }

        if(full) {
            airSpeedClickHandler.listener = this;
            if (airSpeed != null) {
                airSpeed.setOnClickListener(airSpeedClickHandler);
            }
        }
        else {
            airSpeedClickHandler.attach(null, null);
        }

        windClickHandler.listener = this;
        if(wind != null) {
            wind.setOnClickListener(windClickHandler);
        }

        wayClickHandler.listener = this;
        if(way != null) {
            way.setOnClickListener(wayClickHandler);
        }

        airTimeClickHandler.listener = this;
        if(airTime != null) {
            airTime.setOnClickListener(airTimeClickHandler);
        }

        clockClickHandler.listener = this;
        if(clock != null) {
            clock.setOnClickListener(clockClickHandler);
        }

        // The back handler is attached to no view; onBackPressed feeds it clicks directly.
        backClickHandler.listener = this;

        // Starts hidden with batteryVisible false, so the first snapshot with a non-NaN external
        // level shows it.
        batteryVisible = false;
        externalBattery.setVisibility(View.GONE);

        // Only applies when the service is already bound; on first start onServiceBound sets the
        // same flag and schedules the idle stop.
        if (service != null) {
            service.paragliderFlag = true;
            service.scheduleIdleStop();
            // A needed pitot compensation or check opens PitotCompActivity with code 62, whose
            // result clears pendingSuspend.
            if (getDataManager().needsPitotComp() || getDataManager().needsPitotCheck()) {
                final Intent intent = new Intent(this, PitotCompActivity.class);
                startActivityForResult(intent, 62);
                if (service != null) {
                    service.onSleepRequested();
                }
            }
        }
        needsRefresh = true;
    }

    /**
     * Registers as speed listener, sets paragliderFlag and schedules the idle stop. It then
     * handles at most one pending file, in the order replay, cup, ftx, tpv, and only when no file
     * is pending may it wake the service for a companion app.
     */
    @Override
    public void onServiceBound(final MainService mainService) {

        if (mainService == null) {
            return;
        }
        mainService.setSpeedListener(this);

        mainService.paragliderFlag = true;
        mainService.scheduleIdleStop();

        // The replay file is loaded paused at speed 1, so it doesn't play until Play is pressed in
        // the dialog.
        if (pendingReplayPath != null) {
            getDataManager().setReplaySpeed(1);
            getDataManager().setPaused(true);
            getDataManager().setReplayFile(pendingReplayPath);
            showReplayDialog(pendingReplayPath);
            pendingReplayPath = null;
        }
        else if (pendingCupPath != null) {
            // Opens the file selector with code 51, filtered to .cup and starting at the opened
            // file; the service is asked to sleep meanwhile.
            final Intent intent = new Intent(this, FileSelectActivity.class);
            intent.putExtra("requestCode", 51);
            intent.putExtra("listItemLayout", R.layout.list_row_complex);
            intent.putExtra("filterExtension", new String[] {".cup"});
            intent.putExtra("filePath", pendingCupPath);
            startActivityForResult(intent, 51);
            if (service != null) {
                service.onSleepRequested();
            }
            pendingCupPath = null;
        }
        else if (pendingFtxPath != null) {
            final Intent intent = new Intent(this, FlightBookActivity.class);
            intent.putExtra("bookFile", pendingFtxPath);
            startActivityForResult(intent, 13);
            if (service != null) {
                service.onSleepRequested();
            }
            pendingFtxPath = null;
        }
        else if (pendingTpvPath != null) {
            final Intent intent = new Intent(this, FileSelectActivity.class);
            intent.putExtra("requestCode", 56);
            intent.putExtra("listItemLayout", R.layout.list_row_complex);
            intent.putExtra("filterExtension", new String[] {".tpv"});
            intent.putExtra("filePath", pendingTpvPath);
            startActivityForResult(intent, 56);
            if (service != null) {
                service.onSleepRequested();
            }
            pendingTpvPath = null;
        }
        else {
            // A launch needs a non-empty package, a launch activity that resolves,
            // isCompanionLaunch and autoLaunchEnabled; since launch becomes true only inside the
            // launchData check, launchData is never null when its label is read.
            final String packageName = getAppPreferences().getCompanionPackage();
            ResolveInfo launchData;
            boolean launch = false;
            if (!packageName.isEmpty()) {
                launchData = AppUtil.findLaunchActivity(this, packageName);
                if (launchData != null && getAppPreferences().isCompanionLaunch()) {
                    final AppPreferences prefs = getAppPreferences();
                    synchronized(prefs) {
                        launch = prefs.autoLaunchEnabled;
                    }
                }
                if (launch) {
                    mainService.onWakeRequested();
                    MessageUtil.showInfo(this, false, launchData.loadLabel(getPackageManager())+" launched by Total Vario");
                }
            }
        }
    }

    @Override
    public void setupWindow() {
        // Window features must be requested before content is added, hence before the base setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setupWindow();
    }

    /**
     * Builds a dialog without showing it: it can't be cancelled, its message is linkified text, an
     * iconId of 0 means no icon, and its OK calls showNextDialog to show the next queued one.
     */
    public final void addDialog(final int iconId, final String title, final String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
        final SpannableString s = new SpannableString(msg);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        final TextView tv = new TextView(this);
        tv.setText(s);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setTextSize(18);
        tv.setPadding(24, 24, 24, 24);
        builder.setTitle(title).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        showNextDialog();
                    }
                })
                .setView(tv);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        final AlertDialog dialog = builder.create();
        // push adds at the head, and showNextDialog takes from the tail.
        pendingDialogs.push(dialog);
    }

    /**
     * Shows a dialog whose only button finishes the activity.
     */
    public final void showFatalError(final String title, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);

        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_warning_red_96);

        builder.setMessage(message).setPositiveButton("Terminate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        prepareDialog(dialog);
        dialog.show();
        onDialogShown(dialog);
    }

    /**
     * Can't be cancelled and has no way around its OK button, which finishes the activity, so a
     * missing permission ends the session.
     */
    public final void showPermissionsMissing() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
        builder.setIcon(R.drawable.ic_warning_108).setTitle("Permissions needed")
                .setMessage("\nOne or more required permissions missing.\n")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface shownDialog) {
                onDialogShown(dialog);
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        onDialogShown(dialog);
    }

    /**
     * Pins the replay dialog near the top (y = 100), then sets the status text and button states
     * from the DataManager. Paused shows "Pause" with pause greyed out; playing at speed 1 or less
     * shows no text with play greyed out, or dismisses the dialog if the replay file is empty; a
     * faster speed shows e.g. "x 5" with both buttons enabled.
     */
    public final void updateReplayControls() {
        // onDataEvent can call this before any replay dialog has been built.
        if (replayDialog == null) return;

        final Window window = replayDialog.getWindow();

        if (window == null) return;

        window.setGravity(Gravity.TOP);
        final WindowManager.LayoutParams params = window.getAttributes();
        params.y = 100;
        window.setAttributes(params);

        final DataManager dm = DataManager.getInstance();
        final int  playSpeed  = dm.getReplaySpeed();

        playStatusView.setTextColor(getResources().getColor(R.color.main_text));

        if (dm.isPaused()) {
            playStatusView.setText("Pause");

            pauseButton.setColorFilter(getResources().getColor(R.color.text_normalwhite));
            pauseButton.setEnabled(false);

            playButton.clearColorFilter();
            playButton.setEnabled(true);
        }
        else if (playSpeed <= 1) {
            final String  url   = dm.getReplayFile();

            // Playback ended or stopped: the dialog is dismissed and the method returns before the
            // fast button is touched.
            if (url.isEmpty()) {
                replayDialog.dismiss();
                return;
            }
            else {
                playStatusView.setText("");

                pauseButton.clearColorFilter();
                pauseButton.setEnabled(true);

                playButton.setColorFilter(getResources().getColor(R.color.text_normalwhite));
                playButton.setEnabled(false);
            }
        }
        else {
            playStatusView.setText("x " + playSpeed);

            pauseButton.clearColorFilter();
            pauseButton.setEnabled(true);

            playButton.clearColorFilter();
            playButton.setEnabled(true);
        }
        fastButton.clearColorFilter();
        fastButton.setEnabled(true);
    }

    /**
     * Whatever thread delivers the snapshot, drawing runs on the UI thread; snapshots arriving
     * while the activity isn't resumed are dropped, and exceptions while drawing are swallowed.
     */
    @Override
    public void onFlightData(final FlightSnapshot flightData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainActivity.this.resumed) {
                        MainActivity.pushFlightData(MainActivity.this, flightData);
                    }
                } catch (final Exception e) {
                }
            }
        });
    }

    @Override
    public void onDataEvent(final int type) {

        // Event types 8 and 9 refresh the replay controls; all other types are ignored.
        if (type == 8 || type == 9) {
            updateReplayControls();
            return;
        }
    }

    @Override
    public void onStatusMessage(final String extra) {
    }

    @Override
    public void onErrorMessage(final String msg){
    }

    /**
     * Back never leaves the activity directly: it counts as a click on the back handler with a
     * null view, the case onMultiClick treats as the back key and answers by opening the main
     * menu.
     */
    @Override
    public void onBackPressed() {
        backClickHandler.onClick(null);
    }
}
