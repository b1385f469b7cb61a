/*
 * Handles each OIPF DRM message with a new DrmManagerClient built from the application context,
 * and reports the result through the caller's SendMessageResultCallback. A client that accepts its
 * message stays in mDrmManagers until an error event removes and releases it, or until release
 * frees every client. Success is reported both on a processed event and on a rights-installed info
 * event, so one message may produce more than one result. init does nothing.
 */
package com.opera.sdk.drm;

import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmManagerClient;
import android.util.Log;

import com.opera.sdk.media.MediaBackend;

import java.util.LinkedList;
import java.util.List;

public class MarlinDrm extends OipfDrm {
    private static final String TAG = "media:drm:MarlinDrm";
    /**
     * Clients whose messages were accepted and may still raise events. release frees all of them.
     */
    private List<DrmManagerClient> mDrmManagers = new LinkedList<>();

    @Override
    public void init() {
        // nothing to do
    }

    @Override
    public void release() {
        for (DrmManagerClient drmManager : mDrmManagers) {
            drmManager.release();
        }
        mDrmManagers.clear();
    }

    /**
     * Any failure before the client is stored releases that client and reports
     * RESULT_UNKNOWN_ERROR with an empty message. Failures include a type canHandle rejects, a
     * result other than ERROR_NONE and any exception, such as a null msg.
     */
    @Override
    public void sendDrmMessage(String msgType, String msg, SendMessageResultCallback callback) {
        DrmManagerClient drmManagerClient = null;
        try {
            drmManagerClient = new DrmManagerClient(MediaBackend.getApplicationContext());
            // Only msgType is given here; the path argument is empty.
            boolean isHandled = drmManagerClient.canHandle("", msgType);
            Log.i(TAG, "sendDrmMessage(): canHandle=" + isHandled);
            if (!isHandled) {
                throw new RuntimeException("DrmManagerClient can not handle type=" + msgType);
            }

            // The listeners are set before processDrmInfo runs, so events raised while it
            // processes reach the callback.
            drmManagerClient.setOnEventListener(new OnEventListener(callback));
            drmManagerClient.setOnErrorListener(new OnErrorListener(callback, mDrmManagers));
            drmManagerClient.setOnInfoListener(new OnInfoListener(callback));

            Log.d(TAG, "Plugin MIME Type: " + msgType);
            // The message is sent twice: as the info data, encoded in the platform default
            // charset, and under the ActionToken key.
            DrmInfo di = new DrmInfo(1, msg.getBytes(), msgType);
            di.put("ActionToken", msg);
            if (drmManagerClient.processDrmInfo(di) != DrmManagerClient.ERROR_NONE) {
                throw new RuntimeException("DrmManagerClient can not process type=" + msgType);
            }
            // The client is added only after processing succeeds, so a client that failed is never
            // left in the list.
            mDrmManagers.add(drmManagerClient);
        } catch (Exception e) {
            Log.e(TAG, "sendDrmMessage(): Error!", e);
            if (drmManagerClient != null) {
                drmManagerClient.release();
            }
            callback.onMessageResult("", OipfDrm.RESULT_UNKNOWN_ERROR);
        }
    }

    private static class OnInfoListener implements DrmManagerClient.OnInfoListener {
        private final SendMessageResultCallback mCallback;

        public OnInfoListener(SendMessageResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onInfo(DrmManagerClient drmManagerClient, DrmInfoEvent event) {
            Log.i(TAG, "onEvent(): uniqueId=" + event.getUniqueId());
            Log.i(TAG, "onEvent(): message=" + event.getMessage());
            Log.i(TAG, "onEvent(): type=" + event.getType());
            if (event.getType() == DrmInfoEvent.TYPE_RIGHTS_INSTALLED) {
                mCallback.onMessageResult(event.getMessage(),
                        OipfDrm.RESULT_SUCCESSFUL);
            }
        }
    }

    /**
     * Removes the failing client from the shared list before releasing it, so a later release does
     * not free it a second time.
     */
    private static class OnErrorListener implements DrmManagerClient.OnErrorListener {
        private final SendMessageResultCallback mCallback;
        private final List<DrmManagerClient> mDrmManagers;

        public OnErrorListener(SendMessageResultCallback callback,
                               List<DrmManagerClient> drmManagers) {
            mCallback = callback;
            mDrmManagers = drmManagers;
        }

        @Override
        public void onError(DrmManagerClient drmManagerClient, DrmErrorEvent event) {
            Log.e(TAG, "onError(): uniqueId=" + event.getUniqueId());
            Log.e(TAG, "onError(): message=" + event.getMessage());
            Log.e(TAG, "onError(): type=" + event.getType());
            mCallback.onMessageResult(event.getMessage(), OipfDrm.RESULT_UNKNOWN_ERROR);
            mDrmManagers.remove(drmManagerClient);
            drmManagerClient.release();
        }
    }

    /**
     * Only TYPE_DRM_INFO_PROCESSED counts as success. Other event types produce no callback.
     */
    private static class OnEventListener implements DrmManagerClient.OnEventListener {
        private final SendMessageResultCallback mCallback;

        public OnEventListener(SendMessageResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onEvent(DrmManagerClient drmManagerClient, DrmEvent event) {
            if (event.getType() == DrmEvent.TYPE_DRM_INFO_PROCESSED) {
                mCallback.onMessageResult(event.getMessage(), OipfDrm.RESULT_SUCCESSFUL);
            }
        }
    }
}
