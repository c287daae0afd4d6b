/*
 * Shows the time of day as centred HH:mm:ss text over a clock-face bitmap. onSizeChanged stores
 * the size in the inherited width and height, derives text size and position, configures textPaint
 * and loads faceBitmap, so it must run before onDraw. onDraw then reads timeMs from the inherited
 * unitModel each frame.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import c.b.a.ui.BorderView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/*
 * clock display
 */
public class     Clock extends BorderView {

   // graphics components
   //
   public Bitmap faceBitmap = null;

   public final Paint textPaint = new Paint( );  // time text

   public final SimpleDateFormat timeFormat =
         new SimpleDateFormat("HH:mm:ss", Locale.US);

   // drawing parameters
   //

   public float  textX;
   public float  textY;
   public float  textSize;


   //-----------------------------------------
   //  Constructor
   //-----------------------------------------

   public Clock( Context context, AttributeSet attrs ) {
      super( context, attrs );
   }
   //---------------------------------------------------------------------
   //  Set view parameters after size or density changed
   //---------------------------------------------------------------------

   @Override
   public void onSizeChanged( int width, int height, int oldWidth, int oldHeight ) {

      this.width = width;
      this.height = height;

      // text centered in the view
      //
      //    --------------------
      //   |      01:53:15      |
      //    --------------------
      //
      textSize = Math.min(0.75F * height, 0.22F * width) * 0.82F;
      textX = 0 + 0.5F * width;
      // The baseline sits 0.38 of the text size below the centre so the digits appear centred; at
      // size 30.75 in a 50-pixel view that is 25 + 11.7 = 36.7.
      textY = 0 + 0.5F * height + 0.38F * textSize;

      textPaint.setColor( textColor );
      textPaint.setTypeface( Typeface.MONOSPACE );
      textPaint.setTextAlign( Paint.Align.CENTER );
      textPaint.setFakeBoldText( true );
      textPaint.setStyle( Paint.Style.FILL );
      textPaint.setTextSize( textSize );
      textPaint.setTextScaleX( 1.0F );
      textPaint.setAntiAlias( true );

      faceBitmap = getBitmap("clock");

      invalidate();

   }

   //-----------------------------------------------------------------------
   //   onDraw
   //-----------------------------------------------------------------------

   @Override
   public void onDraw( Canvas canvas ) {

      // the background clock face is drawn as a bitmap, then decorated with text
      //
      canvas.drawBitmap( faceBitmap, 0, 0, null );


      // A missing model or a time of zero or less shows the dashed placeholder instead.
      if (( unitModel != null ) && ( unitModel.timeMs > 0 ))
         canvas.drawText( timeFormat.format( unitModel.timeMs ), textX, textY, textPaint );
      else
         canvas.drawText( "--:--:--", textX, textY, textPaint );

   }

}
