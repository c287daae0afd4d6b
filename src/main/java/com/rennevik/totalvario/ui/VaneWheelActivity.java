package com.rennevik.totalvario.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.ballistics.FlightSample;
import app.math.UnitTables;
import app.sensor.AirSpeedSensor;
import app.sensor.StatusDisplay;
import app.ui.actions.VaneWheelDialogListener;
import app.ui.actions.VaneWheelSelectListener;
import app.util.AppHelpers;
import c.b.a.callback.MessageListener;
import c.b.a.callback.SampleListener;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.graph.Signal;
import com.rennevik.totalvario.graph.SpeedBar;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * @brief Vane wheel sensor diagnostics screen.
 *
 * This screen visualizes vane wheel signal activity and allows basic
 * runtime adjustment of sensor-related settings.
 *
 * The activity continuously receives FlightSample updates and updates:
 *
 * - Speed reading and activity bar
 * - Signal strength and bar
 * - Signal waveform
 * - Sensor status
 * - Sample rate
 *
 * In addition, it provides:
 *
 * - Debug toggle
 * - Lower clipping level adjustment
 *
 * All updates are posted to the UI thread.
 */
public final class VaneWheelActivity extends BaseServiceActivity implements SampleListener, MessageListener
{
	public static final int zero;


	public TextView signalLabel = null;
	public TextView speedLabel = null;

	public TextView strengthLabel = null;
	public TextView statusLabel = null;
	public TextView debugLabel = null;
	public TextView helpLabel = null;
	public TextView sampleRateLabel = null;
	public TextView clipLabel = null;

	public CheckBox debugCheckBox = null;

	public SpeedBar speedBar = null;
	public SpeedBar strengthBar = null;

	public Signal signalView = null;

	public final String[] clipLevelNames = {"5 %", "10 %", "15 %", "20 %", "25 %"};
	public final float[] clipLevels = { 0.05f, 0.10f, 0.15f, 0.20f, 0.25f };


