/*
 * Draws a vertical variometer gauge: a thick zero line in the middle, four ticks and four
 * sub-ticks on each side, plus a filled bar, a sliding marker and an arrow, all placed from the
 * vertical centre. onSizeChanged works out every position as a fraction of the view size, sets up
 * the paints and pre-renders two scale bitmaps: a low-range one with single ticks and a high-range
 * one with double ticks. onSizeChanged must run before onDraw, which draws one of those bitmaps
 * each frame. onDraw reads unitModel and converts three climb readings into the selected unit. It
 * then switches between a mid and a high full-scale range with hysteresis, keeping mCurrentRange
 * and mLastSwitchTime across frames, and places the bar, marker and arrow as fractions of that
 * range.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.geometry.AngleMath;
import app.ballistics.FlightSample;
import app.math.UnitTables;
import c.b.a.ui.BorderView;

public class Vario extends BorderView {


  public Vario(Context aContext, AttributeSet aAttrs)
  {
    super(aContext, aAttrs);
  }


  //=========================================================================
  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh)
  {
	// non-drawing values based on size of widget
    width = w; height = h;
    float unit, center;

    // The text unit is bounded by both dimensions so labels fit tall or wide views; for a 100 by
    // 400 view, min(0.055*400, 0.55*100) = min(22, 55) gives 22.
    unit = Math.min (0.055f*height, 0.55f*width);
    mUnitSize = unit;

    mTickHalfThickness = 0.0025f * height;    
    // High-range double ticks sit 1.5 half-thicknesses either side of the tick position, so the
    // two bars, each two half-thicknesses tall, leave a gap of one half-thickness. The zero line
    // reuses this value as its half thickness, making it 1.5 times as thick as a tick.
    mTickOffsetHi = 3.0f*mTickHalfThickness/2;
    mCenterLineHalfThickness = mTickOffsetHi;

    // position horizontal bars and ticks to the right of label
    mCenterLineLeft = 0.60f*width;
    mCenterLineRight = width;
    
    mTickLeft = 0.70f*width;
    mTickRight = width;
    
    mSubTickLeft = 0.80f*width; 
    mSubTickRight = width;
    
    // The bar and the marker share the strip from 0.88 of the width to the right edge. The zero
    // line, ticks and sub-ticks start at 0.60, 0.70 and 0.80, so the marks step down in length.
    mBarLeft = center = 0.88f*width;
    mBarRight = width;
    
    mMarkerLeft = center;
    mMarkerRight = width;
    mMarkerHalfHeight = 0.15f * width;
    
    // The scale is symmetric about the middle: mScaleSpan runs from the centre to the bottom tick,
    // and the same distance above is the top tick, so a normalised value of 1 maps to mCenterY -
    // mScaleSpan. For a height of 400 this gives centre 200, bottom 384 and span 184.
    mScaleBottom = 0.960f*height;
    mCenterY = 0.5f*height;
    mScaleSpan = mScaleBottom - mCenterY;

    mStrokeWidth = 0.06f*width;
    
    // size of the horizontal arrow
    mArrowSize = 0.37f * width;

    // x position of the arrow
    mArrowX = 0.65f*width;

    // position text to the left middle
    mLargeTextSize = 1.08f * unit;
    mMediumTextSize = 0.90f * unit;
    mLabelX = 0.30f*width;
    // Moves the baseline down by 0.36 of the text size so the centre-aligned labels sit roughly
    // level with their tick instead of wholly above it.
    mLabelY = mCenterY + 0.36f*mLargeTextSize;
    
    mMarkerPaint.setStyle(Paint.Style.FILL);
    mMarkerPaint.setColor(0xffffff60);
    mMarkerPaint.setAntiAlias(true);

    mScalePaint.setStyle(Paint.Style.FILL);
    mScalePaint.setColor(0xffffffff);
    mScalePaint.setAntiAlias(true);

    mArrowPaint.setStyle(Paint.Style.FILL);
    mArrowPaint.setAntiAlias(true);

    mArrowStrokePaint.setStyle(Paint.Style.STROKE);
    mArrowStrokePaint.setStrokeCap(Paint.Cap.ROUND);
    mArrowStrokePaint.setStrokeWidth(mStrokeWidth);
    mArrowStrokePaint.setAntiAlias(true);


    mTextPaint.setTypeface(Typeface.MONOSPACE);
    mTextPaint.setStyle(Paint.Style.FILL);
    mTextPaint.setColor(0xffffffff);
    mTextPaint.setTextAlign(Paint.Align.CENTER);
    mTextPaint.setFakeBoldText(true);
    mTextPaint.setAntiAlias(true);

    // The paint is left at the large size so the "0" label baked into both bitmaps uses it; onDraw
    // changes size and scale again per range.
    mTextPaint.setTextSize(mLargeTextSize);
    mTextPaint.setTextScaleX(1.0f);
    
    float tickPos, subTickPos, mid;
    float upper, lower;
    Canvas bitmapCanvas;

    // Low range scale
    mLowBitmap = getBitmap("varioLo");
    bitmapCanvas = new Canvas(mLowBitmap);
    
    // draw 0 line and label
    bitmapCanvas.drawRect(mCenterLineLeft,
                       mCenterY - mCenterLineHalfThickness,
                       mCenterLineRight,
                       mCenterY + mCenterLineHalfThickness,
                       mScalePaint);
    bitmapCanvas.drawText("0", mLabelX, mLabelY, mTextPaint);

    // draw 4 tick marks
    tickPos = mid = mScaleSpan/4;
    for (int i = 0; i < 4; i++)
    {
      upper = mCenterY - tickPos;    
      lower = mCenterY + tickPos;
      
      bitmapCanvas.drawRect(mTickLeft,
                         upper - mTickHalfThickness,
                         mTickRight,
                         upper + mTickHalfThickness,
                         mScalePaint);
      bitmapCanvas.drawRect(mTickLeft,
                               lower - mTickHalfThickness,
                               mTickRight,
                               lower + mTickHalfThickness,
                               mScalePaint);
      tickPos += mid;
    }

    // draw 4 sub-tick marks
    subTickPos = mid/2;
    for (int i = 0; i < 4; i++)
    {
      upper = mCenterY - subTickPos;
      lower = mCenterY + subTickPos;
      
      bitmapCanvas.drawRect(mSubTickLeft,
                         upper - mTickHalfThickness,
                         mSubTickRight,
                         upper + mTickHalfThickness,
                         mScalePaint);
      bitmapCanvas.drawRect(mSubTickLeft,
                               lower - mTickHalfThickness,
                               mSubTickRight,
                               lower + mTickHalfThickness,
                               mScalePaint);
      subTickPos += mid;
    }


    // High range scale
    mHighBitmap = getBitmap("varioHi");
    bitmapCanvas = new Canvas(mHighBitmap);
    
    // draw 0 line and label
    bitmapCanvas.drawRect(mCenterLineLeft,
                          mCenterY - mCenterLineHalfThickness,
                          mCenterLineRight,
                          mCenterY + mCenterLineHalfThickness,
                          mScalePaint);
    bitmapCanvas.drawText("0", mLabelX, mLabelY, mTextPaint);

    // draw 4 double tick marks
    tickPos = mid = mScaleSpan/4;
    for (int i = 0; i < 4; i++)
    {
      upper = mCenterY - tickPos;    
      lower = mCenterY + tickPos;
      
      bitmapCanvas.drawRect(mTickLeft,
                         upper + mTickOffsetHi - mTickHalfThickness,
                         mTickRight,
                         upper + mTickOffsetHi + mTickHalfThickness,
                         mScalePaint);
      bitmapCanvas.drawRect(mTickLeft,
                            upper - mTickOffsetHi - mTickHalfThickness,
                            mTickRight,
                            upper - mTickOffsetHi + mTickHalfThickness,
                            mScalePaint);
      bitmapCanvas.drawRect(mTickLeft,
                         lower + mTickOffsetHi - mTickHalfThickness,
                         mTickRight,
                         lower + mTickOffsetHi + mTickHalfThickness,
                         mScalePaint);
      bitmapCanvas.drawRect(mTickLeft,
                            lower - mTickOffsetHi - mTickHalfThickness,
                            mTickRight,
                            lower - mTickOffsetHi + mTickHalfThickness,
                            mScalePaint);

      tickPos += mid;
    }

    // draw 4 sub-tick marks
    subTickPos = mid/2;
    for (int i = 0; i < 4; i++)
    {
      upper = mCenterY - subTickPos;
      lower = mCenterY + subTickPos;

      bitmapCanvas.drawRect(mSubTickLeft,
                         upper - mTickHalfThickness,
                         mSubTickRight,
                         upper + mTickHalfThickness,
                         mScalePaint);
      bitmapCanvas.drawRect(mSubTickLeft,
                               lower - mTickHalfThickness,
                               mSubTickRight,
                               lower + mTickHalfThickness,
                               mScalePaint);

      subTickPos += mid;
    }

    // With the switch time at zero, the first quiet high-range frame returns to the mid range once
    // timeMs itself reaches the reset latency.
    mLastSwitchTime = 0;
    
    invalidate();
  }



  /**
   * Label sets for the four tick positions on each side, outermost last. onDraw picks one by unit
   * mode and range: mode 0 uses sets 1 and 2, mode 3 uses sets 3 and 4, and mode 1 uses sets 5 and
   * 6.
   */
  public final static String[] SCALE_LABELS_1 = {"1", "2", "3", "4"};
  public final static String[] SCALE_LABELS_2 = {"2", "4", "6", "8"};
  public final static String[] SCALE_LABELS_3 = {"2", "4", "6", "8"};
  public final static String[] SCALE_LABELS_4 = {"4", "8", "12", "16"};
  public final static String[] SCALE_LABELS_5 = {"2", "4", "6", "8"};
  public final static String[] SCALE_LABELS_6 = {"4", "8", "12", "16"};
  
  public final Paint mTextPaint = new Paint();
  public final Paint mScalePaint = new Paint();
  public final Paint mArrowPaint = new Paint();
  public final Paint mArrowStrokePaint = new Paint();
  public final Paint mMarkerPaint = new Paint();

  public float mTickHalfThickness;
  public float mTickOffsetHi;
  public float mCenterLineHalfThickness;

  public float mTickLeft;
  public float mTickRight;
  public float mSubTickLeft;
  public float mSubTickRight;
  
  public float mCenterLineLeft;
  public float mCenterLineRight;

  public float mBarLeft;
  public float mBarRight;
  
  public float mMarkerLeft;
  public float mMarkerRight;
  public float mMarkerHalfHeight;

  public float mScaleBottom;
  public float mCenterY;
  public float mScaleSpan;
  
  public float mStrokeWidth;

  public float mArrowX;
  public float mArrowSize;

  public float mUnitSize;
  public float mLabelX, mLabelY;
  public float mLargeTextSize, mMediumTextSize;


  /**
   * Time, in unitModel.timeMs units, of the last range change or of the last high-range frame with
   * a reading above lowRange; the drop back to the mid range is timed from it.
   */
  public long mLastSwitchTime;

  /**
   * Full-scale value the indicators are divided by. After the switching step of a supported mode
   * it is that mode's midRange or highRange, and any other value, including the initial 0, is
   * treated as the high range.
   */
  public float mCurrentRange = 0.0f;;

  /**
   * Created in onSizeChanged; onDraw draws them without a null check, so a size change must come
   * before the first draw.
   */
  public Bitmap mLowBitmap = null;
  public Bitmap mHighBitmap = null;


  //=========================================================================
  /**
   * on screen update
   */
  @Override
  public void onDraw(Canvas canvas)
  {
    FlightSample flightModel = unitModel;
    // With no sample, only the blank low-range scale is drawn.
    if (flightModel == null)
    {
      canvas.drawBitmap(mLowBitmap, 0.0f, 0.0f, null);
      return;
    } 

    int mode = flightModel.varioUnit;
    float currentVario = flightModel.averagedVario;
    float instantVario = flightModel.totalEnergyVario;
    float avgAccel     = flightModel.integratedVario;

    // Defaults are lowRange 3, midRange 8 and highRange 16 in display units. Mode 0 narrows them
    // to 3/4/8, mode 1 widens them to 600/800/1600 and mode 3 keeps the defaults. Any other mode
    // returns before anything is drawn, not even the scale bitmap.
    float lowRange = 3, midRange = 8, highRange = 16;
    
    switch (mode)
    {
    case 0: midRange = 4.0f; highRange = 8.0f; break;
    case 1: lowRange = 600.0f; midRange = 800.0f; highRange = 1600.0f; break;
    case 3: highRange = 16.0f; break;

    default: return;
    }

    String[] scaleLabels;
    // Labels and text size follow mCurrentRange as the previous frame left it, before the
    // switching step below updates it. The two-digit sets use the medium size with a 0.9
    // horizontal scale.
    switch (mode)
    {
    case 1: // label scale: low [-8 .. 8], high [-16 .. 16]
      if (mCurrentRange == midRange)
      {
        scaleLabels  = SCALE_LABELS_5;
        mTextPaint.setTextSize(mLargeTextSize);
        mTextPaint.setTextScaleX(1.0f);
      }
      else
      {
        scaleLabels  = SCALE_LABELS_6;
        mTextPaint.setTextSize(mMediumTextSize);
        mTextPaint.setTextScaleX(0.9f);
      }
      break;

    case 0: // label scale: low [-4 .. 4]  high [-8 .. 8]
      
      if (mCurrentRange == midRange)
        scaleLabels  = SCALE_LABELS_1;
      else
        scaleLabels  = SCALE_LABELS_2;

      mTextPaint.setTextSize(mLargeTextSize);
      mTextPaint.setTextScaleX(1.0f);
      break;

    case 3: // label scale: low [-8 .. 8]  high [-16 .. 16]
      
      if (mCurrentRange != midRange)
      {
        scaleLabels  = SCALE_LABELS_4;
        mTextPaint.setTextSize(mMediumTextSize);
        mTextPaint.setTextScaleX(0.9f);
      }
      else
      {
        scaleLabels  = SCALE_LABELS_3;
        mTextPaint.setTextSize(mLargeTextSize);
        mTextPaint.setTextScaleX(1.0f);
      }
      break;

    default:
      return;
    }

    
    // A NaN averagedVario or integratedVario is shown as zero, but a NaN totalEnergyVario stays
    // NaN. Math.abs(NaN) compared with anything is false, so it never triggers a switch, and its
    // marker is skipped.
    float varioVel = 0.0f;
    if (!Float.isNaN(currentVario))
      varioVel = currentVario*UnitTables.speedFromMetersPerSecond[mode];

    float avgVel = 0.0f;
    if (!Float.isNaN(avgAccel))
      avgVel = avgAccel*UnitTables.speedFromMetersPerSecond[mode];
    
    float instantVel = Float.NaN;
    if (!Float.isNaN(instantVario))
      instantVel = instantVario*UnitTables.speedFromMetersPerSecond[mode];

    // see if we need to switch the display range
    final long now;
    // The view moves from mid to high as soon as any reading exceeds midRange, but falls back only
    // after every reading has stayed at or below lowRange for varioScaleResetLatencySec seconds.
    // In mode 0 (3/4/8), a reading of 5 switches to the 8 scale, and any later reading above 3
    // restarts the wait.
    if (mCurrentRange == midRange)
    {
      if ((Math.abs(avgVel)  > midRange) ||
          (Math.abs(varioVel)   > midRange) ||
          (Math.abs(instantVel) > midRange))
      {
        mCurrentRange = highRange;
        // Timing uses the sample's timeMs, so the latency is measured in sample time.
        now = unitModel.timeMs;
        mLastSwitchTime = now;
      }
    }
    else
    {
      mCurrentRange = highRange;
      if ((Math.abs(varioVel)   > lowRange) ||
          (Math.abs(avgVel)  > lowRange) ||
          (Math.abs(instantVel) > lowRange))
      {
        mLastSwitchTime = unitModel.timeMs;
      }
      else if (((now = unitModel.timeMs) - mLastSwitchTime) >= model.varioScaleResetLatencySec * 1000)
      {
        mCurrentRange = midRange;
        mLastSwitchTime = now;
      }
    }

    canvas.drawBitmap((mCurrentRange == midRange) ? mLowBitmap :  mHighBitmap, 0.0f, 0.0f, null);

    // Labels are offset from mLabelY in quarter-span steps so each one lines up with a tick baked
    // into the bitmap.
    float stepSize = mScaleSpan/4;
    float offset = stepSize;
    float upper;
    float lower;
    for (String label : scaleLabels)
    {
      upper = mLabelY - offset;    
      lower = mLabelY + offset;
      
      canvas.drawText(label, mLabelX, upper, mTextPaint);
      canvas.drawText(label, mLabelX, lower, mTextPaint);
      
      offset += stepSize;
    }




    // note that y=0 is the top down in draw coordinates
    
    float average = Float.NaN;
    // Each reading is divided by the range and rounded on its magnitude, so positive and negative
    // values quantise symmetrically in steps of 1/80. In mode 0 mid range 4, a varioVel of 1.3
    // gives 1.3/4 = 0.325, times 80 is 26, times 0.0125 is 0.325 again, and -1.3 gives -0.325. The
    // bar may overshoot the scale to ±1.05.
    if (!Float.isNaN(varioVel))
    {
      average = varioVel/mCurrentRange;
 
      if (average >= 0.0f)
      {
        average = average*80.0f;
        average = (float) Math.round(average);
      }
      else
      {
        average = -average*80.0f;
        average = -(float) Math.round(average);
      }
      average = 0.0125f*average;  // 1/80
      if (average > 1.05f)
        average = 1.05f;
      else if (average < -1.05f)
        average = -1.05f;
    }

    float instant = Float.NaN;
    // The value from avgVel uses finer 1/160 steps and is clamped to the scale ends at ±1.
    if (!Float.isNaN(avgVel))
    {
      instant = avgVel/mCurrentRange;
      
      if (instant >= 0.0f)
      {
        instant = instant*160.0f;
        instant = (float) Math.round(instant);
      }
      else
      {
        instant = -instant*160.0f;
        instant = -(float) Math.round(instant);
      }
      instant = 0.00625f*instant;  // 1/160
      if (instant > 1.0f)
        instant = 1.0f;
      else if (instant < -1.0f)
        instant = -1.0f;
    }

    float marker = Float.NaN;
    // The marker uses 1/80 steps and is clamped to ±1.
    if (!Float.isNaN(instantVel))
    {
      marker = instantVel/mCurrentRange;
      
      if (marker >= 0.0f)
      {
        marker = marker*80.0f;
        marker = (float) Math.round(marker);
      }
      else
      {
        marker = -marker*80.0f;
        marker = -(float) Math.round(marker);
      }
      marker = 0.0125f*marker;  // 1/80
      if (marker > 1.0f)
        marker = 1.0f;
      else if (marker < -1.0f)
        marker = -1.0f;
    }


    
    if (!Float.isNaN(average))
    {
      // y grows downward, so positive values sit above the centre; with span 184, 0.325 puts the
      // bar end at 200 - 59.8 = 140.2. The branch passes the smaller y as the rect's top.
      final float currentY = mCenterY - average*mScaleSpan;

      if (currentY > mCenterY) 
        canvas.drawRect(mBarLeft, mCenterY, mBarRight, currentY, mScalePaint);
      else
        canvas.drawRect(mBarLeft, currentY, mBarRight, mCenterY, mScalePaint);

      
      if (!Float.isNaN(marker))
      {
        final float instantY = mCenterY - marker*mScaleSpan;

        // Marker colour priority: green when nettoVario exceeds indicateClimbExtraLiftMpS,
        // otherwise grey when the whole marker lies below the centre line, otherwise white.
        if (unitModel.nettoVario > model.indicateClimbExtraLiftMpS)
          mMarkerPaint.setColor(0xff88ff11); 
        else if ((instantY - mMarkerHalfHeight) > mCenterY)
          mMarkerPaint.setColor(0xff777777); 
        else
          mMarkerPaint.setColor(0xffffffff); 

        canvas.drawRect(mMarkerLeft, instantY - mMarkerHalfHeight, mMarkerRight, instantY + mMarkerHalfHeight, mMarkerPaint);
      }


      // A clear value-4 bit in flags counts as in flight for this check.
      final boolean mInFlight = (unitModel.flags & 4) == 0 ? true : false;
      if (!Float.isNaN(instant) || mInFlight)
      {
        // Arrow colour follows the sign of the quantised value: green above zero, orange below and
        // grey at exactly zero. Zero includes any avgVel under 1/320 of the range.
        if (instant > 0.0f)
          mArrowPaint.setColor(0xff88ff11);
        else if (instant < 0.0f)
          mArrowPaint.setColor(0xffffaa22);
        else
          mArrowPaint.setColor(0xffbbbbbb); 

        final float arrowY = mCenterY - instant*mScaleSpan;
        // The same arrow path is built twice, filled with the sign colour and then outlined with
        // the round-capped stroke paint.
        canvas.drawPath(AngleMath.arrowPath(mArrowX, arrowY, mArrowSize, mArrowSize), mArrowPaint);

        canvas.drawPath(AngleMath.arrowPath(mArrowX, arrowY, mArrowSize, mArrowSize), mArrowStrokePaint);
      }
    }
  }
}
