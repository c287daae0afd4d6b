/*
 * Draws a background color and optional border edges into an offscreen bitmap that is cached
 * process-wide and reused across calls. The constructor reads edge flags, stroke width and colors
 * from styled attributes and sets up the stroke paint; getBitmap then sizes, clears and paints the
 * cached bitmap. The width and height fields must be set first, as Bitmap.createBitmap throws for
 * a zero size.
 */
package c.b.a.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import app.base.IconIds;
import app.ballistics.FlightSample;
import app.settings2.FlightSettings;

import de.deacbwing.totalvario.beta.R;

public class BorderView extends View {
    public final int borderColor;
    public final int backgroundColor;
    public final boolean drawTop;
    public final boolean drawBottom;
    public final boolean drawLeft;
    public final boolean drawRight;
    public final int borderWidth;
    public final int textColor;
    public final int unitTextColor;
    public int width = 0;
    public int height = 0;
    public final Paint paint = new Paint();
    public FlightSettings model = null;
    public FlightSample unitModel = null;

    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        // Indices are positions in IconIds.iconIds; edges default to off, the stroke to 4 px and
        // colors to resource colors, and recycle runs in finally even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, IconIds.iconIds, 0, 0);
        try {
            this.drawLeft = a.getBoolean(3, false);
            this.drawRight = a.getBoolean(4, false);
            this.drawTop = a.getBoolean(5, false);
            this.drawBottom = a.getBoolean(1, false);
            this.borderWidth = a.getDimensionPixelSize(6, 4);
            this.borderColor = a.getColor(2, res.getColor(R.color.main_border));
            this.backgroundColor = a.getColor(0, res.getColor(R.color.main_background));
            this.unitTextColor = a.getColor(8, res.getColor(R.color.main_unittext));
            this.textColor = a.getColor(7, res.getColor(R.color.main_text));
        } finally {
            a.recycle();
        }
        this.paint.setColor(this.borderColor);
        this.paint.setStrokeWidth(this.borderWidth);
        this.paint.setStyle(Paint.Style.STROKE);
    }

    public Bitmap getBitmap(String suffix) {
        Bitmap bitmap;
        // Suffix "bg" on view id 42 gives key "bg42"; views sharing an id and suffix share one
        // bitmap.
        String cacheName = new StringBuilder(suffix).append(getId()).toString();
        // Size is copied once so the cache check and any new bitmap use the same dimensions.
        int _width = this.width;
        int _height = this.height;
        synchronized (BitmapCache.bitmapCache) {
            bitmap = BitmapCache.bitmapCache.get(cacheName);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
                BitmapCache.bitmapCache.put(cacheName, bitmap);
            } else if (!(bitmap.getWidth() == _width && bitmap.getHeight() == _height)) {
                bitmap.recycle();
                bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
                BitmapCache.bitmapCache.put(cacheName, bitmap);
            }
        }
        float left = 0.0f;
        float top = 0.0f;
        float right = this.width + 0;
        float bottom = this.height + 0;
        Canvas canvas = new Canvas(bitmap);
        // SRC mode overwrites every pixel including alpha, wiping whatever the reused bitmap held.
        canvas.drawColor(this.backgroundColor, PorterDuff.Mode.SRC);
        // Strokes are centered on each line, so edges drawn at 0, width or height keep only half
        // the border width inside the bitmap, 2 px of the default 4.
        if (this.drawTop) {
            canvas.drawLine(left, top, right, top, this.paint);
        }
        if (this.drawBottom) {
            canvas.drawLine(left, bottom, right, bottom, this.paint);
        }
        if (this.drawLeft) {
            canvas.drawLine(left, top, left, bottom, this.paint);
        }
        if (this.drawRight) {
            canvas.drawLine(right, top, right, bottom, this.paint);
        }
        return bitmap;
    }
}
