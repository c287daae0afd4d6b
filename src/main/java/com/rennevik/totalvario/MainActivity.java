/*
 * Runs the main flight screen. It binds to MainService, takes flight samples from it, redraws a
 * grid of instrument views and turns repeated taps on those views into settings or replay actions.
 * Startup runs in a fixed order: onCreate shows the first-start screen or checks permissions;
 * startServices then binds and starts the service and reads any file the launching intent points
 * to; onServiceBound later acts on that file. Samples reach onRecord off the UI thread and are
 * passed to pushSensorData on it, which redraws fast views per sample and slower ones once per
 * second. Replay buttons write speed, pause and file into AppState, and updateReplayControls
 * mirrors that state in the dialog.
 */
package com.rennevik.totalvario;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util.AppHelpers;
import app.base.AssetCopyTask;
import app.base.BaseActivity;
import app.base.DialogShowListener;
import app.base.MicPermissionListener;
import app.base.OverlayPermissionListener;
import app.base.WriteSettingsListener;
import c.b.a.callback.MessageListener;
import c.b.a.callback.RecordListener;
import app.ballistics.FlightSample;
import c.b.a.ui.BitmapCache;
import app.settings2.AppState;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.math.ToastQueue;
import app.ui.actions.MultiClickListener;
import app.ui.actions.ValueStepper;

import app.geometry.AngleMath;
import androidx.core.content.ContextCompat;

import de.deacbwing.totalvario.beta.R;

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
import com.rennevik.totalvario.ui.AboutActivity;
import com.rennevik.totalvario.ui.FileSelectActivity;
import com.rennevik.totalvario.ui.FlightBookActivity;
import com.rennevik.totalvario.ui.PitotCompActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Receives records from the service as RecordListener and settings messages as MessageListener. It
 * also receives finished tap sequences from the eight MultiClickListener fields below, all of
 * which call back into this one instance.
 */
public final class MainActivity extends BaseActivity implements RecordListener,  MessageListener, MultiClickListener.OnMultiClickListener {
	public static final int DEFAULT_FLAG = 0;

	/**
	 * Remembers whether the previous sample had an external battery reading, so pushSensorData
	 * changes that gauge's visibility only when the reading appears or disappears. onResume resets
	 * it to false and hides the view at the same time.
	 */
	public boolean hasBatteryData = false;
	public final Handler handler = new Handler();
	/**
	 * When true, the next pushSensorData call redraws every view whatever the update-rate rules
	 * say. It starts true, is set again at the end of onResume and is cleared after each push.
	 */
	public boolean forceRefresh = true;

	/**
	 * Request code for the preference screen; onActivityResult handles it in its branch for code
	 * 2, so the two values must stay equal.
	 */
	private final static int SETTINGS_REQUEST = 2;


	/**
	 * Pending files taken from the launching intent by startServices. onServiceBound acts on the
	 * first non-null one in the order replay, waypoints, flight book, track view, then clears it
	 * so a later rebind does not open it again.
	 */
	public String replayFile = null;
	public String waypointsFile = null;
	public String flightBookFile = null;
	public String trackViewFile = null;

	public Track trackView;
	public Glide glideView;
	public Vario varioView;
	public Way wayView;
	public Ground groundView;
	public Height heightView;
	public Wind windView;
	public Clock clockView;
	public AirTime airTimeView;
	public AirSpeed airSpeedView;
	public Battery internalBattery;
	public Battery externalBattery;

	/**
	 * Tap counters, one per tappable view, whose callback is this activity's onMultiClick.
	 * setupClicks is attached to no view and is fed only by onBackPressed with a null view.
	 */
	public final MultiClickListener setupClicks = new MultiClickListener(this);
	public final MultiClickListener groundClicks = new MultiClickListener(this);
	public final MultiClickListener heightClicks = new MultiClickListener(this);
	public final MultiClickListener airSpeedClicks = new MultiClickListener(this);
	public final MultiClickListener windClicks = new MultiClickListener(this);
	public final MultiClickListener wayClicks = new MultiClickListener(this);
	public final MultiClickListener clockClicks = new MultiClickListener(this);
	public final MultiClickListener airTimeClicks = new MultiClickListener(this);



	/**
	 * Dialogs waiting for showNextDialog. queueMessageDialog pushes onto the front and
	 * showNextDialog takes from the back, so dialogs appear in the order queued: queueing A then B
	 * gives [B, A], and pollLast shows A first.
	 */
	public final ArrayDeque<AlertDialog> dialogQueue = new ArrayDeque<>();

	/**
	 * Replay dialog and its controls, rebuilt on every showReplayDialog call; updateReplayControls
	 * returns early while replayDialog is still null.
	 */
	public Dialog replayDialog;
	public ProgressBar progressBar;
	public TextView statusText;
	public ImageView playButton, pauseButton, stopButton, fastButton;

	public View replayGainView;

	/**
	 * Gain slider inside the replay dialog, bound anew each time the dialog is built.
	 */
	public final GainSliderHandler gainControl = new GainSliderHandler();

	/*****************************
	 * Implementation of BaseActivity
	 ****************************/

