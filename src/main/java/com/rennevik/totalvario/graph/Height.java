/*
 * Draws an altitude panel over a background bitmap. onSizeChanged scales text sizes, positions and
 * an icon from one unit size and styles the paints. onDraw reads one FlightSample from the
 * inherited unitModel and shows a three-digit flight level from pressure altitude, the QNH
 * pressure or a placeholder, and the barometric altitude with its distance label. The icon appears
 * only while a load is pending, either steady and tinted or blinking. Blinking items are drawn
 * only when timeSec is even, and onSizeChanged must run first because it loads the bitmaps and
 * sets every position.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.ballistics.FlightSample;
import app.math.UnitTables;
import c.b.a.ui.BorderView;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

public class Height extends BorderView {


    public final Paint pressureValuePaint = new Paint();
    public final Paint backgroundFillPaint = new Paint();
    public final Paint shadowFillPaint = new Paint();
    public final Paint altitudeValuePaint = new Paint();
    public final Paint altitudeUnitPaint = new Paint();
    public final Paint labelPaint = new Paint();
    public final Paint qnhPaint = new Paint();
    public final Paint iconPaint = new Paint();

    /**
     * The smaller of 80% of the height and 30% of the width. For example, w=500 and h=150 give
     * min(120, 150) = 120, so value text is 72, unit text 24 and flight-level text 42.
     */
    public float unitSize;

    public float valueTextSize;

    public float unitTextSize;
    public float altitudeTextSize;
    public float qnhTextSize;
    public float iconScale;
    public float iconX;

    public float iconY;
    public float labelTextSize;
    public float altitudeX;
    public float altitudeBaseline;
    public float unitX;
    public float pressureX;
    public float pressureBaseline;
    public float qnhX;
    public float qnhBaseline;
    public Bitmap groundBitmap = null;
    public Bitmap blueIcon;
    public Height(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        this.width = w;
        this.height = h;

        Resources res = this.getResources();

        this.unitSize = Math.min(.8f * h, .3f * w);
        this.valueTextSize = .6f * this.unitSize;
        this.unitTextSize = .20f * this.unitSize;
        this.labelTextSize = .17f * this.unitSize;

        this.altitudeTextSize = .35f * this.unitSize;
        this.qnhTextSize = .2f * this.unitSize;

        altitudeBaseline = 0+   h * 0.84f;
        altitudeX = 0+    w * 0.82f;
        unitX = 0+ w * 0.85f ;

        pressureX = 0+ w * 0.04f;
        pressureBaseline = 0+ h * 0.32f;

        qnhX =0+    w * 0.4f;
        qnhBaseline = 0+ h * 0.24f ;

        this.iconScale = 0.0031f * this.unitSize;
        // The icon's top-left corner sits 11.5% of the width in from the right edge and 11% of the
        // height down.
        this.iconX = w + 0 - w * 0.115f;
        this.iconY = 0+ h * 0.11f;
        this.blueIcon = app.geometry.AngleMath.loadScaledBitmap("blueIcon", res, R.drawable.nodpi_bluetooth_108, iconScale);

    	this.altitudeValuePaint.setColor(textColor);
    	this.altitudeValuePaint.setTypeface(Typeface.MONOSPACE);
    	this.altitudeValuePaint.setFakeBoldText(true);
    	this.altitudeValuePaint.setTextSize(this.valueTextSize);
    	this.altitudeValuePaint.setTextScaleX(1.1f);
    	this.altitudeValuePaint.setTextAlign(Paint.Align.RIGHT);
    	this.altitudeValuePaint.setAntiAlias(true);

    	this.altitudeUnitPaint.setColor(this.unitTextColor);
    	this.altitudeUnitPaint.setTypeface(Typeface.MONOSPACE);
    	this.altitudeUnitPaint.setFakeBoldText(true);
    	this.altitudeUnitPaint.setTextSize(unitTextSize);
    	this.altitudeUnitPaint.setTextAlign(Paint.Align.LEFT);
    	this.altitudeUnitPaint.setAntiAlias(true);
    	
    	this.labelPaint.setColor(this.unitTextColor);
    	this.labelPaint.setTypeface(Typeface.MONOSPACE);
    	this.labelPaint.setFakeBoldText(true);
    	this.labelPaint.setTextSize(labelTextSize);
    	this.labelPaint.setTextAlign(Paint.Align.LEFT);
    	this.labelPaint.setAntiAlias(true);

    	// This paint draws the flight level at altitudeTextSize, while altitudeValuePaint draws
    	// the barometric altitude at valueTextSize.
    	this.pressureValuePaint.setColor(textColor);
    	this.pressureValuePaint.setTypeface(Typeface.MONOSPACE);
    	this.pressureValuePaint.setFakeBoldText(true);
    	this.pressureValuePaint.setTextSize(altitudeTextSize);
    	this.pressureValuePaint.setTextScaleX(1.1f);
    	this.pressureValuePaint.setTextAlign(Paint.Align.LEFT);
    	this.pressureValuePaint.setAntiAlias(true);

    	this.backgroundFillPaint.setColor(Color.WHITE);
    	this.backgroundFillPaint.setAntiAlias(true);
    	this.backgroundFillPaint.setStyle(Paint.Style.FILL);
    	
    	this.shadowFillPaint.setColor(-6710887);
    	this.shadowFillPaint.setAntiAlias(true);
    	this.shadowFillPaint.setStyle(Paint.Style.FILL);
    	
    	this.qnhPaint.setColor(textColor);
    	this.qnhPaint.setTypeface(Typeface.SANS_SERIF);
    	this.qnhPaint.setTextAlign(Paint.Align.LEFT);
    	this.qnhPaint.setTextScaleX(1.1f);
    	this.qnhPaint.setFakeBoldText(true);
    	this.qnhPaint.setTextSize(qnhTextSize);
    	this.qnhPaint.setAntiAlias(true);
      
    	this.iconPaint.reset();
    	this.groundBitmap = getBitmap("height");

    	invalidate();

    }
