/*
 * Runs a pitot temperature-compensation procedure on one screen. Once the service is bound, its
 * outputBuffer becomes the curve being collected and its inputBuffer the default curve. Each
 * FlightSample from onRecord is posted to the UI thread, where updateFromSample re-derives the
 * validity flags and draws a marker and curve on the PitotComp graph for the current mode
 * (analysing, verifying or idle); on every second sample it also refreshes the texts and buttons.
 * The Start button adds the "PitotZeroing" active item to AppState, and onItemAdded/onItemRemoved
 * turn that item into the zeroing flag and reset the collected curve. refreshUi derives button
 * states from the flags and writes the analysing and verifying flags back into AppState under its
 * pitotCompLock.
 */
package com.rennevik.totalvario.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppHelpers;
import app.base.BaseServiceActivity;
import app.settings.DeviceTypes;
import app.ballistics.FlightSample;
import app.ballistics.PitotCompensation;
import app.settings2.AppState;
import c.b.a.callback.RecordListener;
import c.b.a.callback.ProgressListener;
import c.b.a.callback.MessageListener;
import app.ui.actions.PitotNoOpListener;
import app.ui.actions.PitotCompSaveListener;
import app.ui.actions.PitotCompEmptyListener;
import app.ui.actions.PitotCompCancelListener;
import app.ui.actions.PitotCompNoopListener;
import app.ui.actions.PitotCompCloseListener;
import app.math.ToastQueue;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.graph.PitotComp;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

//======================================================================
// Activity implementation
//======================================================================

