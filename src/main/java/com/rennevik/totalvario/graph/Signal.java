/*
 * Draws an array of 16-bit samples as a waveform of vertical lines from a horizontal baseline.
 * setWaveform() stores the samples and their color, and onSizeChanged() sets the margins, baseline
 * and amplitude scale. onDraw() picks one sample for each pixel column and scales it by the peak
 * magnitude, which has a floor of 5000.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

public class Signal extends View {
  public final   Paint gridPaint;

  public int     width;
  public int     height;
  public float   strokeWidth;

  public float   leftMargin;
  public float   topMargin;
  public float   plotWidth;
  public float   baseline;
  public float   amplitudeScale;
  
  public int     waveColor;
  public final Paint wavePaint = new Paint();
  public short[] samples;

  public Signal(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.width = 0;
    this.height = 0;

    gridPaint = new Paint();
    
    // With width and height still zero, all these values come out as zero; the real geometry is
    // set in onSizeChanged.
    leftMargin     = width * 0.02f;
    topMargin      = height * 0.1f;
    plotWidth      = (width) - 2 * leftMargin;
    baseline       = height * 0.5f;
    amplitudeScale = baseline - topMargin;
    strokeWidth    = 2;
  }
  /**
   * Establish the new samples to be drawn.
   * @param color   color to draw the curve
   * @param s       list of samples
   */
  public void setWaveform(final int color, short[] s) {
    waveColor = color;
    samples   = s;
    invalidate();
  }
  /**
   * Render the waveform.
   *
   * @param   c   the Canvas on which to draw
   */
  @Override public void onDraw(final Canvas c)
  {
    c.clipRect(leftMargin, topMargin, width-leftMargin, height-topMargin);
    c.drawColor(0xff000000, PorterDuff.Mode.SRC);
    
    wavePaint.setColor(0xffffffff);
    // The baseline is drawn before the null check, so a view with no samples still shows the axis.
    c.drawLine(leftMargin, baseline, leftMargin+plotWidth, baseline, wavePaint);
    
    if(samples == null)
      return;
    int count = samples.length;
    // Finds the largest sample magnitude, starting from 1. A short of -32768 becomes 32768, which
    // fits in the int.
    int maxSample = 1;
    for(short s : samples) {
      if(s > maxSample)
        maxSample = s;
      else if(s < -maxSample)
        maxSample = -s;
    }
    wavePaint.setColor(waveColor);
    // The floor keeps quiet signals from being stretched to full height. Example: a peak of 2000
    // is raised to 5000, so with amplitudeScale 80 a sample of 2000 draws 32 px.
    if(maxSample < 5000)
      maxSample = 5000;
    for(int ndx = 0 ; ndx < plotWidth ; ++ndx) {
      // The index count*ndx/plotWidth is truncated and stays below count because ndx < plotWidth.
      // Positive samples extend below the baseline because canvas y grows downward.
      float curve = samples[(int) (count * ndx / plotWidth)];
      float scaledCurve = curve * amplitudeScale / maxSample;
      c.drawLine(leftMargin+ndx, baseline,
                 leftMargin+ndx, baseline+scaledCurve, wavePaint);
    }
  }
  /**
   * Prepare sizes and paints before starting to draw.
   */
  @Override public void onSizeChanged(final int width, final int height, final int oldwidth, final int oldheight)
  {
    // Static parameters
    gridPaint.setColor(0xff999999);
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeWidth(2);
    gridPaint.setAntiAlias(false);

    wavePaint.setColor(0xff999999);
    wavePaint.setAntiAlias(true);

    this.height    = height;
    this.width     = width;
    leftMargin     = width * 0.02f;
    topMargin      = height * 0.1f;
    plotWidth      = (width) - 2 * leftMargin;
    baseline       = height * 0.5f;
    amplitudeScale = baseline - topMargin;
    // The stroke width is truncated to whole pixels, with a minimum of 1.
    strokeWidth    = (int) (width * 0.005f);
    if(strokeWidth < 1)
      strokeWidth = 1;
    
    wavePaint.setStrokeWidth(strokeWidth);
    invalidate();
  }
}
