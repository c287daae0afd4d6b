package com.rennevik.totalvario.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speed bar graph.
 */

public class SpeedBar extends View {
  public final   Paint framePaint;
  public final   Paint barPaint;

  public int     width;
  public int     height;
  public float   strokeWidth;

  public float   leftMargin;
  public float   topMargin;
  public float   plotWidth;
  public float   plotHeight;
  
  public float   value;
  public float   maxValue;
  public int     barColor;

  /**
   * @param context
   *          the View context
   * @param attrs
   *          layout attributes from the XML declaration
   */
  public SpeedBar(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    this.width  = 0;
    this.height = 0;
    plotWidth   = 1.0f;
    plotHeight = 1.0f;

    barPaint   = new Paint();
    framePaint = new Paint();
    strokeWidth = 2;
  }
  /**
   * Establish the new value to be plotted.
   * @param newValue     the new bar value
   */
  public void setBarValue(final float newValue, final float newMax, final int newColor) {
    value    = newValue;
    maxValue = newMax;
    barColor = newColor;
    invalidate();
  }
  /**
   * Render the speed bar
   *
   * @param   c   the Canvas on which to draw
   */
  @Override public void onDraw(final Canvas c)
  {
    c.clipRect(leftMargin, topMargin, width-leftMargin, height-topMargin);
    c.drawColor(0xff000000, PorterDuff.Mode.SRC);
    // The full bar width stands for 113% of maxValue. value is clamped to 0..max, and the clamped
    // value is stored back. Example: maxValue 100 makes the full width 113, so value 50 fills
    // about 44%.
    float max = maxValue * 1.13f;
    if(value > max)
      value = max;
    else if(value < 0)
      value = 0;

    barPaint.setColor(barColor);
    // The extra pixel keeps a 1 px bar visible at value 0.
    c.drawRect(leftMargin, topMargin,
            value / max * plotWidth + (1 + leftMargin), topMargin + plotHeight,
            barPaint);
  }
  /**
   * Prepare sizes and paints before starting to draw.
   */
  @Override public void onSizeChanged(final int xpixels, final int ypixels, final int oldwidth, final int oldheight)
  {
    // Non-positive sizes keep the previous width or height.
    if(ypixels > 0)
      height = ypixels;
    if(xpixels > 0)
      width = xpixels;
    leftMargin  = width * 0.01f;
    topMargin   = height * 0.2f;
    plotWidth   = width - 2 * leftMargin;
    plotHeight  = height - 2 * topMargin;
    strokeWidth = (int) (width * 0.005f);
    if(strokeWidth < 1)
      strokeWidth = 1;
    framePaint.setColor(0xff999999);
    framePaint.setStyle(Paint.Style.STROKE);
    framePaint.setStrokeWidth(2);
    framePaint.setAntiAlias(false);

    barPaint.setColor(0xff999999);
    barPaint.setStrokeWidth(strokeWidth);
    barPaint.setAntiAlias(true);

    invalidate();
  }
}
