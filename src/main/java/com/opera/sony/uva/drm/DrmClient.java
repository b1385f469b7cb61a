/*
 * Callback contract through which a Drm reports crypto readiness, session lifecycle, license
 * messages, key statuses, errors and DRM-message results to its owner; DrmBackend's DrmClientImpl
 * forwards each call to native code.
 */
package com.opera.sony.uva.drm;

import android.media.MediaCrypto;

import java.nio.ByteBuffer;
import java.util.Map;

interface DrmClient {
    void onMediaCryptoReady(MediaCrypto mediaCrypto);

    void onSessionOpened(long sessionId, String sessionName);

    void onSessionClosed(long sessionId);

    void onSessionUpdated(long sessionId);

    void onSessionMessage(long sessionId, int messageType, byte[] message,
            String defaultLicensingServerUrl);

    void onKeyStatusesChanged(long sessionId, Map<ByteBuffer, Integer> keyStatuses);

    void onError(long sessionId, int error, int systemCode);

    void onDrmMessageResult(long messageId, String message, int result, String laUrl);

    void onDrmSystemMessage(String message);
}
