/*
 * Runs a pressure-sensor noise measurement and lets the user store the resulting filter value. The
 * value is for the internal vario, or for an external one when the intent extra "EXTERNAL" is
 * true. The active flag drives the screen: setActive toggles start, modify and the cancel/close
 * button, shows or resets the progress bar, and adds or removes tuningName as an active item in
 * the app state. showProgress posts progress text to the UI thread, while the static showResult
 * changes views directly and ends in a warning or an accept dialog. The modify button opens a
 * numeric dialog for editing the stored variance directly. onServiceBound registers with the
 * service for one of the two sensor paths, and onDestroy clears both.
 */
package com.rennevik.totalvario.ui;

import android.annotation.SuppressLint;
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

import app.base.BaseServiceActivity;
import c.b.a.callback.MessageListener;
import c.b.a.callback.TuneView;
import app.ui.actions.TuneVarioApplyListener;
import app.ui.actions.TuneVarioCancelListener;
import app.ui.actions.TuneVarioDismissListener;
import app.ui.actions.TuneVarioDismissListener2;
import app.ui.actions.TuneVarioValueListener;
import app.ui.actions.VarioDefaultListener;
import app.util.AppHelpers;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

public final class TuneVarioActivity extends BaseServiceActivity implements View.OnClickListener, TuneView,MessageListener {

    public static final int DEFAULT_INT = 0;

    public Button cancelButton   = null;
    public Button modifyButton   = null;
    public Button startButton    = null;
    public TextView messageView      = null;
    public TextView summaryView = null;
    public AlertDialog configDialog  = null;
    public AlertDialog modifyDialog  = null;
    public ProgressBar progressBar     = null;
    /**
     * Chosen once from the intent extra; it selects which variance setting is read and which
     * service registration is made.
     */
    public boolean     externalSensor  = false;
    /**
     * Key added to and removed from the app state's active items; its two fixed values keep
     * internal and external measurements apart.
     */
    public String      tuningName      = "";
    /**
     * Survives recreation through onSaveInstanceState under "ACTIVE".
     */
    public boolean     active          = false;

