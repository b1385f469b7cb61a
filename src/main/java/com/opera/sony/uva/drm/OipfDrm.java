package com.opera.sony.uva.drm;

/**
 * Base class for OIPF DRM systems.
 */
public abstract class OipfDrm {

    /** A DRM message was successfully sent using the DRM system. */
    public static final int RESULT_SUCCESSFUL = 0;

    /**
     * The DRM system encountered an unknown error when sending the DRM message. The DRM message has not been sent.
     */
    public static final int RESULT_UNKNOWN_ERROR = 1;

    /**
     * The DRM system was not capable of processing the DRM initiation message (e.g. out of memory, corrupted data,
     * etc). The DRM message has not been sent.
     */
    public static final int RESULT_CANNOT_PROCESS_REQUEST = 2;

    /** The DRM system does not recognise the MIME type of the DRM initiation message. The DRM message has not been sent */
    public static final int RESULT_UNKNOWN_MIME_TYPE = 3;

    /**
     * The user has not given permission to share required information with the DRM system. The DRM message has not
     * been sent
     */
    public static final int RESULT_USER_CONSENT_NEEDED = 4;

    /**
     * The DRM system does not recognise the protection system identifier (URN) or does not support the
     * DRM initiation message type (contentType). The DRM message has not been sent.
     */
    public static final int RESULT_UNKNOWN_DRM_SYSTEM = 5;

    /**
     * The contentType of the DRM initiation message does not match the actual DRM message (and its format).
     * The DRM message has not been sent.
     */
    public static final int RESULT_WRONG_FORMAT = 6;

    /**
     * Constructor.
     */
    public OipfDrm() {
    }

    /**
     * Initializes the OIPF DRM instance.
     * Must be called before using other methods.
     */
    public abstract void init();

    /**
     * Releases data acquired by the instance.
     * Once the instance has been released, it cannot be used anymore.
     */
    public abstract void release();

    /**
     * Sends a DRM message originating from a content provider to the DRM system. On success, the DRM message
     * has been successfully transfered to the DRM system. This does not mean that license acquisition is
     * complete, but rather the processing of an asynchronous task such as network request has been started.
     * @param mimeType MIME type of DRM system, e.g. application/vnd.ms-playready.initiator+xml (PlayReady)
     * @param message the actual DRM message
     * @param callback a callback to notify when the result of the DRM operation is ready
     */
    public abstract void sendDrmMessage(final String mimeType, final String message, final SendMessageResultCallback callback);

    /** Handler class for receiving asynchronous DRM operation results */
    public static interface SendMessageResultCallback {

        /**
         * Asynchronous called system messages callback.
         *
         * @param message DRM system message
         */
        void onSystemMessage(String message);

        /**
         * Asynchronous sendDRMMessage() results callback.
         *
         * @param message DRM system message
         * @param result DRM message send result, one of RESULT_* constants
         */
        void onMessageResult(String message, int result);

    }

}
