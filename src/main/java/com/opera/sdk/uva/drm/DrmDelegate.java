/*
 * Captures what differs between key systems: creating MediaDrm and MediaCrypto, the flags for
 * secure decoding, provisioning and session limits, and turning init data or DRM messages into
 * DrmInitData. It also covers sending provisioning and key requests, whose answers are delivered
 * through ResponseCallback. DrmBackend picks one implementation per key system id and passes it to
 * Drm.
 */
package com.opera.sdk.uva.drm;

import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

interface DrmDelegate {
    MediaDrm createMediaDrm() throws UnsupportedSchemeException;

    MediaCrypto createMediaCrypto(byte[] sessionId) throws MediaCryptoException;

    boolean isSecureDecoderRequired();

    boolean isProvisioningRequired();

    int getMaxConcurrentSessions();

    String getProvisionUrl();

    DrmInitData createDrmInitData(String initDataType, byte[] initData) throws IOException, JSONException;

    DrmInitData createDrmInitDataFromMessage(DrmMessage drmMessage) throws IOException, XmlPullParserException;

    String createDrmMessageResult(DrmInitData drmInitData);

    void handleProvisioningRequest(MediaDrm.ProvisionRequest request, ResponseCallback callback);

    void handleKeyRequest(byte[] data, String licenseServerUrl, ResponseCallback callback);

    interface ResponseCallback {
        void onResponse(byte[] response);
    }
}