    @Override
    public void onClick(final View view) {
        // Clicks before the service is bound do nothing, Close included.
        if (this.service == null) {
            return;
        }

        if (view.equals(this.startButton)) {
            // start measurement
            super.getAppState().addActiveItem(this.tuningName);
            // UI has been disabled
            setActive(true);
        } else if (view.equals( this.modifyButton)) {

            // Removes the active item before the editor opens; the modify button is only enabled
            // while idle (see setActive).
            super.getAppState().removeActiveItem(this.tuningName);

            final LayoutInflater factory = getLayoutInflater();

            @SuppressLint("InflateParams")  final View dialogView = factory.inflate(R.layout.dialog_numbertextinput,
                    (ViewGroup) findViewById(R.id.Variocalib), false);
            final EditText et = (EditText) dialogView.findViewById(R.id.inputText);
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The bounds appear only in the dialog message; this method does not check the entered
            // value against them.
            final float minVal = 0.01F;
            final float maxVal = 1.0F;
            final float filter;
            if (this.externalSensor) {
                filter = super.getSettingsManager().getExternalVarioVariance();

            } else {
                filter = super.getSettingsManager().getInternalVarioVariance();
            }
            // Prefills the stored variance with two decimals, or leaves the field empty when the
            // setting is NaN; the cursor is moved to the end after show.
            et.setText( Float.isNaN(filter) ? "" : String.format(Locale.US, "%.2f", filter));

            final AlertDialog.Builder builder = new AlertDialog.Builder(this, 0).setTitle(
                    "Modify Filter").setView(dialogView).setMessage(
                            String.format(Locale.US, "Use lower values for higher precision sensors and faster response (%.2f .. %.2f)", minVal, maxVal)).setPositiveButton(
                                    "OK", new TuneVarioValueListener(this, et)).setNeutralButton(
                                            "Default", new TuneVarioDismissListener2(this)).setNegativeButton(
                                                    "Cancel", new TuneVarioDismissListener(this));

            this.modifyDialog = builder.create();
            configureDialog(this.modifyDialog);

            this.modifyDialog.show();
            // setup the listener to prevent the dialog from closing automatically
            this.modifyDialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                    new VarioDefaultListener(this, et));
            // After show(), because getButton only returns buttons once the dialog is shown, which
            // the neutral-button line above also needs.
            scaleDialogButtons(this.modifyDialog);
            et.setSelection(et.getText().length());

        } else if (view.equals(this.cancelButton)) {

            // When idle, the button reads "Close" and ends the activity. When running, it reads
            // "Cancel", stops the measurement and puts the configured precision back in the
            // message area.
            if (!this.active) {
                finish();
            }
            setActive(false);
            showConfiguredPrecision();
        }
    }

    @Override
    public void onDestroy() {
        // Only a real finish stops the measurement; on a configuration change the saved "ACTIVE"
        // flag restores it instead.
        if (isFinishing()) {
            setActive(false);
        }
        // Dialogs still showing are dismissed so they do not outlive the activity window.
        final AlertDialog configDialog = this.configDialog;
        if (configDialog != null && configDialog.isShowing()) {
            this.configDialog.dismiss();
        }
        final AlertDialog modifyDialog = this.modifyDialog;
        if (modifyDialog != null && modifyDialog.isShowing()) {
            this.modifyDialog.dismiss();
        }
        final MainService service = this.service;
        if (service != null) {
            // Clears both registrations, whichever one onServiceBound made.
            service.setTuningListener(null);
            this.service.setPreferenceSink(null);
        }
        super.onDestroy();
    }

    /**
     * May be called off the UI thread. Each call marks the measurement active even when the
     * activity is not resumed, but text and progress only update while resumed.
     */
    public void showProgress(final float diffM, final float pressureHpa, final long cycleMs, final int count, final int totalCount) {

        // show only if activity visible
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setActive(true);
                    if (TuneVarioActivity.this.resumed) {

                        // A non-positive cycle time means no samples arrived; the progress bar is
                        // then left unchanged.
                        if (cycleMs <= 0) {

                            TuneVarioActivity.this.messageView.setText("No data from sensor");

                        } else {
                            final float percent;
                            // diffM selects the phase: NaN while settling, zero or below for a
                            // constant reading, positive once checking. Example: count 30 of
                            // totalCount 120 gives 25 %, and cycleMs 50 gives 20.0 samples/sec.
                            if (Float.isNaN(diffM)) {
                                percent = count*100.0F/totalCount;
                                final float sps = 1000F/cycleMs;
                                TuneVarioActivity.this.messageView.setText(
                                        "Settle ...\n\n" +
                                                String.format(Locale.US, "%9.2f hPa\n", pressureHpa) +
                                                String.format(Locale.US, "%9.1f samples/sec\n\n", sps) +
                                                String.format( Locale.US,"%9.0f %% completed", percent));
                            }
                            else if (diffM <= 0.0F) {
                                // The bad-data text leaves out the percentage, but the bar is
                                // still advanced below.
                                percent = count*100.0F/totalCount;
                                final float sps = 1000F/cycleMs;
                                TuneVarioActivity.this.messageView.setText(
                                        "Sensor sends bad data\n\n" +
                                                String.format(Locale.US, "%9.2f hPa constant\n", pressureHpa) +
                                                String.format(Locale.US, "%9.1f samples/sec\n\n", sps));
                            } else {
                                percent = count*100.0F/totalCount;
                                final float sps = 1000F/cycleMs;

                                TuneVarioActivity.this.messageView.setText(
                                        "Checking Sensor ...\n\n" +
                                                String.format(Locale.US, "%9.2f hPa\n", pressureHpa) +
                                                String.format(Locale.US, "%9.2f m\n", diffM) +
                                                String.format(Locale.US, "%9.1f samples/sec\n\n", sps) +
                                                String.format(Locale.US, "%9.0f %% completed", percent)
                                        );
                            }
                            // The cast truncates toward zero, so 99.7 % shows as 99.
                            TuneVarioActivity.this.progressBar.setProgress((int) percent);
                        }
                    }
                } catch (final Exception ex) {
                    // ignored
                }
            }
        });
    }

    /**
     * Not posted to the UI thread, so callers must already be on it. It hides and resets the bar
     * first, then rounds the result to centimetres: 0.236 becomes Math.round(23.6) = 24, then
     * 0.24.
     */
    public static void showResult(TuneVarioActivity activity, float result, long cycleMs) {

        activity.progressBar.setProgress(0);
        activity.progressBar.setVisibility(View.INVISIBLE);

        int precision = Math.round(result*100);
        // NaN is kept as NaN because Math.round(NaN) returns 0, which would look like a valid zero
        // result.
        result = Float.isNaN(result) ? result : precision/100.0F;              // rounded to cm


        String message;
        // Checks run in order: no samples or NaN first, then a non-positive value meaning the
        // output did not change, then the quality limits.
        if (cycleMs <= 0 || Float.isNaN(result)) {
            // no data
            activity.showWarningDialog(R.drawable.ic_warning_red_96, "No Data", "No data received from pressure sensor.");
        } else if (result <= 0.0F) {
            // no change
            activity.showWarningDialog(R.drawable.ic_warning_red_96, "Bad Data", "The pressure sensor outputs a constant value.");
        } else {
            message = "";
            activity.messageView.setText(message);
            final float sps = 1000F/cycleMs;
            final String resultTxt = String.format(Locale.US, "%.2f m.", result);
            final String spsTxt = String.format(Locale.US, "%.1f samples per sec.", sps);

            // Above 0.3 m the sensor counts as noisy, the same threshold that
            // showConfiguredPrecision uses. A cycle over 333 ms means about 3 samples per second
            // or fewer. Both warnings can build up in message, and either one replaces the accept
            // dialog.
            if (result > 0.3F) {
                message = AppHelpers.concatTriple(message,
                        "The pressure sensor seems to be rather noisy. The measured precision is ", resultTxt);
            }
            if (cycleMs > 333L) {
                message = AppHelpers.concatTriple(message, "The pressure sensor sends only ", spsTxt);
            }
            if (!message.isEmpty()) {
                activity.showWarningDialog(R.drawable.ic_warning_red_96, "Bad Result", message);
            } else {
                // use the confirmation dialog
                message = "The measured precision is " + resultTxt + " The device sends " + spsTxt
                        + "\nConfirm to use these values to configure the internal vario filter.";

                // The rounded value is captured for the accept handler.
                final float fResult = result;
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0);
                AppHelpers.setDialogMessage(builder, "Configure Sensor", message, R.drawable.ic_chip_96)
                        .setPositiveButton(
                                "Accept",
                                new TuneVarioApplyListener(activity, fResult)).setNegativeButton(
                                        "Cancel", new TuneVarioCancelListener(activity));

                activity.configDialog = builder.create();
                activity.configureDialog(activity.configDialog);

                // show() comes before scaling so the buttons exist.
                activity.configDialog.show();
                activity.scaleDialogButtons(activity.configDialog);


            }
        }
    }

    /**
     * Back is ignored, so the screen can only be left through the cancel/close button while idle.
     */
    @Override
    public void onBackPressed() {
        // ignore
    }

    /**
     * Initializes activity.
     */

    @Override
    public void onCreate(final Bundle instanceState) {

        super.onCreate(instanceState);

        this.setTitle("Pressure Sensor Setup");
        this.setContentView(R.layout.activity_variocalib);

        // set the variometer name
        this.externalSensor = getIntent().getBooleanExtra("EXTERNAL", false );
        this.tuningName = this.externalSensor ? "ExtVarioTuning" : "IntVarioTuning";
        this.setResult(Activity.RESULT_OK);

        // get the widget references
        this.startButton  = (Button) super.findViewById(R.id.StartButton);
        this.modifyButton = (Button) super.findViewById(R.id.ModifyButton);
        this.cancelButton = (Button) super.findViewById(R.id.CancelButton);
        this.messageView  = (TextView) super.findViewById(R.id.Message);
        this.summaryView = (TextView) this.findViewById(R.id.Summary);
        this.progressBar = (ProgressBar) super.findViewById(R.id.ProgessBar);
        this.startButton.setOnClickListener(this);
        this.modifyButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // The 0.3 m default is inserted into the vario_calib summary string, which needs one float
        // format specifier.
        final float def = 0.3F;
        final String calibText= this.getString(R.string.vario_calib);

        this.summaryView.setText(String.format(Locale.US, calibText, def));

        showConfiguredPrecision();
        this.progressBar.setProgress(0);
        this.progressBar.setVisibility(View.INVISIBLE);

        // A saved "ACTIVE" flag restores the running state after recreation; otherwise the screen
        // starts idle.
        if (instanceState != null) {
            setActive(instanceState.getBoolean("ACTIVE"));
        } else {
            setActive(false);
        }

        this.cancelButton.setEnabled(true);

        // activity listens to setting changes
        super.getSettingsManager().addListener(this);
        super.getAppState().addListener( this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // save UI status upon configuration change
        outState.putBoolean("ACTIVE", this.active);
    }

    /**
     * Registers this activity with the service.
     */
    @Override
    public void onServiceBound( final MainService service) {
        // One registration is set and the other cleared: an external sensor goes through the
        // preference sink, the internal one through the tuning listener.
        if (service != null) {
            if (this.externalSensor) {
                service.setPreferenceSink( this);
                service.setTuningListener( null);
            } else {
                service.setTuningListener( this);
                service.setPreferenceSink( null);
            }
        }
    }

    /**
     * Start and modify are enabled only while idle. Passing true adds the active item again on
     * every call, and showProgress makes such a call on each update.
     */
    public final void setActive(boolean active) {

        this.active = active;

        this.startButton.setEnabled(!active);
        this.modifyButton.setEnabled(!this.active);

        if (this.active) {
            // active => 'Cancel' button
            this.cancelButton.setText("Cancel");

            // start calibration
            super.getAppState().addActiveItem(TuneVarioActivity.this.tuningName);

            this.progressBar.setVisibility(View.VISIBLE);
        } else {
            // not active => 'Close' button
            this.cancelButton.setText( "Close");

            // close calibration
            super.getAppState().removeActiveItem(TuneVarioActivity.this.tuningName);

            // reset progress
            this.progressBar.setVisibility(View.INVISIBLE);
            this.progressBar.setProgress(0);
        }
    }

    /**
     * Reads the variance for the current sensor and prints it with two decimals; above 0.3, for
     * example 0.45, a note that it is rather high is added.
     */
    public final void showConfiguredPrecision() {

        final float prec = this.externalSensor ? this.getSettingsManager().getExternalVarioVariance() : this.getSettingsManager().getInternalVarioVariance();
        final String precision = prec > 0.3F ? "\nConfigured Precision\n\n%9.2f m" + "\n\nThis is rather high." : "\nConfigured Precision\n\n%9.2f m";
        this.messageView.setText( String.format( Locale.US, precision, prec));

    }
}
