/*
 * Shows live flight sensor readings on a debug screen and feeds a wind graph. Once the service is
 * bound, it sends each FlightSample to onRecord, which moves to the UI thread and calls
 * updateDisplay. That method formats the sample into nine text rows, colours each row from the
 * sample's status flags and validity fields, then rescales and redraws the WindDebug view.
 * Wind-calculation data pushed through setSampleData is cached in public fields and handed to the
 * graph with the next sample. Service listeners are set in onServiceBound and cleared in
 * onDestroy.
 */
package com.rennevik.totalvario.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import app.util.AppHelpers;
import app.base.BaseServiceActivity;
import app.ballistics.FlightSample;
import c.b.a.callback.MessageListener;
import c.b.a.callback.RecordListener;
import app.callback.DebugCallback;
import app.flight.PointPair;
import app.flight.Triangle;
import app.sensor.BaroLabels;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.graph.WindDebug;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * Public mutable fields act as the state shared between the UI-thread callbacks and the static
 * updateDisplay, which reads and writes them through the activity reference it is given.
 */
public final class DebugActivity extends BaseServiceActivity implements RecordListener, DebugCallback, MessageListener {

    public static final int defaultTag = 0;

    /**
     * All nine rows stay null until onCreate binds them, and updateDisplay writes to every one
     * without a null check, so it must not run before onCreate.
     */
    public TextView airspeedText              = null; // tas, ias, pavg, blink marker
    public TextView pitotText                 = null; // pitot, temp, tzero, toff
    public TextView windText                  = null; // wind, dir, estAirspeed, course
    public TextView gpsText                   = null; // gnd, trk, alt
    public TextView varioText                 = null; // Vari, mV, Percent
    public TextView gpsStatusText             = null; // Dist, Sat, Status
    public TextView baroText                  = null; // Alt, Press, AltFt
    public TextView miscText                  = null; // Misc Sensors
    public TextView windCalcText              = null; // calc mode, air, gnd, trk
    
    /**
     * Besides receiving each sample, the graph's own minX/maxX, minY/maxY and originX/originY
     * fields drive the scale computed in updateDisplay.
     */
    public WindDebug windGraph                = null;
    
    /**
     * Picks the windCalcText layout: 1, 2 and 3 each get their own prefix, and any other value,
     * including the initial 0, falls to the plain ground-speed/track line.
     */
    public int calcMode = 0;
    /**
     * These three stay null until the first setSampleData call while resumed, and then keep their
     * last value until the next accepted call.
     */
    public FlightSample[] sampleArray;
    public Triangle sampleInfo;
    public PointPair extraInfo;
    
    /**
     * blinkPhase flips on every sample and picks the separator, while blinkState flips only when
     * blinkPhase turns true. Starting from false/false: sample 1 shows "\" and sets both true,
     * sample 2 shows "/" and sets phase false, sample 3 shows "\" and sets state false, so the
     * graph label toggles every second sample.
     */
    public boolean blinkPhase = false;
    public boolean blinkState = false;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle("Debug Wind / Data");
        setContentView(R.layout.activity_debug);
        
        // The casts assume the layout declares these ids with exactly these view types; a mismatch
        // throws ClassCastException here.
        windGraph =       (WindDebug) findViewById(R.id.ImageViewGraph);
        
        airspeedText =    (TextView) findViewById(R.id.TextView0);
        pitotText =       (TextView) findViewById(R.id.TextView1);
        windText =        (TextView) findViewById(R.id.TextView2);
        gpsText =         (TextView) findViewById(R.id.TextView3);
        gpsStatusText =   (TextView) findViewById(R.id.TextView4);
        varioText =       (TextView) findViewById(R.id.TextView5);
        baroText =        (TextView) findViewById(R.id.TextView6);
        miscText =        (TextView) findViewById(R.id.TextView7);
        windCalcText =    (TextView) findViewById(R.id.TextView8);
        
        // Each row shows a white "---" placeholder until the first sample overwrites its text and
        // colour.
        airspeedText.setText("Airspeed ---");
        airspeedText.setTextColor(Color.WHITE);
        
        pitotText.setText("Pitot ---");
        pitotText.setTextColor(Color.WHITE);
        
