/*
 * Draws a compass tape that scrolls with the heading from unitModel, plus a needle for the flight
 * path. onSizeChanged() computes the geometry and paints and draws fixed triangle markers into the
 * bitmap, and onDraw() draws that bitmap and then walks cursorX left to right across tick slots.
 * drawTick, drawShortTick and drawLabel share cursorX and drawCanvas, and each moves one
 * tickSpacing, so the order of calls fixes the layout.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import c.b.a.ui.BorderView;
import app.geometry.AngleMath;

/**
 * A moving compass tape with a marker for the flight path.
 */

public class Track extends BorderView {
  /**
   * Starts and ends past N on both sides, so the tape stays filled around north.
   */
  public static final String[] COMPASS_LABELS = new String[] {
    "NW", "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N", "NE"
  };
  public final Paint fillPaint        = new Paint();
  public final Paint tickPaint        = new Paint();
  public final Paint headingPaint         = new Paint();
  public final Paint labelPaint       = new Paint();
  public final Paint needlePaint      = new Paint();
  public final Paint needleStrokePaint = new Paint();

  public float       labelTextSize;
  public float       tickStrokeWidth;
  public float       labelY;
  public float       headingTextSize;
  public float       labelBaseline;
  public float       centerY;
  public float       centerX;
  public float       shortTickHalf;
  public float       tickHalf;
  public float arcCenterY;
  public float arcRadius;
  public float markerSize;
  public float cursorX;
  public float tickSpan;
  public float tickSpacing;
  public float tickY;
  public Bitmap      bitmap           = null;
  public Canvas      drawCanvas;

