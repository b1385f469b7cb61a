/*
 * Turns the media's init data into a Widevine key request. It narrows the data to the Widevine
 * PSSH box, then reuses an existing session with the same data or opens a new one. It then fetches
 * a key request and reports it with onSessionMessage. Any failure along the way ends in
 * onSessionError. A session whose key request failed is closed first.
 */
package com.opera.sdk.drm;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.util.Log;

import java.util.UUID;

/**
 * Widevine implementation of {@link Drm}. The init data is the Widevine PSSH box, which MediaDrm
 * takes as it is.
 */
public class WidevineDrm extends Drm {
    private static final String TAG = "media:drm:WidevineDrm";

    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    private static final String MIME_TYPE = "video/mp4";

    public WidevineDrm() {
        super(true);
    }

    @Override
    public UUID getUUID() {
        return WIDEVINE_UUID;
    }

    @Override
    protected void initMediaDrm() {
    }

    @Override
    public void generateKeyRequest(byte[] initData) {
        if (initData == null) {
            Log.e(TAG, "generateKeyRequest(), invalid initData");
            onSessionError(INVALID_SESSION_ID);
            return;
        }
        // Of several PSSH boxes only the Widevine one is kept.
        byte[] psshData = DrmHelper.getPsshDataForUUID(initData, WIDEVINE_UUID);
        // When no Widevine box is found, the init data is used unchanged.
        if (psshData != null) {
            initData = psshData;
        }
        int sessionId = INVALID_SESSION_ID;
        // Looking up by the narrowed data means a repeated request for the same media reuses its
        // session instead of opening another.
        Session s = findSessionByData(initData);
        if (s != null) {
            Log.w(TAG, "generateKeyRequest(): session duplicated");
            sessionId = s.id;
        } else {
            try {
                sessionId = openSession(initData, MIME_TYPE);
            } catch (NotProvisionedException e) {
                // An unprovisioned device leaves sessionId invalid, and the check below turns that
                // into a session error.
                Log.w(TAG, e);
            }
        }
        if (sessionId == INVALID_SESSION_ID) {
            onSessionError(sessionId);
            return;
        }
        MediaDrm.KeyRequest keyRequest = null;
        try {
            keyRequest = getKeyRequest(sessionId, initData, MIME_TYPE);
        } catch (NotProvisionedException e) {
            Log.w(TAG, e);
        }
        if (keyRequest != null) {
            onSessionMessage(sessionId, keyRequest.getData(), keyRequest.getDefaultUrl());
        } else {
            // Closing before reporting leaves no session open for a request that produced no
            // message.
            closeSession(sessionId);
            onSessionError(sessionId);
        }
    }

    @Override
    protected void onProvisioningRequired() {
        Log.e(TAG, "onProvisioningRequired()");
    }
}
