package app.bluetooth;

import android.util.SparseArray;

/**
 * Names of a few Bluetooth SIG company identifiers, as found in manufacturer data.
 */
public final class CompanyIds {
    public static final SparseArray<String> names = new SparseArray<>();

    static {
        names.put(0x0006, "Microsoft");
        names.put(0x000d, "Texas Instruments");
        names.put(0x004c, "Apple");
        names.put(0x0059, "Nordic Semiconductor");
        names.put(0x0075, "Samsung");
        names.put(0x00e0, "Google");
    }
}
