/*
 * Draws a vertical gauge whose values map to screen heights through valueToY, which passes each
 * value through scaleCurve for the current scaleMode and scales the result between arcTop near the
 * bottom and arcBottom near the top. onSizeChanged lays out every position from the view size and
 * renders labels and ticks once into faceBitmap. onDraw copies that bitmap and adds a bar, a
 * marker and a pointer from the inherited unitModel. setScaleMode swaps range and tick counts, but
 * the rendered ticks follow only after the next onSizeChanged.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.math.InterpolationTable;
import c.b.a.ui.BorderView;
import app.geometry.AngleMath;

/*
 * Glide indicator
 *
 *  Draws a vertical scale with labels and ticks, and shows a bar, a marker
 *  and a pointer for three values from the unit model.
 */
public class Glide extends BorderView {

   // working variables
   //

   public float    arcTop;
   public float    arcBottom;
   public float    arcSpan;
   public float    tickLeft;
   public float    tickRight;
   public float    barLeft;
   public float    barRight;
   public float    barHalf;
   public float    pointerX;
   public float    pointerSize;
   public float    markerX;
   public float    markerRadius;
   public float    strokeWidth;
   public float labelX;
   public float labelLeftX;
   public float    labelSize;
   public float    labelOffsetY;
   public float     stripLeft;
   public float     stripRight;
   public float    tickHalf;
   public float    minDim;

   // control details
   //
   public static final float[][][] scaleTable = {
         {{10, 10}, {20, 20}, {30, 30}, { 40, 40}, { 45, 45}},       // linear
         {{10,15.4f}, {20,29.3f}, {30,39.3f}, {40,46.9f}, {45,49.5f}}, // non-linear
   };

   public static final InterpolationTable scaleCurve = new InterpolationTable( scaleTable );

   public float    scaleRange;


   /**
    * Per mode: mid tick count, minor tick pair count and numbered labels above zero; both modes
    * label up to "40".
    */
   public static final int[][] divisionTable = {
         {5, 5, 4},
         {5, 4, 4},
   };

   public int          scaleMode = 0;
   public int          midTicks;
   public int          minorTicks;
   public int          labelCount;


   // graphics components
   //
   public Bitmap faceBitmap = null;

   // paints
   // 
   public final Paint labelPaint = new Paint( );  // number labels on the scale
   public final Paint barPaint = new Paint();  // vertical bar level
   public final Paint accentPaint = new Paint();  // marker fill paint
   public final Paint strokePaint = new Paint();  // marker outline paint
   public final Paint tickPaint = new Paint();  // fill paint for tick marks


   //-----------------------------------------
   //  Constructor
   //-----------------------------------------

   public Glide( Context context, AttributeSet attrs ) {
      super( context, attrs );

      // Starts with the mode 0 values that setScaleMode(0) would set: range 45, five mid ticks,
      // five minor pairs, four labels.
      scaleRange = scaleTable[0][4][1];
      midTicks= divisionTable[0][0];
      minorTicks= divisionTable[0][1];
      labelCount= divisionTable[0][2];

   }
   //---------------------------------------------------------------------
   //  Set view parameters after size or density changed
   //---------------------------------------------------------------------