	@Override
	public void onServiceBound(MainService service) {

		// Nothing can be wired without a service, so a null bind result leaves the activity
		// unregistered.
		if(service == null) return;

		// register for callbacks
		service.setRecordListener(this);

		// inFlightMode is set true here and in onResume and false in onPause, so it holds only
		// between resume and pause of a bound activity.
		service.inFlightMode = true;
		// show black in-flight screen with delay
		service.scheduleBlackScreen();

		// A replay file is set paused at speed 1, so playback waits until Play is tapped in the
		// dialog shown next.
		if(replayFile != null) {
			getAppState().setReplaySpeed(1);
			getAppState().setReplayPaused(true);
			getAppState().setReplayFile(replayFile);

			showReplayDialog(replayFile);
			replayFile = null;

		} else if(waypointsFile != null) {

			// The waypoint file goes to the file chooser filtered to .cup, with the request code
			// also passed as an extra.
			Intent intent = new Intent(this, FileSelectActivity.class);
			intent.putExtra("requestCode", 51);
			intent.putExtra("listItemLayout", R.layout.list_row_complex);
			intent.putExtra("filterExtension", new String[]{".cup"});
			intent.putExtra("filePath", waypointsFile);
			startActivityForResult(intent, 51);

			// notify paused service due to activity launched
			if(this.service != null) this.service.onPaused();

			waypointsFile = null;

		} else if(flightBookFile != null) {

			// The flight book file is handed directly to the flight book screen.
			Intent intent = new Intent(this, FlightBookActivity.class);
			intent.putExtra("bookFile", flightBookFile);
			startActivityForResult(intent, 13);

			// notify paused service due to activity launched
			if(this.service != null) this.service.onPaused();

			flightBookFile = null;

		} else if(trackViewFile != null) {

			Intent intent = new Intent(MainActivity.this, FileSelectActivity.class);
			intent.putExtra("requestCode", 56);
			intent.putExtra("listItemLayout", R.layout.list_row_complex);
			intent.putExtra("filterExtension", new String[]{".tpv"});
			intent.putExtra("filePath", trackViewFile);
			startActivityForResult(intent, 56);

			if(this.service != null) this.service.onPaused();

			trackViewFile = null;

		} else {

			// launch companion app if activated
			String companion = getSettingsManager().getCompanionApp(); // get preference

			// An empty preference means no companion app is configured, and the whole branch is
			// skipped.
			if(!companion.isEmpty()) {
				ResolveInfo companionResolve = AngleMath.findCompanionApp(this, companion); // get resolved info

				boolean doLaunch;

				// launchParallel is read only when the package resolves and the companion feature
				// is enabled; otherwise doLaunch stays false and nothing happens.
				if(companionResolve != null && getSettingsManager().isEnableCompanion()) {
					SettingsStore settings = getSettingsManager();
					synchronized (settings) {
						doLaunch = settings.launchParallel;
					}
				} else doLaunch = false;

				// The service is told it is resumed and a short toast shows the resolved app's
				// label. companionResolve is non-null here because doLaunch can only be true when
				// it resolved.
				if(doLaunch) {

					service.onResumed();

					CharSequence companionDescription = companionResolve.loadLabel(getPackageManager());
					ToastQueue.showMini(this, false, companionDescription +  " launched by Total Vario");
				}
			}

		}

		synchronized (getAppState().listenerLock) {
		}

		// get notified about deprecation
		SettingsStore settings = getSettingsManager();
		// The deprecation warning appears on every bind for as long as the flag stays set.
		boolean deprecationNotice;
		synchronized (settings) {
			deprecationNotice = settings.deprecationNotice;
		}

		if (deprecationNotice) {
			showWarningDialog(R.drawable.ic_logo_trans_108,
					"Total Vario Beta",
					getString(R.string.deprecationText));
		}

	}

	@Override
	public void applyWindowFlags() {
		// A window feature must be requested before any content is set, so this runs before the
		// base class applies its flags and before onResume calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.applyWindowFlags();
	}

	@Override
	public void onMessage(String key) {
		// Base handling runs first; only the smart-click preference key is handled here.
		super.onMessage(key);

		// All eight counters take the new count at once, so a changed setting applies without
		// waiting for the next onResume, which sets the same values.
		if(key.equals("pref_smartClicks")) {
			int clicks = getSettingsManager().getSmartClicks();

			setupClicks.requiredClicks = clicks;
			groundClicks.requiredClicks = clicks;
			heightClicks.requiredClicks = clicks;
			airSpeedClicks.requiredClicks = clicks;
			windClicks.requiredClicks = clicks;
			wayClicks.requiredClicks = clicks;
			clockClicks.requiredClicks = clicks;
			airTimeClicks.requiredClicks = clicks;
		}
	}

	/*****************************
	 * Preference value access
	 ****************************/

