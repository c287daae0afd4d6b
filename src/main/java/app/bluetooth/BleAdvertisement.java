/*
 * Holds the fields kept from a parsed BLE advertising record and offers helpers that cut
 * fixed-width UUIDs out of raw bytes. appendUuids calls copyRange once for each UUID-sized chunk
 * and hands the copy to UuidParser. It returns the next read offset so that parsing can continue
 * after the UUID list.
 */
package app.bluetooth;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

/**
 * Parsed contents of a BLE advertising record
 */
public class BleAdvertisement
{
    public final List<ParcelUuid> uuids;
    public final SparseArray<byte[]> services;
    public final String deviceName;

    public BleAdvertisement(List<ParcelUuid> uuids, SparseArray<byte[]> services,
                            Map<ParcelUuid,byte[]> serviceData, int manufacturer, int connectionPower,
                            String deviceName, byte[] rawBytes) {
        this.uuids = uuids;
        this.services = services;
        this.deviceName = deviceName;
    }

    /**
     * Each pass consumes byteCount bytes. For example, remainder 4 and byteCount 2 add two UUIDs
     * and return i+4. A zero or negative remainder adds nothing and returns i unchanged.
     */
    public static int appendUuids(final byte[] data, int i, int remainder, final int byteCount, final List<ParcelUuid> uuidList) {
        while (remainder > 0) {
            byte[] bytes = copyRange(data, i, byteCount);
            uuidList.add(UuidParser.parseUuid(bytes));
            remainder -= byteCount;
            i += byteCount;
        }
        return i;
    }

    public static byte[] copyRange(final byte[] data, final int start, final int count) {
        byte[] bytes = new byte[count];
        System.arraycopy(data, start, bytes, 0, count);
        return bytes;
    }
}
