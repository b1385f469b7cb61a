package com.opera.sony.uva.drm;

/**
 * Class holding information about an asynchronous DRM message.
 */
final class DrmMessage {

    /** Identity. */
    private final long mId;

    /** MIME type of the DRM message. */
    private final String mMimeType;

    /** The actual DRM message. */
    private final String mMessage;

    /** The DRM system's license server URL, or null if no suggestion. */
    private String mLicenseServerUrl;

    /**
     * Constructor.
     *
     * @param id unique ID of the request
     * @param mimeType MIME type of DRM system, e.g. application/vnd.ms-playready.initiator+xml (PlayReady)
     * @param message the actual DRM message
     */
    public DrmMessage(final long id, final String mimeType, final String message) {
        // Values are stored as given with no null check; the ID, MIME type and message never
        // change after this.
        mId = id;
        mMimeType = mimeType;
        mMessage = message;
    }

    /** @return the DRM initiator request ID */
    public long getId() {
        return mId;
    }

    /** @return the MIME type of the DRM message */
    public String getMimeType() {
        return mMimeType;
    }

    /** @return the DRM message */
    public String getMessage() {
        return mMessage;
    }

    /**
     * @param licenseServerUrl the DRM system's license server URL
     */
    public void setLicenseServerUrl(final String licenseServerUrl) {
        // This is the only field that can change after construction. It can be set any number of
        // times, and null restores the "no suggestion" state.
        mLicenseServerUrl = licenseServerUrl;
    }

    /** @return the DRM system's license server URL, or null if no suggestion */
    public String getLicenseServerUrl() {
        return mLicenseServerUrl;
    }

    @Override
    public String toString() {
        // The full message text is included, so the result can be as long as the DRM message
        // itself.
        return "{id=" + mId + ", mimeType=" + mMimeType + ", message=" + mMessage + ", licenseServerUrl=" + mLicenseServerUrl + "}";
    }
}
