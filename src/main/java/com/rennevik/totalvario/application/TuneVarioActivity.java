/*
 * Measures the noise and sample rate of the internal or external pressure sensor, chosen by the
 * EXTERNAL intent extra, and sets that sensor's vario noise filter coefficient. setActive is the
 * single switch for a measurement: it acquires or releases the data source under tuningKey and
 * flips the buttons and progress bar, while onSaveInstanceState and onCreate carry the flag across
 * recreation. updateProgress shows running readings on the UI thread, and showResult judges the
 * final standard deviation and sample interval, then either warns or opens a dialog proposing a
 * coefficient. The Modify button opens a dialog for entering the coefficient by hand.
 * onServiceConnected registers this activity in only the matching tuning listener slot, and
 * onDestroy clears both slots.
 */
package com.rennevik.totalvario.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import vario.text.helper.format.TextFormat;
import vario.core.common.ui.ConfigAcceptListener;
import vario.core.common.ui.ConfigCancelListener;
import vario.core.common.ui.ModifyAcceptListener;
import vario.core.common.ui.ModifyCancelListener;
import vario.core.common.ui.ModifyDefaultListener;
import vario.core.common.ui.ModifyKeepOpenListener;
import vario.core.common.ui.BaseActivity;
import vario.core.common.listener.PressureListener;
import vario.core.common.listener.SensorListener;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

// sensor setup
@SuppressWarnings({"WeakerAccess", "unused"})
public final class TuneVarioActivity extends BaseActivity implements View.OnClickListener, PressureListener, SensorListener {
	public static final int ZERO = 0;

	public Button start           = null;
	public Button modify          = null;
	public Button cancel          = null;
	public TextView message       = null;
	public TextView summary       = null;
	public AlertDialog cfgDlg     = null;
	public AlertDialog modifyDlg  = null;
	public ProgressBar progressBar = null;
	// Set once in onCreate; it selects tuningKey, the listener slot and which filter coefficient
	// is read and shown.
	public boolean external       = false;
	// Key for acquire and release, so internal and external tuning sessions use separate keys
	// ("IntVarioTuning" or "ExtVarioTuning").
	public String tuningKey       = "";

