/*
 * Prepares MediaDrm and MediaCrypto for the Widevine scheme, turns webm, cenc and keyids init data
 * into DrmInitData with key ids, and posts provisioning requests over HTTP. For cenc, the PSSH box
 * for this scheme is taken from the init data, and its payload is read as JSON or protobuf to find
 * key ids. The class keeps no state between calls. Initiator messages, message results and key
 * requests are not handled and throw UnsupportedOperationException.
 */
package com.opera.sdk.uva.drm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.AsyncTask;
import android.os.Build;

import com.opera.sdk.uva.util.HttpUtils;
import com.opera.sdk.uva.util.Log;
import com.opera.sdk.uva.util.ThreadUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements {@link DrmDelegate} for Widevine streams.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class WidevineDrmDelegate implements DrmDelegate {

    private static final String TAG = "uva_drm_WidevineDrmDelegate";

    /**
     * The three init data types createDrmInitData accepts; anything else is rejected.
     */
    private static final String EXPECTED_INIT_DATA_TYPE_WEBM = "webm";
    private static final String EXPECTED_INIT_DATA_TYPE_CENC = "cenc";
    private static final String EXPECTED_INIT_DATA_TYPE_KEYIDS = "keyids";

    /**
     * Sent with every provisioning post.
     */
    private static final String USER_AGENT_HEADER_NAME = "User-Agent";
    private static final String WIDEVINE_USER_AGENT = "Widevine CDM v1.0";

    /**
     * Scheme id for MediaDrm and MediaCrypto, and the system id used to pick the PSSH box from
     * cenc init data.
     */
    public static final UUID WIDEVINE_UUID =
            new UUID(-1301668207276963122L, -6645017420763422227L);

    @Override
    @SuppressLint("WrongConstant")
    public MediaDrm createMediaDrm()
            throws UnsupportedSchemeException {
        Log.d(TAG, "createMediaDrm()");
        MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
        // Both properties are set on the new object before it is returned; the lint check is
        // suppressed because these names are not among the framework's property constants.
        mediaDrm.setPropertyString("privacyMode", "enable");
        mediaDrm.setPropertyString("sessionSharing", "enable");
        return mediaDrm;
    }

    @Override
    public MediaCrypto createMediaCrypto(byte[] sessionId) throws MediaCryptoException {
        Log.d(TAG, "createMediaCrypto(): sessionId=" + sessionId);
        return new MediaCrypto(WIDEVINE_UUID, sessionId);
    }

    @Override
    public boolean isSecureDecoderRequired() {
        return true;
    }

    @Override
    public boolean isProvisioningRequired() {
        // Provisioning is reported as needed from API level 23 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public int getMaxConcurrentSessions() {
        return 2;
    }

    @Override
    public String getProvisionUrl() {
        // No override: provisioning posts to the default URL that comes with each request.
        return null;
    }

    @Override
    public DrmInitData createDrmInitData(String initDataType,
            byte[] initData) throws JSONException {
        try {
            Log.d(TAG,
                    "createDrmInitData(): initDataType=" + initDataType + ", initData="
                            + DrmHelper.toHexString(initData));
            // initData is set to null to flag unusable input, and the single check below turns
            // that into an exception.
            List<ByteBuffer> keyIds = null;
            if (EXPECTED_INIT_DATA_TYPE_WEBM.equals(initDataType)) {
                // WebM init data is a raw key id.
                if (initData.length == 16) {
                    keyIds = new ArrayList<>();
                    keyIds.add(ByteBuffer.wrap(initData));
                } else {
                    initData = null;
                }
            } else if (EXPECTED_INIT_DATA_TYPE_CENC.equals(initDataType)) {
                // initData is replaced by the whole PSSH box for this scheme, and that box, not
                // the original data, goes into the result.
                initData = DrmHelper.getPsshDataForUuid(initData, WIDEVINE_UUID);
                keyIds = getKeyIdsFromPsshBox(initData);
            } else if (EXPECTED_INIT_DATA_TYPE_KEYIDS.equals(initDataType)) {
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String json = new String(initData);
                keyIds = DrmHelper.getKeyIdsFromJson(json);
            } else {
                initData = null;
            }
            if (initData == null) {
                throw new Exception("Invalid init data");
            }
            // The original init data type is kept, and no additional parameters are attached.
            return new DrmInitData(initDataType, initData, null, keyIds);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public DrmInitData createDrmInitDataFromMessage(DrmMessage drmMessage) {
        Log.d(TAG, "createDrmInitData(): drmMessage=" + drmMessage);
        throw new UnsupportedOperationException();
    }

    @Override
    public String createDrmMessageResult(DrmInitData drmInitData) {
        Log.d(TAG, "createDrmMessageResult(): drmInitData=" + drmInitData);
        throw new UnsupportedOperationException();
    }

    @Override
    public void handleProvisioningRequest(MediaDrm.ProvisionRequest provisionRequest,
            final ResponseCallback callback) {
        Log.d(TAG,
                "handleProvisioningRequest(): request=" + provisionRequest + ", callback=" + callback);
        // The signed request bytes become text in the query string, appended with &, so the
        // default URL is expected to carry a query already; the post itself has no body.
        final String provisionUrl =
                provisionRequest.getDefaultUrl() + "&signedRequest=" + new String(
                        provisionRequest.getData());
        final Map<String, String> headers = new HashMap<>();
        headers.put(USER_AGENT_HEADER_NAME, WIDEVINE_USER_AGENT);
        headers.put("Content-Type", "application/json");

        // Runs the post off the calling thread on AsyncTask's serial executor and hands the
        // response to the callback on the backend thread.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final byte[] result = HttpUtils.post(provisionUrl, headers, null);
                ThreadUtils.postOnBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }
        });
    }

    @Override
    public void handleKeyRequest(byte[] request, String licenseServerUrl,
            ResponseCallback callback) {
        Log.d(TAG,
                "handleKeyRequest(): request=" + request + ", licenseServerUrl=" + licenseServerUrl + ", callback="
                        + callback);
        // This delegate does not send key requests; calling it always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Retrieve the key ids from the PSSH box.
     */
    private static List<ByteBuffer> getKeyIdsFromPsshBox(byte[] initData) throws Exception {
        Log.d(TAG, "getKeyIdsFromPsshBox(): psshBox=" + DrmHelper.toHexString(initData));

        // A version 0 box is a 4-byte size, 4-byte type, version byte, 3 flag bytes, 16-byte
        // system id and 4-byte data length, 32 bytes before its data.
        if (initData.length < 32) {
            throw new Exception("Invalid PSSH box size: " + initData.length);
        }

        int version = initData[8] & 0xFF;

        // Version 1 boxes insert a key id list before the data length, which the fixed offsets
        // below do not allow for.
        if (version != 0) {
            throw new Exception("Unsupported PSSH BOX version: " + version);
        }

        // Start from pos 28
        int dataLength =
                (initData[28] << 24 & 0xFF000000) | (initData[29] << 16 & 0xFF0000) | (initData[30] << 8
                        & 0xFF00) | (initData[31] & 0xFF);

        // The big-endian data length must fit in the bytes after the header, and a length with its
        // top bit set reads as negative and is rejected too; a 50-byte box may declare at most 18
        // bytes.
        if (dataLength < 0 || dataLength > initData.length - 32) {
            throw new Exception("Invalid PSSH data length: " + dataLength);
        }

        // Strip header and size
        initData = Arrays.copyOfRange(initData, 32, dataLength + 32);

        // Check if it is JSON or Protobuf
        int firstChar = initData[0] & 0xFF;
        // Data starting with '{' is read as JSON, anything else as protobuf.
        if (firstChar == '{') {
            return getKeyIdsFromJsonString(new String(initData));
        } else {
            return getKeyIdsFromProtobuf(initData);
        }
    }

    /**
     * Parses JSON with a "keys" array whose entries hold the key id in "kid".
     */
    private static List<ByteBuffer> getKeyIdsFromJsonString(String initDataJson)
            throws JSONException {
        Log.d(TAG, "getKeyIdsFromJsonString(): jsonString=" + initDataJson);
        List<ByteBuffer> keyIds = new ArrayList<>();
        JSONObject obj = new JSONObject(initDataJson);
        JSONArray keys = obj.getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            JSONObject key = keys.getJSONObject(i);
            // Dashes are removed, so a GUID-style id such as 01234567-89ab-cdef-0123-456789abcdef
            // becomes 32 hex digits before conversion.
            String keyId = key.getString("kid").replaceAll("-", "");
            keyIds.add(ByteBuffer.wrap(DrmHelper.hexStringToBytes(keyId)));
        }
        return keyIds;
    }

    /**
     * Reads an optional leading algorithm field, then consecutive key_id fields, stopping at the
     * end or at the first byte that is not the key_id tag; later fields are not read.
     */
    private static List<ByteBuffer> getKeyIdsFromProtobuf(byte[] initData) {
        Log.d(TAG, "getKeyIdsFromProtobuf(): protobufData=" + DrmHelper.toHexString(initData));
        List<ByteBuffer> keyIds = new ArrayList<>();
        int pos = 0;

        // Parse Protobuf data with repeated key_id fields (field number 2)

        // Optional field: algorithm
        //
        // 0x08 = (0x01 << 3 | VARINT (0x00))
        int firstByte = initData[pos] & 0xFF;
        // The algorithm field is skipped as a tag plus one value byte, which holds for varint
        // values below 128.
        if (firstByte == 0x08) {
            pos += 2;
        }

        // Field: key_id (multiple set => repeated)
        //
        // 0x12 = TAG (0x02 << 3 | LENGTH_DELIMITED (0x02))
        while (pos < initData.length && (initData[pos] & 0xFF) == 0x12) {
            // Read length of key id:
            int len = initData[++pos] & 0xFF;

            // Read actual key id
            byte[] keyId = Arrays.copyOfRange(initData, ++pos, pos + len);
            // Trace for 08 01 12 10 followed by 16 id bytes: pos moves to 2, len is 16, ++pos
            // makes it 4 so bytes 4 to 19 are copied, and pos then becomes 20. The length is a
            // single byte, which matches the varint only for ids shorter than 128 bytes.
            keyIds.add(ByteBuffer.wrap(keyId));
            pos += len;
        }

        return keyIds;
    }

    // Rethrows any throwable without having to declare checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same rethrow idiom as in the PlayReady delegate: T is inferred as RuntimeException at
        // the call sites, so createDrmInitData can pass on exceptions it does not declare.
        throw (T) thrown;
    }
}
