/*
 * Maps GATT status codes to their constant names in a static table filled once, when the class is
 * loaded. A code that is not listed gets null from get.
 */
package app.bluetooth;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the GATT status codes that BleInterface reports with a connection state change.
 */
public final class StateNames {
    /**
     * Keys are boxed Integers, so an int code autoboxes on lookup. The map is filled only in the
     * static block below, which the JVM finishes before any other code can use the class.
     */
    public static final Map<Integer, String> names = new HashMap<>();

    static {
        names.put(0x0000, "GATT_SUCCESS");
        names.put(0x0001, "GATT_INVALID_HANDLE");
        names.put(0x0002, "GATT_READ_NOT_PERMITTED");
        names.put(0x0003, "GATT_WRITE_NOT_PERMITTED");
        names.put(0x0005, "GATT_INSUFFICIENT_AUTHENTICATION");
        names.put(0x0006, "GATT_REQUEST_NOT_SUPPORTED");
        names.put(0x0007, "GATT_INVALID_OFFSET");
        names.put(0x0008, "GATT_CONN_TIMEOUT");
        names.put(0x000d, "GATT_INVALID_ATTRIBUTE_LENGTH");
        names.put(0x000f, "GATT_INSUFFICIENT_ENCRYPTION");
        names.put(0x0013, "GATT_CONN_TERMINATE_PEER_USER");
        names.put(0x0016, "GATT_CONN_TERMINATE_LOCAL_HOST");
        names.put(0x0022, "GATT_CONN_LMP_TIMEOUT");
        names.put(0x003e, "GATT_CONN_FAIL_ESTABLISH");
        names.put(0x0085, "GATT_ERROR");
        names.put(0x008f, "GATT_CONNECTION_CONGESTED");
        names.put(0x0101, "GATT_FAILURE");
    }
}
