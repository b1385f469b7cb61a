/*
 * Implements the ClearKey key system on top of the Drm base class, with no provisioning or extra
 * MediaDrm setup. It turns init data into a key request, and it turns raw keys into JSON Web Key
 * Set text. generateKeyRequest opens or reuses a session and then reports either a message through
 * onSessionMessage or a failure through onSessionError. addKey then wraps a bare 16-byte key
 * together with its 16-byte key ID before passing it to the base addKey; other responses go to the
 * base class unchanged.
 */
package com.opera.sdk.drm;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * ClearKey implementation of {@link Drm} interface.
 */
public class ClearKeyDrm extends Drm {

    /** The constant {@link UUID} that identifies the ClearKey protection system. */
    public static final UUID CLEARKEY_UUID = new UUID(0x1077EFECC0B24D02L, 0xACE33C1E52E2FB4BL);

    private final static String TAG = "media:drm:ClearKeyDrm";

    /**
     * Length in bytes of a bare key ID and of a raw key; generateKeyRequest and addKey both use it
     * to tell raw values apart from structured data.
     */
    private static final int KEY_SIZE = 16;

    public ClearKeyDrm() {
        super(true);
    }

    @Override
    public UUID getUUID() {
        return CLEARKEY_UUID;
    }

    @Override
    protected void initMediaDrm() {
        // Nothing to do.
    }

    @Override
    protected void onProvisioningRequired() {
        // Nothing to do.
    }

    /**
     * Accepts a PSSH box with a ClearKey entry, whose data then replaces initData, or a bare
     * 16-byte key ID. Null or anything else reports onSessionError(INVALID_SESSION_ID).
     */
    @Override
    public void generateKeyRequest(byte[] initData) {
        if (initData == null) {
            onSessionError(INVALID_SESSION_ID);
            return;
        }
        boolean isKid = false;
        // When a ClearKey PSSH entry is found, the later session lookup and the key request work
        // on the extracted payload, not on the whole box.
        byte[] data = DrmHelper.getPsshDataForUUID(initData, CLEARKEY_UUID);
        if (data != null) {
            initData = data;
        } else if (initData.length == KEY_SIZE) {
            // A 16-byte input with no matching PSSH entry is treated as a key ID, and the MediaDrm
            // key request below is skipped for it.
            isKid = true;
        } else {
            Log.e(TAG, "generateKeyRequest(), ClearKey UUID not found!");
            onSessionError(INVALID_SESSION_ID);
            return;
        }

        // Identical initData reuses the existing session instead of opening another. A
        // provisioning failure leaves sessionId invalid, which is reported as an error.
        int sessionId = INVALID_SESSION_ID;
        Session session = findSessionByData(initData);
        if (session != null) {
            Log.w(TAG, "generateKeyRequest(): session duplicated");
            sessionId = session.id;
        } else {
            try {
                sessionId = openSession(initData, "webm");
            } catch (NotProvisionedException e) {
                Log.w(TAG, e);
            }
        }
        if (sessionId == INVALID_SESSION_ID) {
            onSessionError(INVALID_SESSION_ID);
            return;
        }

        if (isKid) {
            // For a bare key ID, the ID itself is sent as the message with an empty URL, so the
            // receiver can answer with a raw 16-byte key for addKey.
            onSessionMessage(sessionId, initData, "");
        } else {
            MediaDrm.KeyRequest request = null;
            try {
                request = getKeyRequest(sessionId, initData, "cenc");
            } catch (NotProvisionedException e) {
                Log.w(TAG, e);
            }
            if (request != null) {
                onSessionMessage(sessionId, request.getData(), request.getDefaultUrl());
            } else {
                // The session that was opened or reused is closed before the error is reported, so
                // a failed request does not leave it open.
                closeSession(sessionId);
                onSessionError(sessionId);
            }
        }
    }

    @Override
    public void addKey(int sessionId, byte[] response, byte[] initData) {
        if (response == null) {
            onSessionError(sessionId);
            return;
        }
        boolean isRawKey = false;
        // The response is treated as raw only when both it and initData are exactly 16 bytes;
        // initData must not be null here.
        if (response.length == KEY_SIZE && initData.length == KEY_SIZE) {
            isRawKey = true;
        }
        if (isRawKey) {
            List<String> keyIds = new ArrayList<String>();
            // Both values are base64 with no padding or line breaks, so a 16-byte value becomes 22
            // characters.
            String keyId = Base64.encodeToString(initData, Base64.NO_PADDING | Base64.NO_WRAP);
            keyIds.add(keyId);
            List<String> keys = new ArrayList<String>();
            String key = Base64.encodeToString(response, Base64.NO_PADDING | Base64.NO_WRAP);
            keys.add(key);
            String jwkResponse = createJsonWebKeySet(keyIds, keys);
            byte[] jwkResponseByteArray = jwkResponse.getBytes(Charset.forName("UTF-8"));
            // The base class receives the JSON text as UTF-8 bytes in place of the raw key, with
            // the same session and initData.
            super.addKey(sessionId, jwkResponseByteArray, initData);
        } else {
            super.addKey(sessionId, response, initData);
        }
    }

    /**
     * Pairs keyId and base64EncodeKey by index, so both lists must have the same length. It builds
     * text such as {"keys":[{"kty":"oct","kid":"ID","k":"KEY"}]} by concatenation, and base64 text
     * needs no JSON escaping.
     */
    private static String createJsonWebKeySet(List<String> keyId, List<String> base64EncodeKey) {
        String jsonStr = "{\"keys\":[";
        for (int index = 0; index < keyId.size(); ++index) {
            String stringKeyId = new String(keyId.get(index).getBytes(Charset.forName("UTF-8")));
            String stringBase64EncodeKey = new String(base64EncodeKey.get(index).getBytes(
                    Charset.forName("UTF-8")));
            jsonStr += "{\"kty\":\"oct\",\"kid\":\"" + stringKeyId + "\",\"k\":\""
                    + stringBase64EncodeKey + "\"}";
        }
        jsonStr += "]}";
        return jsonStr;
    }
}
