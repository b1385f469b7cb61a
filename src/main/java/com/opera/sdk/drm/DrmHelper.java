/*
 * Static helpers that read big-endian ints and UUIDs from byte arrays and walk PSSH boxes placed
 * back to back. Each box starts with a 4-byte size and a 4-byte type, and its system UUID is read
 * at byte 12 of the box. splitPsshInfo and getPsshDataForUUID both stop at the first box whose
 * size is out of range or whose type differs, or when a read throws.
 */
package com.opera.sdk.drm;

import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class DrmHelper {

    private static final String TAG = "media:drm:DrmHelper";

    /**
     * Compared with bytes 4 to 7 of each box.
     */
    private static final int PSSH = 0x70737368;

    private DrmHelper() {
    }

    /**
     * MediaDrm needs Jelly Bean MR2. Below it, getSupportedIds returns null.
     */
    public static boolean isDrmSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Reads 16 bytes from offset as a big-endian UUID: bytes 0 to 7 form the high half and bytes 8
     * to 15 the low half. Throws ArrayIndexOutOfBoundsException if fewer than 16 bytes remain.
     */
    public static UUID getUUIDFromBytes(byte[] data, int offset) {
        long mostSigBits = 0;
        long leastSigBits = 0;
        for (int i = 0; i < 8; i++) {
            mostSigBits <<= 8;
            // The & 0xFF mask prevents sign extension. Without it, byte 0x80 would become -128 and
            // set every upper bit.
            mostSigBits |= (data[offset + i] & 0xFF);
        }
        for (int i = 8; i < 16; i++) {
            leastSigBits <<= 8;
            leastSigBits |= (data[offset + i] & 0xFF);
        }
        return new UUID(mostSigBits, leastSigBits);
    }

    /**
     * Writes lowercase hex pairs, each followed by a space. For example, {1, -1} gives "01 ff "
     * and an empty array gives "".
     */
    public static String formatByteArray(byte[] array) {
        if (array == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            sb.append(String.format("%02x ", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Big-endian. For example, bytes 00 00 00 20 give 32.
     */
    private static int getIntFromBytes(byte[] data, int offset) {
        return ((data[offset ] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) <<
                16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Maps each system UUID to a copy of its whole box, header included. A later box with the same
     * UUID replaces the earlier one, and a null input gives an empty map.
     */
    public static Map<UUID, byte[]> splitPsshInfo(byte[] data) {
        Map<UUID, byte[]> psshData = new HashMap<>();
        if (data == null) {
            return psshData;
        }
        int offset = 0;
        int size;
        while (offset < data.length) {
            try {
                size = getIntFromBytes(data, offset);
                // a non-positive box size would never advance the offset,
                // and a box cannot extend past the end of the data
                if (size <= 0 || size > data.length - offset) {
                    return psshData;
                }
                int type = getIntFromBytes(data, offset + 4);
                if (type != PSSH) {
                    return psshData;
                }
                // If fewer than 28 bytes remain from offset, this read throws and the catch ends
                // the walk, keeping the boxes already read.
                UUID psshUUID = getUUIDFromBytes(data, offset + 12);
                byte[] psshInfo = Arrays.copyOfRange(data, offset, offset + size);
                psshData.put(psshUUID, psshInfo);
                // For example, with boxes of 40 and 52 bytes, offset goes 0, 40, 92, and the loop
                // ends when offset reaches data.length.
                offset += size;
            } catch (Exception e) {
                Log.w(TAG, e);
                break;
            }
        }
        return psshData;
    }

    /**
     * Uses the same walk as splitPsshInfo but returns a copy of the first box whose UUID matches,
     * header included. Returns null if no box matches before the walk stops.
     */
    public static byte[] getPsshDataForUUID(byte[] data, UUID uuid) {
        if (data == null || uuid == null) {
            return null;
        }
        byte[] dataForUUID = null;
        int offset = 0;
        int size;
        while (offset < data.length) {
            try {
                size = getIntFromBytes(data, offset);
                if (size <= 0 || size > data.length - offset) {
                    break;
                }
                int type = getIntFromBytes(data, offset + 4);
                if (type != PSSH) {
                    break;
                }
                UUID psshUUID = getUUIDFromBytes(data, offset + 12);
                if (uuid.equals(psshUUID)) {
                    dataForUUID = Arrays.copyOfRange(data, offset, offset + size);
                    break;
                }
                offset += size;
            } catch (Exception e) {
                Log.w(TAG, e);
                break;
            }
        }
        return dataForUUID;
    }
}