/**
 * Multiplies each channel of the icon by the matching channel of -7824897 and adds nothing; it is
 * set on iconPaint only for the steady tinted state.
 */
public final ColorFilter tintFilter = new LightingColorFilter(-7824897, 0);

    @Override
    public void onDraw(Canvas canvas) {
        String string;
        String level;
        // The background is drawn before the null check, so an empty panel still shows without a
        // sample.
        canvas.drawBitmap(this.groundBitmap, 0, 0, null);
        boolean change;
        FlightSample counter = this.unitModel;
        if (counter == null) {
            return;
        }
        // Blink phase: true on even timeSec values; items drawn only then appear on alternate
        // values.
        change = (counter.timeSec & 1) == 0;

        final int unitB = counter.altitudeUnit;
        final int turnCount = counter.cycles;
        final float totalAccum = counter.trackDist;
        final float altitudeMeters = counter.pressureAltitude;
        final float targetAltitudeMeters = counter.baroAltitude;
        // Pressure altitude is converted from metres to feet for the flight level.
        float altitude = altitudeMeters * 3.28084f;

        float pressure = counter.qnh;
        float temperatureC = counter.temperature;
        if (!Float.isNaN(altitudeMeters)) {
            if (!Float.isNaN(pressure)) {
                // cycles indexes the pressure unit tables: index 0 prints whole numbers and any
                // other index prints two decimals.
                if (turnCount == 0) {
                    string = String.format(Locale.US, "%.0f %s", UnitTables.pressureFromHpa[turnCount] * pressure, UnitTables.pressureLabels[turnCount]);
                } else {
                    string = String.format(Locale.US, "%.2f %s", UnitTables.pressureFromHpa[turnCount] * pressure, UnitTables.pressureLabels[turnCount]);
                }
            } else {
                // The text falls back to No Qnh when QNH is missing and to Baro when pressure
                // altitude is missing.
                string = "No Qnh";
            }
        } else {
            string = "Baro";
        }
        // Flight level in hundreds of feet
        if (!Float.isNaN(altitude)) {
            // Negative altitudes show as 000. For example, 1524 m is 5000 ft, which is 50 hundreds
            // and shows as 050.
            if (altitude < 0) {
                altitude = 0;
            }
            float threeDigits = altitude * 0.01f;
            level = String.format(Locale.US, "%03.0f", threeDigits);
        } else {
            level = "---";
        }
        // %3.3s pads to three characters and cuts at three. From 99,950 ft up the level has four
        // digits and only the first three show, e.g. 1000 shows as 100.
        canvas.drawText(String.format(Locale.US, "%3.3s", level), this.pressureX, this.pressureBaseline, this.pressureValuePaint);
        FlightSample state = this.unitModel;

        // The icon shows only while pendingLoad is set. Sources 0 to 2 and unlisted values blink
        // it untinted. Sources 3 to 5 show it steady and tinted while trackDist is a number, and
        // blinking untinted otherwise.
        if (state.pendingLoad) {
            int pressMode = state.pressureSource;
            if (pressMode == 1 || pressMode == 2 || pressMode == 0) {
                if (change) {
                    // reset clears any tint filter left on the shared paint by an earlier tinted
                    // frame.
                    this.iconPaint.reset();
                    canvas.drawBitmap(this.blueIcon, iconX, iconY, this.iconPaint);
                }
            }
            else {
                if (pressMode == 4 || pressMode == 5 || pressMode == 3) {
                    // Tinted icon while the track distance is known
                    if (!Float.isNaN(totalAccum)) {
                        iconPaint.setColorFilter(tintFilter);
                        canvas.drawBitmap(this.blueIcon, iconX, iconY, this.iconPaint);
                    } else {
                        if (change) {
                            this.iconPaint.reset();
                            canvas.drawBitmap(this.blueIcon, iconX, iconY, this.iconPaint);
                        }
                    }
                } else {
                    if (change) {
                        this.iconPaint.reset();
                        canvas.drawBitmap(this.blueIcon, iconX, iconY, this.iconPaint);
                    }

                }

            }
        } else {
            boolean pendingReset = state.pendingReset;
        }
        // When pressure altitude is missing, Baro blinks; otherwise a QNH value is steady and No
        // Qnh blinks.
        if (Float.isNaN(altitudeMeters) ? change : !Float.isNaN(pressure) || change) {
            canvas.drawText(string, this.qnhX, this.qnhBaseline, this.qnhPaint);
        }

        // Altimeter
        if (!Float.isNaN(targetAltitudeMeters)) {
            // The altitude is rounded and clamped to -9999..99999, so the text stays within six
            // characters.
            int l = Math.round(targetAltitudeMeters * UnitTables.distanceFromMeters[unitB]);
            if (l < -9999) {
                l = -9999;
            }
            if (l > 99999) {
                l = 99999;
            }
            if (l < 0) {
                string = String.format(Locale.US, "-%d", -l);
            } else {
                string = String.format(Locale.US, "%d", l);
            }
        } else {
            string = " -- ";
        }
        canvas.drawText(string, this.altitudeX, this.altitudeBaseline, this.altitudeValuePaint);

        // Altimeter unit
        canvas.drawText(UnitTables.distanceLabels[unitB], this.unitX, this.altitudeBaseline, this.altitudeUnitPaint);

    }
}