	public boolean active = false;

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		// disabled
	}

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onServiceConnected(MainService serviceConnected) {
		if (serviceConnected != null) {
			if (external) {
				// Takes only the slot for this sensor and clears the other, so only one tuning
				// listener is active for this activity.
				serviceConnected.setExternalTuningListener(this);         // Sensor Setup
				serviceConnected.setInternalTuningListener(null);
			} else {
				serviceConnected.setInternalTuningListener(this);         // Sensor Setup
				serviceConnected.setExternalTuningListener(null);
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------------------

	public final void setActive(boolean activated) {
		// The Start and Modify buttons stay disabled while a measurement runs; updateProgress
		// calls this with true on each update, so acquire is called again with the same key each
		// time.
		active = activated;
		start.setEnabled(!active);
		modify.setEnabled(!active);
		if (active) {
			cancel.setText("Cancel");
			getDataSource().acquire(tuningKey);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			cancel.setText("Close");
			getDataSource().release(tuningKey);
			progressBar.setVisibility(View.INVISIBLE);
			progressBar.setProgress(0);
		}
	}

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pressure Sensor Setup");
		setContentView(R.layout.activity_variocalib);
		external = getIntent().getBooleanExtra("EXTERNAL", false);
		tuningKey = external ? "ExtVarioTuning" : "IntVarioTuning";
		setResult(Activity.RESULT_OK);

		start      = (Button) findViewById(R.id.StartButton);
		modify     = (Button) findViewById(R.id.ModifyButton);
		cancel     = (Button) findViewById(R.id.CancelButton);
		message    = (TextView) findViewById(R.id.Message);
		summary    = (TextView) findViewById(R.id.Summary);
		progressBar = (ProgressBar) findViewById(R.id.ProgessBar);

		start.setOnClickListener(this);
		modify.setOnClickListener(this);
		cancel.setOnClickListener(this);
		summary.setText(getString(R.string.vario_calib));
		updateCoefficientText();

		progressBar.setProgress(0);
		progressBar.setVisibility(View.INVISIBLE);

		if (savedInstanceState != null) {
			// After recreation the saved flag is re-applied, which acquires the data source again
			// if a measurement was running.
			setActive(savedInstanceState.getBoolean("ACTIVE"));
		} else {
			setActive(false);
		}
		// Cancel stays usable in both states because it serves as "Cancel" while active and
		// "Close" otherwise.
		cancel.setEnabled(true);
		getFlightCore().addListener(this);
		getDataSource().register(this);
	}

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("ACTIVE", active);
	}

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		// Measurement is stopped and dialogs are dismissed only when really finishing; on a
		// configuration change the active flag survives through onSaveInstanceState instead.
		if (isFinishing()) {
			setActive(false);
			if (cfgDlg != null) {
				if (cfgDlg.isShowing()) {
					cfgDlg.dismiss();
				}
			}
			if (modifyDlg != null) {
				if (modifyDlg.isShowing()) {
					modifyDlg.dismiss();
				}
			}
		}
		if (service != null) {
			service.setInternalTuningListener(null);
			service.setExternalTuningListener(null);
		}
		super.onDestroy();
	}

	//---------------------------------------------------------------------------------------------------------------------

	public final void updateCoefficientText() {
		float coeff;
		if (external) {
			coeff = getFlightCore().getExternalVarioFilter();
		} else {
			coeff = getFlightCore().getInternalVarioFilter();
		}
		String rangeInfo;
		// Uses the same 0.4 threshold that showResult uses to call a sensor noisy; e.g. 0.5 prints
		// "     0.50 m" followed by the warning.
		if (coeff > 0.4f) {
			rangeInfo = "\nCurrent Noise Filter Coefficient\n\n%9.2f m";
			rangeInfo = TextFormat.concat(rangeInfo, "\n\nThis is rather high.");
		} else {
			rangeInfo = "\nCurrent Noise Filter Coefficient\n\n%9.2f m";
		}

		message.setText(String.format(Locale.US, rangeInfo, coeff));
	}

	//---------------------------------------------------------------------------------------------------------------------

	public void updateProgress(final float fltKPerS, final float fltPascal, final long idleTimeMillis, final int count, final int endcount) {
		runOnUiThread(new Runnable() {
			//---------------------------------------------------------------------------------------------------------------------
			@Override
			public void run() {
				try {
					setActive(true);
					if (resumed) {
						// A non-positive interval means no samples arrived; checking it first also
						// keeps the 1000 / idleTimeMillis division away from zero.
						if (idleTimeMillis <= 0L) { // paused
							message.setText("No data from sensor");

						} else if (Float.isNaN(fltKPerS)) { // settle
							// Progress is count over endcount as a percent, e.g. 30 of 60 gives
							// 50; an interval of 20 ms shows as 50.0 samples/sec.
							float p = (100f * count) / endcount;
							float fltFrequency = 1000f / (float) idleTimeMillis;
							message.setText("Settle ...\n\n"
									+ String.format(Locale.US, "%9.2f hPa\n", fltPascal)
									+ String.format(Locale.US, "%9.1f samples/sec\n\n", fltFrequency)
									+ String.format(Locale.US, "%9.0f %% completed", p));
							progressBar.setProgress((int) p);

						} else if (fltKPerS <= 0.0f) { // bad data
							float p = (100f * count) / endcount;
							float fltFrequency = 1000f / (float) idleTimeMillis;
							message.setText("Sensor sends bad data\n\n"
									+ String.format(Locale.US, "%9.2f hPa constant\n", fltPascal)
									+ String.format(Locale.US, "%9.1f samples/sec\n\n", fltFrequency));
							progressBar.setProgress((int) p);

						} else { // good data
							float p = (100f * count) / endcount;
							float fltFrequency = 1000f / (float) idleTimeMillis;
							message.setText("Checking Sensor ...\n\n"
									+ String.format(Locale.US, "%9.2f hPa\n", fltPascal)
									+ String.format(Locale.US, "%9.2f m\n", fltKPerS)
									+ String.format(Locale.US, "%9.1f samples/sec\n\n", fltFrequency)
									+ String.format(Locale.US, "%9.0f %% completed", p));
							progressBar.setProgress((int) p);
						}
					}
				} catch (Exception e) {
					// errors while updating the view are ignored
				}
			}
		});
	}

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		// Clicks are ignored until the service is connected.
		if (service == null) {
			return;
		}
		if (view.equals(start)) {
			getDataSource().acquire(tuningKey);
			setActive(true);

		} else if (view.equals(modify)) {
			// The data source is released before the Modify dialog opens; while a measurement runs
			// this button is disabled by setActive.
			getDataSource().release(tuningKey);
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_numbertextinput, (ViewGroup) findViewById(R.id.Variocalib), false);
			final EditText inputTxt = (EditText) layout.findViewById(R.id.inputText);
			inputTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

			float coeff;
			if (external) {
				coeff = getFlightCore().getExternalVarioFilter();
			} else {
				coeff = getFlightCore().getInternalVarioFilter();
			}
			String initialValue;
			// An unknown coefficient starts the field empty rather than showing "NaN".
			if (Float.isNaN(coeff)) {
				initialValue = "";
			} else {
				initialValue = String.format(Locale.US, "%.2f", coeff);
			}
			inputTxt.setText(initialValue);
			AlertDialog.Builder builder = new AlertDialog.Builder(TuneVarioActivity.this, 0);
			builder.setTitle("Modify Filter")
					.setView(layout)
					.setMessage(String.format(Locale.US, "Use lower values for higher precision sensors and faster response (%.2f .. %.2f)",
							0.01f, 1.0f))
					.setPositiveButton("OK", new ModifyAcceptListener(this, inputTxt))
					.setNeutralButton("Default", new ModifyDefaultListener(this))
					.setNegativeButton("Cancel", new ModifyCancelListener(this));
			modifyDlg = builder.create();
			onDialogCreated(modifyDlg);
			modifyDlg.show();

			// replaces the neutral button's handler once the dialog is shown
			final Button neutralButton = modifyDlg.getButton(AlertDialog.BUTTON_NEUTRAL);
			neutralButton.setOnClickListener(new ModifyKeepOpenListener(this, inputTxt));
			onDialogShown(modifyDlg);
			// Puts the cursor after the prefilled value so typing continues from the end.
			inputTxt.setSelection(inputTxt.getText().length());

		} else if (view.equals(cancel)) {
			// When idle, Cancel closes the activity; when active it stops the measurement and
			// refreshes the coefficient text; setActive(false) runs in both cases.
			if (!active) {
				finish();
			}
			setActive(false);
			updateCoefficientText();
		}
	}

	//---------------------------------------------------------------------------------------------------------------------

	public static void showResult(TuneVarioActivity context, final float fltKPerS, final long idleTime) {
		context.progressBar.setProgress(0);
		context.progressBar.setVisibility(View.INVISIBLE);

		// No samples, or no deviation result, both count as "No Data"; a non-positive deviation
		// means the readings never changed.
		if ((idleTime <= 0L) || Float.isNaN(fltKPerS)) {
			context.showMessage(R.drawable.ic_warning_red_96, "No Data", "No data received from pressure sensor.");

		} else if (fltKPerS <= 0.0f) {
			context.showMessage(R.drawable.ic_warning_red_96, "Bad Data", "The pressure sensor sends a constant value.");

		} else {
			context.message.setText("");
			String fltFreqMsg = "";
			// Noise above 0.4 m and a sample interval over 350 ms (fewer than about 2.9
			// samples/sec) each add a warning, and any warning replaces the proposal.
			if (fltKPerS > 0.4f) {
				fltFreqMsg = TextFormat.appendFormat(Locale.US, "The pressure sensor seems to be rather noisy.\nStandard deviation is %.2f m.", new Object[]{fltKPerS}, new StringBuilder());
			}
			if (idleTime > 350L) {
				fltFreqMsg = TextFormat.appendFormat(Locale.US, "The sensor sends only %.1f samples/sec.", new Object[]{1000f / idleTime}, new StringBuilder(fltFreqMsg));
			}
			if (!fltFreqMsg.isEmpty()) {
				context.showMessage(R.drawable.ic_warning_red_96, "Bad Result", fltFreqMsg);

			} else {
				// propose configuration
				String kPerSInfo;
				float altInterval = fltKPerS; // std-deviation
				// Deviations below 0.01 are raised to 0.01 before the coefficient is derived.
				if (fltKPerS < 0.01f) {
					kPerSInfo = " Standard deviation is below 0.01 m.";
					altInterval = 0.01f;
				} else {
					kPerSInfo = String.format(Locale.US, "Standard deviation is %.2f m.", fltKPerS);
				}

				// The proposal is 7 × deviation² rounded to two decimals, e.g. 0.1 gives 0.07 and
				// 0.2 gives 0.28; 0.01 rounds to 0, which the max below lifts back to 0.01.
				altInterval = Math.round(7f * altInterval * altInterval * 100f) * 0.01f; // rounded to 2 decimals
				altInterval = Math.max(altInterval, 0.01f);

				kPerSInfo = String.format(Locale.US, "The sensor sends %.1f samples/sec.", 1000f / idleTime) + "\n\n" + kPerSInfo + "\n\n"
						+ String.format(Locale.US, "The proposed filter coefficient is %.2f", altInterval);
				kPerSInfo += "\n\nConfirm to configure the internal vario filter or Cancel and set it manually.\n";

				AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
				TextFormat.setTitleMessageIcon(builder, "Configure Sensor", kPerSInfo, R.drawable.ic_chip_96)
						.setPositiveButton("Accept", new ConfigAcceptListener(context, altInterval))
						.setNegativeButton("Cancel", new ConfigCancelListener(context));
				context.cfgDlg = builder.create();
				context.onDialogCreated(context.cfgDlg);
				context.cfgDlg.show();
				context.onDialogShown(context.cfgDlg);
			}
		}
	}
}
