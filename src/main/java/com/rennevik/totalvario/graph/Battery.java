/*
 * Draws a horizontal battery gauge for either the phone or the external battery, chosen through
 * setExternal. onSizeChanged sets the separator spacing and loads the background. onDraw fills
 * from the left in proportion to the percentage, then draws separator bars that are black inside
 * the fill and white beyond it. A level at or below the model threshold makes the fill blink, and
 * the warning flag swaps the colour and stops that blink.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import app.ballistics.FlightSample;
import c.b.a.ui.BorderView;

public class Battery extends BorderView {
   public Bitmap backgroundBitmap = null;
   
   public float segmentWidth;
   public float segmentHalfWidth;
   
   /**
    * Selects which sample fields onDraw reads; changes through setExternal apply on the next draw.
    */
   public boolean external;
   
   public final Paint fillPaint = new Paint();

   public Battery(final Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void onDraw (Canvas canvas) {

      canvas.drawBitmap (backgroundBitmap, 0, 0, null);
      
      final FlightSample n = unitModel;
      if (null == n) {
         return;
      }
      
      float ratio;
      boolean oldModel;
      final boolean charging;
      int batteryColor;
      
      // When blinking, the fill shows on odd timeSec values and is hidden on even ones.
      final boolean twinkle   = (n.timeSec & 0x01) == 0x01;
      
      if (external) {
         ratio    = n.externalBatteryPercent;
         oldModel = n.externalBatteryWarning;
         charging = false; // no concept of charging for external battery
         batteryColor = 0xFF8898FF;
      } else {
         ratio    = n.phoneBatteryLevel;
         oldModel = n.isDischargeConnected;
         charging = n.batteryCharging;
         batteryColor = Color.WHITE;
      }
      
      // A NaN percentage draws nothing beyond the background.
      if (! Float.isNaN(ratio)) {
         
         // For the external battery the warning flag always overrides the colour and blink; for
         // the phone it does so only while not charging.
         boolean blinking = ratio <= model.battBlinkThresholdPct; 
         
         if (external) {
            if (oldModel) {
               batteryColor = 0xFF88FF11;
               blinking = false;
            }
         } else {
            if (oldModel && ! charging) {
               batteryColor = 0xFF88FF11;
               blinking = false;
            }
         }
         
         fillPaint.setColor (batteryColor);
         
         // Converts the percentage to pixels: 50 on a 100 px wide view fills 50 px.
         float browns = ratio * width * 0.01f; 

         if (! blinking || twinkle) { 
            canvas.drawRect (0, 0, 0 + browns, 0 + height - 1, fillPaint);
         }
         
         // Separators sit at 20, 40, 60 and 80% of the width. The colour turns white once a
         // separator's centre passes the fill end by more than half a bar and is never reset, so
         // every later bar is white too. Example at 100 x 20 and 50%: the bars at 20, 40 and 60
         // are black and the one at 80 is white.
         float ox = 0.0f + segmentWidth;
         fillPaint.setColor(Color.BLACK); 
         
         if (ox > segmentHalfWidth + browns) {
            fillPaint.setColor(Color.WHITE); 
         }
 
         canvas.drawRect (ox - segmentHalfWidth, 0, ox + segmentHalfWidth, 0 + height - 1, fillPaint);
         
         ox += segmentWidth;
         if (ox > segmentHalfWidth + browns) {
            fillPaint.setColor(Color.WHITE); 
         }
         
         canvas.drawRect (ox - segmentHalfWidth, 0, ox + segmentHalfWidth, 0 + height - 1, fillPaint);
         
         ox += segmentWidth;
         if (ox > segmentHalfWidth + browns) {
            fillPaint.setColor(Color.WHITE); 
         }
         canvas.drawRect (ox - segmentHalfWidth, 0, ox + segmentHalfWidth, 0 + height - 1, fillPaint);

         ox += segmentWidth;
         if (ox > segmentHalfWidth + browns) {
            fillPaint.setColor(Color.WHITE); 
         }
         canvas.drawRect (ox - segmentHalfWidth, 0, ox + segmentHalfWidth, 0 + height - 1, fillPaint);
         
         ox += segmentWidth;
         // The last block, half a bar wide at the right edge, is always white.
         fillPaint.setColor(Color.WHITE); 
         canvas.drawRect (ox - segmentHalfWidth, 0, ox  + 0, 0 + height - 1, fillPaint);
         
      } // have a ratio
   }

   @Override
   public void onSizeChanged (int w, int h, int oldw, int oldh) {
      width = w;
      height = h;
      
      segmentWidth      = 0.2f * width;
      // The half-width comes from the height, so each separator bar is as wide as the view is
      // tall.
      segmentHalfWidth  = 0.5f * height;
      
      fillPaint.setStyle (Paint.Style.FILL);
      fillPaint.setAntiAlias(true);
      
      backgroundBitmap = getBitmap("battery");

      invalidate();
   }
   
   public void setExternal (boolean toggle) {
      this.external = toggle;
   }
} // Battery
