/*
 * Draws a wind instrument. onSizeChanged derives every position and text size from the view's
 * width and height, loads the scaled arrow and glider bitmaps, and paints the fixed ring with four
 * ticks into windCache. onDraw copies that cache, then reads the inherited unitModel each frame to
 * draw cardinal letters that turn with the course, a wind-source label, wind speed in the selected
 * unit, the wind direction, the wind arrow and the smoothed glider symbol. onSizeChanged must run
 * before onDraw, because windCache and all three bitmaps are only assigned there.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.AttributeSet;

import de.deacbwing.totalvario.beta.R;
import app.geometry.AngleMath;
import app.math.HeadingFilter;
import app.math.SinCosTable;
import app.math.UnitTables;
import c.b.a.ui.BorderView;

import java.util.Locale;

/**
 * Wind instrument view: compass ring, wind speed and direction, wind arrow and the glider symbol.
 */
public class Wind extends BorderView {
    /**
     * Base for most text sizes, limited by both dimensions: min(0.8·h, 0.3·w).
     */
    public float dialSize;
    public float centerX;
    public float centerY;
    /**
     * Ring radius in pixels, also min-limited so the dial fits both a short and a narrow view.
     */
    public float radius;
    public float paraBitmapSize;
    public float hangPivotX;
    public float hangPivotY;
    public float directionX;
    public float directionY;
    public float degreeX;
    public float degreeY;
    public float cardinalTextSize;
    public float directionTextSize;
    public float arrowBitmapSize;
    public float typeX;
    public float typeY;
    public float valueTextSize;
    public float labelTextSize;
    public float unitTextSize;
    public float valueX;
    public float valueY;
    public float compassX;
    public float compassY;
    public float compassTextSize;
    public float typeTextSize;
    public float windLabelX;
    public float windLabelY;
    public float unitX;
    public float arrowRadius;
    public float tickLength;
    public float directionLabelX;
    public float directionLabelY;
    public float strokeWidth;
    public float arrowPivotX;
    public float arrowPivotY;
    public Bitmap arrowBitmap;
    public Bitmap paraBitmap;
    public Bitmap hangBitmap;
    /**
     * Fixed background (ring and ticks), rebuilt on every size change and copied first in each
     * onDraw.
     */
    public Bitmap windCache = null;

    public final Paint fillPaint = new Paint();
    public final Paint valuePaint = new Paint();
    public final Paint unitPaint = new Paint();
    public final Paint cardinalPaint = new Paint();
    public final Paint directionPaint = new Paint();
    public final Paint strokePaint = new Paint();
    public final Paint bitmapPaint = new Paint();
    public final Paint tickPaint = new Paint();
    public final Paint typePaint = new Paint();
    public final Paint degreePaint = new Paint();
    public final Paint labelPaint = new Paint();
    public final Paint ringPaint = new Paint();

    /**
     * Keeps the glider symbol's rotation between frames; onDraw feeds it each frame and sets its
     * heading to 0 whenever wind or course data is missing.
     */
    public final HeadingFilter rotationHolder = new HeadingFilter();
    public final Matrix hangMatrix = new Matrix();
    /**
     * Its sin and cos results are added directly to compassX/compassY as pixel offsets, so
     * onSizeChanged rebuilds it with arrowRadius; before the first layout it is built with 0.
     */
    public SinCosTable dialHelper = new SinCosTable(0f);
    /**
     * Transform for the wind arrow bitmap, rebuilt from scratch on every frame.
     */
    public final Matrix paraMatrix = new Matrix();