        windText.setText("Wind ---");
        windText.setTextColor(Color.WHITE);
        
        gpsText.setText("GPS ---");
        gpsText.setTextColor(Color.WHITE);
        
        gpsStatusText.setText("GPS Status ---");
        gpsStatusText.setTextColor(Color.WHITE);
        
        varioText.setText("Vario ---");
        varioText.setTextColor(Color.WHITE);
        
        baroText.setText("Baro ---");
        baroText.setTextColor(Color.WHITE);
        
        miscText.setText("Misc Sensors ---");
        miscText.setTextColor(Color.WHITE);
        
        windCalcText.setText("Wind Calc ---");
        windCalcText.setTextColor(Color.WHITE);
        
        // Registration happens at creation, independent of and before any service binding.
        getSettingsManager().addListener(this);
        
        getAppState().addListener(this);
        
    }   // onCreate()
    
    
    @Override
    public void onServiceBound(MainService mainService) {
        
        // A null service registers nothing, so no samples arrive and the placeholders remain.
        if (mainService != null) {
            mainService.setRecorderListener(this);
            mainService.setLoadingListener(this);
        }
        
    }   // onServiceBound()
    
    
    @Override
    public void onDestroy() {
        
        // The listeners are cleared before super.onDestroy so the service stops calling into a
        // finishing activity; service is not declared here and so comes from the base class.
        if (service != null) {
            service.setRecorderListener(null);
            service.setLoadingListener(null);
        }
        
        super.onDestroy();
    }
    
    
    /**
     * May be called from any thread; the values are captured as finals and written on the UI
     * thread, the same thread updateDisplay reads them on.
     */
    public void setSampleData(
                final int calcMode,
                final FlightSample[] sampleArray,
                final Triangle sampleInfo,
                final PointPair extraInfo
                ) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Data arriving while the activity is not resumed is dropped, and the older
                    // cached arrays stay in place.
                    if (resumed) {
                        DebugActivity.this.calcMode = calcMode;
                        DebugActivity.this.sampleArray = sampleArray;
                        DebugActivity.this.sampleInfo = sampleInfo;
                        DebugActivity.this.extraInfo = extraInfo;
                    }
                } catch (Exception ex) {
                    // ignored, the next callback delivers fresh data
                }
            }
        });
    }   // setSampleData()
    
    
    @Override
    public void onRecord(final FlightSample sample) {
        // Each sample is posted to the UI thread because updateDisplay touches views; any
        // exception is swallowed, so a bad sample just leaves the previous display.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (resumed)  updateDisplay(DebugActivity.this, sample);
                } catch (Exception ex) {
                    // ignored, the next callback delivers fresh data
                }
            }
        });
    }   // onRecord()
    
    
    /**
     * Static, and takes the activity explicitly; every read and write of blink and cached state
     * goes through debugAc.
     */
    public static void updateDisplay(final DebugActivity debugAc, final FlightSample sample) {
    
        // Shows "/" when the phase is true before flipping and "\" otherwise, so the trailing
        // marker on the airspeed row alternates with each sample.
        final String sep;
        if (debugAc.blinkPhase)     sep = "/";
        else                        sep = "\\";
        
        debugAc.blinkPhase = !debugAc.blinkPhase;
        if (debugAc.blinkPhase) {
            debugAc.blinkState = !debugAc.blinkState;
        }
        
        // Every float reading uses NaN as "not available"; each string below falls back to a
        // dashed placeholder in that case.
        final String hrelStr;
        if (! Float.isNaN(sample.humidity))         hrelStr = String.format(Locale.US, "Hrel %.1f %%",             sample.humidity);
        else                                        hrelStr = "Hrel -- %";
        
        final String sTempExt;
        if (! Float.isNaN(sample.externalTemperature))     sTempExt = String.format(Locale.US, "Ext %+.1f \u00B0C",       sample.externalTemperature);
        else                                        sTempExt = "Ext -- \u00B0C";

        final String sTempInt;
        if (! Float.isNaN(sample.phoneTemperature))     sTempInt = String.format(Locale.US, "Int %+.1f \u00B0C",       sample.phoneTemperature);
        else                                        sTempInt = "Int -- \u00B0C";

        final String sTempBatt;
        if (! Float.isNaN(sample.deviceTemperature))      sTempBatt = String.format(Locale.US, "Bat %+.1f \u00B0C",      sample.deviceTemperature);
        else                                        sTempBatt = "Bat -- \u00B0C";

        final String sBPress;
        if (! Float.isNaN(sample.pressure))         sBPress = String.format(Locale.US, "%.2f hPa",                 sample.pressure);
        else                                        sBPress = "--- hPa";
        
        final String sBAlt;
        // Metres to feet, e.g. 1000 m * 3.28084 = 3280.84, printed "3281 ft".
        if (! Float.isNaN(sample.baroAltitude))     sBAlt = String.format(Locale.US, "%.0f ft",                    sample.baroAltitude * 3.28084f);
        else                                        sBAlt = "--- ft";

        final String altHeight;
        if (! Float.isNaN(sample.baroAltitude))      altHeight = String.format(Locale.US, "AltQnh %.1f m",          sample.baroAltitude);
        else                                        altHeight = "AltQnh --- m";
        
        final String sVario;
        if (! Float.isNaN(sample.climbRate))            sVario = String.format(Locale.US, "Vario %+.2f m/s",           sample.climbRate);
        else                                        sVario = "Vario --- m/s";
        
        final String sTas;
        // Speeds arrive in m/s and are multiplied by 3.6 for km/h, e.g. 10 m/s shows "TAS 36.0
        // km/h".
        if (! Float.isNaN(sample.trueAirspeed))     sTas = String.format(Locale.US, "TAS %.1f km/h",               sample.trueAirspeed * 3.6f);
        else                                        sTas = "TAS --- km/h";

        final String sIas;
        if (! Float.isNaN(sample.indicatedAirspeed)) sIas = String.format(Locale.US, "IAS %.1f km/h",              sample.indicatedAirspeed * 3.6f);
        else                                        sIas = "IAS --- km/h";

        final String sPavg;
        if (! Float.isNaN(sample.filteredPitotPressure)) sPavg = String.format(Locale.US, "Pavg %+.1f Pa",              sample.filteredPitotPressure);
        else                                        sPavg = "Pavg --- Pa";

        final String sPitot;
        if (! Float.isNaN(sample.pitotPressure))    sPitot = String.format(Locale.US, "Pitot %+.1f Pa",            sample.pitotPressure);
        else                                        sPitot = "Pitot --- Pa";

        final String sTemp;
        if (! Float.isNaN(sample.pitotTemperature))        sTemp = String.format(Locale.US, "T %.1f C",                   sample.pitotTemperature);
        else                                        sTemp = "T --- C";

        final String sTempOff;
        // Needs both temperatures; e.g. 25.3 and 20.1 give "Toff 5.2 C", and a NaN in either gives
        // the placeholder.
        if (! Float.isNaN(sample.pitotTemperature) && ! Float.isNaN(sample.pitotZeroTemperature))    sTempOff = String.format(Locale.US, "Toff %.1f C",(sample.pitotTemperature - sample.pitotZeroTemperature));
        else                                        sTempOff = "Toff --- C";

        final String sTempZero;
        if (! Float.isNaN(sample.pitotZeroTemperature))    sTempZero = String.format(Locale.US, "Tzero %.1f C",           sample.pitotZeroTemperature);
        else                                        sTempZero = "Tzero --- C";

        final String estAs;
        if (! Float.isNaN(sample.airSpeedFromWind)) estAs =     String.format(Locale.US, "EstAS %.1f km/h",       sample.airSpeedFromWind * 3.6f);
        else                                        estAs =     "EstAS --- km/h";

        String windCourseText = "--- \u00B0";
        String windSpeedText = "Wind -- km/h";
        
        // These two are non-final defaults that are replaced only when the matching value is
        // present.
        if (! Float.isNaN(sample.airHeading))  windCourseText = String.format(Locale.US, "%.0f \u00B0",       sample.airHeading);
        if (! Float.isNaN(sample.windSpeed))        windSpeedText = String.format(Locale.US, "Wind %.1f km/h",     sample.windSpeed * 3.6f);
        
        final String windDir;
        if (! Float.isNaN(sample.windDirection))    windDir = String.format(Locale.US, "%.0f \u00B0",              sample.windDirection);
        else                                        windDir = "--- \u00B0";

        final String gNdBearing;
        if (! Float.isNaN(sample.groundSpeed))      gNdBearing = String.format(Locale.US, "GND %.0f km/h",         sample.groundSpeed * 3.6f);
        else                                        gNdBearing = "GND -- km/h";

        final String courseBearing;
        if (! Float.isNaN(sample.course))            courseBearing = String.format(Locale.US, "TRK %.0f \u00B0",    sample.course);
        else                                        courseBearing = "--- \u00B0";

        final String sAlt;
        if (! Float.isNaN(sample.gpsAltitude))      sAlt = String.format(Locale.US, "Alt %.0f m",                  sample.gpsAltitude);
        else                                        sAlt = "Alt -- m";

        final String distance;
        if (! Float.isNaN(sample.gpsAccuracy))      distance = String.format(Locale.US, "Q=%.0f m",                sample.gpsAccuracy);
        else                                        distance = "Q --";

        final String nOfSatelites;
        // Satellite count is an int, so a negative value marks it missing instead of NaN.
        if (sample.satellites >= 0)                 nOfSatelites = String.format(Locale.US, "Sat %d",              sample.satellites);
        else                                        nOfSatelites = "Sat --";

        final String gpsStatus;
        // "bad" whenever altitude is missing or the location is flagged invalid, so a fix without
        // altitude still reads "bad".
        if (Float.isNaN(sample.gpsAltitude) || sample.locValid == false) {
            gpsStatus = "bad";
        } else {
            gpsStatus = "3D";
        }

        final String surgeTemp;
        // These two values appear only on the vario row and only when a climb rate exists.
        if (! Float.isNaN(sample.externalBatteryMv))    surgeTemp = String.format(Locale.US, "Ext %.0f mV", sample.externalBatteryMv);
        else                                        surgeTemp = "Ext --- mV";
        final String surgePercent;
        if (! Float.isNaN(sample.externalBatteryPercent))    surgePercent = String.format(Locale.US, "%.0f %%",  sample.externalBatteryPercent);
        else                                        surgePercent = "-- %";
        
        
        // Airspeed
        debugAc.airspeedText.setText(
                AppHelpers.concatFive(sTas, "  ", sIas, "  ", sPavg).append("  ").append(sep).toString()
        );
        // Green if either status equals 1; otherwise grey when both are exactly 0 and white for
        // any other mix, e.g. vane 2 with pitot 0 gives white.
        if (sample.vaneWheelStatus != 1 && sample.pitotStatus != 1) {
            // grey text only, if both status values are '0'
            if (sample.vaneWheelStatus == 0 && sample.pitotStatus == 0)   debugAc.airspeedText.setTextColor(0xFF999999);    // grey
            else                                                         debugAc.airspeedText.setTextColor(Color.WHITE);
        } else {
            debugAc.airspeedText.setTextColor(Color.GREEN);
        }

        // Pitot-Sensor
        debugAc.pitotText.setText(
                AppHelpers.concatFive(sPitot, "  ", sTemp, "  ", sTempZero).append("  ").append(sTempOff).toString()
        );

        // Pitot status 4, 5 and 6 share one colour, 7 has its own, 2 is white, 1 and 3 are green,
        // and every other value, including 0 and negatives, is grey.
        if (sample.pitotStatus == 5 || sample.pitotStatus == 4 || sample.pitotStatus == 6) {
            debugAc.pitotText.setTextColor(0xFFFFAA22);
        } else if (sample.pitotStatus == 7) {
            debugAc.pitotText.setTextColor(0xFFFFCC00);
        } else if (sample.pitotStatus == 2) {
            debugAc.pitotText.setTextColor(Color.WHITE);
        } else if (sample.pitotStatus == 3 || sample.pitotStatus == 1) {
            debugAc.pitotText.setTextColor(Color.GREEN);
        } else {
            debugAc.pitotText.setTextColor(0xFF999999);
        }


        // Wind
        debugAc.windText.setText(
                AppHelpers.concatFive(windSpeedText, "  ", windDir, "  ", estAs).append("  ").append(windCourseText).toString()
        );
        // Green only when the sample marks the wind as valid; the text itself is shown either way.
        if (sample.windValid) {
            debugAc.windText.setTextColor(Color.GREEN);
        } else {
            debugAc.windText.setTextColor(Color.WHITE);
        }

        
        // GPS-Sensor
        debugAc.gpsText.setText(
                AppHelpers.concatFive("GPS  ", gNdBearing, "  ", courseBearing, "  ").append(sAlt).toString()
        );
        
        // Both GPS rows share one colour, chosen by the chain below.
        debugAc.gpsStatusText.setText(
                AppHelpers.concatFive("GPS  ", distance, "  ", nOfSatelites, "  (").append(gpsStatus).append(")").toString()
        );

        // Order matters: green needs both altitude and valid location, an invalid location alone
        // gives white, and the remaining case (valid location, NaN altitude) gives yellow.
        if (Float.isNaN(sample.gpsAltitude) == false && sample.locValid == true) {
            debugAc.gpsText.setTextColor(Color.GREEN);
            debugAc.gpsStatusText.setTextColor(Color.GREEN);
        } else if (sample.locValid != true) {
            debugAc.gpsText.setTextColor(Color.WHITE);
            debugAc.gpsStatusText.setTextColor(Color.WHITE);
        } else {
            // fix without altitude
            debugAc.gpsText.setTextColor(Color.YELLOW);
            debugAc.gpsStatusText.setTextColor(Color.YELLOW);
        }


        // Vario-Sensor (Baro)
        if (! Float.isNaN(sample.climbRate)) {
            // With a climb rate, the row shows vario plus external battery mV and percent; without
            // one, it shows a pressure-source label instead.
            debugAc.varioText.setText(sVario + "  " + surgeTemp + "  " + surgePercent);
            debugAc.varioText.setTextColor(Color.GREEN);
        } else {
            // Vario-status
            final String sVarioStatus = sample.pressureSource >= 0
                    && sample.pressureSource <= BaroLabels.labels.length - 1
                    ? BaroLabels.labels[sample.pressureSource]
                    : "Error";
            // pressureSource indexes BaroLabels.labels after a bounds check, so any negative or
            // too-large index shows "Error" rather than throwing.
            debugAc.varioText.setText(sVarioStatus);
            debugAc.varioText.setTextColor(Color.WHITE);
        }


        // Barometer-Info
        debugAc.baroText.setText(altHeight + "  " + sBPress + "  " + sBAlt);
        // The baro text is always written; only its colour depends on whether pressure is present.
        if (! Float.isNaN(sample.pressure)) {
            debugAc.baroText.setTextColor(Color.GREEN);
        } else {
            debugAc.baroText.setTextColor(Color.WHITE);
        }
        
        
        // Sensor-Test
        debugAc.miscText.setText(
                AppHelpers.concatFive(sTempExt, "  ", sTempInt, "  ", sTempBatt).append("  ").append(hrelStr).toString()
        );
        // White only when all three temperatures are NaN; humidity is ignored for the colour.
        if (Float.isNaN(sample.phoneTemperature) && Float.isNaN(sample.externalTemperature) && Float.isNaN(sample.deviceTemperature)) {
            debugAc.miscText.setTextColor(Color.WHITE);
        } else {
            debugAc.miscText.setTextColor(Color.GREEN);
        }

        
        String TAS =       "Air --";
        String CAS =       "Gnd --";
        String CASbTRK =   "Trk --";
        
        // Width 2 is a minimum, so values such as 36.0 still print in full.
        if (! Float.isNaN(sample.trueAirspeed))  TAS =     String.format(Locale.US, "Air %2.1f",    sample.trueAirspeed * 3.6f);
        if (! Float.isNaN(sample.groundSpeed))   CAS =     String.format(Locale.US, "Gnd %2.1f",    sample.groundSpeed * 3.6f);
        if (! Float.isNaN(sample.course))         CASbTRK = String.format(Locale.US, "Trk %.0f",     sample.course);

        
        // This colour is set first and two of the mode branches below replace it, so the order of
        // these blocks matters.
        if (sample.windValid) {
            debugAc.windCalcText.setTextColor(0xFF88FF11);
        } else {
            debugAc.windCalcText.setTextColor(0xFFFFAA22);
        }

        // Modes 2 and 3 show ground speed and track, while mode 1 adds the airspeed value.
        if (debugAc.calcMode == 2) {
            debugAc.windCalcText.setText(String.format(Locale.US, "CFT   %s   %s", CAS, CASbTRK));
        } else if (debugAc.calcMode == 3) {
            debugAc.windCalcText.setText(String.format(Locale.US, "CIR   %s   %s",  CAS, CASbTRK));
        } else if (debugAc.calcMode == 1) {
            debugAc.windCalcText.setText(String.format(Locale.US, "PRC   %s   %s   %s", TAS, CAS, CASbTRK));
            // In mode 1 a missing speed calibration forces the not-valid colour even when the wind
            // is valid.
            if (Float.isNaN(sample.speedCalibration))    debugAc.windCalcText.setTextColor(0xFFFFAA22);
        } else {
            debugAc.windCalcText.setText(String.format(Locale.US, "%s   %s", CAS, CASbTRK));
            // The fallback mode always uses this fixed colour and ignores windValid.
            debugAc.windCalcText.setTextColor(0xFFBBBBBB);
        }

        
        // graph scale: the largest extent fills 75% of the half size
        final WindDebug graph = debugAc.windGraph;
        // The extent is the largest absolute bound per axis, e.g. minX -30 and maxX 50 give 50.
        final float extentX = Math.max(Math.abs(graph.minX), Math.abs(graph.maxX));
        final float extentY = Math.max(Math.abs(graph.minY), Math.abs(graph.maxY));
        float scaleX = 0;
        float scaleY = 0;
        float newScale = 0;

        // Each axis scale maps its extent to 75% of the origin offset, e.g. originX 200 and
        // extentX 50 give 3.0; an axis with zero extent is skipped, and if both are zero newScale
        // stays 0 and nothing changes.
        if (extentX > 0.0f) {
            scaleX = graph.originX / extentX * 0.75f;
            newScale = scaleX;
        }
        if (extentY > 0.0f) {
            scaleY = graph.originY / extentY * 0.75f;
            newScale = scaleY;
        }
        // With both axes present the smaller scale wins so both fit, e.g. 3.0 and 4.5 give 3.0.
        if (extentX > 0.0f && extentY > 0.0f) {
            newScale = Math.min(scaleX, scaleY);
        }
        if (newScale > 0.0f) {
            final float oldScale = graph.scale;
            double diff = newScale / oldScale;
            // The ratio is computed in float; an old scale of 0 gives an infinite ratio, which
            // counts as off. With old 2.0 and new 3.0 the ratio 1.5 triggers the update, but 2.2
            // (1.1) does not.
            if (diff > 1.2 || diff < 0.8) {
                // rescale only if the scale is more than 20% off
                graph.scale = AppHelpers.mapRange(newScale, oldScale, 0.1f, oldScale);
            }
        }

        // The graph gets the current sample together with whatever calc data was last cached,
        // which may belong to an earlier setSampleData call or still be null.
        final WindDebug wd = debugAc.windGraph;
        final int calcTemp = debugAc.calcMode;
        final FlightSample[] sampleArrayTemp = debugAc.sampleArray;
        final Triangle sampleInfoTemp = debugAc.sampleInfo;
        final PointPair extraInfoTemp = debugAc.extraInfo;
        final boolean blinkStateTemp = debugAc.blinkState;
        wd.target =         sample;
        wd.mode =       calcTemp;
        wd.items =    sampleArrayTemp;
        wd.group =     sampleInfoTemp;
        wd.pair =      extraInfoTemp;
        wd.forceLabel =     blinkStateTemp;
        // invalidate only schedules a redraw; the graph draws later from the fields assigned just
        // above.
        wd.invalidate();        // re-draw graph
    }   // updateDisplay()
    
    
    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK to the caller and finishes, whatever was shown.
        int resultCode = RESULT_OK;
        
        setResult(resultCode);
        finish();
    }
}
