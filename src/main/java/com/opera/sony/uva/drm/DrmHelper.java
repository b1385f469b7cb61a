/*
 * Static helpers for DRM code: a platform support check, hex formatting and parsing, big-endian
 * reads, and a walk over back-to-back pssh boxes in init data that either indexes every box by
 * system UUID or finds the box for one UUID.
 */
package com.opera.sony.uva.drm;

import android.os.Build;

import com.opera.sony.uva.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class DrmHelper {

    private final static String TAG = "uva_drm_DrmHelper";

    // 'pssh' in Big Endian mode.
    private final static int PSSH = ('p' << 24) | ('s' << 16) | ('s' << 8) | ('h');

    public static boolean isDrmSupported() {
        // DRM is treated as available only on API level 18 or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Reads 16 bytes big-endian, the first 8 into the high half and the next 8 into the low half;
     * masking with 0xff stops sign extension. Bytes 00 through 0f give a high half of
     * 0x0001020304050607. It needs offset + 16 <= data.length.
     */
    public static UUID getUUIDFromBytes(byte[] data, int offset) {
        long uuidMsb = 0;
        long uuidLsb = 0;
        for (int i = 0; i < 8; ++i) {
            uuidMsb = uuidMsb << 8 | (data[offset + i] & 0xff);
        }
        for (int i = 8; i < 16; ++i) {
            uuidLsb = uuidLsb << 8 | (data[offset + i] & 0xff);
        }

        return new UUID(uuidMsb, uuidLsb);
    }

    /**
     * Two lowercase hex digits per byte, separated by spaces: {0x0a, (byte) 0xff} gives "0a ff";
     * an empty array gives an empty string.
     */
    public static String formatByteArray(byte[] data) {
        if (data == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }

    /**
     * Each two characters make one byte, so "0aff" gives {0x0a, (byte) 0xff}; an odd length throws
     * StringIndexOutOfBoundsException on the last pair.
     */
    public static byte[] parseHexString(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(
                    str.charAt(i + 1), 16));
        }
        return data;
    }

    private static int getIntFromBytes(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    /**
     * Each box starts with a 4-byte size, the 'pssh' type and 4 bytes of version and flags, then a
     * 16-byte system UUID at offset + 12. Boxes of 52 and 60 bytes in a 112-byte buffer are read
     * at offsets 0 and 52. The walk stops at the first bad box and keeps earlier ones, and a later
     * duplicate UUID replaces the earlier entry.
     */
    public static Map<UUID, byte[]> splitPsshInfo(byte[] data) {
        Map<UUID, byte[]> uuidToPssh = new HashMap<UUID, byte[]>();
        if (data == null) {
            return uuidToPssh;
        }

        int offset = 0;
        while (offset < data.length) {
            try {
                int pssh_size = getIntFromBytes(data, offset);
                // A positive size prevents looping forever on zero, and the upper bound keeps the
                // copied box inside the buffer.
                if (pssh_size <= 0 || pssh_size > data.length - offset) {
                    break;
                }

                int pssh = getIntFromBytes(data, offset + 4);
                if (pssh != PSSH) {
                    break;
                }

                UUID uuid = getUUIDFromBytes(data, offset + 12);
                byte[] pssh_data = Arrays.copyOfRange(data, offset, offset + pssh_size);
                uuidToPssh.put(uuid, pssh_data);
                offset += pssh_size;
            } catch (Exception ex) {
                Log.w(TAG, "splitPsshInfo() failed", ex);
                break;
            }
        }

        return uuidToPssh;
    }

    /**
     * Same walk as splitPsshInfo, but returns a copy of the first box, header included, whose UUID
     * matches; it returns null when nothing matches or the data is malformed.
     */
    public static byte[] getPsshDataForUUID(byte[] initData, UUID targetUuid) {
        if (initData == null || targetUuid == null) {
            return null;
        }

        int offset = 0;
        while (offset < initData.length) {
            try {
                int pssh_size = getIntFromBytes(initData, offset);
                if (pssh_size <= 0 || pssh_size > initData.length - offset) {
                    break;
                }

                int pssh = getIntFromBytes(initData, offset + 4);
                if (pssh != PSSH) {
                    break;
                }

                UUID uuid = getUUIDFromBytes(initData, offset + 12);
                if (targetUuid.equals(uuid)) {
                    return Arrays.copyOfRange(initData, offset, offset + pssh_size);
                }

                offset += pssh_size;
            } catch (Exception ex) {
                Log.w(TAG, "getPsshDataForUUID() failed", ex);
                break;
            }
        }

        return null;
    }

    private DrmHelper() {
    }
}
