/*
 * Receives events from the Drm layer: session lifecycle, license messages, key status changes,
 * errors, message results and MediaCrypto readiness, with each session named by a long pointer.
 * DrmBackend's DrmClientImpl implements it and passes each event on to native code.
 */
package com.opera.sdk.uva.drm;

import android.media.MediaCrypto;

import java.nio.ByteBuffer;
import java.util.Map;

interface DrmClient {
    void onSessionOpened(long sessionPtr, String sessionId);

    void onSessionClosed(long sessionPtr);

    void onSessionUpdated(long sessionPtr);

    void onSessionMessage(long sessionPtr, int type, byte[] message, String defaultLicenseServerUrl);

    void onKeyStatusesChanged(long sessionPtr, Map<ByteBuffer, Integer> keysInfo);

    void onSessionError(long sessionPtr, int errorCode, int detailedCode);

    void onDrmMessageResult(long messageId, String challenge, int status, String url);

    void onMediaCryptoReady(MediaCrypto mediaCrypto);
}
