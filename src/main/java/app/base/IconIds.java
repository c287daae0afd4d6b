/*
 * Holds two constant arrays of literal resource ids: a nine-entry main list and a one-entry extra
 * list.
 */
package app.base;

/**
 * Resource id arrays.
 */
public final class IconIds {
    public static final int[] iconIds = new int[]{
            2130837508,
            2130837509,
            2130837510,
            2130837511,
            2130837512,
            2130837513,
            2130837514,
            2130837535,
            2130837537
    };

    public static final int[] extraIconIds = new int[]{
            2130837534
    };
}
