/*
 * Adapts Android MediaDrm to the Widevine scheme behind DrmDelegate. It builds a MediaDrm with
 * privacy mode, session sharing and security level L3, and turns content init data into a
 * DrmInitData. Init data is either a PSSH box, whose payload is parsed as JSON or as minimal
 * protobuf to collect key IDs, or a bare 16-byte key ID. Provisioning requests go out over HTTP.
 * Message-based init data, message results and key requests throw UnsupportedOperationException.
 */
package com.opera.sony.uva.drm;

import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.os.AsyncTask;
import android.os.Build;

import com.opera.sony.uva.util.HttpUtils;
import com.opera.sony.uva.util.Log;
import com.opera.sony.uva.util.ThreadUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidevineDrmDelegate implements DrmDelegate
{
    private static final String TAG = "uva_drm_" + WidevineDrmDelegate.class.getSimpleName();

    /**
     * The same identifier is passed to both the MediaDrm and MediaCrypto constructors, and picks
     * this scheme's PSSH box out of the init data.
     */
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    // MediaDrm properties.
    private static final String PROPERTY_PRIVACY_MODE = "privacyMode";
    private static final String PROPERTY_SESSION_SHARING = "sessionSharing";
    private static final String PROPERTY_SECURITY_LEVEL = "securityLevel";
    private static final String ENABLE = "enable";
    private static final String SECURITY_LEVEL = "L3";

    // Key size in bytes.
    private static final int KEY_SIZE = 16;

    @Override
    public MediaDrm createMediaDrm() throws Exception
    {
        Log.v(TAG, "createMediaDrm()");
        MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);

        // Enable Widevine specific settings:
        mediaDrm.setPropertyString(PROPERTY_PRIVACY_MODE, ENABLE);
        mediaDrm.setPropertyString(PROPERTY_SESSION_SHARING, ENABLE);
        String securityLevel = mediaDrm.getPropertyString(PROPERTY_SECURITY_LEVEL);
        // The property is written only when the reported level differs from L3, so a device
        // already at L3 gets no extra write.
        if (!SECURITY_LEVEL.equals(securityLevel))
            mediaDrm.setPropertyString(PROPERTY_SECURITY_LEVEL, SECURITY_LEVEL);
        return mediaDrm;
    }

    @Override
    public MediaCrypto createMediaCrypto(byte[] sessionId) throws Exception
    {
        Log.v(TAG, "createMediaCrypto(): sessionId=" + sessionId);
        return new MediaCrypto(WIDEVINE_UUID, sessionId);
    }

    @Override
    public boolean shouldUseMultipleSessions()
    {
        return true;
    }

    @Override
    public boolean shouldUseOnKeyStatusChange()
    {
        // Key status change listeners exist only from API 23 (Android M), so older releases report
        // false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public int getNumberOfRequiredKeyResponses()
    {
        return 2;
    }

    @Override
    public String getLicenseServerUrl()
    {
        return null;
    }

    @Override
    public DrmInitData createDrmInitData(String initDataType, byte[] initData) throws Exception
    {
        Log.v(TAG, "createDrmInitData(): initDataType=" + initDataType + ", initData=" +
                DrmHelper.formatByteArray(initData));

        byte[] pssh = DrmHelper.getPsshDataForUUID(initData, WIDEVINE_UUID);
        String adaptiveFormat;
        List<ByteBuffer> keyIds = new ArrayList<>();
        // Example: 16 bytes of init data with no Widevine PSSH box become one key ID with format
        // webm; 20 bytes with no box throw.
        if (pssh == null)
        {
            // Without a PSSH box the init data is expected to be the key ID itself
            if (initData.length == KEY_SIZE)
            {
                pssh = initData;
                keyIds.add(ByteBuffer.wrap(pssh));
            }
            else
            {
                throw new Exception("Invalid init data");
            }
            adaptiveFormat = "webm";
        }
        else
        {
            adaptiveFormat = "cenc";
            // The list can come back empty when the box payload names no key IDs.
            keyIds = getKeyIdsFromPsshBox(pssh);
        }

        return new DrmInitData(adaptiveFormat, pssh, null, keyIds);
    }

    @Override
    public DrmInitData createDrmInitData(DrmMessage drmMessage) throws Exception
    {
        Log.v(TAG, "createDrmInitData(): drmMessage=" + drmMessage);
        throw new UnsupportedOperationException();
    }

    @Override
    public String createDrmMessageResult(DrmInitData drmInitData) throws Exception
    {
        Log.v(TAG, "createDrmMessageResult(): drmInitData=" + drmInitData);
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] prepareKeyResponse(byte[] key, byte[] initData)
    {
        Log.v(TAG, "prepareKeyResponse(): key=" + key + ", initData=" + initData);
        // The key bytes are returned unchanged and initData is ignored.
        return key;
    }

    @Override
    public void handleProvisioningRequest(final MediaDrm.ProvisionRequest request,
            final ResponseCallback callback)
    {
        Log.v(TAG, "handleProvisioningRequest(): request=" + request + ", callback=" + callback);

        // The request bytes are decoded with the default charset and sent as the signedRequest
        // query parameter; the '&' needs the default URL to already hold a query.
        final String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        final Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Widevine CDM v1.0");
        headers.put("Content-Type", "application/json");
        // The blocking HTTP POST, with no body, runs on the serial AsyncTask executor, so
        // provisioning requests leave one at a time, off the calling thread.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final byte[] response = HttpUtils.httpPost(url, headers, null);
                // The response is handed back on the backend thread, so the callback never runs on
                // the executor thread.
                ThreadUtils.postToBackendThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onReceivedResponse(response);
                    }
                });
            }
        });
    }

    @Override
    public void handleKeyRequest(byte[] request, String licenseServerUrl,
            ResponseCallback callback)
    {
        Log.v(TAG, "handleKeyRequest(): request=" + request + ", licenseServerUrl="
                + licenseServerUrl + ", callback=" + callback);
        throw new UnsupportedOperationException();
    }

    private static List<ByteBuffer> getKeyIdsFromPsshBox(byte[] psshBox) throws Exception
    {
        Log.v(TAG, "getKeyIdsFromPsshBox(): psshBox=" + DrmHelper.formatByteArray(psshBox));
        // Layout read here: the version byte at offset 8, the payload size as a big-endian int at
        // 28–31, and the payload from 32. Anything under 32 bytes cannot hold that header.
        if (psshBox.length < 32)
            throw new Exception("Invalid PSSH BOX size: " + psshBox.length);
        final int version = psshBox[8] & 0xFF;
        if (version != 0) // version 0 expected
            throw new Exception("Unsupported PSSH BOX version: " + version);

        // Big-endian size of the PSSH data
        int length = ((psshBox[28] << 24) & 0xFF000000);
        length |= ((psshBox[29] << 16) & 0xFF0000);
        length |= ((psshBox[30] << 8) & 0xFF00);
        length |= ((psshBox[31] & 0xFF));
        // Example: bytes 00 00 01 02 give 256 + 2 = 258, which passes only if at least 258 bytes
        // follow the header. A set top bit makes the int negative and is rejected.
        if (length < 0 || length > psshBox.length - 32)
            throw new Exception("Invalid PSSH data size: " + length);

        // Data starts after the 32-byte header
        byte[] pssh = Arrays.copyOfRange(psshBox, 32, 32 + length);

        // Initial byte is 123 ('{') if the PSSH is JSON specifying the KIDs. Otherwise the data
        // is treated as protobuf.
        return (pssh.length > 0 && (pssh[0]&0xFF) == 123) ? getKeyIdsFromJsonString(new String(pssh)) : getKeyIdsFromProtobuf(pssh);
    }

    private static List<ByteBuffer> getKeyIdsFromJsonString(String jsonString) throws Exception
    {
        Log.v(TAG, "getKeyIdsFromJsonString(): jsonString=" + jsonString);
        List<ByteBuffer> keyIds = new ArrayList<>();
        // The JSON must be an object with a keys array whose entries each carry a kid string;
        // org.json throws JSONException when any of these is missing.
        JSONArray keys = new JSONObject(jsonString).getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++)
        {
            final String kid = keys.getJSONObject(i).getString("kid").replaceAll("-", "");
            byte[] kidBytes = DrmHelper.parseHexString(kid);
            keyIds.add(ByteBuffer.wrap(kidBytes));
        }

        return keyIds;
    }

    private static List<ByteBuffer> getKeyIdsFromProtobuf(byte[] pssh) throws Exception
    {
        Log.v(TAG, "getKeyIdsFromProtobuf(): protobufData=" + DrmHelper.formatByteArray(pssh));
        List<ByteBuffer> keyIds = new ArrayList<>();
        // Offset walks tag, length and value fields. A leading tag 0x08 (field 1, varint) is
        // skipped together with the one byte after it.
        int offset = 0;
        // skip over the version such that offset = to the next protobuffer key-field number
        if (pssh.length > 0 && (pssh[offset]&0xFF) == 8)
            offset += 2;
        // rough protobuffer decoding
        while (offset < pssh.length && (pssh[offset]&0xFF) == 18) // 18 == 0x12 == key_id wrapped in length-field 0x2
        {
            // Example: 12 10 followed by 16 bytes yields one 16-byte key ID and moves offset on by
            // 18. The loop stops at the first byte that is not 0x12.
            offset++;
            if (offset >= pssh.length)
                throw new Exception("Truncated PSSH key ID field");
            // The length is a single byte, so each key ID field holds at most 255 bytes.
            int size = pssh[offset] & 0xFF;
            offset++;
            if (size > pssh.length - offset)
                throw new Exception("Invalid PSSH key ID size: " + size);
            byte[] kid = Arrays.copyOfRange(pssh, offset, offset + size);
            keyIds.add(ByteBuffer.wrap(kid));
            offset += size;
        }

        return keyIds;
    }
}
