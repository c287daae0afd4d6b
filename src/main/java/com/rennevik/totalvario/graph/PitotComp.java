/*
 * Plots a pressure curve against temperature, taken from a PitotCompensation data set minus a
 * configured pressure offset, in a custom View with crossing axes through the center temperature
 * and zero pressure. configure() stores the data and display options, setMarker() places a square
 * marker, and onSizeChanged() derives margins, plot box and paint settings from the view size.
 * Each onDraw() recomputes the axis ranges, writes xScale/xOffset/yScale/yOffset, and then draws
 * axes, end labels, marker, curve and optional limit and warning lines. drawSegment and the tick
 * helpers read those scale fields, so they are only meaningful when called from onDraw after the
 * fields are set.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.ballistics.PitotCompensation;

import java.util.Locale;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Pitot compensation view. Temperature is displayed in degrees C on the
 * X axis and pressure in Pascals on the Y axis.
 */

public class PitotComp extends View {
  public final Paint gridPaint      = new Paint();
  public final Paint linePaint      = new Paint();
  public final Paint markerPaint    = new Paint();
  public final Paint textPaint      = new Paint();
  public final Paint limitPaint     = new Paint();
  public final Paint warningPaint   = new Paint();

  public float viewWidth;
  public float viewHeight;
  public float textSize;
  public float strokeWidth;
  public float textGap;
  public float plotLeft   = 0.0f;
  public float plotRight  = 0.0f;
  public float plotBottom = 0.0f;
  public float plotTop    = 0.0f;
  public float leftMargin;
  public float topMargin;
  public float rightEdge;
  public float bottomEdge;

  public float  xOffset        = 0.0f;
  public float  xScale         = 0.0f;
  public float  yOffset        = 0.0f;
  public float  yScale         = 0.0f;

  public PitotCompensation data;
  public boolean           showMarkers;
  public float             centerValue;
  public float             pressureOffset;
  public int               lineColor;
  public float markerX;
  public float markerY;
  public float markerRadius;
  public int   markerColor;