  /**
   * @param context
   *          the View context
   * @param attrs
   *          layout attributes from the XML declaration
   */
  public Track(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Draws text with headingPaint at labelY; an empty string just advances one slot.
   */
  public final void drawLabel(String s) {
    drawCanvas.drawText(s, cursorX, labelY, headingPaint);
    cursorX += tickSpacing;
  }
  
  public final void drawTick() {
    // Draws a small square 2*tickHalf wide, only when it fits fully inside the view width.
    if (cursorX <= width - tickHalf && cursorX >= tickHalf) {
      drawCanvas.drawRect(cursorX - tickHalf, tickY - tickHalf, cursorX + tickHalf,
          tickY + tickHalf, tickPaint);
    }
    cursorX += tickSpacing;
  }

  public final void drawShortTick() {
    // Same width as drawTick but 2*shortTickHalf tall, which is much taller.
    if (cursorX <= width - tickHalf && cursorX >= tickHalf) {
      drawCanvas.drawRect(cursorX - tickHalf, tickY - shortTickHalf, cursorX + tickHalf,
          tickY + shortTickHalf, tickPaint);
    }
    cursorX += tickSpacing;
  }

  /**
   * Render the track.
   *
   * @param   c   the Canvas on which to draw
   */
  @Override public void onDraw(final Canvas c)
  {
    drawCanvas = c;
    c.drawBitmap(bitmap, 0.0f, 0.0f, null);

    float heading = (null == unitModel) ? Float.NaN : unitModel.course;
    float flightPath = (null == unitModel) ? Float.NaN : unitModel.avgZ;

    // With no heading, 10 groups of three slots fill all 30 slots from x=0, with no labels.
    if (Float.isNaN(heading)) {
      cursorX = 0;
      for(int i = 0 ; i < 10 ; ++i) {
        drawShortTick();
        drawTick();
        drawTick();
      }
      return;
    }

    // Each label group uses 9 slots for 45 degrees, so one slot is 5 degrees (hence 0.2). At
    // heading 0 the N label lands at 2+9+4 = 15 slots, which is centerX; at heading 90 E lands at
    // 33-18 = 15.
    cursorX = tickSpan - tickSpacing * heading * 0.2f;

    for (String s : COMPASS_LABELS) {
      drawTick();
      drawShortTick();
      drawTick();
      drawLabel("");
      if (s.length() > 1) {
        // Two-letter labels use the smaller labelPaint at labelBaseline and are placed in the slot
        // directly.
        drawCanvas.drawText(s, cursorX, labelBaseline, labelPaint);
        cursorX += tickSpacing;
      } else
        drawLabel(s);
      drawLabel("");
      drawTick();
      drawShortTick();
      drawTick();
    }

    if (!Float.isNaN(flightPath)) {
      float theta = AngleMath.angleDiff(flightPath, heading);
      // The needle is offset from the center at the same 5-degree-per-slot scale, then filled and
      // outlined.
      float mx = tickSpacing * theta * 0.2f + centerX;
      c.drawPath(AngleMath.needle(mx, arcCenterY, arcRadius, arcRadius), needlePaint);
      c.drawPath(AngleMath.needle(mx, arcCenterY, arcRadius, arcRadius), needleStrokePaint);
    }
  }

  /**
   * Prepare the track graphics before starting to draw.
   */
  @Override public void onSizeChanged(final int width, final int height, final int oldwidth, final int oldheight)
  {
    this.width  = width;
    this.height = height;
    centerX     = 0 + 0.5f * width;
    centerY     = 0 + 0.5f * height;
    arcCenterY   = 0 + 0.11f * height;
    arcRadius   = 0.12f * height;
    tickStrokeWidth = 0.02f * height;
    markerSize      = 0.18f * height;
    labelTextSize   = 0.4f * height;
    labelBaseline   = 0.15f * height + centerY;
    headingTextSize = 0.55f * height;
    labelY          = 0.21f * height + centerY;
    tickY           = 0 + 0.5f * height;
    shortTickHalf   = height * 0.14f;
    tickHalf        = height * 0.027f;
    // 30 slots of tickSpacing span the width; tickSpan starts the tape two slots in.
    tickSpacing     = width / 30.0f;
    tickSpan        = tickSpacing + tickSpacing;

    headingPaint.setTextSize(headingTextSize);
    labelPaint.setTextSize(labelTextSize);
    labelPaint.setTextScaleX(0.85f);
    headingPaint.setTextScaleX(1.1f);

    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(borderColor);
    fillPaint.setAntiAlias(true);

    tickPaint.setColor(0xffffffff);
    tickPaint.setStyle(Paint.Style.FILL);
    tickPaint.setAntiAlias(true);

    headingPaint.setTextAlign(Paint.Align.CENTER);
    headingPaint.setFakeBoldText(true);
    headingPaint.setStyle(Paint.Style.FILL);
    headingPaint.setColor(0xffffffff);
    headingPaint.setAntiAlias(true);

    labelPaint.setTextAlign(Paint.Align.CENTER);
    labelPaint.setFakeBoldText(true);
    labelPaint.setStyle(Paint.Style.FILL);
    labelPaint.setColor(0xffffffff);
    labelPaint.setAntiAlias(true);

    needlePaint.setStyle(Paint.Style.FILL);
    needlePaint.setColor(0xffffffff);
    needlePaint.setAntiAlias(true);

    needleStrokePaint.setStyle(Paint.Style.STROKE);
    needleStrokePaint.setStrokeCap(Paint.Cap.ROUND);
    needleStrokePaint.setStrokeWidth(tickStrokeWidth);
    needleStrokePaint.setAntiAlias(true);

    // The triangles are drawn once per size change into the bitmap, so onDraw only has to draw the
    // bitmap.
    bitmap = getBitmap("track");
    Canvas c = new Canvas(bitmap);

    // Triangle on the bottom edge, pointing up
    Path bottomMarker = new Path();
    bottomMarker.setFillType(Path.FillType.EVEN_ODD);
    bottomMarker.moveTo(0.0f, 0.0f);
    bottomMarker.lineTo(-markerSize, markerSize);
    bottomMarker.lineTo(markerSize, markerSize);
    bottomMarker.lineTo(0.0f, 0.0f);
    bottomMarker.close();
    // The base lies on the bottom edge and the apex is markerSize above it; the top triangle
    // mirrors this from y=0.
    bottomMarker.offset(centerX, height - markerSize);
    c.drawPath(bottomMarker, fillPaint);

    // Triangle on the top edge, pointing down
    Path topMarker = new Path();
    topMarker.setFillType(Path.FillType.EVEN_ODD);
    topMarker.moveTo(0.0f, 0.0f);
    topMarker.lineTo(-markerSize, -markerSize);
    topMarker.lineTo(markerSize, -markerSize);
    topMarker.lineTo(0.0f, 0.0f);
    topMarker.close();
    topMarker.offset(centerX, 0 + markerSize);
    c.drawPath(topMarker, fillPaint);
  
    invalidate();
  }
}
