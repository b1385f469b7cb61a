/*
 * Base type for OIPF DRM systems, which work by sending text messages instead of key sessions:
 * callers use init, sendDrmMessage and release. The RESULT_ codes are the errorCode values sent
 * through SendMessageResultCallback, and isSupported accepts only the Marlin id.
 */
package com.opera.sdk.drm;

public abstract class OipfDrm {
    public static final int RESULT_SUCCESSFUL = 0;

    public static final int RESULT_UNKNOWN_ERROR = 1;

    public static final int RESULT_CANNOT_PROCESS_REQUEST = 2;

    public static final int RESULT_UNKNOWN_MIME_TYPE = 3;

    public static final int RESULT_USER_CONSENT_NEEDED = 4;

    public static final int RESULT_UNKNOWN_DRM_SYSTEM = 5;

    public static final int RESULT_WRONG_FORMAT = 6;

    public abstract void init();
    public abstract void release();

    public abstract void sendDrmMessage(String msgType, String msg, SendMessageResultCallback callback);

    public static boolean isSupported(String id) {
        return DrmBackend.OIPF_MARLIN_ID.equals(id);
    }

    /**
     * onMessageResult reports the outcome of one sendDrmMessage call. onSystemMessage carries only
     * a message string.
     */
    public interface SendMessageResultCallback {
        void onMessageResult(String errorMessage, int errorCode);
        void onSystemMessage(String message);
    }
}
