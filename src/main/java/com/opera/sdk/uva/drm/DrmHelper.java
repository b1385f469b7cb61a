/*
 * Static helpers for DRM setup: hex and UUID conversions of byte arrays, a scan of concatenated
 * pssh boxes that returns the one whose system ID matches a given UUID, and parsing of a JSON
 * license request's "kids" array into 16-byte key IDs. getPsshDataForUuid relies on
 * readBigEndianInt and readUuid for its fields, and getKeyIdsFromJson hands each array entry to
 * decodeKeyId. No state is kept between calls.
 */
package com.opera.sdk.uva.drm;

import android.os.Build;
import android.util.Base64;

import com.opera.sdk.uva.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DrmHelper {
    /**
     * True on API level 18 (JELLY_BEAN_MR2) and above, the level that the MediaDrm-based classes
     * of this package target.
     */
    public static boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Reads 16 bytes at offset as a big-endian UUID: the first 8 fill the high half and the next 8
     * the low half, each byte masked to avoid sign extension. For example, bytes 00 through 0f
     * give 00010203-0405-0607-0809-0a0b0c0d0e0f. Fewer than 16 bytes after offset throw
     * ArrayIndexOutOfBoundsException.
     */
    public static UUID readUuid(byte[] data, int offset) {
        long msb = 0;
        for (int i = 0; i < 8; i++) {
            msb = (msb << 8) | (data[offset + i] & 0xffL);
        }
        long lsb = 0;
        for (int i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (data[offset + i] & 0xffL);
        }

        return new UUID(msb, lsb);
    }

    /**
     * Formats each byte as two lowercase hex digits separated by single spaces, e.g. {0x0a, (byte)
     * 0xff} gives "0a ff"; an empty array gives "" and null gives the text "null".
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }

        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first, so "0aff" gives {0x0a, (byte)
     * 0xff}. Separators are not skipped, so the spaced output of toHexString does not round-trip,
     * and an odd length makes the last charAt(i + 1) throw.
     */
    public static byte[] hexStringToBytes(String str) {
        final int len = str.length();
        final byte[] bytes = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }

        return bytes;
    }

    /**
     * Combines four bytes, most significant first, into an int; 00 00 00 20 gives 32.
     */
    private static int readBigEndianInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * Walks boxes laid end to end, each starting with a 4-byte size and a 4-byte type, and returns
     * a copy of the whole box, header included, whose system ID equals uuid. Returns null on null
     * arguments, when no box matches, when a non-pssh box is met, or when a read runs past the
     * array, which is caught and logged.
     */
    public static byte[] getPsshDataForUuid(byte[] initDataFromPsshBox, UUID uuid) {
        if (initDataFromPsshBox == null || uuid == null) {
            return null;
        }

        int offset = 0;
        try {
            while (offset < initDataFromPsshBox.length) {
                final int psshLength = readBigEndianInt(initDataFromPsshBox, offset);
                // A declared size beyond the remaining bytes means the box is truncated, and a size
                // of 0 or less would not move the offset on, so scanning ends.
                if (psshLength <= 0 || psshLength > initDataFromPsshBox.length - offset) {
                    break;
                }

                // Box type must be 'pssh'.
                final int type = readBigEndianInt(initDataFromPsshBox, offset + 4);
                if (type != 0x70737368) {
                    break;
                }

                // The system ID sits after size, type and the 4-byte version/flags field, hence
                // offset + 12.
                final UUID psshUuid = readUuid(initDataFromPsshBox, offset + 12);
                if (uuid.equals(psshUuid)) {
                    return Arrays.copyOfRange(initDataFromPsshBox, offset, offset + psshLength);
                }

                // The size check above makes this step always move forward and keeps offset within
                // the array.
                offset += psshLength;
            }
        } catch (Exception e) {
            Log.logException("uva_drm_DrmHelper", "getPsshDataForUUID() failed", e);
        }

        return null;
    }

    /**
     * Expects a JSON object whose "kids" member is an array and returns the decoded key IDs in
     * array order. A missing or non-array "kids", or any ID that does not decode to 16 bytes,
     * throws.
     */
    public static List<ByteBuffer> getKeyIdsFromJson(String jsonString) throws Exception {
        Log.log("uva_drm_DrmHelper",
                "getKeyIdsFromLicenseRequestJsonString(): jsonString=" + jsonString);

        final List<ByteBuffer> kids = new ArrayList<ByteBuffer>();

        final JSONObject request = new JSONObject(jsonString);

        final JSONArray idsArray = request.getJSONArray("kids");
        for (int i = 0; i < idsArray.length(); i++) {
            final String idString = idsArray.getString(i);
            final ByteBuffer keyId = decodeKeyId(idString);
            kids.add(keyId);
        }

        return kids;
    }

    private static ByteBuffer decodeKeyId(String str) throws Exception {
        /*
         * Unpadded base64 decoding.
         */
        byte[] id = Base64.decode(str, Base64.NO_PADDING | Base64.URL_SAFE);
        // Sixteen bytes is what 22 unpadded base64 characters carry (22 × 6 = 132 bits, 16 whole
        // bytes); any other length is rejected with the offending string in the message.
        if (id.length != 16) {
            throw new Exception("Invalid kid: `" + str + "`. Expected length after base64 decoding: 16, found: " + id.length);
        }
        return ByteBuffer.wrap(id);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private DrmHelper() {
        // Do nothing.
    }
}
