/*
 * Live speed-calibration screen. Once the service is bound, this activity registers as its track
 * listener. Each sample batch delivered to onSamples is posted to the UI thread and drawn by
 * updateDisplay, but only while the activity is resumed. updateDisplay reads the service's
 * RatioFilter for its peak value and correction ratio, derives one full-scale speed shared by the
 * calibration plot and the three bars, and labels the sensor, corrected and GPS speeds in the unit
 * the sample selects. onDestroy removes the listener so the service stops calling into a destroyed
 * activity.
 */
package com.rennevik.totalvario.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import c.b.a.callback.MessageListener;
import c.b.a.callback.SampleListener;
import app.ballistics.FlightSample;
import app.ballistics.RatioFilter;
import app.math.UnitTables;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.graph.Calibration;
import com.rennevik.totalvario.graph.Signal;
import com.rennevik.totalvario.graph.SpeedBar;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

public final class CalibratorActivity
extends		BaseServiceActivity
implements	SampleListener, MessageListener {

	public static final int DEFAULT_INDEX = 0;

	public TextView signalText = null;
	public TextView rawSpeedText = null;
	public TextView corrSpeedText = null;
	public TextView gndSpeedText = null;
	public TextView correctionText = null;
	public SpeedBar rawSpeedBar = null;
	public SpeedBar corrSpeedBar = null;
	public SpeedBar gndSpeedBar = null;
	public Calibration calibrationView = null;
	public Signal signalView = null;
	/**
	 * Full-scale speed in metres per second, since it is multiplied by speedFromMetersPerSecond
	 * for display. It only grows over the life of the activity, following the filter's peak, and
	 * never drops below its starting value.
	 */
	public float minimumSpeed = 19.166668f;

	public CalibratorActivity() {
		super();
	}

	@Override
	public void onDestroy() {
		MainService serviceCopy = service;
		if (serviceCopy != null) {
			serviceCopy.setTrackListener(null);
		}
		super.onDestroy();
	}

	/**
	 * Runs on the UI thread. The sample's speedUnit is used as the unit index into UnitTables for
	 * every label and conversion.
	 */
	public void updateDisplay(final FlightSample sample, final short[] graphData) {

		final MainService serviceCopy = service;
		float maxFilterValue = 0f;
		final RatioFilter dataQueue;

		if (serviceCopy != null) {
			dataQueue = serviceCopy.dataQueue;
			// The queue is shared with the service, so its peak is read while holding the queue's
			// monitor.
			synchronized (dataQueue) {
				maxFilterValue = dataQueue.maxValue;
			}
		} else {
			dataQueue = null;
		}

		// A higher peak widens the range, while a lower one never narrows it.
		if (maxFilterValue > minimumSpeed) {
			minimumSpeed = maxFilterValue;
		}
		if (minimumSpeed < 19.166668f) {
			minimumSpeed = 19.166668f;
		}
		// Worked example with a unit factor of 2: minimumSpeed 25 m/s is 50 display units, giving
		// (int)(5 + 1) * 10 = 60. So an exact multiple still moves up one step, and the result is
		// converted back to metres per second for the views.
		final int rate = sample.speedUnit;
		// display range rounded up to the next multiple of 10 in the display unit
		final float maxDisplaySpeed = (int)(minimumSpeed * UnitTables.speedFromMetersPerSecond[rate] * 0.1f + 1f) * 10 * UnitTables.speedToMetersPerSecond[rate];

		if (serviceCopy != null) {
			// The plot reads the live queue object directly and is scaled to the same range as the
			// bars.
			calibrationView.series = dataQueue;
			calibrationView.zoom = maxDisplaySpeed;
			calibrationView.unitIndex = rate;
			calibrationView.invalidate();
			// A NaN ratio means the filter has no usable result yet; the "(inactive)" suffix
			// reflects only the calibActive setting, not the data.
			final float ratio = serviceCopy.dataQueue.getRatio();
			if (!Float.isNaN(ratio)) {
				if (getSettingsManager().calibActive) {
					correctionText.setText(String.format(Locale.US, "Correction: %.3f", ratio));
				} else {
					correctionText.setText(String.format(Locale.US, "Correction: %.3f (inactive)", ratio));
				}
			} else {
				if (getSettingsManager().calibActive) {
					correctionText.setText("Correction: no data");
				} else {
					correctionText.setText("Correction: no data (inactive)");
				}
			}
		} else {
			if (getSettingsManager().calibActive) {
				correctionText.setText("Correction: ---");
			} else {
				correctionText.setText("Correction: --- (inactive)");
			}
		}

		// Type 1 shows the waveform, coloured by whether vaneWheelStatus is 1; type 2 and every
		// other value hide it.
		switch (sample.configuredSensorType) {

		case 1:
			signalText.setText("Wheel Sensor");
			signalView.setVisibility(View.VISIBLE);
			signalView.setWaveform(sample.vaneWheelStatus == 1 ? 0xFF88FF11 : 0xFF999999, graphData);
			break;
		case 2:
			signalText.setText("Pitot Sensor");
			signalView.setVisibility(View.INVISIBLE);
			break;
		default:
			signalText.setText("No Sensor");
			signalView.setVisibility(View.INVISIBLE);
			break;
		}

		// All three speeds follow one rule: NaN draws an empty grey bar and "---", otherwise the
		// metres-per-second value sets the bar and is converted for the label.
		if (Float.isNaN(sample.rawTas)) {
			rawSpeedBar.setBarValue(0, maxDisplaySpeed, 0xFF999999);
			rawSpeedText.setText(String.format(Locale.US, "Sensor: --- %s", UnitTables.speedLabels[rate]));
		} else {
			rawSpeedBar.setBarValue(sample.rawTas, maxDisplaySpeed, 0xFF8899FF);
			rawSpeedText.setText(String.format(Locale.US, "Sensor: %.1f %s", sample.rawTas * UnitTables.speedFromMetersPerSecond[rate], UnitTables.speedLabels[rate]));
		}

		if (Float.isNaN(sample.trueAirspeed)) {
			corrSpeedBar.setBarValue(0, maxDisplaySpeed, 0xFF999999);
			corrSpeedText.setText(String.format(Locale.US, "TAS: --- %s", UnitTables.speedLabels[rate]));
		} else {
			// Only the corrected bar changes colour with calibrationReady.
			if (sample.calibrationReady) {
				corrSpeedBar.setBarValue(sample.trueAirspeed, maxDisplaySpeed, 0xFF88FF11);
			} else {
				corrSpeedBar.setBarValue(sample.trueAirspeed, maxDisplaySpeed, 0xFF999999);
			}
			corrSpeedText.setText(String.format(Locale.US, "TAS: %.1f %s", sample.trueAirspeed * UnitTables.speedFromMetersPerSecond[rate], UnitTables.speedLabels[rate]));
		}

		if (Float.isNaN(sample.groundSpeed)) {
			gndSpeedBar.setBarValue(0, maxDisplaySpeed, 0xFF999999);
			gndSpeedText.setText(String.format(Locale.US, "GPS: --- %s", UnitTables.speedLabels[rate]));
		} else {
			gndSpeedBar.setBarValue(sample.groundSpeed, maxDisplaySpeed, 0xFFBBBBBB);
			gndSpeedText.setText(String.format(Locale.US, "GPS: %.1f %s", sample.groundSpeed * UnitTables.speedFromMetersPerSecond[rate], UnitTables.speedLabels[rate]));
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setTitle("Speed Calibration");
		setContentView(R.layout.activity_calibrator);

		getSettingsManager().addListener(this);
		getAppState().addListener(this);

		signalText = (TextView) findViewById(R.id.TextViewSignal);
		rawSpeedText = (TextView) findViewById(R.id.TextViewRaw);
		corrSpeedText = (TextView) findViewById(R.id.TextViewCorr);
		gndSpeedText = (TextView) findViewById(R.id.TextViewGnd);
		correctionText = (TextView) findViewById(R.id.TextViewMap);
		// Placeholder texts shown until the first sample arrives.
		rawSpeedText.setText("Raw TAS: off");
		corrSpeedText.setText("Corr TAS: off");
		gndSpeedText.setText("GND: off");
		correctionText.setText("Correction: ---");
		signalView = (Signal) findViewById(R.id.ImageViewSig);
		rawSpeedBar = (SpeedBar) findViewById(R.id.ImageViewRaw);
		corrSpeedBar = (SpeedBar) findViewById(R.id.ImageViewCorr);
		gndSpeedBar = (SpeedBar) findViewById(R.id.ImageViewGnd);
		calibrationView = (Calibration) findViewById(R.id.ImageViewMap);

		signalText.setText("");
		signalView.setVisibility(View.INVISIBLE);
		signalText.setTextColor(0xFFFFFFFF);
		rawSpeedText.setTextColor(0xFFFFFFFF);
		corrSpeedText.setTextColor(0xFFFFFFFF);
		gndSpeedText.setTextColor(0xFFFFFFFF);
		correctionText.setTextColor(0xFFFFFFFF);

	}

	@Override // BaseServiceActivity
	public void onServiceBound(final MainService serviceCopy) {
		if (serviceCopy != null) {
			serviceCopy.setTrackListener(this);
		}
	}

	@Override
	public void onSamples(final FlightSample sample, final short[] graphData) {
		// updateDisplay touches views, so the work is posted to the UI thread. Samples that arrive
		// while the activity is not resumed are dropped, and an exception from updateDisplay is
		// caught and goes no further.
		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					int defaultIndex = DEFAULT_INDEX;
					if (resumed) {
						updateDisplay(sample, graphData);
					}
				} catch (Exception err) {
					int defaultIndex = DEFAULT_INDEX;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

}