    public Wind(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The cached ring goes down first so every later drawing lies on top of it.
        canvas.drawBitmap(windCache, 0f, 0f, null);

        // Without a model only the static ring is shown.
        if (unitModel == null) {
            return;
        }

        // vel is true when bit value 4 of flags is clear; together with alarm it decides whether
        // the wind arrow is drawn.
        boolean vel = (unitModel.flags & 4) == 0;
        boolean paraMotor = unitModel.operationMode == 1;
        boolean northReference = unitModel.muted;
        boolean wd = unitModel.logging;
        int av = unitModel.speedUnit;
        float variation = unitModel.course;
        // variation and heading both hold course: heading turns the compass letters and arrow,
        // variation turns the glider symbol.
        float heading = unitModel.course;
        boolean alarm = unitModel.landed;
        float windValue = unitModel.airHeading;
        // Holds airSpeedFromWind and is only compared against 5 when choosing the glider rotation
        // target.
        float windBearing = unitModel.airSpeedFromWind;
        float windSpeed = Float.NaN;
        float parseWindBearing;

        int aw = unitModel.windSource;
        String modeLabel;

        // Direction is taken only together with a speed; with no speed both stay NaN and the "no
        // wind" branch is drawn.
        if (!Float.isNaN(unitModel.windSpeed)) {
            parseWindBearing = unitModel.windDirection;
            windSpeed = unitModel.windSpeed;
        } else {
            parseWindBearing = Float.NaN;
        }

        // Colour is set every frame, so a changed textColor takes effect without a new layout.
        valuePaint.setColor(textColor);
        valuePaint.setTextSize(valueTextSize);

        // Compass ring: show only cardinal letters N S E W
        if (!Float.isNaN(heading)) {
            // The ring turns by the negative course, truncated to whole degrees. At course 90,
            // rlheading is -90: N lands at compassX - arrowRadius (left) and E, using angle 0,
            // lands straight above the centre.
            int rlheading = -(int) heading;
            canvas.drawText("N", compassX + dialHelper.sin(rlheading), compassY - dialHelper.cos(rlheading), cardinalPaint);
            canvas.drawText("S", compassX - dialHelper.sin(rlheading), compassY + dialHelper.cos(rlheading), cardinalPaint);
            canvas.drawText("E", compassX + dialHelper.sin(rlheading + 90), compassY - dialHelper.cos(rlheading + 90), cardinalPaint);
            canvas.drawText("W", compassX - dialHelper.sin(rlheading + 90), compassY + dialHelper.cos(rlheading + 90), cardinalPaint);
        }

        // windSource 1 to 3 get a label, 0 shows dashes, and any other value draws an empty
        // string.
        if (aw == 1) {
            modeLabel = "AS";
        } else if (aw == 2) {
            modeLabel = "PG";
        } else if (aw == 3) {
            modeLabel = "CIR";
        } else if (aw == 0) {
            modeLabel = "---";
        } else {
            modeLabel = "";
        }

        canvas.drawText(modeLabel, typeX, typeY, typePaint);

        if (Float.isNaN(windSpeed)) {
            canvas.drawText("- ", valueX, valueY, valuePaint);
            canvas.drawText("Wind", windLabelX, windLabelY, labelPaint);
        } else {
            // Converts from m/s with the factor at index av, so the result is in the display unit,
            // not m/s.
            float windSpeedMps = windSpeed * UnitTables.speedFromMetersPerSecond[av];

            // The cap keeps the "%3.0f" output within two digits.
            if (windSpeedMps > 99.0f) {
                windSpeedMps = 99.0f;
            }

            // The threshold is checked against the raw m/s speed. Below it, or without a
            // direction, only "~" is shown, and the direction text, degrees and arrow are all
            // skipped.
            if (windSpeed < model.minTrustedWindMpS || Float.isNaN(parseWindBearing)) {
                canvas.drawText("~ ", valueX, valueY, valuePaint);
            } else {
                canvas.drawText(String.format(Locale.US, "%3.0f", windSpeedMps), valueX, valueY, valuePaint);

                if (wd) {
                    // Bearing as compass point, each sector 45 degrees wide
                    String dirText;
                    if (Float.isNaN(parseWindBearing)) {
                        dirText = "";
                    } else if (parseWindBearing >= 22.5f && parseWindBearing <= 67.5f) {
                        dirText = "NE";
                    } else if (parseWindBearing >= 67.5f && parseWindBearing <= 112.5f) {
                        dirText = "E";
                    } else if (parseWindBearing >= 112.5f && parseWindBearing <= 157.5f) {
                        dirText = "SE";
                    } else if (parseWindBearing >= 157.5f && parseWindBearing <= 202.5f) {
                        dirText = "S";
                    } else if (parseWindBearing >= 202.5f && parseWindBearing <= 247.5f) {
                        dirText = "SW";
                    } else if (parseWindBearing >= 247.5f && parseWindBearing <= 292.5f) {
                        dirText = "W";
                    } else if (parseWindBearing >= 292.5f && parseWindBearing <= 337.5f) {
                        dirText = "NW";
                    } else {
                        dirText = "N";
                    }
                    canvas.drawText(dirText, directionLabelX, directionLabelY, directionPaint);
                } else {
                    // Shows the bearing in tens of degrees, zero-padded to two digits: 247 gives
                    // 24.7, rounded to 25; 3 gives "00".
                    canvas.drawText(String.format(Locale.US, "%02d", Math.round(parseWindBearing * 0.1f)), directionLabelX, directionLabelY, directionPaint);
                }

                if (northReference) {
                    // The number uses textColor and the degree sign unitTextColor, so the colour
                    // is set again on each frame before the number is drawn.
                    degreePaint.setColor(textColor);
                    canvas.drawText(String.format(Locale.US, "%.0f", parseWindBearing), directionX, directionY, degreePaint);
                    degreePaint.setColor(unitTextColor);
                    canvas.drawText("\u00B0", degreeX, degreeY, degreePaint);
                }

                if (!Float.isNaN(heading) && (vel || alarm)) {
                    // The arrow is turned by the difference between wind direction and course, so
                    // it stays relative to a nose-up display.
                    float rotationAngle = AngleMath.angleDifference(parseWindBearing, heading);
                    paraMatrix.reset();
                    // Moves the arrow's centre to the origin, rotates about it, then moves it onto
                    // the dial centre; a different order would swing the bitmap around its corner.
                    paraMatrix.postTranslate(-arrowPivotX, -arrowPivotY);
                    paraMatrix.postRotate(rotationAngle);
                    paraMatrix.postTranslate(centerX, centerY);
                    // Drawing a recycled bitmap throws on Android, so it is skipped instead.
                    if (!arrowBitmap.isRecycled()) {
                        canvas.drawBitmap(arrowBitmap, paraMatrix, bitmapPaint);
                    }
                }
            }
        }

        // The unit label is drawn on every branch, on the same baseline as the speed value.
        canvas.drawText(UnitTables.speedLabels[av], unitX, valueY, unitPaint);

        if (Float.isNaN(windValue) || Float.isNaN(variation)) {
            // With no air heading or course, no symbol is drawn and the filter restarts from 0 on
            // the next valid frame.
            rotationHolder.heading = 0.0f;
            return;
        }

        // The glider symbol's target angle is the air heading relative to course.
        float bearing = AngleMath.angleDifference(windValue, variation);
        // Below 5 the symbol is turned back towards 0 instead of the bearing
        float rotation = windBearing < 5.0f ? rotationHolder.update(0f) : rotationHolder.update(bearing);

        hangMatrix.reset();
        // Same translate, rotate, translate order as the arrow, centring the symbol on the dial.
        hangMatrix.postTranslate(-hangPivotX, -hangPivotY);
        hangMatrix.postRotate(rotation);
        hangMatrix.postTranslate(centerX, centerY);

        // Operation mode 1 selects the paraglider symbol. Both symbols use the pivot taken from hangBitmap.
        if (!paraMotor) {
            if (!hangBitmap.isRecycled()) {
                canvas.drawBitmap(hangBitmap, hangMatrix, bitmapPaint);
            }
        } else {
            if (!paraBitmap.isRecycled()) {
                canvas.drawBitmap(paraBitmap, hangMatrix, bitmapPaint);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps the new size in the inherited fields before anything else is derived from it.
        this.width = w;
        this.height = h;

        Resources r = getResources();
        // Example w=400, h=100: dialSize = min(80, 120) = 80, radius = min(40, 76) = 40, centerX =
        // 16 + 40 = 56, centerY = 50, so the ring starts 4% of the width from the left edge.
        dialSize = Math.min(h * 0.8f, w * 0.3f);
        radius = Math.min(h * 0.4f, w * 0.19f);
        centerX = w * 0.04f + radius;
        centerY = h * 0.5f;
        // Bitmap sizes are passed to loadScaledBitmap as fractions of the radius, so the symbols
        // scale with the dial.
        arrowBitmapSize = radius * 0.0107f;
        paraBitmapSize = radius * 0.0086f;
        tickLength = radius * 0.12f;
        strokeWidth = h * 0.016f;
        compassTextSize = dialSize * 0.16f;
        arrowRadius = radius * 0.76f;
        compassX = centerX;
        // Text is drawn on its baseline; moving it down by 0.36 of the text size sets the letters
        // roughly level with the orbit centre.
        compassY = centerY + compassTextSize * 0.36f;
        // The offset table is rebuilt so the letters orbit at 76% of the ring radius (30.4 px for
        // radius 40).
        dialHelper = new SinCosTable(arrowRadius);

        typeTextSize = dialSize * 0.16f;
        // Text sits in the right part of the view as fixed fractions of w and h, clear of the dial
        // on the left.
        typeX = w * 0.912f;
        typeY = h * 0.22f;
        directionTextSize = dialSize * 0.2f;
        directionX = w * 0.78f;
        directionY = h * 0.24f;
        degreeX = w * 0.82f;
        degreeY = directionY;
        cardinalTextSize = dialSize * 0.3f;
        directionLabelX = w * 0.47f;
        directionLabelY = h * 0.28f;
        unitTextSize = directionTextSize;
        windLabelX = w * 0.5f;
        windLabelY = directionY;
        valueTextSize = dialSize * 0.6f;
        labelTextSize = directionTextSize;
        // valuePaint is right-aligned at 0.75·w and unitPaint left-aligned at unitX = 0.78·w, so
        // the number ends just before the unit.
        valueX = w * 0.75f;
        unitX = directionX;
        valueY = h * 0.84f;

        paraBitmap = AngleMath.loadScaledBitmap("pictPara", r, R.drawable.nodpi_para_160, paraBitmapSize);
        hangBitmap = AngleMath.loadScaledBitmap("pictHg", r, R.drawable.nodpi_hang_160, paraBitmapSize);
        // The glider rotation pivot is the centre of hangBitmap.
        hangPivotX = hangBitmap.getWidth() * 0.5f;
        hangPivotY = hangBitmap.getHeight() * 0.5f;

        // Colours come from the inherited border, text and unit colour fields, read again on each
        // resize.
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setColor(borderColor);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);

        bitmapPaint.setStyle(Style.FILL);
        bitmapPaint.setColor(Color.WHITE);
        bitmapPaint.setAntiAlias(true);

        fillPaint.setStyle(Style.FILL);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);

        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setTypeface(Typeface.MONOSPACE);
        valuePaint.setStyle(Style.FILL);
        valuePaint.setColor(textColor);
        valuePaint.setTextScaleX(1.1f);
        valuePaint.setFakeBoldText(true);
        valuePaint.setAntiAlias(true);

        unitPaint.setColor(unitTextColor);
        unitPaint.setTypeface(Typeface.MONOSPACE);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setTextSize(labelTextSize);
        unitPaint.setTextScaleX(1.1f);
        unitPaint.setFakeBoldText(true);
        unitPaint.setAntiAlias(true);

        cardinalPaint.setColor(unitTextColor);
        cardinalPaint.setTypeface(Typeface.MONOSPACE);
        cardinalPaint.setTextAlign(Paint.Align.CENTER);
        cardinalPaint.setFakeBoldText(true);
        cardinalPaint.setAntiAlias(true);
        cardinalPaint.setTextSize(compassTextSize);

        directionPaint.setTypeface(Typeface.MONOSPACE);
        directionPaint.setStyle(Style.FILL);
        directionPaint.setColor(textColor);
        directionPaint.setTextAlign(Paint.Align.LEFT);
        directionPaint.setTextScaleX(1.2f);
        directionPaint.setFakeBoldText(true);
        directionPaint.setTextSize(cardinalTextSize);
        directionPaint.setAntiAlias(true);

        tickPaint.setStyle(Style.FILL_AND_STROKE);
        tickPaint.setColor(borderColor);
        tickPaint.setStrokeWidth(strokeWidth);
        tickPaint.setAntiAlias(true);

        typePaint.setColor(unitTextColor);
        typePaint.setTypeface(Typeface.SANS_SERIF);
        typePaint.setTextSize(typeTextSize);
        typePaint.setTextAlign(Paint.Align.CENTER);
        typePaint.setTextScaleX(1.1f);
        typePaint.setFakeBoldText(true);
        typePaint.setAntiAlias(true);

        degreePaint.setColor(textColor);
        degreePaint.setTypeface(Typeface.MONOSPACE);
        degreePaint.setTextSize(directionTextSize);
        degreePaint.setTextAlign(Paint.Align.RIGHT);
        degreePaint.setTextScaleX(1.1f);
        degreePaint.setFakeBoldText(true);
        degreePaint.setAntiAlias(true);

        labelPaint.setColor(unitTextColor);
        labelPaint.setTypeface(Typeface.SANS_SERIF);
        labelPaint.setTextSize(unitTextSize);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextScaleX(1.1f);
        labelPaint.setFakeBoldText(true);
        labelPaint.setAntiAlias(true);

        ringPaint.setStyle(Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(strokeWidth * 1.5f);
        ringPaint.setAntiAlias(true);

        arrowBitmap = AngleMath.loadScaledBitmap("windarrow", r, R.drawable.wind_arrow_192, arrowBitmapSize);
        // The arrow rotates about its own centre, taken from the bitmap as loaded at its scaled
        // size.
        arrowPivotX = arrowBitmap.getWidth() * 0.5f;
        arrowPivotY = arrowBitmap.getHeight() * 0.5f;

        // The ring and four inward ticks at top, bottom, left and right stay fixed; only onDraw
        // content turns with the course.
        windCache = getBitmap("wind");
        Canvas windCacheCanvas = new Canvas(windCache);
        windCacheCanvas.drawCircle(centerX, centerY, radius, strokePaint);
        windCacheCanvas.drawLine(centerX, centerY - radius, centerX, centerY - radius + tickLength, tickPaint);
        windCacheCanvas.drawLine(centerX, centerY + radius, centerX, centerY + radius - tickLength, tickPaint);
        windCacheCanvas.drawLine(centerX - radius, centerY, centerX - radius + tickLength, centerY, tickPaint);
        windCacheCanvas.drawLine(centerX + radius, centerY, centerX + radius - tickLength, centerY, tickPaint);

        // Asks for a redraw so the new layout and cache are used at once.
        invalidate();
    }
}
