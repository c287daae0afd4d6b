/*
 * Shows the duration in flightDurationSec as hours and minutes, with "--" in both fields when it
 * is zero or less. onSizeChanged sets the text sizes and fixed horizontal slots: right-aligned
 * hours, a centred colon, left-aligned minutes and an "h" label. onDraw fills those slots each
 * frame over the background bitmap. The colon stays visible while flying and otherwise blinks,
 * showing only on even timeSec values.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.ballistics.FlightSample;
import c.b.a.ui.BorderView;

import java.util.Locale;

public class AirTime extends BorderView {
  
   public Bitmap backgroundBitmap = null;

   // Circling Time 
   public float hourTextSize;
   public float labelTextSize;
   public float hourLabelX;
   public float colonX;
   public float baselineY; 
   public float hoursRightX;
   public float minutesLeftX;
   
   public final Paint digitPaint        = new Paint();
   public final Paint labelPaint        = new Paint();


   public AirTime(final Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void onDraw (Canvas canvas) {
      
      canvas.drawBitmap (this.backgroundBitmap, 0, 0, null);
      
      final FlightSample n = unitModel;
      if (null == n) {
         return;
      }
      
      // True on even seconds; it only matters for the colon while not flying.
      boolean blankShow    = (0 == (n.timeSec & 0x01));
      long  circlingSeconds = n.flightDurationSec;
      
      canvas.drawText("h", hourLabelX, baselineY, labelPaint);
      
      // The alignment is reset to CENTER for the colon because the previous frame left it on LEFT.
      digitPaint.setTextAlign (Paint.Align.CENTER); 
      
      if (n.flying || blankShow) {
         canvas.drawText (":", colonX, baselineY, digitPaint); 
      }
              
      // The value is capped at 359940 s so the hour field stays within two digits and shows 99:59.
      // Example: 3725 s gives zh 1 and zm 2, drawn as " 1" and "02".
      if (circlingSeconds > 0) {
         if (circlingSeconds >= (100 * 3600 - 60)) {
            circlingSeconds = (100 * 3600 - 60);
         }
         
         final long zm = (circlingSeconds % 3600) / 60;
         final long zh = (circlingSeconds / 3600);
         
         digitPaint.setTextAlign(Paint.Align.RIGHT);
         
         canvas.drawText(String.format(Locale.US, "%2d", zh), hoursRightX, baselineY, digitPaint); 
         digitPaint.setTextAlign(Paint.Align.LEFT);
         canvas.drawText(String.format(Locale.US, "%02d", zm), minutesLeftX, baselineY, digitPaint); 
      } else {
         
         digitPaint.setTextAlign(Paint.Align.RIGHT);
         canvas.drawText("--", hoursRightX, baselineY, digitPaint);
         digitPaint.setTextAlign(Paint.Align.LEFT);
         canvas.drawText("--", minutesLeftX, baselineY, digitPaint);
       }  
   }

   @Override
   public void onSizeChanged(int w, int h, int oldw, int oldh) {
      width = w;
      height = h;
      
      // Time is independend from horizontal/vertical configuration
      
      float minSize = Math.min (h * 0.75f, w  * 0.22f);
      
      hourTextSize       = minSize * 0.82f;
      labelTextSize      = hourTextSize * 0.75f;
      
      // The baseline drops 0.38 of the text size below the vertical centre so the digits sit
      // centred.
      baselineY    = (h * 0.500f) +  hourTextSize * 0.38f;
      
      minutesLeftX = w * 0.52f;
      hoursRightX  = w * 0.38f;       
      colonX       = w * 0.45f;       // "Colon" sign placement
      
      // The "h" label goes 1.44 digit sizes to the right of where the minutes start.
      hourLabelX  = minutesLeftX + 1.44f * hourTextSize;
      
      digitPaint.setStyle (Paint.Style.FILL);
      digitPaint.setTextSize (hourTextSize);
      digitPaint.setColor (textColor);      
      digitPaint.setFakeBoldText (true);         
      digitPaint.setTypeface(Typeface.MONOSPACE);
      digitPaint.setTextScaleX (1.f);
      digitPaint.setAntiAlias(true);
           
      labelPaint.setTextSize (labelTextSize);  // Unit Label
      labelPaint.setColor (unitTextColor);
      labelPaint.setFakeBoldText (true);
      labelPaint.setTypeface(Typeface.SANS_SERIF);
      labelPaint.setTextAlign (Paint.Align.LEFT);
      digitPaint.setTextScaleX (1.f);
      labelPaint.setAntiAlias(true);
 
      backgroundBitmap = getBitmap ("airTime");

      invalidate();
   };
} // AirTime
