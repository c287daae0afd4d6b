package app.bluetooth;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Turns the little-endian UUID bytes of an advertising record into a ParcelUuid. 2 and 4 byte
 * UUIDs sit on the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB.
 */
public final class UuidParser {
    public static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    public static ParcelUuid parseUuid(byte[] bytes) {
        if (bytes.length == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            long lsb = buffer.getLong();
            long msb = buffer.getLong();
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long shortUuid = (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8);
        if (bytes.length == 4) {
            shortUuid |= ((long) (bytes[2] & 0xff) << 16) | ((long) (bytes[3] & 0xff) << 24);
        }
        return new ParcelUuid(new UUID(BASE_UUID.getMostSignificantBits() + (shortUuid << 32),
                BASE_UUID.getLeastSignificantBits()));
    }
}
