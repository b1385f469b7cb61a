/*
 * Implements the ClearKey DrmDelegate: it creates MediaDrm and MediaCrypto for CLEARKEY_UUID,
 * turns container init data into DrmInitData carrying 16-byte key ids, and wraps a raw key into a
 * JSON Web Key Set. createDrmInitData first looks for a ClearKey PSSH box through DrmHelper and
 * picks a version-0 or version-1 reader from its version byte. Otherwise it accepts a bare 16-byte
 * key id, or asks a new WidevineDrmDelegate to extract exactly one. It reports a single session,
 * one key response and no license server. The message-based, provisioning and key-request paths
 * throw UnsupportedOperationException.
 */
package com.opera.sony.uva.drm;

import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.util.Base64;

import com.opera.sony.uva.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * ClearKey DRM delegate.
 */
final class ClearKeyDrmDelegate implements DrmDelegate {
    private static final String TAG = "uva_drm_ClearKeyDrmDelegate";
    /**
     * Byte length required for every key id and for a raw key: 16 bytes, or 128 bits.
     */
    private static final int KEY_SIZE = 16;

    /**
     * Scheme id passed to MediaDrm and MediaCrypto and used to find the matching PSSH box inside
     * init data.
     */
    public static final UUID CLEARKEY_UUID = new UUID(1186680826959645954L, -5988876978535335093L);

    // ClearKeyDrmDelegate

    /* package */ ClearKeyDrmDelegate() {
    }

    // DrmDelegate

    @Override
    public MediaDrm createMediaDrm() throws Exception {
        Log.v(TAG, "createMediaDrm()");

        return new MediaDrm(CLEARKEY_UUID);
    }

    @Override
    public MediaCrypto createMediaCrypto(byte[] sessionId) throws Exception {
        Log.v(TAG, "createMediaCrypto()"
            + ": sessionId=" + sessionId);

        return new MediaCrypto(CLEARKEY_UUID, sessionId);
    }

    @Override
    public boolean shouldUseMultipleSessions() {
        // All keys go into one session.
        return false;
    }

    @Override
    public boolean shouldUseOnKeyStatusChange() {
        return false;
    }

    @Override
    public int getNumberOfRequiredKeyResponses() {
        // Setup needs a single key response.
        return 1;
    }

    @Override
    public String getLicenseServerUrl() {
        return null; // There is no license server
    }

    @Override
    public DrmInitData createDrmInitData(String mime, byte[] initData) throws Exception {
        Log.v(TAG, "createDrmInitData()"
            + ": initDataType=" + mime
            + ", initData=" + DrmHelper.formatByteArray(initData));

        final DrmInitData result;

        // Null means the init data holds no PSSH box for this scheme.
        byte[] psshData = DrmHelper.getPsshDataForUUID(initData, CLEARKEY_UUID);
        if (psshData != null) {
            // initData contains a ClearKey PSSH box
            List<ByteBuffer> psshKeyIds = getKeyIdsFromPsshBox(psshData);
            // The whole box is kept as "cenc" init data, together with the key ids parsed from it.
            result = new DrmInitData("cenc", psshData, null, psshKeyIds);
        } else {
            // initData contains no ClearKey PSSH box

            if (initData.length != KEY_SIZE) {
                // Try to extract a single key id through the Widevine delegate
                List<ByteBuffer> keyIds = new WidevineDrmDelegate().createDrmInitData(mime, initData).getKeyIds();
                // Only one key id can be used here, so a box yielding zero or two ids is rejected.
                if (keyIds.size() != 1) {
                    throw new Exception("Unsupported number of key ids in PSSH BOX: "
                        + keyIds.size());
                }
                initData = keyIds.get(0).array();
            }

            // Checked again because a key id obtained from the Widevine path may itself have a
            // length other than 16.
            if (initData.length != KEY_SIZE) {
                throw new Exception("Unsupported init data length: "
                    + initData.length);
            }

            List<ByteBuffer> keyIds = new ArrayList<>();
            keyIds.add(ByteBuffer.wrap(initData));
            // The 16 bytes serve as both the "webm" init data and the only key id.
            result = new DrmInitData("webm", initData, null, keyIds);
        }

        return result;
    }

