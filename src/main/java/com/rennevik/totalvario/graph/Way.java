/*
 * Draws a navigation panel over a pre-rendered background: the target name, a distance value with
 * its unit, one status line and a rotated direction arrow. onSizeChanged derives all text sizes
 * and positions from one text unit, loads and scales the arrow icon and configures the paints. It
 * must run before onDraw, which relies on the background and icon it prepares. onDraw reads
 * unitModel each frame. Which status line appears depends on which readings are NaN and how avgY
 * compares with stage, and the arrow is turned by avgZ minus course.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.geometry.AngleMath;
import app.ballistics.FlightSample;
import app.math.UnitTables;
import c.b.a.ui.BorderView;
import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

public class Way extends BorderView
{


  public Way(Context aContext, AttributeSet aAttrs)
  {
    super(aContext, aAttrs);
  }

  
  //==========================================================================
  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh)
  {
      // compose our dashboard from the background
      //  and get the needed pieces
      
    width = w; height = h;
    Resources res = getResources();

    // One text unit bounds every size; for 400 by 100, min(70, 116) is 70, giving value text of
    // 0.35*70 = 24.5.
    float textUnit = Math.min (0.70f*height, 0.29f*width);
    mBaseSize = textUnit;

    mSmallTextSize = 0.26f*textUnit;
    mTargetTextSize = 0.45f*textUnit;

    mDecimalTextSize = 0.30f*textUnit;
    mValueTextSize = 0.35f*textUnit;
    
    // The distance value, the L/D readout and the vertical value all share this baseline near the
    // bottom.
    mDecimalBaseY = 0.84f*height;

    mTargetX = 0.045f*width;
    mTargetBaseY = 0.3f*height;
    mValueRightX = 0.82f*width;
    // The integer part is right-aligned to mValueLeftX and the fraction left-aligned from it, so
    // the two meet at that x. Whole-number values are right-aligned further right, at
    // mValueRightX.
    mValueLeftX = 0.71f*width;
    mUnitX = 0.85f*width; 

    mUnitTextSize = 0.20f*textUnit;
    mLDDecimalTextSize = mDecimalTextSize;
    mStatusBaseY = mDecimalBaseY;
    mLDValueX = 0.27f*width;
    mLDDecimalX = 0.16f*width;
    mLDLabelX = 0.30f*width;

    mVerticalSpeedTextSize = mValueTextSize;
    mVerticalSpeedBaseY = mDecimalBaseY;
    mVerticalSpeedX = 0.40f*width;
    mVerticalUnitX = 0.43f*width;
    
    // The ring around the arrow uses the unit text size as its radius.
    mRingRadius = mUnitTextSize;
    mRingStrokeWidth = 0.04f*textUnit;
 
    mArrowCenterX = 0.865f*width; 
    mArrowCenterY = mTargetBaseY;

    // The icon scale grows with the text unit so the arrow scales in step with the text; a unit of
    // 70 gives 0.525.
    mIconScale = 0.0075f*textUnit;
    mArrowScale = 0.84f;
    
    mArrowBitmap = AngleMath.loadScaledBitmap("arrowIcon", res, R.drawable.nodpi_arrow_72,
                            mIconScale); 

    // Half sizes of the scaled icon are the offsets that put its centre on the origin before
    // rotation in onDraw.
    mIconHalfWidth = 0.5f*mArrowBitmap.getWidth();
    mIconHalfHeight = 0.5f*mArrowBitmap.getHeight();

    mRingPaint.setStyle(Paint.Style.STROKE);
    mRingPaint.setStrokeWidth(mRingStrokeWidth);
    mRingPaint.setColor(0xffffffff);
    mRingPaint.setAntiAlias(true);

    mArrowPaint.setStyle(Paint.Style.FILL);
    mArrowPaint.setColor(0xffffffff);
    mArrowPaint.setAntiAlias(true);

    mLDPaint.setTypeface(Typeface.MONOSPACE);
    mLDPaint.setStyle(Paint.Style.FILL);
    mLDPaint.setColor(0xffffffff);
    mLDPaint.setTextAlign(Paint.Align.RIGHT);
    mLDPaint.setTextScaleX(1.1f);
    mLDPaint.setFakeBoldText(true);
    mLDPaint.setTextSize(mTargetTextSize);
    mLDPaint.setAntiAlias(true);

    mTargetPaint.setColor(0xffffffff);
    mTargetPaint.setTypeface(Typeface.MONOSPACE);
    mTargetPaint.setTextSize(mSmallTextSize);
    mTargetPaint.setTextAlign(Paint.Align.LEFT);
    mTargetPaint.setTextScaleX(1.0f);
    mTargetPaint.setFakeBoldText(true);
    mTargetPaint.setAntiAlias(true);
    
    mValuePaint.setColor(0xffffffff);
    mValuePaint.setTypeface(Typeface.MONOSPACE);
    mValuePaint.setTextAlign(Paint.Align.RIGHT);
    mValuePaint.setTextScaleX(1.1f);
    mValuePaint.setFakeBoldText(true);
    mValuePaint.setAntiAlias(true);

    // Unit labels and the "L/D" label take borderColor, set here once, rather than the white used
    // for values.
    mUnitPaint.setColor(borderColor);
    mUnitPaint.setTypeface(Typeface.MONOSPACE);
    mUnitPaint.setTextAlign(Paint.Align.LEFT);
    mUnitPaint.setTextScaleX(1.1f);
    mUnitPaint.setFakeBoldText(true);
    mUnitPaint.setAntiAlias(true);
    mUnitPaint.setTextSize(mUnitTextSize);
    
    
    mVerticalSpeedPaint.setTypeface(Typeface.MONOSPACE);
    mVerticalSpeedPaint.setStyle(Paint.Style.FILL);
    mVerticalSpeedPaint.setColor(0xffffffff);
    mVerticalSpeedPaint.setTextAlign(Paint.Align.RIGHT);
    mVerticalSpeedPaint.setTextScaleX(1.1f);
    mVerticalSpeedPaint.setFakeBoldText(true);
    mVerticalSpeedPaint.setTextSize(mVerticalSpeedTextSize);
    mVerticalSpeedPaint.setAntiAlias(true);

    // The background is fetched after sizes are set; onDraw draws it each frame without a null
    // check.
    mBackgroundBitmap = getBitmap("way");
    invalidate();
  }



  // ==============================================================
  @Override
  public void onDraw(Canvas canvas)
  {
    // toss down the background as a base layer
    canvas.drawBitmap(mBackgroundBitmap, 0.0f, 0.0f, null);
    
      // overwrite the target distance with the desired format
    
    FlightSample flightModel = unitModel;
    // The background is drawn even with no sample, leaving a bare panel.
    if (flightModel == null)
      return;

    int units    = flightModel.distanceUnit;
    int vertUnit = flightModel.altitudeUnit; 
    int counts   = flightModel.retries;
    int xcValB   = flightModel.stage;

    float baseVario = flightModel.course;
    float averageY  = flightModel.avgY;
    float averageZ  = flightModel.avgZ;
    float positionZ = flightModel.instGlideRatio;
    float positionY = flightModel.varY;
    float averageX  = flightModel.avgX;
    boolean haveTakeOff = flightModel.isTakeoffTarget;
    boolean inFlight    = flightModel.recording;

    boolean flightLock = flightModel.locValid;

    // A target counts as set only with a non-empty wpKey and both waypoint coordinates non-NaN.
    boolean targetSet = true;
    if (flightModel.wpKey.isEmpty() || (Double.isNaN(unitModel.wpLatiDeg) || Double.isNaN(unitModel.wpLongDeg)))
      targetSet = false;

    String target = unitModel.wpKey;
    
    String tgt;
    // Takeoff as target overrides any waypoint; its label is white while recording and grey
    // otherwise.
    if (haveTakeOff)
    {
      if (inFlight)
        mTargetPaint.setColor(0xffffffff);
      else
        mTargetPaint.setColor(0xff999999);
      tgt = "Takeoff";
    }
    else
    {
      if (targetSet)
      {
        tgt = target;
        // Names longer than 15 characters become the first 10, "..", and the last 3, exactly 15; a
        // 20-character name keeps characters 1 to 10 and 18 to 20.
        if (tgt.length() > 15)
          tgt = tgt.substring(0, 10) + ".." + tgt.substring(tgt.length() - 3);
        mTargetPaint.setColor(0xffffffff);
      }
      else
      {
         mTargetPaint.setColor(0xffffaa22); 
         tgt = "No target set";
      }
    }
    
    canvas.drawText(tgt, mTargetX, mTargetBaseY, mTargetPaint); 
    
    // avgY is converted from metres with the selected distance unit's factor.
    if (!Float.isNaN(averageY))
    {
      float value = averageY*UnitTables.distanceFromMeters[units];
      // Above 99.9 the value is a rounded integer, and from 999.49 upward only the unit label
      // appears. At or below 99.9 it splits into integer and one truncated decimal: 12.37 gives
      // "12" and ".3".
      if (value > 99.9f)
      {
        if (value < 999.49f)
        { 
          mValuePaint.setTextAlign(Paint.Align.RIGHT);
          mValuePaint.setTextSize(mValueTextSize);
          canvas.drawText(String.format(Locale.US, "%d", Math.round(value)),
                                          mValueRightX, mDecimalBaseY, mValuePaint);
          
        }
      }
      
      else
      {
        int decimalPart = (int) value;
        String decimal = String.format(Locale.US, "%d", decimalPart);
        String fraction = String.format(Locale.US, ".%d",(int) (10.0f*(value - decimalPart)));
          
        mValuePaint.setTextAlign(Paint.Align.RIGHT);
        mValuePaint.setTextSize(mValueTextSize);
        canvas.drawText(decimal,
                        mValueLeftX, mDecimalBaseY, mValuePaint);
        
        mValuePaint.setTextAlign(Paint.Align.LEFT);
        mValuePaint.setTextSize(mDecimalTextSize);
        canvas.drawText(fraction,
                        mValueLeftX, mDecimalBaseY, mValuePaint);
      }
    }
    else
    {
      // A missing distance keeps the split layout, filled with dash placeholders.
      mValuePaint.setTextAlign(Paint.Align.RIGHT);
      mValuePaint.setTextSize(mValueTextSize);
      canvas.drawText("--",
                      mValueLeftX, mDecimalBaseY, mValuePaint);
      
      mValuePaint.setTextAlign(Paint.Align.LEFT);
      mValuePaint.setTextSize(mDecimalTextSize);
      canvas.drawText(".-",
                      mValueLeftX, mDecimalBaseY, mValuePaint);
    }
    
    canvas.drawText(UnitTables.distanceLabels [units],
                    mUnitX, mDecimalBaseY, mUnitPaint);

    
    // The status line shows the signed avgX value while avgY is below stage, the glide ratio when
    // varY is NaN, and otherwise the signed varY value.
    if (!Float.isNaN(averageX) && (unitModel.avgY < xcValB))
    {
      mVerticalSpeedPaint.setColor(0xffffffff);

      int decimalValue = Math.round(averageX*UnitTables.distanceFromMeters [vertUnit]);
      if (decimalValue > 9999)
        decimalValue = 9999;
      else if (decimalValue < -9999)
        decimalValue = -9999;
      // The sign is written explicitly so zero and positives get "+": 123 gives "+123" and -45
      // gives "-45".
      String strOut = new StringBuilder().append (decimalValue >= 0 ? "+" : "-").append(decimalValue >= 0 ? decimalValue : -decimalValue).toString();

      canvas.drawText(strOut,
                      mVerticalSpeedX, mVerticalSpeedBaseY, mVerticalSpeedPaint);
      strOut = UnitTables.distanceLabels[vertUnit];
      canvas.drawText(strOut,
                      mVerticalUnitX, mVerticalSpeedBaseY, mUnitPaint);
    }
    else if (Float.isNaN(positionY))
    {
      if (!Float.isNaN(positionZ))
      {
        // Ratios beyond ±99 show "--"; negative ratios not below -99 draw nothing.
        if ((positionZ > 99.0f) || (positionZ < -99.0f))
        {
          mLDPaint.setTextAlign(Paint.Align.RIGHT); 
          mLDPaint.setTextSize(mTargetTextSize);
          canvas.drawText("--", mLDValueX, mStatusBaseY, mLDPaint);
          canvas.drawText("L/D", mLDLabelX, mStatusBaseY, mUnitPaint); 
        }
        else if (positionZ >= 0.0f)
        {
          String value;
          float xpos;

          if (positionZ < 9.9f)
          {
            // Adding 0.5 before rounding pushes the tenths up: 4.21 becomes 42.1 + 0.5 = 42.6,
            // which rounds to 43 and is drawn as "4" and ".3" meeting at mLDDecimalX.
            final float roundedPos  = Math.round(positionZ*10.0f + 0.5f)*0.1f;
            final int   decimalPart = (int) roundedPos;
            final int   fractionPart= (int) (10*(roundedPos - decimalPart)); 

            value = "" + decimalPart;
            
            mLDPaint.setTextAlign(Paint.Align.RIGHT); 
            mLDPaint.setTextSize(mTargetTextSize);
            canvas.drawText(value, mLDDecimalX, mStatusBaseY, mLDPaint);
            mLDPaint.setTextAlign(Paint.Align.LEFT); 
            mLDPaint.setTextSize(mLDDecimalTextSize);
            value = "." + fractionPart;
            xpos  = mLDDecimalX;
          }
          else
          {
            // Whole numbers get the same upward push: 12.2 becomes round(12.7) = 13.
            final int roundedPos  = Math.round(positionZ + 0.5f);
            value = "" + roundedPos;

            mLDPaint.setTextAlign(Paint.Align.RIGHT); 
            mLDPaint.setTextSize(mTargetTextSize);
            xpos  = mLDValueX;
          }

          // value and xpos come from whichever branch ran, so this one call draws either the
          // fraction of a small ratio or the whole number of a large one.
          canvas.drawText(value, xpos, mStatusBaseY, mLDPaint);
          canvas.drawText("L/D", mLDLabelX, mStatusBaseY, mUnitPaint); 
        }
      }
    }
    else 
    {
      // The value turns orange only when varY is below retries and locValid is set; otherwise it
      // is white.
      if (positionY >= counts)
        mVerticalSpeedPaint.setColor(0xffffffff);
      else if (unitModel.locValid)
        mVerticalSpeedPaint.setColor(0xffffaa22);
      else
        mVerticalSpeedPaint.setColor(0xffffffff);

      // The converted value is truncated to tens, with an extra ten taken off for negatives:
      // 1234.5 gives 123, then 1230; -47 gives -4, then -50.
      int decimalVal = (int) (0.1f*(positionY*UnitTables.distanceFromMeters [vertUnit]));
      if (positionY*UnitTables.distanceFromMeters [vertUnit] >= 0.0f)
        decimalVal = 10*decimalVal;
      else
        decimalVal = 10*decimalVal - 10;

      if (decimalVal > 9999)
        decimalVal = 9999;
      else if (decimalVal < -9999)
        decimalVal = -9999;
      final String strOut = new StringBuilder().append (decimalVal >= 0 ? "+" : "-").append(decimalVal >= 0 ? decimalVal : -decimalVal).toString();

      canvas.drawText(strOut,
                      mVerticalSpeedX, mVerticalSpeedBaseY, mVerticalSpeedPaint);
      canvas.drawText(UnitTables.distanceLabels[vertUnit],
                      mVerticalUnitX, mVerticalSpeedBaseY, mUnitPaint);
    }
    
    if (!Float.isNaN(averageZ) && !Float.isNaN(baseVario))
    {
      // Difference in degrees, the unit postRotate takes, between avgZ and course.
      final float angle = averageZ - baseVario;
      
      // Matrix steps apply in order: centre the icon on the origin, optionally shrink it, rotate
      // it about its centre, then move it to the arrow centre. Rotating before the first translate
      // would pivot about the icon's corner.
      mArrowMatrix.reset();

      // centring the bitmap for rotation about its centre
      mArrowMatrix.postTranslate(-mIconHalfWidth, -mIconHalfHeight);

      // While avgY is below stage, a ring is drawn and the arrow shrinks to 84% to sit inside it.
      if (averageY < xcValB)
      {
        canvas.drawCircle(mArrowCenterX, mArrowCenterY, mRingRadius, mRingPaint);
        mArrowMatrix.postScale(mArrowScale, mArrowScale);
      }
      
      // rotate by the angle difference
      mArrowMatrix.postRotate(angle);
  
      // move it to the arrow centre
      mArrowMatrix.postTranslate(mArrowCenterX, mArrowCenterY); 
    
      // A recycled bitmap cannot be drawn, so the arrow is skipped in that case.
      if (!mArrowBitmap.isRecycled())
        canvas.drawBitmap(mArrowBitmap, mArrowMatrix, mArrowPaint);
    }
  }
  





  /**
   * Paints and the matrix are reused every frame; onDraw resets colour, size and alignment before
   * each use, so every draw call depends on the settings made just before it.
   */
  public final Paint mRingPaint      = new Paint();
  public final Paint mArrowPaint     = new Paint();
  public final Matrix mArrowMatrix   = new Matrix();

  public final Paint mValuePaint     = new Paint();
  public final Paint mUnitPaint      = new Paint();
  public final Paint mTargetPaint    = new Paint();
  public final Paint mVerticalSpeedPaint = new Paint();
  public final Paint mLDPaint        = new Paint();
  
  public float mBaseSize;

  public float mDecimalBaseY;
  public float mDecimalTextSize, mValueTextSize;
  public float mVerticalSpeedTextSize, mVerticalSpeedBaseY, mVerticalSpeedX, mVerticalUnitX;
  public float mLDLabelX, mLDValueX, mLDDecimalX, mStatusBaseY;
  public float mLDDecimalTextSize;

  public float mTargetBaseY, mTargetX;
  public float mRingRadius;
  public float mUnitTextSize;
  public float mValueRightX, mValueLeftX, mUnitX;
  public float mArrowCenterX, mArrowCenterY;

  public float mSmallTextSize;
  public float mTargetTextSize;

  public float mRingStrokeWidth;

  public float mIconHalfWidth;
  public float mIconHalfHeight;

  public float mIconScale;
  public float mArrowScale;

  /**
   * Set in onSizeChanged; onDraw draws it before checking for a sample.
   */
  public Bitmap mBackgroundBitmap = null;
  public Bitmap mArrowBitmap;
}
