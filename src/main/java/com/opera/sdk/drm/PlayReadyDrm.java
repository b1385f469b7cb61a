/*
 * Drm subclass for one fixed system UUID that turns init data into a key request. It takes the
 * matching PSSH box when one is present and cuts off its header. It then reuses or opens a session
 * and sends the request through onSessionMessage. A failure ends in onSessionError, and if a
 * session was found or opened but no request could be built, that session is closed first.
 */
package com.opera.sdk.drm;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class PlayReadyDrm extends Drm {
    private static final String TAG = "media:drm:PlayReadyDrm";

    public static final UUID PLAYREADY_UUID = new UUID(0x9A04F079_98404286L, 0xAB92E65BE0885F95L);

    public PlayReadyDrm() {
        super(true);
    }

    @Override
    public UUID getUUID() {
        return PLAYREADY_UUID;
    }

    @Override
    protected void initMediaDrm() {
    }

    @Override
    public void generateKeyRequest(byte[] initData) {
        // Reported with the invalid session id because no session exists.
        if (initData == null) {
            Log.e(TAG, "generateKeyRequest(), invalid initData");
            onSessionError(INVALID_SESSION_ID);
            return;
        }
        // initData may be a list of PSSH boxes or a bare header. If no box matches, it is used
        // unchanged.
        byte[] psshData = DrmHelper.getPsshDataForUUID(initData, PLAYREADY_UUID);
        if (psshData != null) {
            initData = getPlayReadyHeader(psshData);
        }
        int sessionId = INVALID_SESSION_ID;
        // Identical data reuses the existing session instead of opening a second one, and a new
        // key request is still made for it.
        Session s = findSessionByData(initData);
        if (s != null) {
            Log.w(TAG, "generateKeyRequest(): session duplicated!!!");
            sessionId = s.id;
        } else {
            try {
                sessionId = openSession(initData, null);
            } catch (NotProvisionedException e) {
                Log.w(TAG, e);
            }
        }
        // An invalid id means no session was opened, including when the device is not provisioned.
        if (sessionId == INVALID_SESSION_ID) {
            onSessionError(sessionId);
        } else {
            MediaDrm.KeyRequest keyRequest = null;
            try {
                keyRequest = getKeyRequest(sessionId, initData, null);
            } catch (NotProvisionedException e) {
                Log.w(TAG, e);
            }
            if (keyRequest != null) {
                onSessionMessage(sessionId, keyRequest.getData(), keyRequest.getDefaultUrl());
            } else {
                closeSession(sessionId);
                onSessionError(sessionId);
            }
        }
    }

    /**
     * Only logs; nothing here starts provisioning.
     */
    @Override
    protected void onProvisioningRequired() {
        Log.e(TAG, "onProvisioningRequired()");
    }

    /**
     * For a 60-byte box this returns bytes 32 to 59, which is 28 bytes. A box shorter than 32
     * bytes makes copyOfRange throw.
     */
    private static byte[] getPlayReadyHeader(byte[] psshData) {
        // skip the 32-byte PSSH box header
        int offset = 32;
        int size = psshData.length - offset;
        return Arrays.copyOfRange(psshData, offset, offset + size);
    }
}