    @Override
    public DrmInitData createDrmInitData(DrmMessage message) throws Exception {
        Log.v(TAG, "createDrmInitData()"
            + ": drmMessage=" + message);

        throw new UnsupportedOperationException();
    }

    @Override
    public String createDrmMessageResult(DrmInitData initData) throws Exception {
        Log.v(TAG, "createDrmMessageResult()"
            + ": drmInitData=" + initData);

        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] prepareKeyResponse(byte[] key, byte[] initData) {
        Log.v(TAG, "prepareKeyResponse()"
            + ": key=" + key
            + ", initData=" + initData);

        // Only a null key is rejected here.
        if (key == null) {
            throw new NullPointerException("Key is null");
        }

        // Check if we need to create a JSON Web Key Set
        boolean createJsonWebKeySet = (key.length == KEY_SIZE && initData.length == KEY_SIZE);

        // A key that is not exactly 16 bytes, or init data that is not exactly 16 bytes, is passed
        // through unchanged.
        if (!createJsonWebKeySet) {
            return key;
        }

        List<String> base64KeyIds = new ArrayList<>();
        // Encodes the key id as one JWK "kid" value; 16 bytes give 22 characters, with no trailing
        // '=' and no line break.
        base64KeyIds.add(Base64.encodeToString(initData, Base64.NO_PADDING | Base64.NO_WRAP));

        List<String> base64Keys = new ArrayList<>();
        base64Keys.add(Base64.encodeToString(key, Base64.NO_PADDING | Base64.NO_WRAP));

        String jwkString = createJsonWebKeySet(base64KeyIds, base64Keys);
        // The JSON text is returned as UTF-8 bytes.
        byte[] jwkBytes = jwkString.getBytes(Charset.forName("UTF-8"));

        return jwkBytes;
    }

    @Override
    public void handleProvisioningRequest(MediaDrm.ProvisionRequest request, ResponseCallback callback) {
        Log.v(TAG, "handleProvisioningRequest()"
            + ": request=" + request
            + ", callback=" + callback);

        throw new UnsupportedOperationException();
    }

    @Override
    public void handleKeyRequest(byte[] request, String url, ResponseCallback callback) {
        Log.v(TAG, "handleKeyRequest()"
            + ": request=" + request
            + ", licenseServerUrl=" + url
            + ", callback=" + callback);

        throw new UnsupportedOperationException();
    }

    private static List<ByteBuffer> getKeyIdsFromPsshBox(byte[] psshBoxData) throws Exception {
        Log.v(TAG, "getKeyIdsFromPsshBox()"
            + ": psshBox=" + DrmHelper.formatByteArray(psshBoxData));

        List<ByteBuffer> keyIds;

        // Offset 8 is the version byte of a PSSH box, which follows its 4-byte size and 4-byte
        // type; the 16-byte system id then fills offsets 12 to 27.
        int version = psshBoxData[8] & 0xFF;
        switch (version) {
            case 0:
                keyIds = getKeyIdsFromPsshBoxV0(psshBoxData);
                break;
            case 1:
                keyIds = getKeyIdsFromPsshBoxV1(psshBoxData);
                break;
            default:
                throw new Exception("Unsupported PSSH BOX version: " + version);
        }

        return keyIds;
    }

