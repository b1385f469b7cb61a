/*
 * Value object pairing an init-data type, one of the MIME_TYPE constants with null meaning
 * unknown, with the raw bytes, optional extra parameters and key ids. References are stored as
 * given and returned directly by the getters, so callers share the arrays and collections.
 */
package com.opera.sony.uva.drm;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

final class DrmInitData {
    /**
     * Unknown is represented by null, so type checks must handle a null mime type.
     */
    public static final String MIME_TYPE_UNKNOWN = null;
    public static final String MIME_TYPE_CENC = "cenc";
    public static final String MIME_TYPE_WEBM = "webm";
    public static final String MIME_TYPE_KEYIDS = "keyids";

    private final String mMimeType;
    private final byte[] mData;
    private final HashMap<String, String> mAdditionalParameters;
    private final List<ByteBuffer> mKeyIds;

    public DrmInitData(String mimeType, byte[] data,
            HashMap<String, String> additionalParameters, List<ByteBuffer> keyIds) {
        mMimeType = mimeType;
        mData = data;
        mAdditionalParameters = additionalParameters;
        mKeyIds = keyIds;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public byte[] getData() {
        return mData;
    }

    public HashMap<String, String> getAdditionalParameters() {
        return mAdditionalParameters;
    }

    public List<ByteBuffer> getKeyIds() {
        return mKeyIds;
    }

    /**
     * Compares each stored key's whole backing array with keyId by content; mKeyIds must not be
     * null here, unlike in toString.
     */
    public boolean hasKeyId(byte[] keyId) {
        for (ByteBuffer kid : mKeyIds) {
            if (Arrays.equals(kid.array(), keyId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key ids and data are shown as spaced hex, and a null key list prints as null.
     */
    @Override
    public String toString() {
        String[] keyids = null;
        if (mKeyIds != null) {
            keyids = new String[mKeyIds.size()];
            for (int i = 0; i < mKeyIds.size(); ++i) {
                keyids[i] = DrmHelper.formatByteArray(mKeyIds.get(i).array());
            }
        }
        return "{mimeType=" + mMimeType + ", data=" + DrmHelper.formatByteArray(mData)
                + ", additionalParameters=" + mAdditionalParameters + ", keyIds="
                + Arrays.toString(keyids) + "}";
    }
}
