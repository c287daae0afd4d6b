/*
 * Maps status codes 0–7 to display names; any other code reads "Error".
 */
package app.sensor;

public final class SensorStatus {

    public static final String[] names = {
            "Off",
            "",
            "No Data",
            "Low",
            "Pitot",
            "Pitot",
            "Pitot Temp",
            "Zeroing"
    };

    public static String getName(int status) {
        if (status < 0 || status > names.length - 1) {
            return "Error";
        }
        return names[status];
    }

}