  /**
   * @param context
   *          the View context
   * @param attrs
   *          layout attributes from the XML declaration
   */
  public PitotComp(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Maps two data-space points to pixels with the current scales and joins them. A NaN in any
   * coordinate skips the segment, so the curve breaks instead of being drawn to an undefined
   * point.
   */
  public final void drawSegment(final Canvas c, final float x1, final float y1,
                           final float x2, final float y2, final Paint p) {
    if(Float.isNaN(x1) || Float.isNaN(y1) || Float.isNaN(x2) || Float.isNaN(y2))
      return;
    c.drawLine(x1 * xScale + xOffset, y1 * yScale + yOffset,
               x2 * xScale + xOffset, y2 * yScale + yOffset,
               p);
  }
  /**
   * Draws a grid-colored vertical tick 2*textGap long, centred on the mapped data point.
   */
  public final void drawVerticalTick(
          final Canvas c, final float dValue, final float dPressure) {
    float xdp = dValue     * xScale + xOffset;
    float ydp = dPressure  * yScale + yOffset;
    c.drawLine(xdp, ydp-textGap, xdp, ydp+textGap, gridPaint);
  }
  public final void drawHorizontalTick(
          final Canvas c, final float dValue, final float dPressure) {
    float xdp = dValue     * xScale + xOffset;
    float ydp = dPressure  * yScale + yOffset;
    c.drawLine(xdp-textGap, ydp, xdp+textGap, ydp, gridPaint);
  }
  /**
   * Render the correction display.
   *
   * @param   c   the Canvas on which to draw
   */
  @Override public void onDraw(final Canvas c)
  {
    // Clips to the view inset by the margins on every side, then clears that area to opaque black
    // with SRC mode.
    c.clipRect(leftMargin, topMargin, viewWidth-leftMargin, viewHeight-topMargin);
    c.drawColor(0xff000000, PorterDuff.Mode.SRC);
    if(data == null)
      return;
    
    if(Float.isNaN(centerValue))
      centerValue = 20;
    float minValue = data.getMinX();
    if(Float.isNaN(minValue))
      minValue = centerValue;
    // The x range reaches at least 2 degrees past the data and at least 5 on each side of the
    // center. Example: center 20 with data 12..25 gives min(10, 15) = 10 and max(27, 25) = 27.
    minValue = min(minValue-2, centerValue-5);
    float maxValue = data.getMaxX();
    if(Float.isNaN(maxValue))
      maxValue = centerValue;
    maxValue = max(maxValue+2, centerValue+5);
    while(maxValue-minValue < 10) {
      ++maxValue;
      --minValue;
    }
    
    // xOffset places minValue at plotLeft. Example: plotLeft 20, plotRight 420 and range 10..30
    // give xScale 20 and xOffset -180, so 10 maps to 20 and 30 maps to 420.
    xScale  = (plotRight - plotLeft) / (maxValue - minValue);
    xOffset = plotLeft - xScale * minValue;
    
    float minData = 0.0f;
    float maxData = 0.0f;
    
    // Both values are read under the lock on data, so the pair matches any update made under that
    // same lock.
    synchronized(data) {
      minData = data.minY;
      maxData = data.maxY;
    }
    
    minData -= pressureOffset;
    maxData -= pressureOffset;
    
    if(Float.isNaN(minData))
      minData = 0.0f;

    if(Float.isNaN(maxData))
      maxData = 0.0f;
    
    // The y range is padded by 2 Pa, reaches at least 10 Pa each way, and is then made symmetric
    // about zero. Example: data -3..14 gives 16 and -10, and then -16..16.
    maxData = max(maxData    + 2, 10);
    minData = min(minData    - 2, -10);
    maxData = max(abs(maxData),    abs(minData));
    minData = -maxData;
    
    while(maxData-minData < 12) {
      ++maxData;
      --minData;
    }
    
    // plotTop lies above plotBottom, so yScale is negative and higher pressures are drawn higher;
    // yOffset puts minData on plotBottom.
    yScale  = (plotTop - plotBottom) / (maxData - minData);
    yOffset = plotBottom - yScale * minData;
    
    // Vertical line through center value
    float xcp = xOffset + xScale * centerValue;
    // This line spans the view height inside the top margins, not just the plot box.
    c.drawLine(xcp, bottomEdge-topMargin, xcp, 0+topMargin, gridPaint);
    
    // Horizontal line, y==0
    float ycp = yOffset + yScale * 0;
    c.drawLine(0+leftMargin, ycp, rightEdge-leftMargin, ycp, gridPaint);
    
    // High temp end of x axis
    textPaint.setTypeface(Typeface.SANS_SERIF);
    textPaint.setTextSize(textSize);
    textPaint.setColor(0xff999999);
    textPaint.setTextAlign(Paint.Align.RIGHT);
    // The temperature labels sit just below the zero-pressure line, at the right and left edges.
    // Each tick is placed one degree inside its end of the range.
    c.drawText(String.format(Locale.US, "%.0f \u00b0C", maxValue),
               rightEdge-leftMargin, ycp + textSize + textGap + textGap, textPaint);
    drawVerticalTick(c, maxValue - 1, 0);
    
    // Low temp end of x axis
    textPaint.setTextAlign(Paint.Align.LEFT);
    c.drawText(String.format(Locale.US, "%.0f \u00b0C", minValue), 0+leftMargin, ycp + textSize + textGap + textGap, textPaint);
    drawVerticalTick(c, minValue + 1, 0);
    
    // Up end of Y axis
    textPaint.setTextAlign(Paint.Align.LEFT);
    // The pressure labels sit just right of the center line, near the top and bottom. Each tick is
    // placed 1 Pa inside its end of the range.
    c.drawText(String.format(Locale.US, "%.0f Pa", maxData),
               0+xcp + textGap+textGap+textGap, 0+textSize+topMargin+topMargin, textPaint);
    drawHorizontalTick(c, centerValue, maxData-1);
    
    // Down end of Y axis
    textPaint.setTextAlign(Paint.Align.LEFT);
    c.drawText(String.format(Locale.US, "%.0f Pa", minData) , 
               xcp + textGap + textGap + textGap, bottomEdge-topMargin-topMargin-topMargin, textPaint);
    drawHorizontalTick(c, centerValue, minData+1);
    
    // The marker is given in data units and is drawn as a filled square with a half-side of
    // markerRadius. It is skipped if either coordinate is NaN.
    if(!Float.isNaN(markerX) && !Float.isNaN(markerY)) {
      float xdp = xOffset + markerX * xScale;
      float ydp = yOffset + markerY * yScale;
      markerPaint.setColor(markerColor);
      c.drawRect(xdp-markerRadius, ydp-markerRadius,
                 xdp+markerRadius, ydp+markerRadius, markerPaint);
    }

    linePaint.setColor(lineColor);
    float xDatap = data.getMinX();
    float yDatap = data.valueAt(xDatap) - pressureOffset;
    // The curve is sampled every 0.1 degree from 0.5 below the data minimum to 0.5 above the
    // maximum. If either bound is NaN, the loop test is false and no curve is drawn. maxPa and
    // minPa record the sampled extremes that the warning lines use.
    float lastX = xDatap - 0.5f;
    float lastY = yDatap;
    float maxPa = yDatap;
    float minPa = yDatap;
    float endX = data.getMaxX() + 0.5f;
    for(xDatap = lastX ; xDatap <= endX ; xDatap += 0.1f) {
      yDatap = data.valueAt(xDatap) - pressureOffset;
      drawSegment(c, lastX, lastY, xDatap, yDatap, linePaint);
      lastX = xDatap;
      lastY = yDatap;
      if(yDatap > maxPa)
        maxPa = yDatap;
      if(yDatap < minPa)
        minPa = yDatap;
    }
    
    if(showMarkers) {
      
      float minEnv;
      float maxEnv;
      synchronized(data) {
        minEnv = data.minY - pressureOffset;
        maxEnv = data.maxY - pressureOffset;
      }
      
      // Short grey lines mark the envelope limits at the center temperature when they are more
      // than 8 Pa apart. Their half-width is 2% of the x range, so a 10..30 range gives 0.4
      // degree.
      if(abs(maxEnv-minEnv) > 8) {
        
        float halfX = abs(maxValue-minValue) * 0.02f;
        float right = centerValue+halfX;
        float left  = centerValue-halfX;
        drawSegment(c, left, maxEnv, right, maxEnv, limitPaint);
        drawSegment(c, left, minEnv, right, minEnv, limitPaint);
      }
      
      // Warning lines span the data's temperature range, inset by 0.5 degree at each end, at the
      // sampled extremes padded by 0.25 Pa. They turn yellow above a 6 Pa spread. Example:
      // extremes 4 and -2 become 4.25 and -2.25, a 6.5 Pa spread.
      if(abs(maxPa - minPa) > 1) {
        maxPa += 0.25f;
        minPa -= 0.25f;
        float loV = data.getMinX();
        float hiV = data.getMaxX();
        if(abs(hiV - loV) > 2) {
          float oX1 = loV + 0.5f;
          float oX2 = hiV - 0.5f;
          warningPaint.setColor(abs(maxPa-minPa) > 6 ? 0xffffcc00 : 0xff999999);

          drawSegment(c, oX1, maxPa, oX2, maxPa, warningPaint);
          drawSegment(c, oX1, minPa, oX2, minPa, warningPaint);
        }
      }
    }
  }
  /**
   * Set the display data.
   */
  public void configure(final PitotCompensation data, final float centerTemp, final float pressureOffset, final int lineColor, final boolean showMarkers) {
    // A NaN centerTemp is replaced by 20 at draw time.
    this.data           = data;
    this.centerValue    = centerTemp;
    this.pressureOffset = pressureOffset;
    this.lineColor      = lineColor;
    this.showMarkers    = showMarkers;
    invalidate();
  }
  /**
   * Set the position and color of the marker.
   */
  public void setMarker(final float x, final float y, final int markerColor) {
    // Only stores the values, which take effect on the next onDraw.
    markerX     = x;
    markerY     = y;
    this.markerColor = markerColor;
  }
  /**
   * Called when the View changes size. Set up sizes and paints.
   */
  @Override public void onSizeChanged(final int width, final int height, final int oldwidth, final int oldheight)
  {
    // Every size scales with the view. Example W=400, H=200: textSize 12, strokeWidth 1.6, textGap
    // 5 (raised from 4.8), leftMargin 6, and a plot box from 12 to 387 across and from 12 to 187
    // down. Both vertical plot edges are also inset by leftMargin.
    viewHeight = height;
    viewWidth  = width;
    final float W = width;
    final float H = height;
    textSize    = H * 0.06f;
    strokeWidth = W * 0.004f;
    if(strokeWidth < 1)
      strokeWidth = 1;
    textGap     = W * 0.012f;
    if(textGap < 5)
      textGap = 5;
    
    leftMargin   = W*0.015f;
    topMargin    = H*0.015f;
    rightEdge    = W-1;
    bottomEdge   = H-1;
    plotLeft     = W * 0 + leftMargin*2;
    plotRight    = rightEdge  - leftMargin*2;
    plotTop      = W * 0 + leftMargin*2;
    plotBottom   = bottomEdge - leftMargin*2;

    markerRadius = strokeWidth*1.5f;
    gridPaint.setColor(0xff777777);
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setAntiAlias(true);
    gridPaint.setStrokeWidth(strokeWidth);
    
    markerPaint.setColor(0xffffcc00);
    markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    markerPaint.setAntiAlias(true);
    
    linePaint.setColor(0xff999999);
    linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    linePaint.setAntiAlias(true);
    linePaint.setStrokeWidth(strokeWidth);
    
    warningPaint.setColor(0xff999999);
    warningPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    warningPaint.setAntiAlias(true);
    warningPaint.setStrokeWidth(strokeWidth);
    
    limitPaint.setColor(0xff555555);
    limitPaint.setStyle(Paint.Style.STROKE);
    limitPaint.setAntiAlias(true);
    limitPaint.setStrokeWidth(strokeWidth);
    
    invalidate();
  }
}
