/*
 * Static helpers with no shared state. They join strings with or without a sized StringBuilder,
 * chain setters on an AlertDialog.Builder, fill a map with four keyed entries, and turn a
 * throwable into a logged RemoteException.
 */
package app.util;

import android.app.AlertDialog;
import android.os.RemoteException;
import android.view.View;

import app.geometry.AngleMath;

import java.util.HashMap;
import java.util.Locale;

/**
 * Stateless static helpers for building strings and configuring dialog builders.
 */
public class AppHelpers {

    /**
     * Linear transform with no clamping: subtract inputMin, multiply by scale, add offset. For
     * example, value 5, inputMin 2, scale 3 and offset 1 give (5-2)*3+1 = 10.
     */
    public static float mapRange(float value, float inputMin, float scale, float offset) {
        return ((value - inputMin) * scale) + offset;
    }

    /**
     * String.valueOf turns null into "null", so null text adds 4; for example ("abc", 10) returns
     * 13.
     */
    public static int lengthOffset(String text, int baseValue) {
        return baseValue + String.valueOf(text).length();
    }

    /**
     * bufferHint is only the builder's initial capacity, which grows as needed; a negative value
     * throws NegativeArraySizeException.
     */
    public static String concatTwo(int bufferHint, String first, String second) {
        return new StringBuilder(bufferHint).append(first).append(second).toString();
    }

    public static String concatThree(int bufferHint, String first, String second, String third) {
        return new StringBuilder(bufferHint).append(first).append(second).append(third).toString();
    }

    /**
     * Null strings are appended as "null"; for example ("Page ", 2, "/5") gives "Page 2/5".
     */
    public static String concatWithInt(String prefix, int number, String suffix) {
        return prefix + number + suffix;
    }

    public static String concatPair(String first, String second) {
        return first + second;
    }

    public static String concatTriple(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Changes the caller's builder, and the returned string includes anything it already held.
     */
    public static String appendPair(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    /**
     * The locale decides the separators: "%.1f" of 1.5 gives "1,5" under Locale.GERMANY. A format
     * and argument mismatch throws from String.format before the builder is touched.
     */
    public static String formatAppend(Locale locale, String format, Object[] arguments, StringBuilder builder, String suffix) {
        builder.append(String.format(locale, format, arguments));
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * Returns the builder rather than a string so the caller can keep appending.
     */
    public static StringBuilder buildFour(int bufferHint, String first, String second, String third, String fourth) {
        return new StringBuilder(bufferHint)
                .append(first)
                .append(second)
                .append(third)
                .append(fourth);
    }

    public static StringBuilder newBuilderWith(String value) {
        return new StringBuilder().append(value);
    }

    public static StringBuilder newBuilderPair(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    /**
     * Each setter returns the same builder, so the passed builder itself is configured and
     * returned.
     */
    public static AlertDialog.Builder setDialogOptions(AlertDialog.Builder builder, String title, int iconRes, String message, boolean cancelable) {
        return builder.setTitle(title).setIcon(iconRes).setMessage(message).setCancelable(cancelable);
    }

    public static StringBuilder concatFive(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    /**
     * Int keys are boxed to Integer in a raw map. The puts run in order, so a repeated key keeps
     * the later value; for example, firstKey == secondKey leaves secondValue.
     */
    public static void putIndexedEntries(
            int firstKey,
            HashMap target,
            String firstValue,
            int secondKey,
            String secondValue,
            int thirdKey,
            String thirdValue,
            int fourthKey,
            String fourthValue
    ) {
        target.put(firstKey, firstValue);
        target.put(secondKey, secondValue);
        target.put(thirdKey, thirdValue);
        target.put(fourthKey, fourthValue);
    }

    public static void appendFour(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
    }

    public static AlertDialog.Builder setDialogView(AlertDialog.Builder builder, String title, View content, boolean cancelable) {
        return builder.setTitle(title).setView(content).setCancelable(cancelable);
    }

    public static AlertDialog.Builder setDialogMessage(AlertDialog.Builder builder, String title, String message, int iconRes) {
        return builder.setTitle(title).setMessage(message).setIcon(iconRes);
    }

    /**
     * The first argument becomes the start of the message, not the dialog title; no title is set
     * here.
     */
    public static AlertDialog.Builder setDialogMessageConcat(String title, String segmentA, String segmentB, AlertDialog.Builder builder) {
        return builder.setMessage(title + segmentA + segmentB);
    }

    /**
     * Logs the throwable through AngleMath.logError and returns a RemoteException with no message
     * or cause. The caller must throw it, and the details stay only in the log.
     */
    public static RemoteException wrapRemoteException(String tag, Throwable throwable) {
        AngleMath.logError(tag, throwable);
        return new RemoteException();
    }

    public static String concatWithIndex(int bufferHint, String prefix, int index) {
        return new StringBuilder(bufferHint).append(prefix).append(index).toString();
    }

    /**
     * For example, (0, "Item ", 3, " of ", 7) gives "Item 3 of 7".
     */
    public static String concatIndexed(int bufferHint, String title, int index, String suffix, int extra) {
        return new StringBuilder(bufferHint)
                .append(title)
                .append(index)
                .append(suffix)
                .append(extra)
                .toString();
    }
}
