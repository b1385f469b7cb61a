/*
 * Carries one DRM message: a request ID, MIME type and message text fixed at construction, plus a
 * license server URL that stays null until setLicenseServerUrl is called and may be replaced by
 * later calls. toString prints all four fields.
 */
package com.opera.sdk.uva.drm;

final class DrmMessage {
    private final long requestId;
    private final String mimeType;
    private final String message;
    private String licenseServerUrl;

    public DrmMessage(long requestId, String mimeType, String message) {
        this.requestId = requestId;
        this.mimeType = mimeType;
        this.message = message;
    }

    public long getRequestId() {
        return requestId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getMessage() {
        return message;
    }

    public void setLicenseServerUrl(String str) {
        licenseServerUrl = str;
    }

    public String getLicenseServerUrl() {
        return licenseServerUrl;
    }

    @Override
    public String toString() {
        return "{" +
                "id=" + requestId + ", " +
                "mimeType=" + mimeType + ", " +
                "message=" + message + ", " +
                "licenseServerUrl=" + licenseServerUrl + "}";
    }
}
