/*
 * A debug view that plots wind-estimation data as a velocity diagram centred on the view, with
 * east to the right and north up. Callers set the public fields (target, mode, items, group, pair)
 * and the view repaints. onSizeChanged derives the scale, origin, marker sizes and paint settings
 * from the view width, and onDraw uses them through four helpers that map data coordinates to
 * pixels. Every helper that is passed a point widens the minX/maxX/minY/maxY bounds, except
 * drawSegment and drawVector when their limits flag is false; onDraw resets those bounds to ±3 on
 * each pass.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppHelpers;
import app.ballistics.FlightSample;
import app.ballistics.TelemetryRecord;
import app.flight.PointPair;
import app.flight.Triangle;

import java.util.Locale;

public class WindDebug extends View {

    /**
     * The sample being inspected; while it is null, onDraw paints only the black background.
     */
    public FlightSample target;
    /**
     * Selects the layout in onDraw: 1, 2 or 3 draw a mode-specific plot, and any other value draws
     * only the grid and the ground velocity vector.
     */
    public int mode;
    public FlightSample[] items;
    public Triangle group;
    public PointPair pair;


    public final Paint gridPaint = new Paint();
    public final Paint textPaint = new Paint();
    public final Paint circlePaint = new Paint();
    public final Paint linePaint = new Paint();
    /**
     * Stays NaN until the first onSizeChanged, so pixel positions computed before that are NaN.
     */
    public float scale = Float.NaN;
    public int width=0, height=0;
    public float originX=5, originY=5, textSize=5, textX=5, textY=5;
    public float markerSize=4;
    public float lineWidth=1;
    public  float strokeWidth=2;
    /**
     * The four bounds are reset to ±3 at the start of each onDraw and then widened by every point
     * drawn with limits enabled.
     */
    public float maxX=0;
    public float maxY=0;
    public float minX=0;
    public float minY=0;
    /**
     * When true, the km/h label in modes 1 to 3 is drawn even if target.landed is false.
     */
    public boolean forceLabel=false;

    @Override
    public void onDraw(Canvas canvas) {

        // SRC mode replaces every pixel, alpha included, so nothing from the previous frame
        // survives; this runs before the null check, so an empty view is black.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);

        String bs, bq;



        if (target==null) {
            return ;
        }

        // Resetting here keeps the bounds from growing across frames; they only reflect what this
        // pass draws.
        maxX =3; minX =-3;
        maxY =3; minY =-3;
        // grid

        // horizontal and vertical centre axes:
        drawSegment(canvas, -100 * 0.2777778f, 0,  100 * 0.2777778f, 0 , 0xff999999, false);
        // 0.2777778 is the reciprocal of the 3.6 factor used for the km/h labels, so each axis
        // reaches ±100 of those label units, that is ±27.78 data units.
        drawSegment(canvas, 0, -100 * 0.2777778f, 0, 100 * 0.2777778f,0xff999999, false);

        // tick marks along both axes:
        for (int i=10; i<90; i+=10)
        {
            // i runs 10 to 80 in steps of 10, giving eight ticks on each half-axis; only the tick
            // at i == 20 (±5.56 units) widens the bounds.
            float v= i*0.2777778f;
            // Half-length of each tick across its axis, in data units.
            float dv=0.25f;
            drawSegment(canvas, -dv, v, dv, v, 0xff999999, i == 20);
            drawSegment(canvas, -dv, -v, dv, -v, 0xff999999, i == 20);
            drawSegment(canvas, v, -dv, v, dv, 0xff999999, i == 20);
            drawSegment(canvas, -v, -dv, -v, dv, 0xff999999, i == 20);
        }


        int color;
        switch(mode) {

            case 1:

                // sample squares
                if (items!=null)for (TelemetryRecord s : items) {
                    if (s!=null) {
                        // items is iterated as TelemetryRecord here, so only fields visible
                        // through that type are read.
                        drawSquare(canvas, s.groundVelocityEast, s.groundVelocityNorth, 0xff8899ff);
                    }
                }

                // sample and target "dots"

                drawDot(canvas, target.groundVelocityEast, target.groundVelocityNorth, target.averagedAirspeed * target.speedCalibration, 0xff555555);

                // triangle group, coloured by the calibration state of its first member
                if (group!=null) {
                    // The colour depends on the first member only, so all three members share it.
                    color = (group.first.calibrationReady) ? 0xff00ffff : 0xffffffff;
                    // Each circle's radius uses target.speedCalibration, not the member's own; a
                    // member whose showTrail is false gets a grey circle but still a coloured
                    // square.
                    drawDot(canvas, group.first.groundVelocityEast, group.first.groundVelocityNorth, group.first.averagedAirspeed * target.speedCalibration, (group.first.showTrail) ? color : 0xff999999);
                    drawSquare(canvas, group.first.groundVelocityEast, group.first.groundVelocityNorth, color);
                    drawDot(canvas, group.second.groundVelocityEast, group.second.groundVelocityNorth, group.second.averagedAirspeed * target.speedCalibration, (group.second.showTrail) ? color : 0xff999999);
                    drawSquare(canvas, group.second.groundVelocityEast, group.second.groundVelocityNorth, color);
                    drawDot(canvas, group.third.groundVelocityEast, group.third.groundVelocityNorth, group.third.averagedAirspeed * target.speedCalibration, (group.third.showTrail) ? color : 0xff999999);
                    drawSquare(canvas, group.third.groundVelocityEast, group.third.groundVelocityNorth, color);
                } else  if (pair!=null) {
                    drawDot(canvas, pair.first.groundVelocityEast, pair.first.groundVelocityNorth, pair.first.averagedAirspeed * target.speedCalibration, 0xff8899ff);
                    drawSquare(canvas, pair.first.groundVelocityEast, pair.first.groundVelocityNorth, 0xff8899ff);
                    drawDot(canvas, pair.second.groundVelocityEast, pair.second.groundVelocityNorth, pair.second.averagedAirspeed * target.speedCalibration, 0xff999999);
                    drawSquare(canvas, pair.second.groundVelocityEast, pair.second.groundVelocityNorth, 0xff999999);
                }

                // Wind vector from the origin, then a segment from the wind tip to the ground
                // velocity, closing the wind triangle.
                drawVector(canvas, target.windEast, target.windNorth, 0xffffff00, true);
                color = (target.calibrationReady) ? 0xff8899ff : 0xffbbbbbb;
                drawSegment(canvas, target.windEast, target.windNorth, target.groundVelocityEast, target.groundVelocityNorth, color, true);

                if (!Float.isNaN(target.northing)) {
                    bs = String.format(Locale.US, "%.1f km/h   %.3f", target.northing * 3.6f, target.speedCalibration);
                    // With a valid northing the label appears only when forced or landed; without
                    // one, the calibration factor alone is always shown.
                    if (forceLabel || target.landed) canvas.drawText(bs, textX, textY, textPaint);
                } else {
                    bs = String.format(Locale.US, "%.3f", target.speedCalibration);
                    canvas.drawText(bs, textX, textY, textPaint);
                }
                break;

            case 2:
        
                if (items!=null) for (FlightSample s : items) {
                    if (s!=null) {
                        // Samples with dirty set are drawn orange, all others grey.
                        if (s.dirty) drawSquare(canvas, s.groundVelocityEast, s.groundVelocityNorth, 0xffffaa22);
                        else drawSquare(canvas, s.groundVelocityEast, s.groundVelocityNorth, 0xff777777);
                    }
                }

                // Grey when qs is NaN, otherwise green if landed and yellow if not.
                color = (Float.isNaN(target.qs)) ? 0xff999999 : (target.landed) ? 0xff00ff00 : 0xffffff00;
                // Circle around the wind estimate with radius target.minAlt.
                drawDot(canvas, target.windEast, target.windNorth, target.minAlt, color);
                drawSquare(canvas, target.windEast, target.windNorth, color);

                if (group!=null) {
                    drawSquare(canvas, group.first.groundVelocityEast, group.first.groundVelocityNorth, 0xff00ffff);
                    drawSquare(canvas, group.second.groundVelocityEast, group.second.groundVelocityNorth, 0xff00ffff);
                    drawSquare(canvas, group.third.groundVelocityEast, group.third.groundVelocityNorth, 0xff00ffff);

                    // Drawn only when a group exists, unlike mode 3, which draws it
                    // unconditionally.
                    drawSquare(canvas, target.varAlt, target.varLift, 0xffff00ff);
                }

                drawVector(canvas, target.windEast, target.windNorth, 0xffffff00, true);
                drawSegment(canvas, target.windEast, target.windNorth, target.groundVelocityEast, target.groundVelocityNorth, 0xff8899ff, true);

                if (!Float.isNaN(target.northing)) {
                    bs = String.format(Locale.US, "%.1f km/h", target.northing * 3.6f);
                    bq = (Float.isNaN(target.qs)) ? "   Bad" : String.format(Locale.US, "   Qs %.2f m/s", target.qs);
                    if (forceLabel || target.landed) {
                        // The speed text and the Qs (or "Bad") text are joined into one line
                        // before drawing.
                        bs = AppHelpers.appendPair(
                                new StringBuilder(),
                                bs,
                                bq
                        );
                        canvas.drawText(bs, textX, textY, textPaint);
                    }
                }
                break;

            case 3:

                if (items != null) {
                    // Two passes draw samples without showLabels first and those with it second,
                    // so the highlighted ones sit on top.
                    for (FlightSample s : items) {
                        if (s != null && !s.showLabels) drawSquare(canvas, s.groundVelocityEast, s.groundVelocityNorth, 0xff555555);
                    }
                    for (FlightSample s : items) {
                        if (s != null && s.showLabels) drawSquare(canvas, s.groundVelocityEast, s.groundVelocityNorth, 0xffffaa22);
                    }
                }

                color = (Float.isNaN(target.qs)) ? 0xff999999 : (target.landed) ? 0xff00ff00 : 0xffffff00;

                drawDot(canvas, target.windEast, target.windNorth, target.minAlt, color);

                drawSquare(canvas, target.varAlt, target.varLift, 0xffff00ff);

                drawVector(canvas, target.windEast, target.windNorth, 0xffffff00, true);
                drawSegment(canvas, target.windEast, target.windNorth, target.groundVelocityEast, target.groundVelocityNorth, 0xff8899ff, true);

                if (!Float.isNaN(target.northing)) {
                    bs = String.format(Locale.US, "%.1f km/h", target.northing * 3.6f);
                    bq = (Float.isNaN(target.qs)) ? "   Bad" : String.format(Locale.US, "   Qs %.2f m/s", target.qs);
                    if (forceLabel || target.landed) {
                        bs = AppHelpers.appendPair(
                                new StringBuilder(),
                                bs,
                                bq
                        );
                        canvas.drawText(bs, textX, textY, textPaint);
                    }
                }

                break;


            default:
                break;
        }

        // Drawn last in every mode, including the default, so the white ground velocity vector is
        // never covered.
        drawVector(canvas, target.groundVelocityEast, target.groundVelocityNorth, 0xffffffff, true);
        
    }

    public WindDebug(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Draws an outline circle (circlePaint is STROKE) centred at the mapped point; the radius is
     * in data units and scaled like the position. Any NaN input skips the draw and leaves the
     * bounds untouched.
     */
    public final void drawDot(Canvas canvas, float x, float y, float radius, int color) {

        if (Float.isNaN(x) || Float.isNaN(y)|| Float.isNaN(radius)) return;

        if (x>maxX) maxX=x; if (y>maxY) maxY=y;
        if (x<minX) minX=x; if (y<minY) minY=y;

        // Mapping used by every helper: x grows right from originX, and y is subtracted so north
        // points up. With width 1000 and height 800, (3, 2) lands at (560, 360).
        float px = originX+x*scale;
        float py = originY-y*scale;


        circlePaint.setColor(color);
        canvas.drawCircle( px, py, radius*scale, circlePaint);
    }



    /**
     * limits decides whether the endpoints widen the bounds; the grid passes false except for the
     * i == 20 ticks.
     */
    public final void drawSegment(Canvas canvas, float x1, float y1, float x2, float y2, int color, boolean limits) {

        if (Float.isNaN(x1) || Float.isNaN(y1) || Float.isNaN(x2) || Float.isNaN(y2)) return;

        if (limits) {
            // either point may lie outside the current limits, so both are compared:
            if (x1 > maxX) maxX = x1;
            if (y1 > maxY) maxY = y1;
            if (x1 < minX) minX = x1;
            if (y1 < minY) minY = y1;

            if (x2 > maxX) maxX = x2;
            if (y2 > maxY) maxY = y2;
            if (x2 < minX) minX = x2;
            if (y2 < minY) minY = y2;
        }

        linePaint.setColor(color);
        canvas.drawLine(originX+x1*scale, originY-y1*scale, originX+x2*scale, originY-y2*scale, linePaint);

    }

    /**
     * The square has side 2 × markerSize in pixels and does not grow with scale; it always widens
     * the bounds.
     */
    public final void drawSquare(Canvas canvas, float x, float y, int color) {

        if (Float.isNaN(x) || Float.isNaN(y)) return;

        if (x>maxX) maxX=x; if (y>maxY) maxY=y;
        if (x<minX) minX=x; if (y<minY) minY=y;

        Paint p = new Paint();
        p.setAntiAlias(false);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);

        float px = originX+(x*scale);
        float py = originY-(y*scale);

        // markerSize is a pixel half-width, e.g. 7 px for a 1000 px wide view.
        canvas.drawRect(px-markerSize,py-markerSize, px+markerSize, py+markerSize, p);
    }

    /**
     * Draws a line from the origin to (x, y) with a filled square at its tip, so a zero vector
     * shows as a lone square at the centre.
     */
    public final void drawVector(Canvas canvas, float x, float y, int color, boolean limits) {

        if (Float.isNaN(x) || Float.isNaN(y)) return;

        if (limits) {
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (x < minX) minX = x;
            if (y < minY) minY = y;
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStrokeWidth(strokeWidth);

        float px = originX + x*scale;
        float py = originY - y*scale;

        canvas.drawLine(originX, originY, px, py, p);
        canvas.drawRect(px-markerSize, py-markerSize, px+markerSize, py+markerSize, p);
    }



    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        height = h;
        width = w;

        // Every size follows the width, so the plot keeps its proportions: at width 1000, scale is
        // 20 px per unit, the text is 50 px high at (30, 65), lineWidth 1.5 and strokeWidth 3.
        scale = width*0.02f;
        textSize = width*0.05f;
        textX = width*0.03f;
        textY = textSize*1.3f;

        // The origin is the view centre; at 20 px per unit the ±27.78 unit axes reach about 556 px
        // from it and may run past narrow edges.
        originX = width*0.5f;
        originY = height*0.5f;
        markerSize = width*0.007f;
        lineWidth = width*0.0015f;
        strokeWidth = width*0.003f;
        // Stroke widths are floored at 1 px so narrow views still draw visible lines.
        if (lineWidth<1) lineWidth=1;
        if (strokeWidth<1) strokeWidth=1;


        // Paint styles are set only here, so the paints keep their defaults until the first size
        // change.
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setColor(0xffbbbbbb);
        gridPaint.setStrokeCap(Paint.Cap.BUTT);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(lineWidth);

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(strokeWidth);

        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setStrokeCap(Paint.Cap.BUTT);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(strokeWidth);

        textPaint.setColor(0xffbbbbbb);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        // Requests a redraw so the new geometry takes effect.
        this.invalidate();
    }

    
}
