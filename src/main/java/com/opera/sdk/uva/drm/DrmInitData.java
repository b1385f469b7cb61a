/*
 * Bundles the init data for a DRM request (its MIME type, raw bytes, extra string parameters and
 * expected key IDs) into a value object. The constructor stores the given references as they are
 * and each getter returns the same reference, so changes made through one holder show in all.
 */
package com.opera.sdk.uva.drm;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

final class DrmInitData {
    public static final String NULL_STRING = null;

    private final String mimeType;
    private final byte[] data;
    private final HashMap<String, String> additionalParameters;
    private final List<ByteBuffer> keyIds;

    public DrmInitData(String mimeType, byte[] data,
            HashMap<String, String> additionalParameters, List<ByteBuffer> keyIds) {
        this.mimeType = mimeType;
        this.data = data;
        this.additionalParameters = additionalParameters;
        this.keyIds = keyIds;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getData() {
        return data;
    }

    public HashMap<String, String> getAdditionalParameters() {
        return additionalParameters;
    }

    public List<ByteBuffer> getKeyIds() {
        return keyIds;
    }

    @Override
    public String toString() {
        // Key IDs are rendered as hex via array(), which exposes each buffer's whole backing
        // array; a null list leaves s null, which Arrays.toString prints as "null".
        String[] s = null;
        if (keyIds != null) {
            s = new String[keyIds.size()];
            for (int i = 0; i < keyIds.size(); i++) {
                s[i] = DrmHelper.toHexString(keyIds.get(i).array());
            }
        }

        return "{" +
                "mimeType=" + mimeType + ", " +
                "data=" + DrmHelper.toHexString(data) + ", " +
                "additionalParameters=" + additionalParameters + ", " +
                "keyIds=" + Arrays.toString(s) + "}";
    }
}