	/**
	 * @brief Receives new FlightSample updates from MainService.
	 *
	 * Samples are processed on the UI thread and used to update
	 * all visual elements of the activity.
	 */
	@Override
	public void onSamples(final FlightSample sample, final short[] samples)
	{
		// Sample callbacks are moved to the UI thread because views may only be touched there.
		// Updates are dropped while the screen is not resumed, and an exception during one update
		// loses only that frame.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (resumed)
						updateDisplay(VaneWheelActivity.this, sample, samples);
				}
				catch (Exception e) {
				}
			}
		});
	}


	/**
	 * @brief Updates all visual display elements.
	 *
	 * This method interprets the current FlightSample and updates:
	 *
	 * - Signal waveform
	 * - Speed text and bar
	 * - Strength text and bar
	 * - Sensor status
	 * - Sample rate
	 *
	 * The method also enables or disables controls depending on
	 * whether an active vane wheel sensor is available.
	 *
	 * @param sample  Current flight sample (may be null).
	 * @param samples Raw sensor sample buffer for waveform display.
	 */
	public static void updateDisplay(final VaneWheelActivity that, final FlightSample sample, final short[] samples)
	{
		// A null sample leaves every view showing its previous state.
		if (sample == null)
			return ;

		// Only an active value of exactly 1 counts as a working sensor. Any other value blanks the
		// readings below.
		boolean sensorActive = (sample.configuredSensorType == 1);

		if (sensorActive) {
			// A status of 1 draws the waveform green and any other status gray. An inactive sensor
			// clears the waveform.
			int color = (sample.vaneWheelStatus == 1) ? 0xff88ff11 : 0xff999999;
			that.signalView.setWaveform(color, samples);
		}
		else
			that.signalView.setWaveform(0xff999999, null);

		// A NaN minimum speed means there is no valid reading, so the bar drops to zero and the
		// label shows dashes. The bar's full scale is fixed at 33.333336 m/s whatever the display
		// unit.
		if (Float.isNaN(sample.vaneWheelSpeed) || !sensorActive)  {
			that.speedBar.setBarValue(0.f, 33.333336f, 0xff999999);
			that.speedLabel.setText(String.format(Locale.US, "Speed:  --- %s",
					UnitTables.speedLabels[sample.speedUnit]));
		}
		else {
			// The bar is green for status 1 and amber otherwise. The text is converted from meters
			// per second into the display unit.
			that.speedBar.setBarValue(sample.vaneWheelSpeed, 33.333336f,
					(sample.vaneWheelStatus == 1) ? 0xff88ff11 : 0xffffcc00);

			that.speedLabel.setText(String.format(Locale.US, "Speed:  %.1f %s",
					sample.vaneWheelSpeed * UnitTables.speedFromMetersPerSecond[sample.speedUnit],
					UnitTables.speedLabels[sample.speedUnit]));
		}

		// Strength is shown relative to 30 % of the clip limit. Example: with a clip limit of 1000
		// the full scale is 300, so a strength of 150 reads 50 % and 400 is capped at 100 %.
		// Anything under 3 % reads 0 %.
		float maxStrength = 0.3f*AirSpeedSensor.clipLimit;
		float rel = sample.vaneWheelStrength * 100.f / maxStrength;

		if (rel > 100.f)
			rel = 100.f;
		else if (rel < 3.f)
			rel = 0.f;

		// The bar receives the raw strength, not the clamped percentage, so the cap and the 3 %
		// floor affect only the text.
		that.strengthBar.setBarValue(sample.vaneWheelStrength, maxStrength, StatusDisplay.getColor(sample.vaneWheelStatus));

		if ((sample.vaneWheelStrength > 0) && sensorActive)
			that.strengthLabel.setText(String.format(Locale.US, "Strength:  %.0f %%", rel));
		else
			that.strengthLabel.setText("Strength:  --- ");

		if (sensorActive) {
			int status = sample.vaneWheelStatus;
			// The color is applied before the range check, so an out-of-range code still gets
			// whatever color StatusDisplay returns for it.
			that.statusLabel.setTextColor(StatusDisplay.getColor(status));

			// unknown status codes are shown as an error
			if ((status >= 0) && (status <= StatusDisplay.longDescriptions.length - 1))
				that.statusLabel.setText(StatusDisplay.longDescriptions[status]);
			else
				that.statusLabel.setText("Error");
		}
		else
			that.statusLabel.setText("Status:  --- ");

		// The rate comes from AirSpeedSensor's static field, not from the sample. Zero or a
		// negative rate shows dashes.
		if (sensorActive && (AirSpeedSensor.sampleRate > 0))
			that.sampleRateLabel.setText(AppHelpers.newBuilderWith("Sample Rate:  ").
					append(AirSpeedSensor.sampleRate).append(" Hz").toString());
		else
			that.sampleRateLabel.setText("Sample Rate:  --- ");

		// Every sample overrides the enabled state that onResume set from the settings.
		that.setControlsEnabled(sensorActive);
	}


	/**
	 * @brief Controlled when closing the screen
	 */
	@Override
	public void onDestroy()
	{
		// stop receiving debug information after this screen closes
		getSettingsManager().setSpeedSensorDebug(false);

		// Unregistering before super.onDestroy stops further samples from reaching this screen's
		// views.
		if (service != null)
			service.setTrackListener(null);

		super.onDestroy();
	}


	/**
	 * @brief Lifecycle callback when service becomes available.
	 *
	 * Registers this activity as sample listener so that FlightSample
	 * updates can be received from the sensor pipeline.
	 */
	@Override
	public void onServiceBound(final MainService service)
	{
		if (service != null)
			service.setTrackListener(this);
	}


	/**
	 * @brief Updates UI controls when activity becomes visible.
	 *
	 * Synchronizes checkbox state with the settings,
	 * enables or disables controls depending on sensor type and
	 * refreshes the clipping level label.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		synchronized (getSettingsManager()) {
			// Setting the box fires its change listener, which writes the same value back to the
			// settings.
			debugCheckBox.setChecked(getSettingsManager().speedSensorDebug);
		}

		// Sensor type 1 enables the controls until the first sample arrives and its active flag
		// takes over.
		boolean sensorActive = (getSettingsManager().getSpeedSensorType() == 1);

		setControlsEnabled(sensorActive);
		updateClipLabel();
	}


	/**
	 * @brief Enables or disables all interactive UI controls.
	 *
	 * Controls are only enabled when a vane wheel sensor is active.
	 *
	 * @param enabled true to enable UI controls, false otherwise.
	 */
	public final void setControlsEnabled(final boolean enabled)
	{
		signalLabel.setEnabled(enabled);
		speedLabel.setEnabled(enabled);
		strengthLabel.setEnabled(enabled);
		statusLabel.setEnabled(enabled);
		sampleRateLabel.setEnabled(enabled);
		clipLabel.setEnabled(enabled);
		// Clickability is switched too, so the clip level dialog cannot open while the sensor is
		// inactive.
		clipLabel.setClickable(enabled);
		debugCheckBox.setEnabled(enabled);
		speedBar.setEnabled(enabled);
		strengthBar.setEnabled(enabled);
		signalView.setEnabled(enabled);
	}


	/**
	 * @brief Updates the clipping level text label.
	 */
	public final void updateClipLabel()
	{
		// A factor of 0.15 shows as "Clip Level:  15 %".
		clipLabel.setText(String.format(Locale.US, "Clip Level:  %.0f %%",
				getSettingsManager().getClipFactor() * 100.f));
	}


	/**
	 * @brief Back button finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	}


	/**
	 * @brief Initializes all UI elements and listeners.
	 *
	 * Configures initial text color, checkbox listeners,
	 * clipping level selection dialog and registration of
	 * settings change listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle("Vane Wheel Sensor Check");
		setContentView(R.layout.activity_wheel);

		signalLabel = (TextView) findViewById(R.id.TextViewSignal);
		signalLabel.setTextColor(0xff999999);
		signalView = (Signal) findViewById(R.id.ImageViewSignal);

		speedLabel = (TextView) findViewById(R.id.TextViewSpeed);
		speedLabel.setText("Speed");
		speedLabel.setTextColor(0xff999999);
		speedBar = (SpeedBar) findViewById(R.id.ImageViewSpeed);

		strengthLabel = (TextView) findViewById(R.id.TextViewEnergy);
		strengthLabel.setText("Strength");
		strengthLabel.setTextColor(0xff999999);
		strengthBar = (SpeedBar) findViewById(R.id.ImageViewEnergy);

		statusLabel = (TextView) findViewById(R.id.TextViewStatus);
		statusLabel.setText("Status");
		statusLabel.setTextColor(0xff999999);

		sampleRateLabel = (TextView) findViewById(R.id.TextViewSampleRate);
		sampleRateLabel.setText("Sample Rate");
		sampleRateLabel.setTextColor(0xff999999);

		debugLabel = (TextView) findViewById(R.id.TextViewDebug);
		debugLabel.setTextColor(0xff999999);

		helpLabel = (TextView) findViewById(R.id.TextViewHelp);
		helpLabel.setTextColor(0xffbbbbbb);

		debugCheckBox = (CheckBox) findViewById(R.id.CheckBoxDebug);

		debugCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
				getSettingsManager().setSpeedSensorDebug(checked);
			}
		});

		clipLabel = (TextView) findViewById(R.id.TextViewClip);
		clipLabel.setTextColor(0xff999999);
		clipLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				float factor = getSettingsManager().getClipFactor();

				// Preselects the first level at or above the stored factor, so 0.12 selects 15 %.
				// A factor above 0.25, or NaN, matches no level and keeps 5 % selected.
				int item = 0;
				if (factor <= clipLevels[0]) item = 0;
				else if (factor <= clipLevels[1]) item = 1;
				else if (factor <= clipLevels[2]) item = 2;
				else if (factor <= clipLevels[3]) item = 3;
				else if (factor <= clipLevels[4]) item = 4;

				AlertDialog.Builder builder = new AlertDialog.Builder(VaneWheelActivity.this);

				builder.setTitle("Lower Clipping Level")
						.setIcon(R.drawable.ic_vanewheel_96)
						.setSingleChoiceItems(clipLevelNames, item, new VaneWheelSelectListener(VaneWheelActivity.this))
						.setNegativeButton("Cancel", new VaneWheelDialogListener(VaneWheelActivity.this));

				AlertDialog dlg = builder.create();
				configureDialog(dlg);
				dlg.show();
				// The buttons are scaled after show() because an AlertDialog only has its buttons
				// once it is shown.
				scaleDialogButtons(dlg);
			}
		});

		getSettingsManager().addListener(this);
		getAppState().addListener(this);
		// The result is OK from creation on, so every way of leaving this screen reports success.
		setResult(RESULT_OK);
	}


	static {
		zero = 0;
	}
}
