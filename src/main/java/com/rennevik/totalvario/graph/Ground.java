/*
 * Draws a ground-speed panel over a background bitmap. onSizeChanged derives one unit size from
 * the view's width and height, scales every text size, text position and the icon from it, and
 * styles the paints. onDraw reads one FlightSample from the inherited unitModel and paints ground
 * speed, course, satellite count and GPS accuracy, flight mode, recording or replay status,
 * tracking state and an icon. Many items blink by being drawn only when the sample's timeSec is
 * even. onSizeChanged must run before onDraw, since it loads both bitmaps and sets every position
 * onDraw uses.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import de.deacbwing.totalvario.beta.R;

import app.ballistics.FlightSample;
import app.settings2.AppState;
import app.math.UnitTables;
import c.b.a.ui.BorderView;

import java.util.Locale;

public class Ground extends BorderView {

    /**
     * Background image fetched by name in onSizeChanged and drawn first by onDraw, even when no
     * sample is present.
     */
    public Bitmap groundBitmap = null;

    /**
     * Layout scale: the smaller of 30% of the width and 80% of the height, so text fits both a
     * wide, short view and a narrow, tall one; all text sizes and the icon scale are fractions of
     * it.
     */
    public float unitSize;

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        this.width = w;
        this.height = h;

        Resources res = this.getResources();

        // Example: w=600, h=200 gives min(180, 160) = 160, so bigTextSize is 96, smallTextSize 32
        // and label and value text 28.8.
        this.unitSize = Math.min(0.3f * w, 0.8f * h);
        this.bigTextSize = 0.6f * this.unitSize;
        this.smallTextSize = 0.2f * this.unitSize;
        this.labelTextSize = 0.18f * this.unitSize;
        this.valueTextSize = 0.18f * this.unitSize;
        this.altTextSize = 0.16f * this.unitSize;
        this.headingTextSize = 0.25f * this.unitSize;

        // Positions are fractions of the current size, so they are recomputed on each resize. Each
        // X pairs with its paint's alignment: right-aligned values such as the speed end at their
        // X, and left-aligned ones such as the unit start there.
        rowOneBaseline = h * 0.84f + 0;
        mainX = w * 0.53f + 0;
        unitX = w * 0.56f + 0;
        headingX = w * 0.5f + 0;
        headingBaseline = h * 0.25f + 0;
        degreeX = w * 0.58f + 0;
        degreeBaseline = h * 0.25f + 0;
        statusX = w * 0.05f + 0;
        statusBaseline = h * 0.22f + 0;
        stateX = w * 0.19f + 0;
        stateBaseline = h * 0.22f + 0;
        modeX = w * 0.95f + 0;
        modeBaseline = h * 0.22f + 0;

        speedX = w * 0.95f + 0;
        altX = w * 0.95f + 0;
        speedBaseline = h * 0.66f + 0;

        altBaseline = h * 0.83f + 0;

        // The icon grows with unitSize; its top edge sits at 58% of the height (h minus 0.42h).
        this.iconScale = 0.0033f * this.unitSize;
        iconX = h * 0.054f + 0;
        iconY = h + 0 - h * 0.42f;

        // Reloaded on each size change so the bitmap matches the new scale.
        this.swiftIcon = app.geometry.AngleMath.loadScaledBitmap("swiftIcon", res, R.drawable.nodpi_swift_108, iconScale);


        // The paints are final and reused every frame; their fixed styling is set here, while
        // onDraw only changes colours and, for valuePaint, the text size.
        mainValuePaint.setColor(textColor);
        mainValuePaint.setTypeface(Typeface.MONOSPACE);
        mainValuePaint.setTextAlign(Paint.Align.RIGHT);
        mainValuePaint.setTextScaleX(1.1f);
        mainValuePaint.setTextSize(bigTextSize);
        mainValuePaint.setFakeBoldText(true);
        mainValuePaint.setAntiAlias(true);

        unitPaint.setColor(this.unitTextColor);
        unitPaint.setTypeface(Typeface.MONOSPACE);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setTextScaleX(1.1f);
        unitPaint.setTextSize(smallTextSize);
        unitPaint.setFakeBoldText(true);
        unitPaint.setAntiAlias(true);

        headingPaint.setColor(textColor);
        headingPaint.setTypeface(Typeface.MONOSPACE);
        headingPaint.setTextAlign(Paint.Align.CENTER);
        headingPaint.setTextScaleX(1.1f);
        headingPaint.setFakeBoldText(true);
        headingPaint.setAntiAlias(true);
        headingPaint.setTextSize(headingTextSize);

        valuePaint.setColor(Color.WHITE);
        valuePaint.setTypeface(Typeface.SANS_SERIF);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setTextScaleX(1.1f);
        valuePaint.setFakeBoldText(true);
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setAntiAlias(true);

        statusPaint.setColor(Color.WHITE);
        statusPaint.setTypeface(Typeface.SANS_SERIF);
        statusPaint.setTextAlign(Paint.Align.LEFT);
        statusPaint.setTextScaleX(1.1f);
        statusPaint.setFakeBoldText(true);
        statusPaint.setTextSize(labelTextSize);
        statusPaint.setAntiAlias(true);

        statePaint.setColor(Color.WHITE);
        statePaint.setTypeface(Typeface.SANS_SERIF);
        statePaint.setTextAlign(Paint.Align.LEFT);
        statePaint.setTextScaleX(1.1f);
        statePaint.setFakeBoldText(true);
        statePaint.setTextSize(labelTextSize);
        statePaint.setAntiAlias(true);

        modePaint.setColor(Color.WHITE);
        modePaint.setTypeface(Typeface.SANS_SERIF);
        modePaint.setTextAlign(Paint.Align.RIGHT);
        modePaint.setTextScaleX(1.1f);
        modePaint.setFakeBoldText(true);
        modePaint.setTextSize(labelTextSize);
        modePaint.setAntiAlias(true);

        // iconPaint is left at default settings, so the icon is drawn without any filter.
        iconPaint.reset();

        groundBitmap = getBitmap("ground");
        invalidate();
    }

    /**
     * Icon drawn at (iconX, iconY) at the end of onDraw, steady when the sample is calibrated and
     * blinking when GPS is lost.
     */
    public Bitmap swiftIcon;

    public float iconScale;
    public float iconX;

    public float iconY;

    public float bigTextSize;
    public float labelTextSize;


    public float valueTextSize;
    public float altTextSize;
    public float headingTextSize;
    public float smallTextSize;
    public float mainX;
    public float unitX;
    public float headingX;
    public float headingBaseline;
    public float degreeX;
    public float degreeBaseline;
    public float statusX;
    public float statusBaseline;
    public float stateX;
    public float stateBaseline;
    public float modeX;
    public float modeBaseline;
    public float speedX;
    public float speedBaseline;
    public float altX;
    public float altBaseline;
    public float rowOneBaseline;

    /**
     * valuePaint, statusPaint, statePaint and modePaint change colour per item in onDraw, so every
     * branch sets the colour before it draws.
     */
    public final Paint modePaint = new Paint();
    public final Paint valuePaint = new Paint();
    public final Paint statusPaint = new Paint();
    public final Paint statePaint = new Paint();
    public final Paint mainValuePaint = new Paint();
    public final Paint unitPaint = new Paint();
    public final Paint headingPaint = new Paint();
    public final Paint iconPaint = new Paint();

    public Ground(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {

        String string;
        boolean change;
        boolean unused;
        float alt;
        int satelites;

        // The background is drawn before the null check, so a view without a sample still shows
        // the empty panel.
        canvas.drawBitmap(this.groundBitmap, 0, 0, null);

        FlightSample counter = this.unitModel;
        if (counter == null) {
            return;
        }

        // Blink phase: true on even timeSec values. Items drawn only when it is true appear on
        // alternate timeSec values and vanish in between; items drawn without this check stay
        // steady.
        change = (counter.timeSec & 1) == 0;

        // Read all fields
        final int unitA = counter.speedUnit;
        final int unitB = counter.distanceUnit;
        final boolean inFlight = counter.flying;
        final int unit = counter.flightMode;

        final float heading = counter.course;
        final float speed = counter.groundSpeed;
        final int satCount = counter.satellites;
        final float gpsAccuracy = counter.gpsAccuracy;
        final boolean gpsFix = counter.locValid;
        final boolean gpsActive = counter.valid;
        final boolean hasPosition = gpsFix && !Double.isNaN(counter.latitude);
        // Mode and state fields
        final boolean climbFlag = counter.airborne;
        final boolean refresh = counter.needsRedraw;
        final boolean soundOn = counter.recordingEnabled;
        final boolean vibrate = counter.vibrate;
        final int logMode = counter.recordFormat;
        final boolean active = counter.liveTrackingEnabled;
        final boolean paused = counter.paused;
        final int variySpeed = counter.modeA;
        final int magneticFlags = counter.modeC;
        final boolean altitudeHold = counter.isReplay;
        final boolean saveCheck = counter.autoZero;
        // The autoZero flag suppresses both the steady and the blinking icon triggers.
        final boolean gyroReady = counter.calibrated && !saveCheck;
        final boolean gyroWarning = counter.gpsLost && !saveCheck;


        // While airborne the speed takes the -21982 colour and blinks; otherwise it is steady in
        // textColor.
        this.mainValuePaint.setColor(climbFlag ? -21982 : textColor);
        if (!climbFlag || change) {
            if (gpsFix) {
                if (!Float.isNaN(speed)) {
                    // Ground speed is in metres per second. It is scaled by the speedUnit entry of
                    // the table and rounded to a whole number; the same index picks the label
                    // drawn beside it.
                    alt = speed * UnitTables.speedFromMetersPerSecond[unitA];
                    string = String.format(Locale.US, "%.0f", alt);
                } else {
                    // A spaced tilde marks a fix without a speed value; a spaced dash marks no fix
                    // at all.
                    string = " ~ ";
                }
            } else
                string = " - ";
            canvas.drawText(string, this.mainX, this.rowOneBaseline, this.mainValuePaint);

        }

        // Unit
        canvas.drawText(UnitTables.speedLabels[unitA], this.unitX, this.rowOneBaseline, this.unitPaint);

        // Heading
        if (!Float.isNaN(heading)) {
            // The course is zero-padded to three digits, e.g. 7.4 becomes 007 and 359.6 becomes
            // 360.
            string = String.format(Locale.US, "%03.0f", heading);
        } else {
            if (gpsFix)
                string = " ~ ";
            else
                string = " - ";
        }
        this.headingPaint.setColor(textColor);
        canvas.drawText(string, this.headingX, this.headingBaseline, this.headingPaint);

        // The same paint draws the degree sign in the unit colour, which is why its colour is set
        // back to textColor before each course is drawn.
        this.headingPaint.setColor(this.unitTextColor);
        string = " \u00b0";
        canvas.drawText(string, this.degreeX, this.degreeBaseline, this.headingPaint);
        // Fallback label, drawn in place of a satellite count when the count is negative, and
        // drawn blinking when there is no fix but GPS is valid.
        string = "GPS";

        if (gpsFix) {
            // The count is capped at 99 so the label is never more than two digits wide.
            if ((satelites = satCount) > 99) {
                satelites = 99;
            }
            if (gpsActive) {
                // Colour: -7799023 when a position exists and accuracy is within the model's
                // motion-detect limit. It is -21982 when there is no position or the accuracy is a
                // number above that limit. It is white only for a position with NaN accuracy.
                if (hasPosition && gpsAccuracy <= model.motionDetectMinAccuracyM) {
                    this.valuePaint.setColor(-7799023);
                } else if (!hasPosition || !Float.isNaN(gpsAccuracy)) {
                    this.valuePaint.setColor(-21982);
                } else {
                    this.valuePaint.setColor(Color.WHITE);
                }
                // The text size is reset here because the accuracy line below switches the same
                // paint to altTextSize.
                this.valuePaint.setTextSize(this.valueTextSize);
                if (satelites >= 0) {
                    string = String.format(Locale.US, "%d S", satelites);
                }
                canvas.drawText(string, this.speedX, this.speedBaseline, this.valuePaint);
                if (!Float.isNaN(gpsAccuracy)) {
                    this.valuePaint.setTextSize(this.altTextSize);
                    // Unit 1 rounds to tens: the scaled value is divided by ten, printed without
                    // decimals and followed by a literal 0. For example, a scaled 37 becomes 3.7,
                    // prints as 4 and shows as 40.
                    if (unitB == 1) {
                        alt = gpsAccuracy * 0.1f * UnitTables.distanceFromMeters[unitB];
                        string = String.format(Locale.US, "%.0f0 %s", alt, UnitTables.distanceLabels[unitB]);
                        canvas.drawText(string, this.altX, this.altBaseline, this.valuePaint);
                    } else {
                        // Unit 0 prints the accuracy in metres as it is, without the table factor;
                        // other units are converted.
                        if (unitB == 0)
                            string = String.format(Locale.US, "%.0f %s", gpsAccuracy, UnitTables.distanceLabels[unitB]);
                        else {
                            alt = gpsAccuracy * UnitTables.distanceFromMeters[unitB];
                            string = String.format(Locale.US, "%.0f %s", alt, UnitTables.distanceLabels[unitB]);
                        }
                        canvas.drawText(string, this.altX, this.altBaseline, this.valuePaint);
                    }

                }
            } else {
                // A fix without valid GPS shows a steady EXT, in -160 with a position and in
                // -21982 without one.
                this.valuePaint.setColor(hasPosition ? -160 : -21982);
                this.valuePaint.setTextSize(this.valueTextSize);
                canvas.drawText("EXT", this.speedX, this.speedBaseline, this.valuePaint);
            }
        } else {
            // Without a fix the label blinks white: EXT when GPS is not valid, otherwise the GPS
            // fallback.
            this.valuePaint.setColor(Color.WHITE);
            if (change) {
                this.valuePaint.setTextSize(this.valueTextSize);
                if (!gpsActive) {
                    canvas.drawText("EXT", this.speedX, this.speedBaseline, this.valuePaint);
                } else {
                    canvas.drawText(string, this.speedX, this.speedBaseline, this.valuePaint);
                }
            }
        }


        // flightMode 2 blinks OFF, 1 shows a steady MAN, and 0 chooses AUTO or FLY; any other
        // value draws no mode label.
        if (unit == 2) {
            // OFF
            if (change) {
                this.modePaint.setColor(Color.WHITE);
                string = "OFF";
                canvas.drawText(string, this.modeX, this.modeBaseline, this.modePaint);
            }
        } else if (unit == 1) {
            // MAN
            this.modePaint.setColor(-7799023);

            string = "MAN";
            canvas.drawText(string, this.modeX, this.modeBaseline, this.modePaint);
        } else if (unit == 0) {
            // When not flying, AUTO is steady, in -7799023 when sinkFlag is set. When flying, FLY
            // is steady in -7799023 while the sample's climbFlag field is clear and blinks white
            // while it is set; the local climbFlag holds airborne, not this field.
            if (!inFlight) {
                if (counter.sinkFlag) {
                    this.modePaint.setColor(-7799023);
                } else {
                    this.modePaint.setColor(Color.WHITE);
                }
                string = "AUTO";

                canvas.drawText(string, this.modeX, this.modeBaseline, this.modePaint);

            } else if (!counter.climbFlag) {
                this.modePaint.setColor(-7799023);
                string = "FLY";

                canvas.drawText(string, this.modeX, this.modeBaseline, this.modePaint);
            } else if (change) {
                this.modePaint.setColor(Color.WHITE);
                string = "FLY";

                canvas.drawText(string, this.modeX, this.modeBaseline, this.modePaint);
            }
        }
        // The record format picks the label and whether it counts as ready, held in unused. FDR is
        // always ready, and GPX and IGC only with a position. Other formats give an empty label
        // that is never ready.
        if (logMode == 1) {
            string = "FDR";
            unused = true;
        } else if (logMode == 2) {
            string = "GPX";
            unused = hasPosition;
        } else if (logMode == 3) {
            string = "IGC";
            unused = hasPosition;
        } else {
            string = "";
            unused = false;
        }
        // With recording on and vibrate off, the label blinks white. Otherwise it is steady:
        // -21982 when not ready, and when ready either -7799023 with valid GPS or -160 without.
        if (soundOn) {
            if (!vibrate) {
                if (change) { // triggers flashing.
                    this.statusPaint.setColor(Color.WHITE);
                    canvas.drawText(string, this.statusX, this.statusBaseline, this.statusPaint);
                }
            } else if (!unused) {
                this.statusPaint.setColor(-21982);
                canvas.drawText(string, this.statusX, this.statusBaseline, this.statusPaint);
            } else {
                this.statusPaint.setColor(gpsActive ? -7799023 : -160);
                canvas.drawText(string, this.statusX, this.statusBaseline, this.statusPaint);
            }
        } else {
            // With sound off, replay status is shown steady only when AppState.logging is
            // also set.
            if (altitudeHold && AppState.logging) {
                if (!unused) {
                    this.statusPaint.setColor(-21982);
                    canvas.drawText(string, this.statusX, this.statusBaseline, this.statusPaint);
                } else {
                    this.statusPaint.setColor(gpsActive ? -7799023 : -160);
                    canvas.drawText(string, this.statusX, this.statusBaseline, this.statusPaint);
                }
            } else if (altitudeHold) {
                if (change) {
                    if (this.unitModel.replayPaused) {
                        if (saveCheck) {
                            this.statusPaint.setColor(-21982);
                        } else {
                            this.statusPaint.setColor(this.borderColor);
                        }
                        string = "PAU";
                        canvas.drawText(string, this.statusX, this.statusBaseline, this.statusPaint);
                    } else {
                        if (saveCheck) {
                            this.statusPaint.setColor(Color.WHITE);
                        } else {
                            this.statusPaint.setColor(this.borderColor);
                        }
                        string = "REP";
                        canvas.drawText(string, this.statusX, this.statusBaseline, this.statusPaint);
                    }


                }
            } else if (refresh) { // triggers flashing.
                this.statusPaint.setColor(Color.WHITE);
                canvas.drawText(string, this.statusX, this.statusBaseline, this.statusPaint);
            }
        }

        // unused is reused here with a new meaning, modeA above 1. From here on it chooses TRA
        // over LIV and white over the status colours.
        unused = variySpeed > 1;
        // State is shown only outside altitudeHold and only when live tracking, a modeA above 1 or a
        // pause is present. Cases 5, 7, 11 and 14 are steady, the listed others blink, and
        // unlisted values draw nothing.
        if (!altitudeHold) {
            if (active || unused || paused) {
                switch (magneticFlags) {
                    default:
                        break;
                    // Cases 1 to 4 and 15 blink a white NET or CHK.
                    case 1:
                        if (change) {
                            this.statePaint.setColor(Color.WHITE);
                            string = "NET";
                            canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        }
                        break;
                    case 2:
                        if (change) {
                            this.statePaint.setColor(Color.WHITE);
                            string = "CHK";
                            canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        }
                        break;
                    case 3:
                        if (change) {
                            this.statePaint.setColor(Color.WHITE);
                            string = "CHK";
                            canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        }
                        break;
                    case 4:
                        if (change) {
                            this.statePaint.setColor(Color.WHITE);
                            string = "CHK";
                            canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        }
                        break;
                    case 5:
                        this.statePaint.setColor(Color.WHITE);
                        string = "RDY";
                        canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        break;
                    // Cases 6, 8, 9, 12 and 13 blink a white TRA or LIV.
                    case 6:
                        if (change) {
                            this.statePaint.setColor(Color.WHITE);
                            if (unused) {
                                string = "TRA";
                            } else {
                                string = "LIV";
                            }
                            canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        }
                        break;
                    // Cases 7 and 14 stay steady: white TRA when modeA is above 1, otherwise LIV
                    // in -7799023 with a location fix or in -21982 without one.
                    case 7:
                        this.statePaint.setColor(unused ? Color.WHITE : this.unitModel.locValid ? -7799023 : -21982);
                        if (unused) {
                            string = "TRA";
                        } else {
                            string = "LIV";
                        }
                        canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        break;
                    case 8:
                    case 9:
                        if (change) {
                            this.statePaint.setColor(Color.WHITE);
                            if (unused) {
                                string = "TRA";
                            } else {
                                string = "LIV";
                            }
                            canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        }
                        break;
                    // FIN blinks, in white when modeA is above 1 and in -7799023 otherwise.
                    case 10:
                        if (change) {
                            this.statePaint.setColor(unused ? Color.WHITE : -7799023);
                            canvas.drawText("FIN", this.stateX, this.stateBaseline, this.statePaint);
                        }
                        break;
                    case 12:
                    case 13:

                        if (change) {
                            this.statePaint.setColor(Color.WHITE);
                            if (unused) {
                                string = "TRA";
                            } else {
                                string = "LIV";
                            }
                            canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        }
                        break;
                    case 14:
                        this.statePaint.setColor(unused ? Color.WHITE : this.unitModel.locValid ? -7799023 : -21982);

                        if (unused) {
                            string = "TRA";
                        } else {
                            string = "LIV";
                        }

                        canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        break;
                    case 15:
                        if (change) {
                            this.statePaint.setColor(Color.WHITE);
                            string = "CHK";
                            canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        }
                        break;
                    case 11:
                        this.statePaint.setColor(Color.WHITE);
                        string = "RDY";
                        canvas.drawText(string, this.stateX, this.stateBaseline, this.statePaint);
                        break;
                }
            }
        }
        // && binds tighter than ||, so the icon is steady when calibrated and blinks when GPS is
        // lost, and both need autoZero to be clear.
        if (gyroReady || change && gyroWarning) {
            canvas.drawBitmap(this.swiftIcon, iconX, iconY, this.iconPaint);
        }

    }
}
