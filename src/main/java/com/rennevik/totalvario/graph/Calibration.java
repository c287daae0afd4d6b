package com.rennevik.totalvario.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.ballistics.RatioFilter;
import app.math.UnitTables;

import java.util.Locale;

/*
 * Calibration display
 *
 *  Plots the recorded sensor samples of the ratio filter as small squares,
 *  with a grey reference line for a ratio of one and a coloured line for
 *  the current ratio.  The line is drawn in dark grey while no ratio is known.
 */
public class Calibration extends View {

   /**
    * Both sizes keep these placeholder values until the first onSizeChanged, which also sets every
    * paint that onDraw uses.
    */
   public int     viewWidth  = 10;     // set at onSizeChanged from display size
   public int     viewHeight = 10;     // set at onSizeChanged from display size

   public float  marginX = 2;
   public float  marginY = 2;
   public float  plotWidth;
   public float  plotHeight;

   public float  markerY1 = 4;
   public float  markerY2 = 6;
   public float  markerY3 = 7;
   public float  markerY4 = 9;

   public float  labelX = 1;
   public float  labelY = 1;
   public float  textSize = 1;
   public float  strokeWidth = 1;

   // scale and units
   //
   public float    zoom;          // full scale speed
   public int unitIndex;

   // paints
   //
   public final Paint labelPaint = new Paint();
   public final Paint gridPaint = new Paint();
   public final Paint axisPaint = new Paint( );
   public final Paint needlePaint = new Paint( );
   public final Paint barPaint = new Paint( );
   public final Paint markerPaint = new Paint( );


   public RatioFilter series;

   //-----------------------------------------
   //  Constructor
   //-----------------------------------------

   public Calibration( Context context, AttributeSet attrs ) {
      super( context, attrs );
   }
   //---------------------------------------------------------------------
   //  Set view parameters after size or density changed
   //---------------------------------------------------------------------

   @Override
   public void onSizeChanged( int width, int height, int oldWidth, int oldHeight ) {

      viewHeight = height;
      viewWidth = width;

      // set width dependent parameters
      //
      textSize = viewHeight * 0.06f;
      strokeWidth = viewWidth * 0.004f;
      // Keeps lines at least one pixel wide on narrow views: a width of 200 px gives 0.8, which is
      // raised to 1.
      if( strokeWidth < 1.0f ) strokeWidth = 1.0f;

      // set margins
      //
      marginX = viewWidth / 50.0f;
      marginY = viewHeight / 50.0f;

      // set the plotting area size
      //
      plotWidth = viewWidth - marginX - marginX;
      plotHeight = viewHeight - marginY - marginY;

      // set the y pixel values of the full scale marks, below two text lines
      //
      markerY1 = 0 * viewHeight + textSize + textSize;
      markerY2 = 0.03f * viewHeight + textSize + textSize;
      markerY3 = 0.05f * viewHeight + textSize + textSize;
      markerY4 = 0.08f * viewHeight + textSize + textSize;


      // text label values
      //
      labelX = marginX * 8.0f;
      // labelY uses marginX, not marginY, so the count line follows the view width as well as the
      // text size.
      labelY = marginX  + textSize * 4.0f;


      labelPaint.setAntiAlias(true);
      labelPaint.setColor( 0xffffffff );

      gridPaint.setColor( 0xff999999 );
      gridPaint.setStyle( Paint.Style.STROKE );
      gridPaint.setAntiAlias( true );
      gridPaint.setStrokeWidth( strokeWidth );

      axisPaint.setColor( 0xff999999 );
      axisPaint.setStyle( Paint.Style.STROKE );
      axisPaint.setAntiAlias( false );

      markerPaint.setColor( 0xffbbbbbb );
      markerPaint.setStyle( Paint.Style.STROKE );
      markerPaint.setAntiAlias( true );
      markerPaint.setStrokeWidth( strokeWidth );

      needlePaint.setColor( 0xff999999 );
      needlePaint.setStyle( Paint.Style.STROKE );
      needlePaint.setAntiAlias( true );
      needlePaint.setStrokeWidth( strokeWidth );

      axisPaint.setStrokeWidth( strokeWidth );

      barPaint.setColor( 0xff999999 );
      barPaint.setStyle( Paint.Style.FILL );
      barPaint.setAntiAlias( true );

      invalidate();
   }

   //------------------------------------------------------------------------------
   //   onDraw
   //------------------------------------------------------------------------------

