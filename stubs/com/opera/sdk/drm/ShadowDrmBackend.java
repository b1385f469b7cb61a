// Stand-in for the browser engine's native side (see README): the engine's media keys, which
// log what the DRM backend reports.
package com.opera.sdk.drm;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(DrmBackend.class)
public class ShadowDrmBackend {
    private static final String TAG = "engine";

    @Implementation
    protected void nativeSendKeyMessage(long instancePtr, int requestId, byte[] request, String defaultUrl) {
        Log.i(TAG, "DRM " + instancePtr + " key message " + requestId + ": "
                + (new String(request).matches("\\p{Print}*") ? new String(request) : DrmHelper.formatByteArray(request))
                + (defaultUrl.isEmpty() ? "" : " to " + defaultUrl));
    }

    @Implementation
    protected void nativeSendKeyComplete(long instancePtr, int requestId) {
        Log.i(TAG, "DRM " + instancePtr + " key added " + requestId);
    }

    @Implementation
    protected void nativeSendKeyError(long instancePtr, int requestId, int errorCode, short systemCode) {
        Log.i(TAG, "DRM " + instancePtr + " key error " + requestId + ": " + errorCode);
    }

    @Implementation
    protected void nativeOnDrmMessageResult(long instancePtr, String resultId, String errorMessage, int errorCode) {
        Log.i(TAG, "DRM " + instancePtr + " message result " + resultId + ": " + errorCode
                + (errorMessage != null && !errorMessage.isEmpty() ? " " + errorMessage : ""));
    }

    @Implementation
    protected void nativeOnDrmSystemMessage(long instancePtr, String message) {
        Log.i(TAG, "DRM " + instancePtr + " system message: " + message);
    }

    @Implementation
    protected void nativeOnMediaCryptoReady(long instancePtr) {
        Log.i(TAG, "DRM " + instancePtr + " media crypto ready");
    }
}