	public final int getVersionCode() {
		// Returns 0 when the package manager cannot find this package.
		int versionCode;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = 0;
		}
		return versionCode;
	}

	public final boolean isSettingsAllowed() {

		// Reads the smart menu mode under the store's monitor, as the other direct field reads in
		// this class do.
		SettingsStore settings = getSettingsManager();
		int value;
		synchronized (settings) {
			value = settings.smartMenu;
		}

		boolean  flying = getAppState().isFlying();

		// && binds tighter than ||. Mode 3 always allows settings. Mode 1 allows them only while
		// flying, and mode 2 only while not flying. Any other value never allows
		// them.
		return (value == 3 ||
				(flying && value == 1 ||
						(!flying && value == 2)));
	}

	/*****************************
	 * Activity lifecycle callbacks
	 ****************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// drop the cached flight settings instance
		synchronized (FlightSettings.lock) {
			// The shared cached settings instance is cleared under its own lock before the base
			// class starts.
			FlightSettings.instance = null;
		}

		super.onCreate(savedInstanceState);

		setTitle("Total Vario Beta");

		replayFile = null;
		waypointsFile = null;

		// request first start display
		boolean firstStart = getSettingsManager().isFirstStartDone();

		// On first start the about screen (request 10) must be confirmed before anything else.
		// onActivityResult then either finishes or continues with permissions, so onCreate stops
		// here.
		if (!firstStart) {
			// use surrogate notification for first start
			Intent intent = new Intent(this, AboutActivity.class); // for all versions
			intent.putExtra("confirmed", false);
			startActivityForResult(intent, 10);
			return;
		}

		synchronized (getSettingsManager()) {
		}

		getVersionCode();
		// save in window preferences
		getSettingsManager().setVersionCode(getVersionCode());

		// request permissions
		if (!hasRequiredPermissions()) {
			// Request 103 makes onRequestPermissionsResult call startServices(true) on grant. With
			// permissions already held, services start directly, and the intent's file is read
			// only when savedInstanceState is null, that is, not on re-creation.
			requestPermissions(103);
			return;
		}

		// start all background services
		this.startServices(savedInstanceState == null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The layout is chosen on every resume, so toggling the airspeed setting takes effect when
		// this screen returns from preferences; every view reference below is rebound to the new
		// layout.
		boolean airSpeedEnabled = getSettingsManager().isEnableAirSpeed();

		setContentView(airSpeedEnabled ? R.layout.activity_main : R.layout.activity_main_notas);

		trackView = findViewById(R.id.imageViewTrack);

		glideView = findViewById(R.id.imageViewGlide);
		// The glide view takes its scale mode from the service settings helper on each resume.
		glideView.setScaleMode(getServiceHelper().glideScaleMode);

		varioView = findViewById(R.id.imageViewVario);
		wayView = findViewById(R.id.imageViewWay);

		groundView = findViewById(R.id.imageViewGround);
		heightView = findViewById(R.id.imageViewHeight);
		windView = findViewById(R.id.imageViewWind);
		clockView = findViewById(R.id.imageViewClock);
		airTimeView = findViewById(R.id.imageViewAirTime);

		// With airspeed disabled the field is null, and pushSensorData checks it before drawing.
		if(airSpeedEnabled) airSpeedView = findViewById(R.id.imageViewAirSpeed);
		else airSpeedView = null;


		internalBattery = findViewById(R.id.imageViewInternalBat);
		// One Battery class draws both gauges; this flag selects internal or external.
		internalBattery.setExternal(false);

		externalBattery = findViewById(R.id.imageViewExternalBat);
		externalBattery.setExternal(true);
	
		// Setup smart menu
		groundClicks.message = "Click %d times for quick menu";
		heightClicks.message = "Click %d times for quick menu";
		airSpeedClicks.message = "Click %d times for quick menu";
		windClicks.message = "Click %d times for quick menu";
		wayClicks.message = "Click %d times for quick menu";
		airTimeClicks.message = "Click %d times to enter setup menu";
		clockClicks.message = "Click %d times to enter setup menu";
		setupClicks.message = "Click %d times to enter setup menu";

		// Counts come from the same preference onMessage watches, so both paths keep the eight
		// counters equal.
		int clicks = getSettingsManager().getSmartClicks();

		groundClicks.requiredClicks = clicks;
		heightClicks.requiredClicks = clicks;
		airSpeedClicks.requiredClicks = clicks;
		windClicks.requiredClicks = clicks;
		wayClicks.requiredClicks = clicks;
		airTimeClicks.requiredClicks = clicks;
		clockClicks.requiredClicks = clicks;
		setupClicks.requiredClicks = clicks;

		// Every tappable view reports to this activity; the null checks skip views missing from
		// the chosen layout.
		groundClicks.multiClickCallback = this;
		if(groundView != null) {
			groundView.setOnClickListener(groundClicks);
		}

		heightClicks.multiClickCallback = this;
		if(heightView != null) {
			heightView.setOnClickListener(heightClicks);
		}

		// When airspeed is disabled, its counter's callback is cleared instead of set.
		if(airSpeedEnabled) {
			airSpeedClicks.multiClickCallback = this;
			if(airSpeedView != null) {
				airSpeedView.setOnClickListener(airSpeedClicks);
			}

		} else airSpeedClicks.clearCallback(null, null);

		windClicks.multiClickCallback = this;
		if(windView != null) {
			windView.setOnClickListener(windClicks);
		}

		wayClicks.multiClickCallback = this;
		if(wayView != null) {
			wayView.setOnClickListener(wayClicks);
		}

		airTimeClicks.multiClickCallback = this;
		if(airTimeView != null) {
			airTimeView.setOnClickListener(airTimeClicks);
		}

		clockClicks.multiClickCallback = this;
		if(clockView != null) {
			clockView.setOnClickListener(clockClicks);
		}

		// setupClicks gets the callback too, even though no view carries it, because onBackPressed
		// feeds it.
		setupClicks.multiClickCallback = this;
		
		// The flag is reset and the gauge hidden, so the first sample with an external reading
		// makes the gauge visible again in pushSensorData.
		hasBatteryData = false;

		this.externalBattery.setVisibility(View.GONE);

		if (service != null) {
			service.inFlightMode = true;

			// show black in-flight screen with delay
			service.scheduleBlackScreen();

			// While pitot compensation is analysing or verifying, its screen opens first. Its result
			// (61) clears service.resumed.
			if(getAppState().isPitotAnalysing() || getAppState().isPitotVerifying()) {

				Intent intent = new Intent(MainActivity.this, PitotCompActivity.class);

				startActivityForResult(intent, 61);

				// notify paused service due to activity launched
				if(service != null) service.onPaused();
			}
		}

		// Makes the first sample after resume redraw every view of the new layout.
		forceRefresh = true;
	}


	@Override
	public void onPause() {

		if (service != null) {

			// Leaving the screen turns off in-flight mode and stops the pending black-screen timer
			// before the base class pauses.
			service.inFlightMode = false;
			service.cancelBlackScreenTimer();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// deregister callbacks
		if (service != null) service.setRecordListener(null);

		// Unbinding follows listener removal, so the service stops delivering records to this
		// instance first.
		unbindMainService();

		// Only a real finish stops the sensor service and frees the cached bitmaps; a re-creation
		// keeps both.
		if(isFinishing()) {
			// stop the sensor service
			getApplicationContext().stopService(new Intent(this, MainService.class));

			// release cached bitmaps
			HashMap<String, Bitmap> cache = BitmapCache.bitmapCache;
			// Each cached bitmap is recycled under the cache's lock, then the map is cleared so no
			// recycled bitmap stays reachable through it.
			synchronized (cache) {
				for (Map.Entry<String, Bitmap> entry : cache.entrySet()) {
					Bitmap bitmap = entry.getValue();
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
				BitmapCache.bitmapCache.clear();
			}
		}

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {

		// Missing or empty arrays are treated as a denial, which ends the activity through
		// showPermissionsDenied.
		if(permissions == null || grantResults == null || permissions.length <= 0 || grantResults.length <= 0) {
			// all denied
			showPermissionsDenied();
			return;
		}

		// evaluate grant results

		boolean granted = true;

		// The result counts as granted only if every entry is granted; for example [GRANTED,
		// DENIED] leaves false.
		for(int value : grantResults) {
			granted &= (value == PackageManager.PERMISSION_GRANTED);
		}


		// Code 103 starts services, code 102 continues the first-start installation, and code 104
		// only warns when denied; other codes are ignored.
		if(requestCode == 103) {

			// initial start
			if (granted) startServices(true);
			else showPermissionsDenied();

		} else if(requestCode == 104) {
			if(!granted) showWarningDialog(R.drawable.ic_warning_red_96,"Microphone Permission Missing","\nThe vane wheel sensor will not work. Please check the configuration.\n");

		} else if(requestCode == 102) {
			// late granting
			if(granted) {
				// continue installing
				checkRequirements();

			} else {
				showPermissionsDenied();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The about screen reports acceptance through the confirmed extra; a missing result intent
		// counts as not confirmed and closes the activity.
		if(requestCode == 10) { // about

			boolean confirmed = false;

			if(data != null) {
				confirmed = data.getBooleanExtra("confirmed", false);
			}

			if(!confirmed) {
				finish();
				return;
			}

			// Permissions are requested with 102 so that a grant leads to checkRequirements, the
			// same step taken directly when they are already held.
			if(!hasRequiredPermissions()) {
				requestPermissions(102);

			} else {
				checkRequirements();
			}

			return;

		} else if(requestCode == 100) {
			// The overlay check applies from API 23 on. If the permission is still missing on
			// return, the four smart screen settings that checkPermissions tests are switched off.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
				showWarningDialog(R.drawable.ic_warning_red_96, "Overlay Permission Missing", "\nThe smart screen features are switched off now. Please check the configuration.\n");

				getSettingsManager().setAutoBlackSwitch(0);
				getSettingsManager().setAutoMainSwitch(0);
				getSettingsManager().setAutoBlackLanding(false);
				getSettingsManager().setAutoMainTakeoff(false);

			}

			return;

		} else if(requestCode == 101) {
			// Likewise, without the write-settings permission the brightness control setting is
			// turned off.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
				showWarningDialog(R.drawable.ic_warning_red_96, "Settings Permission Missing", "\nThe brightness lock is switched off now. Please check the configuration.\n");

				getSettingsManager().setBrightControl(false);
			}

			return;

		} else if(requestCode == 12) {
			// Result 12 needs no action.
			return;

		} else if(requestCode == 2) {
			// preference change
			if(!getAppState().getReplayFile().isEmpty()) showReplayDialog(getAppState().getReplayFile());

			// A replay file still named in AppState has its dialog rebuilt just above;
			// service.resumed is then cleared, as after the pitot screen (61).
			if(service != null) service.resumed = false;

		} else if(requestCode == 61) {
			if(service != null) service.resumed = false;
		}
	}

	/**
	 * Back goes into the setup tap counter with a null view, and super is never called, so back
	 * never closes the activity. onMultiClick treats a null view as a request for the top-level
	 * preferences.
	 */
	@Override
	public void onBackPressed() {

		// ignore normal back for app closing! Use instead 'Main Menu' - 'Terminate'
		this.setupClicks.onClick(null);
	}

	/*****************************
	 * Activity callback functions
	 ****************************/

	public final void checkPermissions() {

		// microphone access
		if((ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
				&& getSettingsManager().getSpeedSensorType() == 1
				&& getSettingsManager().isEnableAirSpeed()
				) {

			// The three checks below are independent and each can show its own dialog, so several
			// may open together. The microphone one fires only when the speed sensor type
			// preference equals 1 and airspeed is enabled; each OK button hands off to its
			// listener class.
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainActivity.this, 0);

			AppHelpers.setDialogOptions(dlgBuilder,
					"Permission Needed",
					R.drawable.ic_2gears_96,
					"\nThe vane wheel sensor uses the analog microphone input. Please grant the related permission. Otherwise the sensor signal cannot be processed.\n",
					false)
					.setPositiveButton("OK", new MicPermissionListener(this));

			AlertDialog dialog = dlgBuilder.create();

			configureDialog(dialog);
			dialog.show();
			scaleDialogButtons(dialog);
		}


		// overlay management (smart sleep)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {

			// The overlay permission is requested only if at least one of the four smart screen
			// settings is active. These are the same settings that onActivityResult(100) turns
			// off.
			SettingsStore settings = getSettingsManager();
			boolean autoBlackLanding;
			boolean autoMainTakeoff;

			synchronized (settings) {
				autoBlackLanding = settings.autoBlackLanding;
				autoMainTakeoff = settings.autoMainTakeoff;
			}

			if (getSettingsManager().getAutoBlackSwitch() != 0 ||
					autoBlackLanding ||
					getSettingsManager().getAutoMainSwitch() != 0 ||
					autoMainTakeoff) {

				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainActivity.this, 0);

				AppHelpers.setDialogOptions(dlgBuilder,
						"Permission Needed",
						R.drawable.ic_2gears_96,
						"\nPlease grant the overlay permission. This is required for the smart screen switching (main screen, screen saver, companion app).\n",
						false)
						.setPositiveButton("OK", new OverlayPermissionListener(this));

				AlertDialog dialog = dlgBuilder.create();

				configureDialog(dialog);
				dialog.show();
				scaleDialogButtons(dialog);
			}
		}


		// settings management (brightness)
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(MainActivity.this))
				&& getSettingsManager().isBrightControl()
				) {

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainActivity.this, 0);

			AppHelpers.setDialogOptions(dlgBuilder,
					"Permission Needed",
					R.drawable.ic_2gears_96,
					"\nTo use the brighness lock, please grant the related system settings permission.\n",
					false)
					.setPositiveButton("OK", new WriteSettingsListener(this));

			AlertDialog dialog = dlgBuilder.create();

			configureDialog(dialog);
			dialog.show();
			scaleDialogButtons(dialog);
		}
	}

	public final void showPermissionsDenied() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);

		builder.setIcon(R.drawable.ic_warning_108)
				.setTitle("Permissions needed")
				.setMessage("\nOne or more required permissions missing.\n")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
							finish();
					}
				});

		final AlertDialog dialog = builder.create();
		// Buttons are scaled once the dialog reports it is shown, and again right after show()
		// below.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface shownDialog) {
				scaleDialogButtons(dialog);
			}
		});

		// Neither back nor a touch outside can dismiss the dialog, so OK, which finishes the
		// activity, is the only way out.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		scaleDialogButtons(dialog);
	}

	/*****************************
	 * Startup routine
	 ****************************/

	public final void startServices(boolean fromFreshLaunch) {

		// check runtime permissions
		checkPermissions();

		// set preference listener
		getSettingsManager().addListener(this);
		// Registers for both settings and app-state messages, which arrive in onMessage and
		// onStateChanged.
		getAppState().addListener(this);

		try {
			// Binding delivers the service later through onServiceBound; if binding throws, a
			// short toast reports it and startup continues.
			Intent intent = new Intent(this, MainService.class);
			intent.putExtra("EXTRA_NO_START_BANNER", true); // disable banner
			getClass().getCanonicalName();
			this.bindMainService(intent);
		} catch(Exception e) {
			ToastQueue.showShort(this, true, 0, "Failed to launch service");
		}

		// launch main service (will not start more than once)
		startService(new Intent(this, MainService.class));



		// Only a fresh launch reads the intent's URI, so a re-created activity does not reopen the
		// same file.
		if(fromFreshLaunch) {
			// check for intent data
			Intent intent = this.getIntent();

			if (intent != null) {
				Uri uri = intent.getData();

				if (uri != null) {

					try {
						replayFile = null;
						waypointsFile = null;

						String file = uri.getEncodedPath();
						String url = uri.toString();
						String path = uri.getPath();

						// The extension of the URI path picks which pending field is set, and the
						// path is lower-cased with Locale.US first, so .FDR also matches. Opening
						// and closing a stream proves the file is readable; on failure no field is
						// set and a warning shows the URI.
						if (path != null && path.toLowerCase(Locale.US).endsWith(".fdr")) {
							File f = new File(path);
							FileInputStream fin = new FileInputStream(f);
							fin.close();
							replayFile = path;
						} else if (path != null && path.toLowerCase(Locale.US).endsWith(".cup")) {
							File f = new File(path);
							FileInputStream fin = new FileInputStream(f);
							fin.close();
							waypointsFile = path;
						} else if (path != null && path.toLowerCase(Locale.US).endsWith(".ftx")) {
							File f = new File(path);
							FileInputStream fin = new FileInputStream(f);
							fin.close();
							flightBookFile = path;
						} else if (path != null && path.toLowerCase(Locale.US).endsWith(".tpv")) {
							File f = new File(path);
							FileInputStream fin = new FileInputStream(f);
							fin.close();
							trackViewFile = path;
						}
					} catch (IOException e) {
						showWarningDialog(R.drawable.ic_warning_red_96,
								"File access failed",
								"Unable to read URI\n\n" + uri);
					}
				}
			}
		}
	}

	public final void checkRequirements() {

		boolean doCheckDependencies = true;

		// The three hardware checks stop at the first failure, each showing a fatal error whose
		// only button finishes the activity. They test for a non-little-endian byte order
		// (compared by string form), then neither Bluetooth nor GPS, then neither Bluetooth nor a
		// pressure sensor.
		if( !ByteOrder.nativeOrder().toString().equals(ByteOrder.LITTLE_ENDIAN.toString()) ) {
			// prevent unsupported architecture
			showFatalError("No compatible hardware", "Total Vario cannot run on this processor architecture");
			doCheckDependencies = false;

		} else if(!getDeviceCapabilities().hasBluetooth() && !(getDeviceCapabilities().hasGps())) {
			// prevent no bluetooth and no gps
			showFatalError("No compatible hardware", "Total Vario cannot run on this device because it has no GPS and no Bluetooth.");
			doCheckDependencies = false;

		} else if(!getDeviceCapabilities().hasBluetooth() && !getDeviceCapabilities().hasPressureSensor()) {
			// prevent no bluetooth and no baro
			showFatalError("No compatible hardware", "Total Vario cannot run on this device because it has no Bluetooth and no internal baro sensor.");
			doCheckDependencies = false;
		}

		if(doCheckDependencies) {
			// check storage access
			boolean storageAccess;

			// Storage counts as usable only when external storage is mounted and a single-space
			// file can be written to the app directory; any IOException counts as failure.
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// try to write file

					try {
						File dir = getAppState().getAppDir();

						//noinspection ResultOfMethodCallIgnored
						dir.mkdirs(); // preliminary, may exist

						// The writer is closed in finally, so the file handle is released even if
						// the write throws.
						File file = new File(dir, ".tmp"); // hidden file, 1 space
						OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
						try {
							outputStreamWriter.write(" ");
						} finally {
							outputStreamWriter.close();
						}

						//noinspection ResultOfMethodCallIgnored
						file.delete();

						storageAccess = true;

					} catch (IOException e) {
						storageAccess = false;
					}
				} else {
					storageAccess = false;
				}
			} else {
				storageAccess = false;
			}

			// Without storage the fatal error is shown and installation never starts.
			if (!storageAccess) {
				// prevent no storage
				showFatalError("No compatible system", "For unknown reason Total Vario failed to access the internal storage.");
				return;
			}
		} else return;

		// A spinner that cannot be cancelled stays up while AssetCopyTask runs on a separate
		// thread; the task receives the dialog.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("Installing data...");
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();

		new Thread(new AssetCopyTask(this, dialog)).start();
	}

	/*****************************
	 * Button behaviour
	 ****************************/

	@Override
	public void onMultiClick(View b) {

		// avoid multiple entry to dialog
		if(service == null) return;

		// Clock and air-time taps open the top-level preferences, the same target as the back key,
		// but only when isSettingsAllowed agrees.
		if(b != null && (b == clockView || b == airTimeView)) {
			if(!isSettingsAllowed()) return;

			openPreferences("TopLevelPreferences");

		} else if(b != null && b == groundView) {
			// Ground taps put replay first: when a replay file is set, the replay dialog opens
			// whatever the smart menu mode. Otherwise, if settings are allowed, both screen timers
			// are cancelled and the black screen activity starts.
			String fileName = getAppState().getReplayFile();

			if(!fileName.isEmpty()) {
				// launch replay
				showReplayDialog(fileName);

			} else if(isSettingsAllowed() && this.service != null) {

				service.resumed = false;
				service.cancelBlackScreenTimer();
				service.cancelMainScreenTimer();

				service.startBlackActivity(); // show black screen
			}

		} else if(b != null && b == heightView) {
			// Height, airspeed, wind and way taps each open a quick preference page by fragment
			// tag, guarded by isSettingsAllowed.
			if(!isSettingsAllowed()) return;

			openPreferences("QuickPrepare");

		} else if(b != null && (b == airSpeedView)) {
			if(!isSettingsAllowed()) return;

			openPreferences("QuickAirspeed");

		} else if(b != null && (b == windView)) {
			if(!isSettingsAllowed()) return;

			openPreferences("QuickWind");

		} else if(b != null && b == wayView) {
			if(!isSettingsAllowed()) return;

			openPreferences("QuickHome");

		} else if(b == null) {

			// switch to main menu
			openPreferences("TopLevelPreferences");

		}

	}

	public final void openPreferences(String fragmentTag) {

		// Uses SETTINGS_REQUEST so that onActivityResult's code 2 branch runs on return.
		Intent intent = new Intent(this, PreferenceActivity.class);
		intent.putExtra("FRAGMENT_TAG", fragmentTag);
		startActivityForResult(intent, SETTINGS_REQUEST);

		// notify paused service due to activity launched
		if(service != null) service.onPaused();
	}

	/*****************************
	 * Replay dialog data
	 ****************************/

	public final void showReplayDialog(final String fileName) {

		if(this.service == null) return; // can't show

		File file = new File(fileName);

		// The title holds AppState.relativePath of the parent folder and, on a second line, the
		// file name.
		String text = getAppState().relativePath(file.getParentFile()) + "\n" + file.getName();

		LayoutInflater inflater = getLayoutInflater();
		@SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_replay_control,
				(ViewGroup) findViewById(R.id.layout),
				false);
		TextView title = layout.findViewById(R.id.filename);
		title.setText(text);

		this.playButton = layout.findViewById(R.id.play);
		this.pauseButton = layout.findViewById(R.id.pause);
		this.stopButton = layout.findViewById(R.id.stop);
		this.fastButton = layout.findViewById(R.id.fast);
		this.progressBar = layout.findViewById(R.id.progress);
		this.statusText = layout.findViewById(R.id.playstatus);

		replayGainView = layout.findViewById(R.id.replayGain);
		// The slider shows 10 steps over 0.0 to 1.0, formatted with "%.0f", starting at the stored
		// replay gain.
		gainControl.bind(replayGainView, "Gain", "%.0f", 10, 0.0f, 1.0f, getSettingsManager().getGainReplay());

		replayDialog = new Dialog(MainActivity.this);
		replayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		replayDialog.setContentView(layout);

		// switch volume control to given stream
		replayDialog.setVolumeControlStream(getSettingsManager().getStream());

		// not cancellable by back key, but by touching outside
		replayDialog.setCancelable(false);
		replayDialog.setCanceledOnTouchOutside(true);

		Window window = replayDialog.getWindow();

		// Without a window the dialog is never styled or shown, and the buttons get no listeners.
		if(window == null) return;

		window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_transparent)));

		// Controls are set from AppState before the listeners attach, so a dialog reopened
		// mid-replay starts in the matching state.
		updateReplayControls();

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each button writes AppState and then refreshes the controls; onStateChanged also
				// refreshes them on file and speed events.
				AppState status = AppState.getInstance(MainActivity.this);

				// continue normal
				status.setReplaySpeed(1);
				status.setReplayPaused(false);

				updateReplayControls();
			}
		});

		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppState status = AppState.getInstance(MainActivity.this);

				// pause
				status.setReplayPaused(true);
				status.setReplaySpeed(1);

				updateReplayControls();
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing the replay file also makes updateReplayControls dismiss the dialog,
				// since it leaves normal speed with no file.
				AppState status = AppState.getInstance(MainActivity.this);

				// reset replay
				status.setReplayFile("");
				status.setReplaySpeed(1);
				status.setReplayPaused(false);

				updateReplayControls();
				replayDialog.dismiss();
			}
		});

		fastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppState status = AppState.getInstance(MainActivity.this);
				int speed = status.getReplaySpeed();

				// Each tap steps through 1, 2, 5, 10, 20, 50, 100 and then wraps to 2, not 1; any
				// other value restarts at 1. A tap also unpauses, so from 20 the next tap plays at
				// 50.
				if (speed == 1)
					speed = 2;
				else if (speed == 2)
					speed = 5;
				else if (speed == 5)
					speed = 10;
				else if (speed == 10)
					speed = 20;
				else if (speed == 20)
					speed = 50;
				else if (speed == 50)
					speed = 100;
				else if (speed == 100)
					speed = 2;
				else
					speed = 1;

				status.setReplaySpeed(speed);
				status.setReplayPaused(false);

				updateReplayControls();
			}
		});

		this.replayDialog.show();
	}

	public final void updateReplayControls() {

		if(this.replayDialog == null) return;
		Window window = this.replayDialog.getWindow();

		if(window == null) return;

		// Each refresh pins the dialog to the top of the screen, 100 pixels down.
		window.setGravity(Gravity.TOP);

		WindowManager.LayoutParams wmlp = window.getAttributes();
		wmlp.y = 100;   //y position
		window.setAttributes(wmlp);

		AppState status = AppState.getInstance(this);

		int speed = status.getReplaySpeed();

		statusText.setTextColor(getResources().getColor(R.color.main_text));

		// A paused replay shows Pause. Otherwise speed <= 1 is normal-speed play and larger values
		// are the fast-forward factor, for example "x 5".
		if(status.isReplayPaused()) {

			statusText.setText("Pause");
			
			// The button for the current state is tinted and disabled: Pause while paused, Play
			// during normal play. In fast mode both stay enabled so either can end fast play.
			pauseButton.setColorFilter(getResources().getColor(R.color.text_normalwhite));
			pauseButton.setEnabled(false);

			playButton.clearColorFilter(); // enable previous button
			playButton.setEnabled(true);

		} else if(speed <= 1) {

			// Normal speed with no replay file is the state Stop leaves behind, so the dialog
			// closes instead of showing play controls.
			if(status.getReplayFile().isEmpty()) {
				// replay degenerated
				replayDialog.dismiss();
				return;
			}

			statusText.setText("");

			pauseButton.clearColorFilter();
			pauseButton.setEnabled(true);

			playButton.setColorFilter(getResources().getColor(R.color.text_normalwhite));
			playButton.setEnabled(false);

		} else {

			statusText.setText("x "+speed);
			
			pauseButton.clearColorFilter();
			pauseButton.setEnabled(true);

			playButton.clearColorFilter(); // enable previous button
			playButton.setEnabled(true);
		}

		// Fast is always available, even while paused, since a tap also unpauses.
		fastButton.clearColorFilter();
		fastButton.setEnabled(true);

	}

	/*****************************
	 * Application thread push
	 ****************************/

	public static void pushSensorData(MainActivity activity, final FlightSample sample) {

			// structureChanged is true when bit 0 of flags is clear; for example, flags 6 gives
			// true and flags 7 gives false.
			boolean structureChanged = (sample.flags & 1) == 0;

			SettingsStore settings = activity.getSettingsManager();
			boolean slowUpdateRate;
			synchronized (settings) {
				slowUpdateRate = settings.slowUpdateRate;
			}

			boolean disableSlow =  !slowUpdateRate;
			boolean isReplay = sample.isReplay;

			// Each view gets the sample as unitModel and the settings helper as model, then
			// invalidate schedules its redraw.
			FlightSettings serviceSettings = activity.getServiceHelper();

			// Track, vario, glide, airspeed, wind and way redraw on every sample unless the slow
			// rate is on. With it on, and no replay, structure change or forced refresh, they keep
			// their last drawing.
			if(isReplay || disableSlow || structureChanged || activity.forceRefresh) {
				// must update immediately/more often
				activity.trackView.unitModel = sample;
				activity.trackView.model = serviceSettings;
				activity.trackView.invalidate();

				activity.varioView.unitModel = sample;
				activity.varioView.model = serviceSettings;
				activity.varioView.invalidate();

				activity.glideView.unitModel = sample;
				activity.glideView.model = serviceSettings;
				activity.glideView.invalidate();

				if(activity.airSpeedView != null) {
					activity.airSpeedView.unitModel = sample;
					activity.airSpeedView.model = serviceSettings;
					activity.airSpeedView.invalidate();
				}

				activity.windView.unitModel = sample;
				activity.windView.model = serviceSettings;
				activity.windView.invalidate();

				activity.wayView.unitModel = sample;
				activity.wayView.model = serviceSettings;
				activity.wayView.invalidate();
			}

			// Ground, height, air time, clock and the battery gauges redraw only on a new second,
			// during replay, or when forced. During replay the progress bar takes replayProgress
			// truncated to int, and only if the dialog exists.
			if(isReplay || sample.newSecond || activity.forceRefresh) {
				// only in track context

				if(sample.isReplay && activity.progressBar != null && activity.replayDialog != null)
					activity.progressBar.setProgress((int)sample.replayProgress);

				activity.groundView.unitModel = sample;
				activity.groundView.model = serviceSettings;
				activity.groundView.invalidate();

				activity.heightView.unitModel = sample;
				activity.heightView.model = serviceSettings;
				activity.heightView.invalidate();

				activity.airTimeView.unitModel = sample;
				activity.airTimeView.model = serviceSettings;
				activity.airTimeView.invalidate();

				activity.clockView.unitModel = sample;
				activity.clockView.model = serviceSettings;
				activity.clockView.invalidate();

				// Visibility changes only on a transition: if the previous sample had no reading
				// and this one reports 75 percent, the gauge appears; NaN after a reading hides
				// it.
				if(activity.hasBatteryData && Float.isNaN(sample.externalBatteryPercent)) {
					activity.externalBattery.setVisibility(View.GONE);
				} else if(!activity.hasBatteryData && !Float.isNaN(sample.externalBatteryPercent)) {
					activity.externalBattery.setVisibility(View.VISIBLE);
				}

				activity.hasBatteryData = !Float.isNaN(sample.externalBatteryPercent);

				if(activity.hasBatteryData) {
					activity.externalBattery.unitModel = sample;
					activity.externalBattery.model = serviceSettings;
					activity.externalBattery.invalidate();
				}

				activity.internalBattery.unitModel = sample;
				activity.internalBattery.model = serviceSettings;
				activity.internalBattery.invalidate();

			}

			// Cleared after each push, so forcing affects exactly one sample.
			activity.forceRefresh = false;
	}

	/*****************************
	 * Call backs from other threads
	 ****************************/
	
	@Override
	public void onItemAdded(final String item) {
	}

	@Override
	public void onStateChanged(final int event) {

		// Only replay file and speed events refresh the replay controls.
		if (event == AppState.REPLAY_FILE_CHANGED || event == AppState.REPLAY_SPEED_CHANGED) {
			updateReplayControls();
		}
	}


	@Override
	public void onItemRemoved(String item) {

	}

	@Override
	public void onRecord(final FlightSample sample) {
        // called from another thread
        runOnUiThread(new Runnable() {

            // Samples that arrive while the activity is not resumed are dropped, not queued; any
            // exception thrown while drawing is caught and discarded.
            public void run() {
            	
            	// transfer to UI thread
				try {
					if (resumed) {
						pushSensorData(MainActivity.this, sample);
					}
				} catch(Exception ex) {

				}
            }
        });
	}

	/*****************************
	 * Utility methods
	 ****************************/

	public final void queueMessageDialog(int icon, String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
		// Web URLs in the message become tappable links in the TextView used as the dialog body.
		SpannableString s = new SpannableString(message);
		Linkify.addLinks(s, Linkify.WEB_URLS);
		TextView myMsg = new TextView(this);
		myMsg.setText(s);
		myMsg.setMovementMethod(LinkMovementMethod.getInstance());
		myMsg.setTextSize(18.0f);
		myMsg.setPadding(24,24,24,24);

		// The dialog cannot be cancelled, so only OK, which shows the next queued dialog, moves
		// the sequence forward.
		builder.setTitle(title)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showNextDialog();
					}
				})
				.setView(myMsg);

		// An icon value of 0 means no icon.
		if(icon != 0) builder.setIcon(icon);

		AlertDialog dialog = builder.create();

		// Queued only; nothing appears until showNextDialog runs.
		this.dialogQueue.push(dialog);
	}

	public final void showFatalError(String title, String message) {

		// Terminate finishes the activity; configureDialog and scaleDialogButtons style it like
		// the permission dialogs.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
		builder.setTitle(title)
			.setIcon(R.drawable.ic_warning_red_96)
			.setMessage(message)
			.setPositiveButton("Terminate", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

		AlertDialog dialog = builder.create();
		configureDialog(dialog);
		dialog.show();
		scaleDialogButtons(dialog);
	}

	public final void showNextDialog() {

		// pollLast returns null on an empty queue, which ends the sequence: a spinner that cannot
		// be cancelled appears, and DialogShowListener gets the path of mywaypoints.cup in the
		// waypoints folder.
		AlertDialog dialog = this.dialogQueue.pollLast();

		if(dialog != null) {
			configureDialog(dialog);
			dialog.show();
			scaleDialogButtons(dialog);

		} else {

			String filePath = new File(getAppState().getWaypointsDir(), "mywaypoints.cup").getAbsolutePath();

			final ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage("Initializing settings...");
			progress.setIndeterminate(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setCancelable(false);

			progress.setOnShowListener(new DialogShowListener(this, filePath, progress));

			progress.show();
		}
	}

	public static void showHardwareReport(MainActivity activity) {

		// Clearing first keeps dialogs from an earlier report out of this one. Messages then
		// appear in the order queued here, beta notice first and the two Important notes last.
		activity.dialogQueue.clear();

		activity.queueMessageDialog(R.drawable.ic_logo_trans_108,
				"Total Vario Beta",
				activity.getString(R.string.betaversionText));

		// The sensor notes depend on combinations of Bluetooth, baro, temperature, proximity,
		// microphone and GPS; for example, a device with Bluetooth but no baro gets the No Baro
		// Sensor note.
		if(activity.getDeviceCapabilities().hasPressureSensor()) {
			activity.queueMessageDialog(0,
					"Baro Sensor Found",
					activity.getSensorDescription(Sensor.TYPE_PRESSURE) + "The sensor can possibly be used for the variometer function in standalone mode. However the delay and quality should be checked using the Check&Tune function.");
		}


		if(!activity.getDeviceCapabilities().hasTemperatureSensor() && !activity.getDeviceCapabilities().hasBluetooth()) {
			activity.queueMessageDialog(0,
					"No Temperature Sensor",
					"This device has no temperature sensor. Without temperature, IAS and stall alarm will be less precise when using an airspeed sensor.");
		}

		if(!activity.getDeviceCapabilities().hasTemperatureSensor() && activity.getDeviceCapabilities().hasBluetooth()) {
			activity.queueMessageDialog(0,
					"No Temperature Sensor",
					"This device has no temperature sensor. If possible, temperature will be obtained from the external vario. Without temperature, IAS and stall alarm will be less precise when using an airspeed sensor.");
		}

		if(!activity.getDeviceCapabilities().hasProximitySensor()) {
			activity.queueMessageDialog(0,
					"No Proximity Sensor",
					"This device has no proximity sensor. Swap screen by gesture is not possible.");
		}

		if(!activity.getDeviceCapabilities().hasMicrophone() && activity.getDeviceCapabilities().hasBluetooth()) {
			activity.queueMessageDialog(0,
					"Vane Wheel Not Supported",
					"A vane wheel speed sensor cannot be used with this device.");
		}

		if(!activity.getDeviceCapabilities().hasMicrophone() && !activity.getDeviceCapabilities().hasBluetooth()) {
			activity.queueMessageDialog(0,
					"Airspeed Not Supported",
					"This device has no Bluetooth and a vane wheel speed sensor cannot be used. Airspeed is not available.");
		}

		if(activity.getDeviceCapabilities().hasBluetooth() && !activity.getDeviceCapabilities().hasPressureSensor()) {
			activity.queueMessageDialog(0,
					"No Baro Sensor",
					"This device has no baro sensor, so an external Bluetooth vario is needed in any case.");
		}

		if(!activity.getDeviceCapabilities().hasBluetooth() && activity.getDeviceCapabilities().hasPressureSensor()) {
			activity.queueMessageDialog(0,
					"No Bluetooth",
					"This device has no Bluetooth, so an external Bluetooth vario cannot be connected. If the internal baro sensor has sufficient speed and precision, it can be used instead.");
		}

		if(!activity.getDeviceCapabilities().hasGps() && activity.getDeviceCapabilities().hasBluetooth()) {
			activity.queueMessageDialog(0,
					"No GPS",
					"This device has no built-in GPS. Perhaps you can use a Bluetooth device that provides GPS.");
		}

		boolean hasHumidity = false;

		SensorManager sensorManager = activity.getDeviceCapabilities().sensorManager;

		// A failing humidity sensor lookup leaves hasHumidity false.
		if(sensorManager != null) {
			try {
				hasHumidity = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null;
			} catch (Exception e) {
				hasHumidity = false;
			}
		}

		if(hasHumidity) {
			activity.queueMessageDialog(0,
					"Built-in Humidity Sensor",
					activity.getSensorDescription(Sensor.TYPE_RELATIVE_HUMIDITY) + "If airspeed is enabled, the built-in air humidity sensor is used for increased precision.");
		}

		if(activity.getDeviceCapabilities().hasTemperatureSensor()) {
			activity.queueMessageDialog(0,
					"Build-in Temperature Sensor",
					activity.getSensorDescription(Sensor.TYPE_AMBIENT_TEMPERATURE) + "If airspeed is enabled, the built-in OAT sensor can be used for increased precision.");
		}


		int[] audioConfig = activity.getDeviceCapabilities().getSupportedAudioConfig();

		int minSampleRate = audioConfig[0];
		int maxSampleRate = audioConfig[1];
		int audioFormat = audioConfig[2];

		// Audio fails unless the supported range covers both 6000 and 44100; for example, min 8000
		// with max 48000 fails because 8000 > 6000.
		boolean failSampleRange = 6000 < minSampleRate || 44100 > maxSampleRate;

		String extraText = "";

		// The range text is added only when a maximum above 0 was reported.
		if(maxSampleRate > 0) extraText = " The sample rate range is too small (" + minSampleRate + " .. " + maxSampleRate + ").";

		if(failSampleRange) {

			activity.queueMessageDialog(0,
					"Sound Not Supported",
					AppHelpers.concatTriple(
							"Unfortunately this device has no compatible audio output.",
							extraText,
							"\n\n" +
									"The acoustic vario and alarms will NOT work."));
		}

		activity.queueMessageDialog(R.drawable.ic_error_108,
				"Important",
				"\n" +
				"Use the Back function to open the main menu.\n\n" +
				"Use Main Menu - Terminate to stop Total Vario.\n");

		activity.queueMessageDialog(R.drawable.ic_error_108,
				"Important",
				"\n" +
				"Total Vario data is stored at\n" + activity.getAppState().getAppDir().getAbsolutePath() + "\n\n" +
				"Don't delete this folder except if you want to remove the app completely.\n\n" +
				"Do not forget to back up your data regularly.\n");


		// Shows the first queued dialog; every OK then advances to the next.
		activity.showNextDialog();
	}

	public final String getSensorDescription(int type) {

		String vendor = null;

		// Vendor and name are fetched in separate try blocks, so a missing sensor manager or
		// sensor just leaves that part null.
		try {
			vendor = getDeviceCapabilities().sensorManager.getDefaultSensor(type).getVendor();
		} catch(Exception e) {
			// ignored
		}

		String name = null;

		try {
			name = getDeviceCapabilities().sensorManager.getDefaultSensor(type).getName();
		} catch(Exception e) {
			// ignored
		}

		String msg = "";

		if(vendor != null && !vendor.isEmpty()) {
			msg = AppHelpers.concatTriple("", "\n", vendor);
		}

		if(name != null && !name.isEmpty()) {
			msg = AppHelpers.concatTriple(msg, " ", name);
		}

		// Returns an empty string when neither vendor nor name is present, so callers can always
		// prepend the result to their own text.
		if(!msg.isEmpty()) msg = AppHelpers.concatPair(msg, "\n\n");

		return msg;
	}
	
	/**
	 * Replay gain slider that is always enabled and shows no on/off box.
	 */
	public class GainSliderHandler extends ValueStepper {

		@Override
		public void bind(View container, String title, String format, int steps, float min, float max, float value) {
			super.bind(container, title, format, steps, min, max, value);

			// The title is forced visible at the medium text size, whatever the base bind set.
			titleView.setVisibility(View.VISIBLE);

			float textSize = MainActivity.this.getResources().getDimension(R.dimen.text_medium);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			// The activity box is hidden but left checked.
			activeBox.setVisibility(View.GONE); // disable auto switch
			activeBox.setChecked(true);

			super.setEnabledState(true);
		}

		/**
		 * Ignores the requested state and keeps the slider enabled.
		 */
		@Override
		public void setEnabledState(boolean nextEnabled) {
			// always enabled
			super.setEnabledState(true);
		}

		@Override
		public void onValueChanged(SeekBar bar, int progress, boolean fromUser) {
			// Writes the current value, cast to int, to the replay gain setting on every change.
			MainActivity.this.getSettingsManager().setGainReplay((int) getValue());
		}
	}
}
