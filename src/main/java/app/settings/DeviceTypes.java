/*
 * Maps integer device type codes to names and groups the codes into capability checks. Each
 * predicate tests a type code against a fixed set of numbers. The range predicates test a separate
 * range number against lower bounds, all ending at 999. The name getters guard the index, so codes
 * outside 0 to 10 yield a fallback name instead of an exception.
 */
package app.settings;

// device type values are indices into shortNames and displayNames
public final class DeviceTypes {

    public final static String shortNames[] = {
            "None", "INT", "BFX", "BFV", "LK8EX1", "LXWP0", "XCTRC", "XCTRC GPS", "FLYNET", "PRS", "CPROBE"
    };

    /**
     * Aligned entry by entry with shortNames, and several codes share one display name, such as 2,
     * 3 and 9.
     */
    public final static String displayNames[] = {
            "None", "Internal", "Bluefly", "Bluefly", "Generic", "Generic", "XCTracer", "XCTracer GPS", "Flynet", "Bluefly", "Compass"
    };

// + methods ----------------------------------------------------------------------------------------------------------------

    public static boolean isBaseRange(int range) { // base range includes extended range
        // Covers 11 to 999, so every extended range (12 and up) is also a base range, while 11 is
        // base only.
        return range >= 11 && range <= 999;
    }

    public static boolean isExtendedRange(int range) {
        return range >= 12 && range <= 999;
    }

    public static boolean isHighRange(int range) {
        // Starts one lower than the base range, so 10 counts as high range but not as base range.
        return range >= 10 && range <= 999;
    }

    public static boolean isInternal(int type) {
        return type == 2;
    }

    public static boolean isLegacyType(int type) {
        return type == 5 || type == 4 ||
                type == 8 || type == 9;
    }

    public static boolean isSensorType(int type) {
        return type == 10 || type == 8 ||
                type == 9;
    }

    public static boolean isSensorSupported(int type, int range) {
        // Types 2 and 3 qualify at any range, while types 4, 5, 8 and 9 need a range of at least
        // 10; e.g. type 4 with range 9 gives false.
        return type == 2 || type == 3 ||
                isHighRange(range) && (type == 5 || type == 4 || type == 8 || type == 9);
    }

    public static boolean isSupportedType(int type) {
        return type == 2 || type == 3 ||
                type == 4 || type == 5 ||
                type == 6 || type == 7 ||
                type == 10 || type == 8 ||
                type == 9;
    }

    public static boolean isTypeOrRange(int type, int range) {
        // Type 10 passes regardless of range, but types 2 and 3 need a base range, so type 2 with
        // range 10 is rejected.
        return type == 10 ||
                isBaseRange(range) && (type == 2 || type == 3);
    }

    public static boolean isXCTracer(int type) {
        return type == 7 || type == 6;
    }

    public static String getDisplayName(int type) {
        return type < 0 || type >= shortNames.length ? "Unknown Device" : displayNames[type];
    }

    public static String getShortName(int type) {
        return type < 0 || type >= shortNames.length ? "unknown" : shortNames[type];
    }
}
