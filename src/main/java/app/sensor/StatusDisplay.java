/*
 * Maps air speed status codes to a short label, long description and ARGB colour held in three
 * parallel 12-entry tables. Out-of-range codes get "Error" and the colour used for entries 4 to 7.
 */
package app.sensor;

public final class StatusDisplay {

    // indexed by the air speed sensor status
    public static final String[] shortLabels = {
            "Off",
            "",
            "Low",
            "Max",
            "No Data",
            "Error",
            "Error",
            "No Cable",
            "Low",
            "Bad",
            "Bad",
            ""
    };


    public static final String[] longDescriptions = {
            "Sensor is off",
            "Good",
            "Low speed",
            "Over max speed",
            "Audio input blocked",
            "Audio system failure",
            "Fatal error",
            "No cable connected",
            "Weak signal",
            "Bad signal",
            "Noisy signal",
            "Cancelled"

    };

    public static final int[] colors = {
            0xff999999,
            0xff88ff11,
            0xff999999,
            0xffffcc00,
            0xffffaa22,
            0xffffaa22,
            0xffffaa22,
            0xffffaa22,
            0xff999999,
            0xffffcc00,
            0xffffcc00,
            0xff999999
    };

    /**
     * Bounds are checked against longDescriptions; this is safe for colors only because both
     * tables have 12 entries.
     */
    public static int getColor(int status) {
        if (status < 0 || status > longDescriptions.length - 1) {
            return 0xffffaa22;
        }
        return colors[status];
    }

    public static String getLabel(int status) {
        if (status < 0 || status > shortLabels.length - 1) {
            return "Error";
        }
        return shortLabels[status];
    }

}
