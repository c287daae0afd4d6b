/*
 * Draws an airspeed panel from the FlightSample held in unitModel. onSizeChanged derives every
 * position and text size from the view size, configures the paints, loads the scaled fan and pitot
 * icons, and paints the static scale ticks and centre marker into backgroundBitmap. onDraw relies
 * on that having run, because it starts by blitting that bitmap and uses the stored geometry. Each
 * frame it picks one of two value sets, then draws a speed label and value whose text depends on
 * the configured sensor type and its status code, followed by the sensor icon, optional circle and
 * TE label, two scale numbers and two position arrows. currentSpeed, upperSpeed, lowerSpeed and
 * pixelsPerUnit persist between frames, so a frame that skips updating them redraws the previous
 * values.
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

import app.util.AppHelpers;
import app.ballistics.FlightSample;
import c.b.a.ui.BorderView;
import app.sensor.SensorStatus;
import app.sensor.StatusDisplay;
import app.math.UnitTables;
import app.geometry.AngleMath;

import java.util.Locale;

public class AirSpeed extends BorderView {
   /**
    * Holds the tick lines and marker drawn in onSizeChanged; it is replaced on every size change
    * and drawn first in each onDraw.
    */
   public Bitmap backgroundBitmap = null;
   
   public final Paint whitePaint  =  new Paint();
   public final Paint strokePaint =  new Paint();
   public final Paint valueRightPaint =  new Paint();
   public final Paint labelPaint  =  new Paint();
   public final Paint redLabelPaint  =  new Paint();
   public final Paint teLabelPaint  =  new Paint();
   public final Paint unitsPaint  =  new Paint();
   public final Paint markPaint   =  new Paint();
   public final Paint arrowPaint  =  new Paint();
   public final Paint strokeLinePaint  = new Paint();

   // Values overlay
   public float valueTextSize;
   public float valueRightX;
   public float unitsX;
   public float valueBaselineY;
   
   // TE label overlay
   public float teLabelX; 
   public float teLabelY; 
   public float teTextSize;
   
   // IAS/Mode label overlay
   public float labelTextSize;
   public float unitsTextSize;
   public float labelX;
   public float labelY;

   // Upper and lower speed values
   public float markTextSize;
   public float markX;
   public float firstValueY;
   public float secondValueY;
   
   // Scale Arrows
   public float scaleLeftX;
   public float scaleRightX;
   public float arrowSize;
            
   /**
    * Starts at scaleLength / 3.888889 after a resize and is replaced by scaleLength / glideRatio
    * in each frame whose flags allow an update.
    */
   public float pixelsPerUnit; // speed units
            
   // Scales lines
   public float scaleMidY; 
   public float upperArrowTopY; 
   public float lowerArrowBottomY; 
            
   // Dial
   public float dialCenterX;
   public float dialCenterY;
   public float circleRadius;
   public float thinStrokeWidth;
   public float thickStrokeWidth;
   
   public Bitmap pitotBitmap;
   public float  pitotScale;
   public float  pitotLeftX;
   public float  pitotTopY;

   public Bitmap       fanBitmap;
   public float        fanScale;
   public float        fanLeftX;
   public float        fanTopY;
   
   // Scale tick lines
   public float tickLeftX;
   public float tickRightX;
   
   public float scaleBottomY; // Bottom Tick line
   public float topLineY;
   
   // Marker at the middle of the scale
   public float markerX;
   public float markerSize;
   
   // Current Values
   public float currentSpeed   = Float.NaN;
   public float lowerSpeed     = Float.NaN;
   public float upperSpeed     = Float.NaN;

   public float scaleLength;
   public float minSize;

   public AirSpeed(final Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void onDraw (Canvas canvas) {
      
      canvas.drawBitmap (this.backgroundBitmap, 0, 0, null);
      
      // Nothing beyond the background is drawn until a sample is attached.
      final FlightSample n = unitModel;
      if (null == n) {
         return;
      }
      
      // status flag 4 toggles the blinking of warnings
      boolean blinkVisible = 0 == (n.flags & 4);
      
      // speedUnit indexes both UnitTables.speedFromMetersPerSecond and UnitTables.speedLabels, so
      // it must be a valid index into each.
      int speedUnitIndex = n.speedUnit;
      boolean efficientSinking  = n.sinkCircle;
      
      // A configuredSensorType of 1 selects the vane path and 2 the pitot path; any other value
      // takes the wind-derived branch.
      int sensorType = n.configuredSensorType;
      boolean vaneSensor  = sensorType == 1;
      boolean pitotSensor = sensorType == 2;
      
      boolean circling   = n.windValid;
      
      boolean useEnergyValues = n.iasPreferred;
      
      // use the other value set when only that one is available
      if (useEnergyValues && Float.isNaN(n.maxSpeedLimit) && ! Float.isNaN(n.maxVert)) {
         // Example: iasPreferred set with maxSpeedLimit NaN and maxVert valid switches to the
         // other set; when both are NaN the preference is kept as it is.
         useEnergyValues = false;
      } else if (! useEnergyValues && Float.isNaN(n.maxVert) && ! Float.isNaN(n.maxSpeedLimit)) {
         useEnergyValues = true;
      }
      
      // Values only refresh when both low flag bits are clear; otherwise the fields keep what an
      // earlier frame stored. With useEnergyValues each value is multiplied by filterB, and the
      // scale factor is recomputed from glideRatio.
      if (0 == (n.flags & 3)) {

         if (useEnergyValues) { 
            currentSpeed   = n.trueAirspeed  * n.filterB;
            upperSpeed = n.lift * n.filterB;
            lowerSpeed = n.energy * n.filterB;
         } else { 
            currentSpeed   = n.trueAirspeed;
            upperSpeed = n.lift;
            lowerSpeed = n.energy;
         }

         pixelsPerUnit    = scaleLength / n.glideRatio;
      }
      
      // "  0" is what shows when a status clears showMeasured, and " - " is what shows when the
      // measured value is wanted but currentSpeed is NaN.
      String speedString = "  0";
      String speedType   = "IAS   ";
      String measuredString = " - ";
      
      // false keeps the speed string set in the branch
      boolean showMeasured = true;
      
      float speed;
            
      // Vane sensor: statuses 1, 2 and 8 draw the label every frame, 2 and 8 with the status text
      // appended and the value left at "  0"; status 3 and every other code draw only on
      // blink-visible frames, 3 with the status text appended and the others with the status text
      // alone.
      if (vaneSensor) {
            
         if (! useEnergyValues) {
            speedType   = "TAS   "; 
         }
            
         if (! Float.isNaN(currentSpeed)) {
            // The value is converted from m/s and capped at 999 before formatting; "%3.0f" rounds
            // and pads to three characters, so 85.4 becomes " 85" and 1200 becomes "999".
            speed  =  currentSpeed * UnitTables.speedFromMetersPerSecond[speedUnitIndex];
            measuredString = String.format (Locale.US, "%3.0f", Float.valueOf(speed > 999.0f ? 999.0f : speed));
         }
            
         int tasStatus = n.vaneWheelStatus;
            
         switch (tasStatus) {
            
         case 1:
            canvas.drawText (speedType, labelX, labelY, labelPaint);
            break;
            
         case 2:
         case 8:
            canvas.drawText (new StringBuilder().append(speedType).append(StatusDisplay.getLabel (n.vaneWheelStatus)).toString(), labelX, labelY, labelPaint);
            showMeasured = false;
            break;
               
         case 3:
            if (blinkVisible) {
               speedType = AppHelpers.newBuilderWith(speedType).append(StatusDisplay.getLabel (n.vaneWheelStatus)).toString();
               canvas.drawText (speedType, labelX, labelY, labelPaint);
            }
            break;
               
         default:
            if (blinkVisible) {
               speedType = StatusDisplay.getLabel (tasStatus);
               canvas.drawText (speedType, labelX, labelY, labelPaint);
            }
            break;
         }
      } else if (pitotSensor) {
            
         if (! useEnergyValues) {
            speedType   = "TAS   ";
         }
            
         if (! Float.isNaN(currentSpeed)) {
            speed = currentSpeed * UnitTables.speedFromMetersPerSecond[speedUnitIndex];
            measuredString = String.format (Locale.US, "%3.0f", Float.valueOf(speed > 999.0f ? 999.0f : speed));  
         }
            
         int gliderStatus = n.pitotStatus;
               
         // Pitot status: 1 draws a steady label, 2 makes it blink, 3 draws it steady with the
         // status name appended and leaves the value at "  0", 4 blinks the name alone, 5 to 7
         // blink the name in redLabelPaint, and any other code blinks the label with the name
         // appended.
         switch (gliderStatus) {
               
         case 1:
            canvas.drawText (speedType, labelX, labelY, labelPaint);
            break;
               
         case 2:
            if (blinkVisible) {
               canvas.drawText (speedType, labelX, labelY, labelPaint);
            }
            break;
               
         case 3:
            canvas.drawText (AppHelpers.newBuilderWith(speedType).append(SensorStatus.getName (n.pitotStatus)).toString(), labelX, labelY, labelPaint);
            showMeasured = false;
            break;
                  
         case 4:
            if (blinkVisible) {
               speedType = SensorStatus.getName(gliderStatus);
               canvas.drawText (speedType, labelX, labelY, labelPaint);
            }
            break;
               
         case 5:
         case 6:
         case 7:
            if (blinkVisible) {
               speedType  = SensorStatus.getName(gliderStatus);
               canvas.drawText (speedType, labelX, labelY, redLabelPaint);  // Red
            }
            break;
                  
         default:
            if (blinkVisible) {
               speedType = AppHelpers.newBuilderWith(speedType).append(SensorStatus.getName (n.pitotStatus)).toString();
               canvas.drawText (speedType, labelX, labelY, labelPaint);
            }
            break;
         }
      } else {
         
         // With no sensor, the "~" label is used and a speed appears only while windValid is set;
         // otherwise si stays NaN, showMeasured stays true and the value falls back to
         // measuredString, which is still " - " because this branch never formats it.
         if (useEnergyValues) {
            speedType = "IAS   ~";
         } else {
            speedType = "TAS   ~";
         }
         
         canvas.drawText (speedType, labelX, labelY, labelPaint);

         float si = Float.NaN;
         if (circling) {
            si = n.airSpeedFromWind;
            if (useEnergyValues) { // energy values
               si = si * n.filterB;
            } 
         }
         
         if (! Float.isNaN(si)) {
            float w = si * UnitTables.speedFromMetersPerSecond[speedUnitIndex];
            // The same 999 cap and three-character format apply to the wind-derived speed.
            speedString = String.format(Locale.US, "%3.0f", Float.valueOf(w > 999.0f ? 999.0f : w));
            showMeasured = false;
         }
         
      }
      
      // The branch's speedString is replaced only when no status or wind value has cleared the
      // flag.
      if (showMeasured) {
         speedString = measuredString;
      }

      // Write the current speed for Air Speed (split for right alignment)
      valueRightPaint.setTextAlign(Paint.Align.RIGHT);
      // Alignment and size are set here each frame, overriding the LEFT alignment from
      // onSizeChanged, so the number ends at valueRightX while the unit label starts at unitsX
      // just to its right.
      valueRightPaint.setTextSize (valueTextSize);
      canvas.drawText(speedString, valueRightX, valueBaselineY, valueRightPaint);

      unitsPaint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText (UnitTables.speedLabels[speedUnitIndex], unitsX, valueBaselineY, unitsPaint);
      
      // dial
      if (vaneSensor) { 
         // The fan icon stays steady for vane statuses 1, 2 and 8 and blinks for any other status.
         int tasStatus = n.vaneWheelStatus;
         if (8 == tasStatus || 2 == tasStatus || 1 == tasStatus || blinkVisible) {
            canvas.drawBitmap(fanBitmap, fanLeftX, fanTopY, whitePaint);
         }
      } else if (pitotSensor) {
         // The pitot icon is steady for statuses 1, 3, 4, 5 and 6 and blinks for 2, 7 and any
         // other code.
         int gliderStatus = n.pitotStatus;
         boolean steady = gliderStatus == 1 || gliderStatus == 3 || gliderStatus == 4 || gliderStatus == 5 || gliderStatus == 6;
         if (steady || blinkVisible) {
            canvas.drawBitmap(pitotBitmap, pitotLeftX, pitotTopY, whitePaint);
         }
      }
               	
      // The circle and TE label appear only with a vane or pitot sensor. The circle needs
      // sinkCircle and blinks unless sinkCircleSteady is set, and TE shows when scale is positive.
      if (pitotSensor || vaneSensor)  {
         if (efficientSinking) {
            strokePaint.setStyle(Paint.Style.STROKE);
               
            if (n.sinkCircleSteady || blinkVisible) {
               canvas.drawCircle(dialCenterX, dialCenterY, circleRadius, strokePaint);
            }
         }
         if (n.scale > 0.0f) {
            canvas.drawText("TE", teLabelX, teLabelY, teLabelPaint);
         }
      }
      
      if (pitotSensor || vaneSensor) {
         // show values and position arrows
         
         boolean validPosLatLon = ! Float.isNaN(n.northing) && ! Float.isNaN(n.easting) && ! Float.isNaN(n.dLat);
      
         // Arrows need circling, valid northing, easting and dLat, locValid, and a maxSpeedLimit
         // of at least 5.
         boolean enoughFlightValues = n.locValid && (n.maxSpeedLimit >= 5.0f);
         
         boolean showPosValues = n.circling && validPosLatLon && enoughFlightValues; 
         
         // Both scale numbers convert to the display unit and cap at 99, and NaN prints "--". For
         // example, a converted 12.6 rounds to 13, and 140 prints 99.
         double zScore = UnitTables.speedFromMetersPerSecond[speedUnitIndex] * lowerSpeed;
         
         if (zScore > 99) {zScore = 99; }
         
         if (Double.isNaN(zScore)) {
            canvas.drawText("--", markX, firstValueY, markPaint);
         } else {
            canvas.drawText(AppHelpers.newBuilderWith("").append(Math.round(zScore)).toString(), markX, firstValueY, markPaint);
         }
         
         double iScore = UnitTables.speedFromMetersPerSecond[speedUnitIndex] * upperSpeed;
         
         if (iScore > 99) {iScore = 99; }

         if (Double.isNaN(iScore)) {
            canvas.drawText("--", markX, secondValueY, markPaint);
         } else {
            canvas.drawText(AppHelpers.newBuilderWith("").append(Math.round(iScore)).toString(), markX, secondValueY, markPaint);
         }

         // With windValid set the arrows draw every frame, otherwise only on blink-visible frames.
         // Their colour switches away from white when heading plus turnRate exceeds the model
         // threshold.
         if (showPosValues && (blinkVisible || circling)) {
               
            if (n.heading + n.turnRate > model.indicateClimbExtraLiftMpS) {
               arrowPaint.setColor (0xFF88FF11);
            } else {
               arrowPaint.setColor (Color.WHITE);
            }
            
            float aplusb = upperArrowTopY; // 'upper' limit
            // The arrow rises as maxVert - lift grows and is clamped between upperArrowTopY and
            // scaleBottomY. At h = 200 with the resize scale, scaleMidY is 100 and pixelsPerUnit
            // is 36, so a difference of 1 gives y 64, and a difference of 3 gives -8, which is
            // pinned to 24.
            float y = scaleMidY - (n.maxVert - n.lift) * pixelsPerUnit;
            
            if (y < aplusb) {       
               y = aplusb;
            } else {
               aplusb = scaleBottomY;  // lower limit
               if (y > aplusb) {
                  y = aplusb;
               }
            }
               
            canvas.drawPath(AngleMath.arrowPath(scaleRightX, y, arrowSize, arrowSize), arrowPaint);
               
            // The second arrow uses maxVert - energy on the same scale but is clamped to topLineY
            // and lowerArrowBottomY.
            aplusb = scaleMidY - (n.maxVert - n.energy) * pixelsPerUnit;
            if (aplusb < topLineY) {
               aplusb = topLineY;
            } else if (aplusb > lowerArrowBottomY) {
               aplusb = lowerArrowBottomY;
            }
              
            canvas.drawPath(AngleMath.arrowPath(scaleRightX, aplusb, arrowSize, arrowSize), arrowPaint);
               
         }
      }  // displaying speed values
   }  // onDraw

   @Override
   public void onSizeChanged(int w, int h, int oldw, int oldh) {
      width = w;
      height = h;
      
      Resources res = this.getResources();
      
      // minSize bounds text and icon sizes by whichever of height or width is tighter. At 600 x
      // 200 it is min(160, 180) = 160, giving 96 px value text, 32 px labels and icons scaled by
      // 0.32.
      minSize = Math.min (0.8f * h, 0.3f * w);
      
      thinStrokeWidth   = 0.016f * h;
      thickStrokeWidth  = 0.020f * h;

      valueTextSize  = minSize * 0.6f;
      labelTextSize  = unitsTextSize = minSize * 0.2f;
      teTextSize     = minSize * 0.16f;
      markTextSize   = minSize * 0.27f;
      
      valueRightX    = w * 0.75f;
      unitsX         = w * 0.78f; 
      valueBaselineY = h * 0.84f;
         
      labelX      = w * 0.4f; // IAS / mode position
      labelY      = h * 0.25f; 
      
      teLabelX    = w * 0.912f;
      teLabelY    = h * 0.5f;
      
      arrowSize   = h * 0.06f;
      
      // The scale column sits near the left edge and is one arrow size wide, and the tick lines
      // span exactly that width.
      scaleLeftX  = w * 0.045f;
      scaleRightX = scaleLeftX + arrowSize;
      
      tickLeftX   = scaleLeftX;
      tickRightX  = scaleRightX;
      
      markerSize  = 0.9f * arrowSize;
      markerX     = markerSize + scaleRightX;
      
      // Both scale numbers share one centred x. Their baselines sit at 28% and 72% of the height,
      // lowered by 0.36 of the text size so the digits centre on those heights.
      markX        = w * 0.05f + minSize * 0.5f;
      firstValueY  = h * 0.28f + markTextSize * 0.36f;
      secondValueY = h * 0.72f + markTextSize * 0.36f;
      
      scaleMidY    = h * 0.5f;
      scaleLength  = h * 0.7f;
      
      // The scale spans 70% of the height centred on scaleMidY. At h = 200 it runs from topLineY
      // 30 to scaleBottomY 170, and upperArrowTopY is half an arrow above the top, at 24.
      topLineY          = scaleMidY - scaleLength * 0.5f;
      lowerArrowBottomY = AppHelpers.mapRange(scaleLength, arrowSize, 0.5f, scaleMidY);
      upperArrowTopY    = scaleMidY - (arrowSize + scaleLength) * 0.5f;
      scaleBottomY      = scaleLength * 0.5f + scaleMidY;
      
      pixelsPerUnit  = scaleLength / 3.888889f;
      
      circleRadius = minSize * 0.12f;
      dialCenterX  = w * 0.915f; 
      dialCenterY  = h * 0.2f; 
      
      fanScale = pitotScale = minSize * 0.002f;
      
      fanBitmap    = AngleMath.loadScaledBitmap("pictFan", res, de.deacbwing.totalvario.beta.R.drawable.nodpi_vanewheel_96, fanScale); 
      pitotBitmap  = AngleMath.loadScaledBitmap("pictPitot", res, de.deacbwing.totalvario.beta.R.drawable.nodpi_pitot_108, pitotScale);
      
      // Each icon is centred on the dial point by subtracting half its bitmap width from both
      // coordinates, so these offsets must be computed after the bitmaps load.
      float pitotImageRadius = pitotBitmap.getWidth() / 2f;
      float fanImageRadius = fanBitmap.getWidth() / 2f;
      
      pitotLeftX = dialCenterX - pitotImageRadius;
      pitotTopY  = dialCenterY - pitotImageRadius;
      
      fanLeftX   = dialCenterX - fanImageRadius;
      fanTopY    = dialCenterY - fanImageRadius;
            
      labelPaint.setColor (textColor);
      labelPaint.setTypeface (Typeface.SANS_SERIF);
      
      labelPaint.setTextSize (labelTextSize);
      labelPaint.setTextAlign (Paint.Align.LEFT);
      labelPaint.setTextScaleX (1.1f);
      labelPaint.setFakeBoldText (true);
      labelPaint.setAntiAlias (true);
      
      // redLabelPaint matches labelPaint except for its colour and is used only for pitot statuses
      // 5 to 7.
      redLabelPaint.setColor (0xFFFFAA22);
      redLabelPaint.setTypeface (Typeface.SANS_SERIF);
      
      redLabelPaint.setTextSize (labelTextSize);
      redLabelPaint.setTextAlign (Paint.Align.LEFT);
      redLabelPaint.setTextScaleX (1.1f);
      redLabelPaint.setFakeBoldText (true);
      redLabelPaint.setAntiAlias (true);
          
      valueRightPaint.setColor (textColor);
      valueRightPaint.setTypeface (Typeface.MONOSPACE);
      valueRightPaint.setTextAlign (Paint.Align.LEFT);
      valueRightPaint.setTextScaleX (1.1f);
      valueRightPaint.setFakeBoldText (true);
      valueRightPaint.setAntiAlias (true);
                  
      unitsPaint.setColor (unitTextColor);  // "m/s"
      unitsPaint.setTypeface (Typeface.MONOSPACE);
      unitsPaint.setTextAlign (Paint.Align.LEFT);
      unitsPaint.setTextSize (unitsTextSize);
      unitsPaint.setTextScaleX (1.1f);
      unitsPaint.setFakeBoldText (true);
      unitsPaint.setAntiAlias (true);
      
      strokeLinePaint.setColor (unitTextColor);
      strokeLinePaint.setAntiAlias (true);
      strokeLinePaint.setStrokeWidth (thickStrokeWidth);
      strokeLinePaint.setStyle (Paint.Style.FILL);
      
      teLabelPaint.setColor (unitTextColor);
      teLabelPaint.setTypeface (Typeface.SANS_SERIF);
      teLabelPaint.setTextAlign (Paint.Align.CENTER);
      teLabelPaint.setTextSize (teTextSize);
      teLabelPaint.setTextScaleX (1.1f);
      teLabelPaint.setFakeBoldText (true);
      teLabelPaint.setAntiAlias (true);
                 
      whitePaint.setStyle(Paint.Style.FILL);
      whitePaint.setColor(Color.WHITE);
      whitePaint.setAntiAlias(true);
      
      strokePaint.setStyle(Paint.Style.FILL);
      strokePaint.setColor(Color.WHITE);
      strokePaint.setStrokeWidth (thinStrokeWidth);
      strokePaint.setAntiAlias(true);
      
      markPaint.setColor (textColor);
      markPaint.setTypeface (Typeface.MONOSPACE);
      markPaint.setFakeBoldText (true);         
      markPaint.setTextSize (markTextSize);
      markPaint.setTextScaleX (1.1f);
      markPaint.setTextAlign (Paint.Align.CENTER);
      markPaint.setAntiAlias (true);
         
      arrowPaint.setStyle(Paint.Style.FILL);
      arrowPaint.setColor(Color.WHITE);
      arrowPaint.setAntiAlias(true);
      
      backgroundBitmap = getBitmap ("airSpeed");

      // The tick lines and marker are drawn into the background bitmap once per size change rather
      // than every frame.
      Canvas canvas = new Canvas(backgroundBitmap);
      
      canvas.drawLine (tickLeftX, topLineY, tickRightX, topLineY, strokeLinePaint);
      canvas.drawLine (tickLeftX, scaleMidY, tickRightX, scaleMidY, strokeLinePaint);
      canvas.drawLine (tickLeftX, scaleBottomY, tickRightX, scaleBottomY, strokeLinePaint); // Bottom line

      canvas.drawPath(AngleMath.arrowPath(markerX, scaleMidY, markerSize, markerSize), strokeLinePaint);
      
      // Requests a redraw so the new layout and background show.
      invalidate();
   };
} // AirSpeed
