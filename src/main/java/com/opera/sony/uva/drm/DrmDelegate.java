/*
 * Per-scheme hooks handed to Drm alongside a DrmClient, with DrmBackend picking one implementation
 * per key-system id. They cover creating MediaDrm and MediaCrypto, turning init data or a
 * DrmMessage into DrmInitData, and answering provisioning and key requests asynchronously through
 * ResponseCallback. They also supply flags for key-status events, multiple sessions and the number
 * of key responses needed.
 */
package com.opera.sony.uva.drm;

import android.media.MediaCrypto;
import android.media.MediaDrm;

interface DrmDelegate {
    interface ResponseCallback {
        void onReceivedResponse(byte[] response);
    }

    MediaCrypto createMediaCrypto(byte[] sessionId) throws Exception;

    MediaDrm createMediaDrm() throws Exception;

    DrmInitData createDrmInitData(String mimeType, byte[] initData) throws Exception;

    DrmInitData createDrmInitData(DrmMessage message) throws Exception;

    String createDrmMessageResult(DrmInitData drmInitData) throws Exception;

    boolean shouldUseOnKeyStatusChange();

    boolean shouldUseMultipleSessions();

    int getNumberOfRequiredKeyResponses();

    void handleProvisioningRequest(MediaDrm.ProvisionRequest request, ResponseCallback callback);

    void handleKeyRequest(byte[] data, String defaultLicensingServerUrl,
            ResponseCallback callback);

    String getLicenseServerUrl();

    byte[] prepareKeyResponse(byte[] data, byte[] initData);
}
