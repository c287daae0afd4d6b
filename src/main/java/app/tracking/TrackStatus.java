/*
 * Turns the state codes that TrackingWorker passes to updateState into display text. The code is
 * the array index, so 5 gives "Ready" and 15 gives "Checking account", and any value outside 0 to
 * 15 gives "Error".
 */
package app.tracking;

public final class TrackStatus {
    public static final String[] STATUS_NAMES = new String[]{
            "Inactive",
            "No network",
            "Not configured",
            "Account failure",
            "Bad account",
            "Ready",
            "New session",
            "Session opened",
            "Session failure",
            "Session rejected",
            "Closing session",
            "Session closed",
            "Bad connection",
            "Position rejected",
            "Active",
            "Checking account"
    };

    public static String statusName(int status) {
        if (status >= 0 && status <= STATUS_NAMES.length - 1) {
            return STATUS_NAMES[status];
        }
        return "Error";
    }
}
