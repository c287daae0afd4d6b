/*
 * Process-wide bitmap map keyed by name; BorderView locks on the map itself.
 */
package c.b.a.ui;

import android.graphics.Bitmap;

import java.util.HashMap;

public class BitmapCache {
    public static final HashMap<String, Bitmap> bitmapCache = new HashMap();
}