   @Override
   public void onDraw( Canvas canvas ) {
      // Only the area inside the margins is cleared to opaque black. SRC mode replaces pixels
      // instead of blending them.
      canvas.clipRect( marginX, marginY, viewWidth - marginX, viewHeight - marginY );
      canvas.drawColor( 0xff000000, PorterDuff.Mode.SRC );



      RatioFilter filter = series;
      // With no filter set, only the black background is drawn.
      if (filter == null) return;

      int color1      = 0xff999999;      // default is grey
      int color2      = 0xffffcc00;   // orange

      float barHeight1;

      float barWidth = 0;
      float barWidth1;
      float ratio;

      float plotScale = zoom * 1.13f;
      float plotScaleX = plotWidth / plotScale;
      // Full-scale speed lands at plotWidth / 1.13 of the width, about 88%. With a 500 px plot and
      // zoom 40, plotScale is 45.2 and one unit is about 11.06 px, so full scale is at about 442
      // px. The y scale gets a further 0.85 factor.
      float plotScaleY = 0.85f * plotHeight / plotScale;


      // get a snapshot of the ratio filter statistics
      //
      ratio = filter.getRatio();
      // Without a ratio, the line is drawn at ratio one and both samples and line turn dark grey.
      if( Float.isNaN( ratio )) {
         ratio = 1.0f;
         color2 = 0xff555555;
         color1 = color2;
      }

      barPaint.setColor( color1 );

      // draw the recorded samples
      //
      for( int i = 0 ; i < series.getCount(); i++ ) {
         float r1;
         synchronized( series ) {
            // yWindow gives the horizontal position and xWindow gives the height of each sample.
            barWidth = series.yWindow.get( i );
         }
         synchronized( series ) {
            r1 = series.xWindow.get( i );
         }
         // Samples that are NaN, or whose x is below one, are not plotted.
         if (Float.isNaN( r1 )|| Float.isNaN( barWidth ) || (barWidth < 1) ) continue;

         barHeight1 = r1 * plotScaleY;
         barWidth1 = barWidth * plotScaleX;
         // Each sample is a square 2 * strokeWidth wide, centred on its point.
         canvas.drawRect(
               marginX + barWidth1 - strokeWidth,
               plotHeight - barHeight1 - strokeWidth,
               marginX + barWidth1 + strokeWidth,
               plotHeight - barHeight1 + strokeWidth, barPaint );
      }


      barHeight1 = 1.0f * plotScaleY;
      barWidth1 =  1.0f * plotScaleX;

      // draw the reference line for a ratio of one
      //
      needlePaint.setColor( 0xff555555 );
      // The slope-one line runs from (1, 1) to (zoom, zoom) in plot units.
      canvas.drawLine(marginX + barWidth1, plotHeight - barHeight1, marginX + plotScaleX * zoom, plotHeight - zoom * plotScaleY, needlePaint );

      // draw the line for the current ratio
      //
      needlePaint.setColor( color2 );
      // Heights are divided by ratio, so a ratio of 2 halves the slope of the line compared with
      // the reference.
      canvas.drawLine(marginX + barWidth1, plotHeight - barHeight1 /  ratio, marginX + ( zoom - 1.0f ) * plotScaleX, plotHeight - ( zoom - 1.0f ) * plotScaleY / ratio, needlePaint );

      // draw the vertical axis
      //
      canvas.drawLine( marginX, marginY + marginY, marginX, plotHeight, axisPaint );

      // draw the horizontal axis at the data graph baseline
      //
      canvas.drawLine( marginX, plotHeight, plotWidth, plotHeight, axisPaint );


      // set label text attributes
      //
      labelPaint.setTypeface( Typeface.SANS_SERIF );
      labelPaint.setTextSize( textSize );
      labelPaint.setTextAlign( Paint.Align.LEFT );
      canvas.drawText( "Sensor", marginX +marginX, marginX + textSize,  labelPaint );

      canvas.drawText( "N = " + series.getCount(), labelX, labelY,  labelPaint );

      // draw the axis label
      //
      labelPaint.setTextAlign( Paint.Align.RIGHT );
      canvas.drawText( "TAS", plotWidth, plotHeight - marginX, labelPaint );

      // draw the speed label
      //
      labelPaint.setTextAlign( Paint.Align.RIGHT );
      // zoom is in metres per second. unitIndex must be a valid index into both unit tables.
      canvas.drawText( String.format( Locale.US, "%.0f %s", zoom * UnitTables.speedFromMetersPerSecond[unitIndex], UnitTables.speedLabels[unitIndex] ), plotWidth, marginX + textSize,  labelPaint );

      float needleEndX = plotScaleX * zoom + marginX;

      // mark the full scale speed at the top
      //
      canvas.drawLine( needleEndX, markerY1, needleEndX, markerY2, markerPaint );
      canvas.drawLine( needleEndX, markerY3, needleEndX, markerY4, markerPaint );

   }

}
