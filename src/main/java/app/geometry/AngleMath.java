package app.geometry;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import app.math.Point2;
import app.math.VarioUtils;
import c.b.a.ui.BitmapCache;

/**
 * The app's shared static helpers: angles and plane geometry, gauge shapes, bitmap loading,
 * intents and logging.
 */
public class AngleMath {

    /** Signed difference a - b in degrees, in (-180, 180]. */
    public static float angleDiff(float a, float b) {
        float d = angleDifference(a, b);
        return d > 180.0f ? d - 360.0f : d;
    }

    /** Difference a - b in degrees, in [0, 360). */
    public static float angleDifference(float a, float b) {
        float d = (a - b) % 360.0f;
        return d < 0.0f ? d + 360.0f : d;
    }

    /** Bearing of the vector (east, north) in degrees clockwise from north, in [0, 360). */
    public static float bearingDeg(float dNorth, float dEast) {
        return angleDifference((float) Math.toDegrees(Math.atan2(dEast, dNorth)), 0.0f);
    }

    public static float magnitude(float x, float y) {
        return (float) Math.hypot(x, y);
    }

    /** Distance in metres between two positions given in degrees. */
    public static float distance(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    public static float distanceSquared(float x1, float y1, float x2, float y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * Fills the interior angles (radians) at the three corners and the side lengths opposite
     * them.
     */
    public static void triangle(double x1, double y1, double x2, double y2, double x3, double y3,
                                double[] angles, double[] sides) {
        sides[0] = Math.hypot(x3 - x2, y3 - y2);
        sides[1] = Math.hypot(x3 - x1, y3 - y1);
        sides[2] = Math.hypot(x2 - x1, y2 - y1);
        for (int i = 0; i < 3; i++) {
            double a = sides[i], b = sides[(i + 1) % 3], c = sides[(i + 2) % 3];
            angles[i] = Math.acos(Math.max(-1.0, Math.min(1.0, (b * b + c * c - a * a) / (2.0 * b * c))));
        }
    }

    /**
     * Intersects two circles. Returns false (outputs untouched) when they do not meet.
     */
    public static boolean intersect(Point2 c1, float r1, Point2 c2, float r2, Point2 out1, Point2 out2) {
        float dx = c2.x - c1.x;
        float dy = c2.y - c1.y;
        float d = (float) Math.hypot(dx, dy);
        if (!(d > 0.0f) || d > r1 + r2 || d < Math.abs(r1 - r2)) {
            return false;
        }
        float a = (r1 * r1 - r2 * r2 + d * d) / (2.0f * d);
        float h = (float) Math.sqrt(Math.max(0.0f, r1 * r1 - a * a));
        float mx = c1.x + a * dx / d;
        float my = c1.y + a * dy / d;
        out1.x = mx + h * dy / d;
        out1.y = my - h * dx / d;
        out2.x = mx - h * dy / d;
        out2.y = my + h * dx / d;
        return true;
    }

    public static double determinant3(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    /** Triangle pointing left with its tip at (x, y), w wide and h high. */
    public static Path arrowPath(float x, float y, float w, float h) {
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x + w, y - 0.5f * h);
        path.lineTo(x + w, y + 0.5f * h);
        path.close();
        return path;
    }

    /** Triangle pointing down with its tip at (x, y + h), w wide. */
    public static Path needle(float x, float y, float w, float h) {
        Path path = new Path();
        path.moveTo(x, y + h);
        path.lineTo(x - 0.5f * w, y);
        path.lineTo(x + 0.5f * w, y);
        path.close();
        return path;
    }

    /**
     * Decodes a drawable at its pixel size times scale. The result is kept in BitmapCache under
     * name; a reload at another size recycles the earlier bitmap.
     */
    public static Bitmap loadScaledBitmap(String name, Resources res, int id, float scale) {
        synchronized (BitmapCache.bitmapCache) {
            Bitmap cached = BitmapCache.bitmapCache.get(name);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap source = BitmapFactory.decodeResource(res, id, options);
            int w = Math.max(1, Math.round(source.getWidth() * scale));
            int h = Math.max(1, Math.round(source.getHeight() * scale));
            if (cached != null && !cached.isRecycled() && cached.getWidth() == w && cached.getHeight() == h) {
                return cached;
            }
            Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true);
            if (cached != null && cached != bitmap) {
                cached.recycle();
            }
            BitmapCache.bitmapCache.put(name, bitmap);
            return bitmap;
        }
    }

    public static Intent createEmailIntent(String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    public static Intent createSmsIntent(Context context, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", body);
        return intent;
    }

    public static Intent createShareIntent(String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    public static Intent createMapsViewIntent(double latitude, double longitude) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(VarioUtils.googleMapsUrl(latitude, longitude)));
    }

    public static Intent createOsmViewIntent(double latitude, double longitude) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(VarioUtils.openStreetMapUrl(latitude, longitude)));
    }

    /** Intent that starts the activity, or null when it is not installed. */
    public static Intent createLaunchIntent(PackageManager pm, String packageName, String activityName) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(packageName, activityName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return pm.resolveActivity(intent, 0) == null ? null : intent;
    }

    /** Resolves the companion app setting "<package> <activity>"; null when absent. */
    public static ResolveInfo findCompanionApp(Context context, String companion) {
        int spacePos = companion.lastIndexOf(' ');
        if (spacePos <= 0) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName(companion.substring(0, spacePos), companion.substring(spacePos + 1));
        return context.getPackageManager().resolveActivity(intent, 0);
    }

    /** ACTION_SEND of the file through the app's FileProvider; null when access is denied. */
    public static Intent createFileShareIntent(Context context, File file, String type) {
        try {
            Uri uri = FileProvider.getUriForFile(context, "com.rennevik.totalvario.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The share intent of the file, limited to mail apps by a mailto: selector; null when access is denied. */
    public static Intent createFileEmailIntent(Context context, File file) {
        Intent intent = createFileShareIntent(context, file, "*/*");
        if (intent != null) {
            intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        }
        return intent;
    }

    /** Grants read and write access to the uri to every app that can handle the intent. */
    public static void grantUriToResolvers(Context context, Intent intent, Uri uri) {
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public static void logError(String message, Throwable throwable) {
        Log.e("AngleMath", message, throwable);
    }
}