public final class PitotCompActivity
        extends BaseServiceActivity
        implements View.OnClickListener, RecordListener, MessageListener, ProgressListener
{
    public static final int sourceId = 0;
    //------------------------------------------------------------------
    // UI controls
    public TextView batteryText = null;
    /**
     * The text views are written only by onCreate, refreshUi and the refresh pass of
     * updateFromSample, all on the UI thread.
     */
    public TextView sensorText = null;
    public TextView tempText = null;
    public TextView referenceText = null;
    public TextView offsetText = null;
    public TextView compText = null;
    public TextView statusText = null;
    /**
     * Graph fed by updateFromSample through setMarker for the current point and configure for the
     * curve to draw, with a reference temperature, a pressure offset and a colour.
     */
    public PitotComp pitotGraph = null;
    /**
     * refreshUi recomputes the enabled state of all four buttons and the close button's label from
     * the state flags below.
     */
    public Button startButton = null;
    public Button verifyButton = null;
    public Button closeButton = null;
    public Button acceptButton = null;

    //------------------------------------------------------------------
    // State flags
    public boolean analysing = false;
    /**
     * setAnalysing and setVerifying keep these two exclusive: turning one on turns the other off.
     */
    public boolean verifying = false;

    /**
     * Re-derived on each sample: pitotValid needs both pitot temperature and pressure to be
     * non-NaN, and referenceValid needs the zero reference temperature to be non-NaN.
     */
    public boolean pitotValid = false;
    public boolean referenceValid = false;

    /**
     * Taken from service.outputBuffer (curve being collected) and service.inputBuffer (default
     * curve) in onServiceBound. If they are still null, updateFromSample fills them from the
     * service.
     */
    public PitotCompensation pitotCurve = null;
    public PitotCompensation defaultCurve = null;

    /**
     * zeroed becomes true when analysis starts. It is cleared by abort, by starting verification
     * and by losing the device connection. curveReady follows hasSufficientRange of the collected
     * curve while analysing, or while idle after zeroing.
     */
    public boolean zeroed = false;
    public boolean curveReady = false;
    /**
     * True between the add and the removal of the "PitotZeroing" active item. It disables the
     * close button and blocks starting or verifying.
     */
    public boolean zeroing = false;
    /**
     * True only when DeviceTypes.isInternal accepts the app's current device type.
     */
    public boolean sensorConnected = false;
    /**
     * refreshing flips on every sample, so texts update on every second sample. tempWarned flips
     * on every refresh, so for samples 1 to 4 it reads true, true, false, false, which makes an
     * out-of-range temperature blink.
     */
    public boolean refreshing = false;
    public boolean tempWarned = false;

    //==================================================================
    // Lifecycle
    //==================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle("Pitot Temperature Compensation");
        setContentView(R.layout.activity_pitotcomp);
        // Preset to canceled, so the activity reports cancellation unless a later setResult
        // replaces it.
        setResult(Activity.RESULT_CANCELED);

        // UI elements
        statusText = findViewById(R.id.TextViewStatus);
        batteryText = findViewById(R.id.TextViewBatt);
        sensorText = findViewById(R.id.TextViewPitot);
        tempText = findViewById(R.id.TextViewTemp);
        referenceText = findViewById(R.id.TextViewZeroedTemp);
        offsetText = findViewById(R.id.TextViewTempDiff);
        compText = findViewById(R.id.TextViewComp);

        // All seven text views start with the same colour value. refreshUi later overrides the
        // status colour and updateFromSample the temperature colour.
        statusText.setTextColor(-4473925);
        batteryText.setTextColor(-4473925);
        sensorText.setTextColor(-4473925);
        tempText.setTextColor(-4473925);
        referenceText.setTextColor(-4473925);
        offsetText.setTextColor(-4473925);
        compText.setTextColor(-4473925);

        pitotGraph = findViewById(R.id.ImageViewComp);

        // Action buttons
        startButton = findViewById(R.id.start);
        verifyButton = findViewById(R.id.verify);
        acceptButton = findViewById(R.id.accept);
        closeButton = findViewById(R.id.close);

        // This one listener serves all four buttons; onClick tells them apart by comparing the
        // clicked view.
        startButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // Settings manager listener
        getSettingsManager().addListener(this);

        // App preferences listener
        getAppState().addListener(this);
    } // onCreate

    //------------------------------------------------------------------
    @Override
    public void onResume()
    {
        // The flags are reloaded from AppState because zeroing, analysis or the device type may
        // have changed while the screen was paused.
        super.onResume();

        int deviceType = getAppState().getDeviceType();
        sensorConnected = DeviceTypes.isInternal(deviceType);

        // Zeroing is detected through the same "PitotZeroing" item name that onClick adds and the
        // item callbacks match.
        zeroing = getAppState().isActiveItem("PitotZeroing");
        analysing = getAppState().isPitotAnalysing();
        verifying = getAppState().isPitotVerifying();

        // refreshUi also writes the flags back. For example, if AppState reports analysing while
        // PitotZeroing is active, the published analysing flag becomes false and a change is
        // notified.
        refreshUi();
    } // onResume

    //------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // The service field is copied to a local so the null check and the call use the same
        // reference.
        MainService service = this.service;
        if (service != null) {
            // The wind listener is cleared before super.onDestroy so the service stops delivering
            // to this destroyed activity; it is the same registration onServiceBound makes.
            service.setWindListener(null);
        }
        super.onDestroy();
    } // onDestroy

    //==================================================================
    // BaseServiceActivity overrides
    //==================================================================

    @Override
    public void onServiceBound(MainService service)
    {
        if (service != null) {
            // Registers this activity to receive the service's callbacks (onRecord among the
            // interfaces it implements) until onDestroy clears it.
            service.setWindListener(this);

            // Try to get the service curve
            pitotCurve = service.outputBuffer;
            // If the service is not bound yet, both curves stay null. onClick then ignores all
            // buttons because service is null.
            defaultCurve = service.inputBuffer;
        }
    } // onServiceBound

    //==================================================================
    // UI helpers
    //==================================================================

    public final void refreshUi()
    {
        // canStart needs an idle, non-zeroing state with valid pitot data, an internal sensor and
        // a collected curve. Because it requires !analysing, Accept can only light up after
        // analysis has ended with zeroed still true.
        boolean canStart = !verifying && !analysing && pitotValid && !zeroing && sensorConnected && (pitotCurve != null);
        startButton.setEnabled(canStart && !zeroed);

        // Verification needs a valid zero reference and is blocked once analysis has marked the
        // data as zeroed.
        boolean canVerify = canStart && !zeroed && referenceValid;
        verifyButton.setEnabled(canVerify);

        // Example: analysis was confirmed and ended (analysing false), zeroed and curveReady are
        // true and the reference is valid, so only Accept and Close are enabled.
        acceptButton.setEnabled(canStart && curveReady && zeroed && referenceValid);
        // During zeroing every button is disabled, Close included.
        closeButton.setEnabled(!zeroing);

        // The status follows a fixed priority: zeroing, then verifying, then analysing, then a
        // ready or connected sensor, then no sensor. Each close label matches the branch onClick
        // takes.
        if (zeroing) {
            statusText.setTextColor(-13312);
            statusText.setText("Zeroing");
            closeButton.setText("Abort");
        } else if (verifying) {
            statusText.setTextColor(-7824897);
            statusText.setText("Verifying");
            closeButton.setText("Stop");
        } else if (analysing) {
            statusText.setTextColor(-7799023);
            statusText.setText("Analysing");
            // "Confirm" matches onClick, which shows the completion dialog only when zeroed and
            // curveReady are both true. setAnalysing(true) has already set zeroed.
            closeButton.setText(curveReady ? "Confirm" : "Abort");
        } else if (pitotValid && sensorConnected) {
            if (curveReady && zeroed) {    
                statusText.setTextColor(-7799023);
                statusText.setText("Ready to accept");
                closeButton.setText("Clear");
            } else {
                statusText.setTextColor(-1);
                if (referenceValid) {
                    statusText.setText("Sensor connected");
                } else {
                    statusText.setText("Sensor connected\nPitot not zeroed");
                }
                closeButton.setText("Close");
            }
        } else {
            statusText.setTextColor(-11184811);
            statusText.setText("No sensor connected");
            closeButton.setText("Close");
        }

        // Publish the analysing state, notify only on change
        boolean wantAnalysing = analysing && !zeroing;
        // Each published flag is forced to false while zeroing. It is compared and written under
        // pitotCompLock, and the notification is sent after the lock is released. Changing both
        // flags sends event 18 twice.
        AppState appState = getAppState();
        boolean changed = false;
        synchronized (appState.pitotCompLock) {
            if (wantAnalysing != appState.pitotAnalysing) {
                appState.pitotAnalysing = wantAnalysing;
                changed = true;
            }
        }
        if (changed) {
            appState.notifyStateChanged(18);
        }

        // Publish the verifying state, notify only on change
        boolean wantVerifying = verifying && !zeroing;
        appState = getAppState();
        synchronized (appState.pitotCompLock) {
            if (wantVerifying == appState.pitotVerifying) {
                // Nothing follows in this method, so this early return only skips the second
                // notification when verifying is unchanged.
                return;
            }
            appState.pitotVerifying = wantVerifying;
        }
        appState.notifyStateChanged(18);
    } // refreshUi

    //------------------------------------------------------------------
    public final void setAnalysing(boolean analysing)
    {
        // Starting analysis cancels verification and marks the data as zeroed. Stopping leaves
        // zeroed alone, so abort paths clear it themselves before calling this.
        this.analysing = analysing;
        if (analysing) {
            verifying = false;
            zeroed = true;
        }
        refreshUi();
    } // setAnalysing

    /**
     * Starting verification stops analysis and clears zeroed, which re-enables Start when
     * verification ends.
     */
    public final void setVerifying(boolean verifying)
    {
        this.verifying = verifying;
        if (verifying) {
            analysing = false;
            zeroed = false;
        }
        refreshUi();
    } // setVerifying

    //==================================================================
    // Dialogs
    //==================================================================

    public final AlertDialog showAbortDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(PitotCompActivity.this, 0);
        // setDialogMessage returns the builder, so the buttons can be chained onto it.
        AppHelpers.setDialogMessage(builder, "Confirmation", "Confirm to abort the compensation analyses and clear the collected data.", R.drawable.ic_warning_red_96)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // OK discards the collected data and clears zeroed before setAnalysing(false), so
                // the refreshUi that follows sees the final state.
                if (pitotCurve != null) {
                    pitotCurve.reset();
                }
                zeroed = false;
                setAnalysing(false);
            } // onClick
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            // Cancel only dismisses the dialog and keeps analysis and the collected data.
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                //No-op
            } // onClick
        });
        AlertDialog alert = builder.create();
        configureDialog(alert);
        alert.show();
        // Buttons are scaled after show, because an AlertDialog creates its buttons only when it
        // is shown.
        scaleDialogButtons(alert);
        return alert;
    } // showAbortDialog

    //==================================================================
    // OnClickListener interface
    //==================================================================

    @Override
    public void onClick(View v)
    {
        // Clicks are ignored until the service is bound.
        if (service == null) {
            return;
        }

        // View does not override equals, so this compares by identity.
        if (v.equals(startButton)) {

            // Start analysis
            if (!sensorConnected) {
                return;     // no sensor, do nothing
            }

            // Request pitot zeroing
            getAppState().addActiveItem("PitotZeroing");
            // The "PitotZeroing" item added just before makes the item callbacks set zeroing and
            // reset the curve. setAnalysing(true) sets zeroed, which later enables Accept.
            setAnalysing(true);

        } else if (v.equals(verifyButton)) {

            // Clear the collected data and start verification
            if (pitotCurve != null) {
                // The collected curve is reset before verification begins.
                pitotCurve.reset();
            }
            setVerifying(true);

        } else if (v.equals(acceptButton)) {

            // Accept current data as compensation curve
            if (pitotCurve != null) {
                // Replacing the curve needs confirmation. What OK and Cancel do is decided by the
                // listener objects, which receive this activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(PitotCompActivity.this, 0);
                builder.setTitle("Replace Compensation")
                        .setIcon(R.drawable.ic_warning_red_96)
                        .setMessage("Confirm to replace the Pitot temperature compensation curve (cannot be undone)")
                        .setPositiveButton("OK", new PitotCompSaveListener(PitotCompActivity.this))
                        .setNegativeButton("Cancel", new PitotNoOpListener(PitotCompActivity.this));
                AlertDialog alert = builder.create();
                configureDialog(alert);
                alert.show();
                scaleDialogButtons(alert);
            }

        } else if (v.equals(closeButton)) {
            // During analysis, Close confirms completion once data is sufficient; with too little
            // data it falls through to the abort dialog.
            if (analysing) {
                // Analysis procedure completed?
                if (zeroed && curveReady) {
                    // Completion is confirmed through PitotCompCloseListener; the dialog returns
                    // here so the abort dialog is not also shown.
                    AlertDialog.Builder builder = new AlertDialog.Builder(PitotCompActivity.this, 0);
                    builder.setTitle("Confirmation")
                            .setMessage("Confirm to complete the compensation analyses.")
                            .setPositiveButton("OK", new PitotCompCloseListener(PitotCompActivity.this))
                            .setNegativeButton("Cancel", new PitotCompNoopListener(PitotCompActivity.this));
                    AlertDialog alert = builder.create();
                    configureDialog(alert);
                    alert.show();
                    scaleDialogButtons(alert);
                    return;
                }
            } else {
                if (verifying) {
                    // Stopping verification also needs confirmation; the return keeps the abort
                    // dialog from appearing as well.
                    AlertDialog.Builder builder = new AlertDialog.Builder(PitotCompActivity.this, 0);
                    builder.setTitle("Confirmation")
                            .setMessage("\nConfirm to stop verification.\n")
                            .setPositiveButton("OK", new PitotCompCancelListener(PitotCompActivity.this))
                            .setNegativeButton("Cancel", new PitotCompEmptyListener(PitotCompActivity.this));
                    AlertDialog alert = builder.create();
                    configureDialog(alert);
                    alert.show();
                    scaleDialogButtons(alert);
                    return;
                }
                // When idle, Close leaves the screen if nothing has been collected. With zeroed
                // data and a ready curve (label "Clear") it falls through to the abort dialog,
                // which discards that data.
                if (!curveReady || !zeroed) {
                    // Nothing collected
                    finish();
                    return;
                }
            }
            // Abort the analysis or clear the collected data
            showAbortDialog();
        }
    } // onClick

    //==================================================================
    // Sample display
    //==================================================================

    public static void updateFromSample(PitotCompActivity activity, FlightSample sample)
    {
        // Get parameters from sample
        float pitotPa = sample.rawPitotPressure;
        // Any of these can be NaN; each NaN later shows as "--" or leads to a "draw nothing"
        // branch.
        float referenceTemp = sample.pitotZeroTemperature;
        float pitotTemp = sample.pitotTemperature;
        float supplyVoltage = sample.externalBatteryMv;

        // Refresh the texts on every second sample, blink warnings at half that rate
        activity.refreshing = !activity.refreshing;
        // tempWarned changes only on refreshing samples, so it changes at half the text update
        // rate.
        if (activity.refreshing) {
            activity.tempWarned = !activity.tempWarned;
        }

        // Both stay NaN unless a verifying or idle branch computes them. The compensation text is
        // then empty and the sensor line shows "--" outside analysis.
        float refPitotPa = Float.NaN;
        float deviation = Float.NaN;

        // Are pitot readings OK so far?
        activity.pitotValid = !Float.isNaN(pitotTemp) && !Float.isNaN(pitotPa);
        // Both flags are set here before any branch or refreshUi reads them, so the button states
        // follow this sample.
        activity.referenceValid = !Float.isNaN(referenceTemp);

        // Get the service curve reference
        MainService service = activity.service;
        // Without a bound service no graph work happens; only the text refresh below runs.
        if (service != null) {
            // A lazy fill, in case samples arrive before onServiceBound has stored the curves.
            if (activity.pitotCurve == null) {
                activity.pitotCurve = service.outputBuffer;
            }

            if (activity.defaultCurve == null) {
                activity.defaultCurve = service.inputBuffer;
            }

            if (activity.analysing) {
                if (activity.pitotValid) {
                    // While analysing, readiness is only whether the collected curve covers enough
                    // range. The curve is drawn at this sample's reference temperature with a zero
                    // offset.
                    activity.curveReady = activity.pitotCurve.hasSufficientRange();
                    //Draw the marker with the current values
                    activity.pitotGraph.setMarker(pitotTemp, pitotPa, -7799023);
                    // Draw the curve at the reference temperature of the sample
                    activity.pitotGraph.configure(activity.pitotCurve, referenceTemp, 0.0F, -4473925, false);
                } else {
                    // Draw nothing but standard curve
                    activity.curveReady = false;
                    // Invalid readings show no marker and fall back to the default curve at 20.0
                    // with a zero offset.
                    activity.pitotGraph.setMarker(Float.NaN, Float.NaN, -11184811);
                    activity.pitotGraph.configure(activity.defaultCurve, 20.0F, 0.0F, -11184811, false);
                }
                // A lost connection ends analysis. zeroed and curveReady are cleared first so
                // setAnalysing's refresh disables Accept; the collected curve itself is not reset
                // here.
                if (!activity.getAppState().isDeviceConnected()) {
                    // Missing connection
                    activity.curveReady = false;
                    activity.zeroed = false;
                    activity.setAnalysing(false);
                    ToastQueue.showAlert(activity, false, 0, "No sensor connected, aborted");
                }
            } else if (activity.verifying) {
                if (activity.pitotValid) {
                    // Verification never makes the curve ready, so Accept stays disabled
                    // throughout.
                    activity.curveReady = false;
                    //Calculate the deviation between default and new value
                    refPitotPa = activity.defaultCurve.deltaBetween(pitotTemp, referenceTemp);
                    //Correct the pitot pressure with the default compensation value
                    deviation = pitotPa - refPitotPa;
                    //Draw the marker with the current values with corrected temp and pitot pressure
                    if (Math.abs(deviation) < 5.0f) {
                        // The marker's vertical value is the deviation, pitotPa minus the default
                        // curve's delta. Example: 12.0 minus 9.5 gives 2.5, under 5 in magnitude,
                        // so this colour is used; 12.0 minus 4.0 gives 8.0 and takes the other
                        // colour.
                        activity.pitotGraph.setMarker(pitotTemp, deviation, -7799023);
                    } else {
                        activity.pitotGraph.setMarker(pitotTemp, deviation, -21982);
                    }
                    // Draw the new curve at the reference temperature
                    activity.pitotGraph.configure(activity.pitotCurve, referenceTemp, 0.0F, -7824897, true);
                } else {
                    // Draw nothing but standard curve
                    activity.curveReady = false;
                    // Same fallback as the analysing branch: no marker and the default curve at
                    // 20.0.
                    activity.pitotGraph.setMarker(Float.NaN, Float.NaN, -11184811);
                    activity.pitotGraph.configure(activity.defaultCurve, 20.0F, 0.0F, -11184811, false);
                }
                // The graph is reset before setVerifying(false) so that the refresh it triggers
                // already shows the fallback curve.
                if (!activity.getAppState().isDeviceConnected()) {
                    // Missing connection
                    activity.curveReady = false;
                    activity.zeroed = false;
                    activity.pitotGraph.setMarker(Float.NaN, Float.NaN, -11184811);
                    activity.pitotGraph.configure(activity.defaultCurve, 20.0F, 0.0F, -11184811, false);
                    ToastQueue.showAlert(activity, false, 0, "No sensor connected, aborted");
                    activity.setVerifying(false);
                }
            } else {
                if (activity.pitotValid) {
                    // When idle after zeroing, the collected curve is the reference for the
                    // deviation. Its value at the reference temperature becomes the graph offset
                    // in place of the 0.0 used while analysing.
                    if (activity.zeroed) {
                        activity.curveReady = activity.pitotCurve.hasSufficientRange();

                        //Calculate the deviation between zeroed and maybe changed value
                        refPitotPa = activity.pitotCurve.deltaBetween(pitotTemp, referenceTemp);
                        //Correct the pitot pressure with the compensation value
                        deviation = pitotPa - refPitotPa;
                        //Draw the marker with the current values with corrected temp and pitot pressure
                        if (Math.abs(deviation) < 5.0f) {
                            activity.pitotGraph.setMarker(pitotTemp, deviation, -7799023);
                        } else {
                            activity.pitotGraph.setMarker(pitotTemp, deviation, -21982);
                        }

                        float zeroPa = activity.pitotCurve.valueAt(referenceTemp);
                        activity.pitotGraph.configure(activity.pitotCurve, referenceTemp, zeroPa, -4473925, false);
                    } else {
                        // When idle without zeroing, the deviation comes from the default curve. A
                        // marker is drawn only when that curve reports sufficient range.
                        activity.curveReady = false;

                        // Calculate the deviation between default and current temp offset
                        refPitotPa = activity.defaultCurve.deltaBetween(pitotTemp, referenceTemp);
                        //Correct the pitot pressure with the default compensation value
                        deviation = pitotPa - refPitotPa;
                        if (activity.defaultCurve.hasSufficientRange()) {
                            //Draw the marker with the current values with corrected temp and pitot pressure
                            if (Math.abs(deviation) < 5.0f) {
                                activity.pitotGraph.setMarker(pitotTemp, deviation, -7799023);
                            } else {
                                activity.pitotGraph.setMarker(pitotTemp, deviation, -21982);
                            }

                            // Draw the default compensation curve at the reference temperature
                            float refPa = activity.defaultCurve.valueAt(referenceTemp);
                            activity.pitotGraph.configure(activity.defaultCurve, referenceTemp, refPa, -6710887, false);
                        } else {
                            // Draw nothing but standard curve
                            activity.pitotGraph.setMarker(Float.NaN, Float.NaN, -11184811);
                            // The default curve is still drawn at this sample's reference
                            // temperature, unlike the 20.0 fallbacks, because the pitot readings
                            // are valid.
                            activity.pitotGraph.configure(activity.defaultCurve, referenceTemp, 0.0F, -6710887, false);
                        }
                    }
                } else {
                    // Draw nothing but standard curve
                    activity.curveReady = false;
                    // Invalid readings clear curveReady, so Accept turns off on the next refresh.
                    activity.pitotGraph.setMarker(Float.NaN, Float.NaN, -11184811);
                    activity.pitotGraph.configure(activity.defaultCurve, 20.0F, 0.0F, -11184811, false);
                }
            }
        }

        // Texts and buttons update only on every second sample, halving UI work.
        if (activity.refreshing) {
            activity.refreshUi();

            // Update sensor data

            if (Float.isNaN(supplyVoltage)) {
                activity.batteryText.setText("     Battery: --");
            } else {
                activity.batteryText.setText(String.format(Locale.US, "     Battery: %.0f mV", supplyVoltage));
            }
            // Analysis shows the raw sensor pressure; the other modes show the corrected deviation
            // computed above.
            if (activity.analysing) {
                if (Float.isNaN(pitotPa)) {
                    activity.sensorText.setText("      Sensor: --");
                } else {
                    activity.sensorText.setText(String.format(Locale.US, "      Sensor: %+.1f Pa", pitotPa));
                }
            } else {
                if (Float.isNaN(deviation)) {
                    activity.sensorText.setText("   Corrected: --");
                } else {
                    activity.sensorText.setText(String.format(Locale.US, "   Corrected: %+.1f Pa", deviation));
                }
            }

            // Pitot temperature
            if (Float.isNaN(pitotTemp)) {
                activity.tempText.setTextColor(-4473925);
                activity.tempText.setText(" Temperature: --");
            } else if ((pitotTemp > 49.0f) || (pitotTemp < -9.0f)) {
                // The warning applies above 49.0 or below -9.0, both limits excluded. Example:
                // 50.2 takes the warning colour, and its value alternates between shown and hidden
                // on each refresh.
                activity.tempText.setTextColor(-21982);
                if (activity.tempWarned) {
                    activity.tempText.setText(String.format(Locale.US, " Temperature: %+.1f \u00B0C", pitotTemp));
                } else {
                    activity.tempText.setText(" Temperature: ");
                }
            } else {
                activity.tempText.setTextColor(-4473925);
                activity.tempText.setText(String.format(Locale.US, " Temperature: %+.1f \u00B0C", pitotTemp));
            }

            // Reference temperature
            if (Float.isNaN(referenceTemp)) {
                activity.referenceText.setText("   Reference: --");
            } else {
                activity.referenceText.setText(String.format(Locale.US, "   Reference: %+.1f \u00B0C", referenceTemp));
            }
            // The offset is the pitot temperature minus the zero reference. Example: 31.5 minus
            // 20.0 shows "+11.5 °C".
            if (!Float.isNaN(pitotTemp) && !Float.isNaN(referenceTemp)) {
                float delta = pitotTemp - referenceTemp;
                activity.offsetText.setText(String.format(Locale.US, "      Offset: %+.1f \u00B0C", delta));
            } else {
                activity.offsetText.setText("      Offset: --");
            }

            if (Float.isNaN(refPitotPa)) {
                activity.compText.setText("");
            } else {
                // The negated delta is shown as the compensation. Example: a refPitotPa of 9.5
                // displays "-9.5 Pa". While analysing, refPitotPa stays NaN and the line is empty.
                activity.compText.setText(String.format(Locale.US, "Compensation: %+.1f Pa", -refPitotPa));
            }
        }
    } // updateFromSample

    //==================================================================
    // RecordListener interface
    //==================================================================

    @Override
    public void onRecord(final FlightSample sample)
    {
        // The sample may arrive on any thread; all view updates are posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    PitotCompActivity activity = PitotCompActivity.this;
                    // Samples arriving while the activity is not resumed are dropped, not queued.
                    // onResume then reloads state instead.
                    if (activity.resumed) {
                        // Any exception during this update is caught and discarded, so one failing
                        // sample stops only its own update.
                        updateFromSample(activity, sample);
                    }
                } catch (Exception ex) {
                    // Ignore
                }
            } // run
        });
    } // onRecord

    //==================================================================
    // MessageListener interface
    //==================================================================

    @Override
    public void onItemAdded(final String item)
    {
        //Is it the special status item for pitot zeroing
        if (item.equals("PitotZeroing")) {
            // Zeroing has started. The collected data is cleared, and the screen is locked until
            // the matching end item arrives in onItemRemoved.
            zeroing = true;
            // A reset here and again in onItemRemoved means nothing collected before or during
            // zeroing survives into the analysis.
            if (pitotCurve != null) {
                pitotCurve.reset();
            }
            refreshUi();
        }
    } // onItemAdded

    //==================================================================
    //ProgressListener interface
    //==================================================================

    @Override
    public void onStateChanged(int event)
    {
        // Only version or device-type events re-check whether the sensor is internal; all other
        // events are ignored.
        if ((event == AppState.BLUEFLY_VERSION_CHANGED) || (event == AppState.DEVICE_TYPE_CHANGED)) {
            int deviceType = getAppState().getDeviceType();
            sensorConnected = DeviceTypes.isInternal(deviceType);
            refreshUi();
        }
    }

    @Override
    public void onItemRemoved(final String item)
    {
        //Is it the special message for pitot zeroing
        if (item.equals("PitotZeroing")) {
            // When the zeroing item goes away, the screen unlocks and the collected curve starts
            // empty. The analysing flag set by Start stays on, so collection continues.
            zeroing = false;
            if (pitotCurve != null) {
                pitotCurve.reset();
            }
            refreshUi();
        }
    } // onItemRemoved

    //==================================================================
    // BackKey handler
    //==================================================================

    @Override
    public void onBackPressed()
    {
        // Nothing to do
    } // onBackPressed
} // class PitotCompActivity
