/*
 * MarlinDrm hands each DRM message to the Android DRM framework and reports the outcome through
 * the caller's callback, mostly asynchronously. sendDrmMessage creates one DrmManagerClient per
 * message and checks that it can handle the MIME type. It then attaches event, error and info
 * listeners, submits the message as registration DrmInfo, and keeps the client in mDrmManagers.
 * The listeners post results to the backend thread. A processed-info event or an installed-rights
 * info gives RESULT_SUCCESSFUL, while an error gives RESULT_UNKNOWN_ERROR and also drops and
 * releases that client. release() frees every client still held.
 */
package com.opera.sony.uva.drm;

import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.util.Log;

import com.opera.sony.uva.UvaBackend;
import com.opera.sony.uva.util.ThreadUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Marlin DRM class, passing DRM messages to the Android DRM framework.
 */
final class MarlinDrm extends OipfDrm {

    private static final String TAG = "media_drm_MarlinDrm";

    /**
     * Holds clients whose results may still arrive. Only the error listener and release() remove
     * entries, so clients that reported success stay here until release().
     */
    private List<DrmManagerClient> mDrmManagers = new LinkedList<>();

    /**
     * Constructor.
     */
    public MarlinDrm() {
    }

    @Override
    public void init() {
    }

    @Override
    public void release() {
        // Releases each retained client, including ones that already reported success.
        for (DrmManagerClient manager : mDrmManagers) {
            manager.release();
        }
        mDrmManagers.clear();
    }

    @Override
    public void sendDrmMessage(final String mimeType, final String message, final SendMessageResultCallback callback) {

        DrmManagerClient drmManager = null;

        try {

            // Each message gets its own client, so its listeners report only to this message's
            // callback.
            drmManager = new DrmManagerClient(UvaBackend.getApplicationContext());

            // Only the MIME type is checked. An unsupported type gets its own result.
            final boolean canHandle = drmManager.canHandle("", mimeType);
            Log.i(TAG, "sendDrmMessage(): canHandle=" + canHandle);
            // An unsupported type is reported synchronously on the calling thread with an empty
            // message, and the unused client is released first.
            if (!canHandle) {
                drmManager.release();
                callback.onMessageResult("", RESULT_UNKNOWN_MIME_TYPE);
                return;
            }

            drmManager.setOnEventListener(new OnEventListener(callback));
            // Only the error listener gets the shared list, because it alone removes its client.
            drmManager.setOnErrorListener(new OnErrorListener(callback, mDrmManagers));
            drmManager.setOnInfoListener(new OnInfoListener(callback));

            Log.d(TAG, "Plugin MIME Type: " + mimeType);
            // getBytes() with no argument encodes the message in the platform default charset. The
            // same text is also stored under the "ActionToken" key.
            final DrmInfo drmInfo = new DrmInfo(DrmInfoRequest.TYPE_REGISTRATION_INFO,
                    message.getBytes(), mimeType);
            drmInfo.put("ActionToken", message);
            drmManager.processDrmInfo(drmInfo);

            // The client is kept only if processDrmInfo returns normally. One that throws is
            // released in the catch instead.
            mDrmManagers.add(drmManager);

        } catch (final Exception e) {

            Log.e(TAG, "sendDrmMessage(): Error!", e);

            if (drmManager != null) {
                drmManager.release();
            }

            // Synchronous failures are reported directly, not posted to the backend thread.
            callback.onMessageResult("", RESULT_UNKNOWN_ERROR);

        }
    }

    /**
     * DRM onEvent listener class.
     */
    private static class OnEventListener implements DrmManagerClient.OnEventListener {

        private final SendMessageResultCallback mCallback;

        public OnEventListener(final SendMessageResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onEvent(final DrmManagerClient client, final DrmEvent event) {
            // Only the processed-info event type is reported, and others are ignored.
            if (event.getType() == DrmEvent.TYPE_DRM_INFO_PROCESSED) {
                ThreadUtils.postToBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onMessageResult(event.getMessage(), RESULT_SUCCESSFUL);
                    }
                });
            }
        }
    }

    /**
     * DRM onError listener class.
     */
    private static class OnErrorListener implements DrmManagerClient.OnErrorListener {

        private final SendMessageResultCallback mCallback;

        private final List<DrmManagerClient> mDrmManagers;

        public OnErrorListener(final SendMessageResultCallback callback, List<DrmManagerClient> drmManagers) {
            mCallback = callback;
            mDrmManagers = drmManagers;
        }

        @Override
        public void onError(final DrmManagerClient client, final DrmErrorEvent event) {
            Log.e(TAG, "onError(): uniqueId=" + event.getUniqueId());
            Log.e(TAG, "onError(): message=" + event.getMessage());
            Log.e(TAG, "onError(): type=" + event.getType());
            ThreadUtils.postToBackendThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.onMessageResult(event.getMessage(), RESULT_UNKNOWN_ERROR);
                    // Removal and release run on the backend thread after the callback, so the
                    // client is not released inside its own listener call.
                    mDrmManagers.remove(client);
                    client.release();
                }
            });
        }
    }

    /**
     * DRM onInfo listener class.
     */
    private static class OnInfoListener implements DrmManagerClient.OnInfoListener {

        private final SendMessageResultCallback mCallback;

        public OnInfoListener(final SendMessageResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onInfo(final DrmManagerClient client, final DrmInfoEvent event) {
            Log.i(TAG, "onEvent(): uniqueId=" + event.getUniqueId());
            Log.i(TAG, "onEvent(): message=" + event.getMessage());
            Log.i(TAG, "onEvent(): type=" + event.getType());
            // Other info types are only logged.
            if (event.getType() == DrmInfoEvent.TYPE_RIGHTS_INSTALLED) {
                ThreadUtils.postToBackendThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onMessageResult(event.getMessage(), RESULT_SUCCESSFUL);
                    }
                });
            }
        }
    }

}