   @Override
   public void onSizeChanged( int width, int height, int oldWidth, int oldHeight ) {

      this.width = width;
      this.height = height;

      // define the key layout parameters after density and orientation
      //
      minDim = Math.min( 0.045F * height, 0.5F * width );
      tickHalf = 0.0025F * height;

      // scale area for ticks and labels
      //
      stripLeft = 0 + 0.10F * width;
      stripRight = 0 + 0.10F * width + 0.10F * width;

      // scale area inside marker for ticks
      //
      tickLeft = 0 + 0.10F * width;
      tickRight = 0 + 0.10F * width + 0.27F * width;

      // Screen y grows downward, so arcTop at 96 % of the height is where small values sit and
      // arcBottom at 4 % is the top of the scale.
      arcTop = 0 + 0.96F * height;
      arcBottom = 0 + 0.04F * height;
      arcSpan = arcTop - arcBottom;

      labelSize = minDim;
      labelX = 0 + 0.02F * width;
      labelLeftX = labelX;
      // Lowering the baseline by 0.36 of the label size centres the digits on the height they
      // label.
      labelOffsetY = labelSize * 0.36f;

      strokeWidth = 0.06F * width;

      markerRadius = 0.36F * width;
      markerX = 0 + 0.585F * width;

      pointerSize = 0.22F * width;
      pointerX = 0 + 0.24F * width;

      barLeft = 0 + 0.72F * width;
      barRight = 0 + 0.72F * width + 0.14F * width;
      barHalf = 0.80F * markerRadius;


      barPaint.setStyle( Paint.Style.FILL );
      barPaint.setColor( Color.WHITE );
      barPaint.setAntiAlias( true );

      accentPaint.setStyle( Paint.Style.FILL );
      accentPaint.setColor( 0xffbbbbbb );
      accentPaint.setAntiAlias( true );

      // No colour is set on strokePaint, so outlines use Paint's default black.
      strokePaint.setStyle( Paint.Style.STROKE );
      strokePaint.setStrokeCap( Paint.Cap.ROUND );
      strokePaint.setStrokeWidth( strokeWidth );
      strokePaint.setAntiAlias( true );

      tickPaint.setStyle( Paint.Style.FILL );
      tickPaint.setAntiAlias( true );
      tickPaint.setColor( Color.WHITE );


      labelPaint.setTypeface( Typeface.MONOSPACE );
      labelPaint.setStyle( Paint.Style.FILL );
      labelPaint.setColor( textColor );
      labelPaint.setTextAlign( Paint.Align.LEFT );
      labelPaint.setTextScaleX( 0.9F );
      labelPaint.setFakeBoldText( true );
      labelPaint.setTextSize( labelSize );
      labelPaint.setAntiAlias( true );


      // generate the glide window bitmap
      //
      faceBitmap = getBitmap("glide");

      // Render the numbers and the ticks into the background bitmap
      //
      Canvas canvas = new Canvas( faceBitmap );

      canvas.drawText( "0", labelLeftX, valueToY( 0 ) + labelOffsetY, labelPaint );
      for ( int i = 1; i <= labelCount; i ++ )
         canvas.drawText( i + "0", labelX, valueToY( i * 10 ) +  labelOffsetY, labelPaint );

      // draw the mid ticks between the labels
      //
      for ( int i = 1; i <= midTicks; i ++ ) {
         float y = valueToY( i * 10 - 5 );
         canvas.drawRect( tickLeft, y - tickHalf, tickRight, y + tickHalf, tickPaint );
      }

      // draw the minor ticks at the quarter positions
      //
      for ( int i = 1; i <= minorTicks; i ++ ) {
         float y = valueToY( i * 10 - 2.5F );
         canvas.drawRect( stripLeft, y - tickHalf, stripRight, y + tickHalf, tickPaint );
         y = valueToY( i * 10 - 7.5F );
         canvas.drawRect( stripLeft, y - tickHalf, stripRight, y + tickHalf, tickPaint );
      }

      invalidate();
   }

   //------------------------------------------------------------------------------
   //   Convert scale value to vertical screen coordinates
   //------------------------------------------------------------------------------

   public final float valueToY( float value ) {

      // y is arcTop less the curve value's share of scaleRange times arcSpan; in a 1000-pixel view
      // arcSpan is 920, so a curve value of 22.5 with range 45 gives 960 - 460 = 500.
      float arc = scaleCurve.interpolate( scaleMode, value );
      float y = arcTop - ( arc / scaleRange ) * arcSpan;
      // Results above the top of the scale are held at arcBottom.
      if( y < arcBottom) return arcBottom;            // limited to the range of the gauge
      if( y > arcTop ) return arcBottom;
      return y;
   }

   //-----------------------------------------------------------------------
   //   onDraw
   //-----------------------------------------------------------------------

