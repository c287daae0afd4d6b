/*
 * Shows a centred, bold label over a background bitmap inside a BorderView. The constructor reads
 * the label from the first styled attribute in IconIds.extraIconIds. onSizeChanged() sizes the
 * text from the view and fetches the bitmap, and onDraw() draws that bitmap first and then the
 * label, so onSizeChanged must run before the first draw.
 */
package com.rennevik.totalvario.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.base.IconIds;
import c.b.a.ui.BorderView;

public class TextBox extends BorderView {
  public final CharSequence label;
  public final Paint  textPaint = new Paint();
  public float     textY;
  public float     textX;
  public float     textSize;
  public float     labelHeight;
  public float     labelWidth;
  public Bitmap    cachedBitmap = null;

  public TextBox(final Context context, final AttributeSet atts) {
    super(context, atts);
    TypedArray arrayOfInt = context.getTheme().obtainStyledAttributes(atts, IconIds.extraIconIds, 0, 0);
    try {
      label = arrayOfInt.getText(0);
    }
    finally {
      // Recycling in finally returns the TypedArray even if getText throws.
      arrayOfInt.recycle();
    }
  }
  /**
   * Render the box.
   *
   * @param   c   the Canvas on which to draw
   */
  @Override public void onDraw(final Canvas c)
  {
    c.drawBitmap(cachedBitmap, 0.0f, 0.0f, null);
    if(label != null)
      c.drawText(label.toString(), textX, textY, textPaint);
  }
  /**
   * Set up the text geometry, the text paint and the background bitmap.
   */
  @Override public void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
  {
    width  = w;
    height = h;
    labelHeight = h * 0.75f;
    labelWidth  = w * 0.3f;
    // The text size is 95% of the smaller of 75% of the height and 30% of the width, and the paint
    // uses half of that. Example w=200, h=40: min(30, 60) gives 28.5, the paint uses 14.25, and
    // the baseline is at 20 + 10.83.
    textSize    = 0.95f * Math.min(labelHeight, labelWidth);
    textY       = 0 + h * 0.5f + 0.38f * textSize;
    textX       = 0 + w * 0.5f;
    textPaint.setTextSize(0.5f * textSize);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(textColor);
    textPaint.setFakeBoldText(true);
    textPaint.setTypeface(Typeface.SANS_SERIF);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextScaleX(1.1f);
    textPaint.setAntiAlias(true);
    cachedBitmap = getBitmap("textBox");
    invalidate();
  }
}