    private static List<ByteBuffer> getKeyIdsFromPsshBoxV0(byte[] psshBoxData) throws Exception {
        Log.v(TAG, "getKeyIdsFromPsshBoxV0()"
            + ": psshBox=" + DrmHelper.formatByteArray(psshBoxData));

        List<ByteBuffer> keyIds = new ArrayList<>();

        if (psshBoxData.length < 32) {
            throw new Exception("Invalid PSSH BOX length: " + psshBoxData.length);
        }

        // Reads a big-endian 32-bit value from bytes 28 to 31; the masks undo sign extension, so a
        // byte 0x80 at offset 31 adds 128 rather than -128.
        int dataLength = ((psshBoxData[28] << 24) & 0xFF000000) | ((psshBoxData[29] << 16) & 0x00FF0000)
            | ((psshBoxData[30] << 8) & 0x0000FF00) | (psshBoxData[31] & 0x000000FF);
        // Only a data field of exactly one key id is supported, so the box must then be at least
        // 48 bytes long.
        if (dataLength != KEY_SIZE) {
            throw new Exception("Unsupported PSSH BOX data length: " + dataLength);
        }

        if (psshBoxData.length < 32 + KEY_SIZE) {
            throw new Exception("Invalid PSSH BOX length: " + psshBoxData.length);
        }

        int keyIdOffset = 32;
        byte[] keyId = Arrays.copyOfRange(psshBoxData, keyIdOffset, keyIdOffset + KEY_SIZE);
        keyIds.add(ByteBuffer.wrap(keyId));

        return keyIds;
    }

    private static List<ByteBuffer> getKeyIdsFromPsshBoxV1(byte[] psshBoxData) throws Exception {
        Log.v(TAG, "getKeyIdsFromPsshBoxV1()"
            + ": psshBox=" + DrmHelper.formatByteArray(psshBoxData));

        List<ByteBuffer> keyIds = new ArrayList<>();

        if (psshBoxData.length < 32) {
            throw new Exception("Invalid PSSH BOX length: " + psshBoxData.length);
        }

        // In a version-1 box, offset 28 holds the key id count, read the same way as the version-0
        // data length.
        int keyCount = ((psshBoxData[28] << 24) & 0xFF000000) | ((psshBoxData[29] << 16) & 0x00FF0000)
            | ((psshBoxData[30] << 8) & 0x0000FF00) | (psshBoxData[31] & 0x000000FF);
        // A count with the top bit set reads as negative. The upper bound ensures every id fits
        // after offset 32; for example, a 64-byte box allows at most 2 ids. Without it,
        // Arrays.copyOfRange would pad a short id with zeros rather than fail.
        if (keyCount < 0 || keyCount > (psshBoxData.length - 32) / KEY_SIZE) {
            throw new Exception("Unsupported number of key ids in PSSH BOX: " + keyCount);
        }

        for (int i = 0; i < keyCount; ++i) {
            // Ids are packed back to back: id 0 starts at offset 32 and id 1 at offset 48.
            int keyIdOffset = 32 + i * KEY_SIZE;
            byte[] keyId = Arrays.copyOfRange(psshBoxData, keyIdOffset, keyIdOffset + KEY_SIZE);
            keyIds.add(ByteBuffer.wrap(keyId));
        }

        return keyIds;
    }

    /**
     * Pairs keyIds[i] with keys[i]; one pair yields
     * {"keys":[{"kty":"oct","kid":"<id>","k":"<key>"}]}, with no separator emitted between
     * entries.
     */
    private static String createJsonWebKeySet(List<String> keyIds, List<String> keys) {
        // keys = { "keys": [ %s ] }
        // key  = { "kty": "oct", "kid": "%s", "k": "%s" }

        String keyFormat = "{\"kty\":\"oct\",\"kid\":\"%s\",\"k\":\"%s\"}";
        String result = "{\"keys\":[";
        for (int i = 0; i < keyIds.size(); ++i) {
            String keyId = new String(keyIds.get(i).getBytes(Charset.forName("UTF-8")));
            String key = new String(keys.get(i).getBytes(Charset.forName("UTF-8")));
            result += String.format(keyFormat, keyId, key);
        }
        result += "]}";

        return result;
    }
}