   @Override
   public void onDraw( Canvas canvas ) {

      // Without a model nothing is drawn, not even the face bitmap.
      if( unitModel == null) return;

      // the background scale is drawn as a bitmap
      //
      canvas.drawBitmap( faceBitmap, 0,0,null );

      // get the independent parameters from the unit model
      //
      int stage = unitModel.stage;
      float dataXsi = unitModel.instGlideRatio;
      float dataEf = unitModel.glideRatio;
      float dataV = unitModel.varX;
      float dataWst = unitModel.avgY;
      boolean engaged = unitModel.inFlight;
      boolean speedOk = unitModel.airborne;

      // round each of these to nearest tenth
      //
      float roundedXsi;
      // Rounds half away from zero to a tenth: 12.34 gives (int)123.9 = 123, so 12.3, and -12.36
      // gives -(int)124.1, so -12.4. A NaN becomes 0, but each later branch tests the raw value
      // for NaN, so such a zero is never drawn.
      if( !Float.isNaN( dataXsi ) ) {

         if( dataXsi >= 0 ) roundedXsi = 0.1f * ( (int ) (10f * dataXsi + 0.5f ) );
         else roundedXsi = -0.1f * ( (int ) (-10f * dataXsi + 0.5f ) );
      } else roundedXsi = 0;

      float roundedEf;
      if( !Float.isNaN( dataEf ) ) {

         if( dataEf >= 0 ) roundedEf = 0.1f * ( (int ) (10f * dataEf + 0.5f ) ) ;
         else roundedEf = -0.1f * ( (int ) (-10f * dataEf + 0.5f ) );
      } else roundedEf = 0;

      float roundedV;
      if( !Float.isNaN( dataV ) ) {

         if( dataV >= 0 ) roundedV = 0.1f * ( (int ) (10f * dataV + 0.5f ) );
         else roundedV = -0.1f * ( (int ) (-10f * dataV + 0.5f ) );
      } else roundedV = 0;


      // the bar and the marker are only shown when not airborne
      //
      if ( speedOk == false ) {

         // draw the bar
         //
         if( !Float.isNaN( dataXsi )) {


            // A rounded value from 0 to 45 inclusive paints the bar white, any other light grey.
            if (( roundedXsi >= 0 ) && ( roundedXsi <= 45 ))
               barPaint.setColor( Color.WHITE );
            else
               barPaint.setColor( 0xffbbbbbb );

            float y =  valueToY( roundedXsi );
            canvas.drawRect( barLeft, y - barHalf, barRight, y + barHalf, barPaint );
         }

         // paint the marker if valid
         //
         if ( !Float.isNaN( dataEf ) && engaged ) {
            // The marker also needs inFlight, and is yellow within 0 to 45, grey otherwise.
            if( ( roundedEf >= 0 ) && ( roundedEf <= 45 ))
               accentPaint.setColor( 0xffffff60 );
            else
               accentPaint.setColor( 0xffbbbbbb );

            float y =  valueToY( roundedEf );
            // The same arrow shape is filled with accentPaint, then outlined over the fill with
            // strokePaint.
            canvas.drawPath( AngleMath.arrowPath( markerX, y, markerRadius, markerRadius ), accentPaint );
            canvas.drawPath( AngleMath.arrowPath( markerX, y, markerRadius, markerRadius ), strokePaint );
         }
      }

      // paint the pointer if valid
      //
      if ( ( !Float.isNaN( dataV )  ) && ( dataWst >= stage ) && ( roundedV >= 0 ) && ( roundedV <= 99 )) {
         // The pointer appears whatever airborne is, but only once avgY reaches stage and the
         // rounded value lies from 0 to 99; accentPaint is shared with the marker, so its colour
         // is set again here.
         if( roundedV <= 45 )
            accentPaint.setColor( 0xffffff60 );
         else
            accentPaint.setColor( 0xffbbbbbb );

         float y = valueToY( roundedV );
         canvas.drawPath( AngleMath.arrowPath(pointerX, y, pointerSize, pointerSize ), accentPaint );
         canvas.drawPath( AngleMath.arrowPath( pointerX, y, pointerSize, pointerSize ), strokePaint );
      }
   }

   //-----------------------------------------------
   //  setScalemode
   //----------------------------------------------

   public   void  setScaleMode( int mode ) {

      // mode must be 0 or 1, the row count of both tables, or the lookups throw
      // ArrayIndexOutOfBoundsException; nothing is re-rendered or invalidated here.
      scaleMode = mode;

      scaleRange = scaleTable[ mode ][ 4 ][1];
      midTicks= divisionTable[mode][0];
      minorTicks= divisionTable[mode][1];
      labelCount= divisionTable[mode][2];

   }
}
