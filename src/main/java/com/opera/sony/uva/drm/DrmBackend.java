/*
 * Connects a native player instance, known only by the pointer mInstancePtr, to a Java DRM
 * implementation on the backend thread. The constructor maps a key-system id either to a Drm,
 * built with a scheme delegate and DrmClientImpl, or to an OipfDrm. Opening sessions, generating
 * requests, closing sessions and Drm messages go through a first-in, first-out queue.
 * processPendingRequestTasks drains that queue while Drm is ready, fails requests while it is in
 * error and otherwise retries after a delay. Callbacks reach native methods only while
 * mInstancePtr is nonzero, and release ends that by zeroing it.
 */
package com.opera.sony.uva.drm;

import android.media.MediaCrypto;

import com.opera.sony.uva.util.Log;
import com.opera.sony.uva.util.ThreadUtils;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/*
 * The class runs on the backend thread.
 */
final class DrmBackend {

    private final static String TAG = "uva_drm_DrmBackend";

    /**
     * Pause in milliseconds before the pending queue is retried while Drm is neither ready nor in
     * error; a request blocked across three checks therefore waits at least 60 ms.
     */
    private final static int PENDING_TASK_DELAY_MS = 20;

    /**
     * Cache for getSupportedIds, shared by all instances; it is null until the first call and
     * never reset, so the device is probed once per process.
     */
    private static String[] sSupportedIds;

    /**
     * Requests waiting for Drm to be ready, oldest first; when it is left nonempty after a drain,
     * a retry of processPendingRequestTasks has been posted.
     */
    private final ArrayDeque<DrmRequest> mPendingRequestsQueue;

    /**
     * Native handle passed back on every native call; it is zero after release, and each callback
     * tests for zero first, so nothing reaches native code once released.
     */
    private long mInstancePtr;
    /**
     * The constructor sets exactly one of these two, chosen by drmId, and release sets both back
     * to null.
     */
    private Drm mDrm;
    private OipfDrm mOipfDrm;

    private static final String ID_CLEARKEY = "org.w3.clearkey";
    private static final String ID_CLEARKEY_WEBKIT = "webkit-org.w3.clearkey";
    private static final String ID_PLAYREADY = "com.microsoft.playready";
    private static final String ID_PLAYREADY_OIPF = "urn:dvb:casystemid:19219";
    private static final String ID_PLAYREADY_YOUTUBE = "com.youtube.playready";
    private static final String ID_WIDEVINE = "com.widevine.alpha";

    private static final String OIPF_ID_MARLIN = "urn:dvb:casystemid:19188";

    /**
     * Builds the id list once. Nothing is added when DrmHelper.isDrmSupported is false. Otherwise
     * each group of aliases is added only when Drm.isSupported accepts its scheme UUID, and the
     * OipfDrm id is appended last without a device check. Later calls return the cached array, so
     * its order and contents stay fixed for the process.
     */
    private static String[] getSupportedIds() {
        Log.v(TAG, "getSupportedIds()");
        ThreadUtils.throwIfNotOnBackendThread();

        if (sSupportedIds == null) {
            List<String> ids = new ArrayList<String>();
            if (DrmHelper.isDrmSupported()) {
                if (Drm.isSupported(ClearKeyDrmDelegate.CLEARKEY_UUID)) {
                    ids.add(ID_CLEARKEY);
                    ids.add(ID_CLEARKEY_WEBKIT);
                }
                if (Drm.isSupported(PlayReadyDrmDelegate.PLAYREADY_UUID)) {
                    ids.add(ID_PLAYREADY);
                    ids.add(ID_PLAYREADY_OIPF);
                    ids.add(ID_PLAYREADY_YOUTUBE);
                }
                if (Drm.isSupported(WidevineDrmDelegate.WIDEVINE_UUID)) {
                    ids.add(ID_WIDEVINE);
                }
                ids.add(OIPF_ID_MARLIN);
            }

            sSupportedIds = new String[ids.size()];
            ids.toArray(sSupportedIds);
        }

        Log.i(TAG, "Supported DRM ids: " + Arrays.toString(sSupportedIds));
        return sSupportedIds;
    }

    /**
     * Returns null instead of throwing when construction fails, for example for an unknown or null
     * id, so callers must treat null as an unusable backend; the exception is only logged.
     */
    private static DrmBackend create(long instancePtr, String drmId) {
        Log.v(TAG, "create(): instancePtr=" + String.format("0x%02x", instancePtr)
                + ", drmId=" + drmId);
        ThreadUtils.throwIfNotOnBackendThread();

        DrmBackend backend = null;
        try {
            backend = new DrmBackend(instancePtr, drmId);
        } catch (Exception e) {
            Log.e(TAG, "Unable to create DrmBackend instance", e);
        }

        return backend;
    }

    /**
     * Chooses the implementation from drmId; an unknown id throws RuntimeException, which create
     * turns into a null result.
     */
    private DrmBackend(long instancePtr, String drmId) throws Exception {
        Log.v(TAG, "DrmBackend(): instancePtr=" + String.format("0x%02x", instancePtr)
                + ", drmId=" + drmId);
        ThreadUtils.throwIfNotOnBackendThread();

        mPendingRequestsQueue = new ArrayDeque<DrmRequest>();
        mInstancePtr = instancePtr;

        switch (drmId) {
            case ID_CLEARKEY:
            case ID_CLEARKEY_WEBKIT:
                mDrm = new Drm(new DrmClientImpl(), new ClearKeyDrmDelegate());
                break;

            case ID_PLAYREADY:
            case ID_PLAYREADY_OIPF:
            case ID_PLAYREADY_YOUTUBE:
                mDrm = new Drm(new DrmClientImpl(), new PlayReadyDrmDelegate());
                break;

            case ID_WIDEVINE:
                mDrm = new Drm(new DrmClientImpl(), new WidevineDrmDelegate());
                break;

            case OIPF_ID_MARLIN:
                mOipfDrm = new MarlinDrm();
                break;

            default:
                throw new RuntimeException("Unsupported DRM id: " + drmId);
        }
    }

    /**
     * Only valid for the Drm path; the request is queued instead of sent, so it waits for Drm
     * readiness and runs after any earlier queued request.
     */
    private void openSession(long sessionId) {
        Log.v(TAG, "openSession(): sessionId=" + sessionId);
        ThreadUtils.throwIfNotOnBackendThread();

        if (mOipfDrm != null) {
            throw new RuntimeException("OipfDrm doesn't support openSession");
        }

        queuePendingRequest(new OpenSessionRequest(sessionId));
    }

    /**
     * Queued behind any pending open, so for a new session the open runs before the request that
     * uses it, provided the caller calls openSession first.
     */
    private void generateRequest(long sessionId, String initDataType, byte[] initData) {
        Log.v(TAG, "generateKeyRequest(): sessionId=" + sessionId + ", initDataType="
                + initDataType + ", initData=" + initData);
        ThreadUtils.throwIfNotOnBackendThread();

        if (mOipfDrm != null) {
            throw new RuntimeException("OipfDrm doesn't support generateRequest");
        }

        queuePendingRequest(new GenerateRequestRequest(sessionId, initDataType, initData));
    }

    /**
     * Unlike the other session calls, this goes straight to Drm, bypassing both the readiness
     * check and the queue, so it can run ahead of requests still waiting there.
     */
    private void updateSession(long sessionId, byte[] response) {
        Log.v(TAG, "updateSession(): sessionId=" + sessionId + ", response=" + response);
        ThreadUtils.throwIfNotOnBackendThread();

        if (mOipfDrm != null) {
            throw new RuntimeException("OipfDrm doesn't support updateSession");
        }

        mDrm.updateSession(sessionId, response);
    }

    private void closeSession(long sessionId) {
        Log.v(TAG, "closeSession(): sessionId=" + sessionId);
        ThreadUtils.throwIfNotOnBackendThread();

        queuePendingRequest(new CloseSessionRequest(sessionId));
    }

    /**
     * With OipfDrm the message is sent at once and its result comes back through
     * SendMessageResultCallback tagged with mesageId; with Drm it is wrapped in a DrmMessage and
     * queued like a session request.
     */
    private void sendDRMMessage(long mesageId, String mimeType, String message) {
        Log.v(TAG, "sendDRMMessage(): sessionId=" + mesageId + ", msgType=" + mimeType + ", msg="
                + message);
        ThreadUtils.throwIfNotOnBackendThread();

        if (mOipfDrm != null) {
            mOipfDrm.sendDrmMessage(mimeType, message, new SendMessageResultCallback(mesageId));
        } else {
            DrmMessage drmMessage = new DrmMessage(mesageId, mimeType, message);
            queuePendingRequest(new DrmMessageRequest(drmMessage));
        }
    }

    /**
     * Clears the queue and zeroes mInstancePtr before releasing the DRM objects, so any callback
     * fired during release is dropped and an already posted retry finds nothing to run.
     */
    private void release() {
        Log.v(TAG, "release()");
        ThreadUtils.throwIfNotOnBackendThread();

        mPendingRequestsQueue.clear();
        mInstancePtr = 0;

        if (mOipfDrm != null) {
            mOipfDrm.release();
            mOipfDrm = null;
        }
        if (mDrm != null) {
            mDrm.release();
            mDrm = null;
        }
    }

    /**
     * A longer queue already has a drain running or a retry posted, so only the step from empty to
     * one starts processing here.
     */
    private void queuePendingRequest(DrmRequest request) {
        mPendingRequestsQueue.add(request);

        // just added a request so the processing is idle atm, so let's start it
        if (mPendingRequestsQueue.size() == 1) {
            processPendingRequestTasks();
        }
    }

    private void processPendingRequestTasks() {
        // Handles queued requests while Drm is ready, fails them while it is in
        // an error state, and otherwise retries after a short delay.
        while (!mPendingRequestsQueue.isEmpty()) {
            // Readiness is checked again for every request, so the drain stops at the first one
            // that finds Drm busy, and the rest keep their order.
            if (mDrm.isReadyForRequest()) {
                DrmRequest request = mPendingRequestsQueue.poll();
                request.process();
            } else if (mDrm.isInErrorState()) {
                DrmRequest request = mPendingRequestsQueue.poll();
                request.onError();
            } else {
                // not ready; try later after pause
                break;
            }
        }

        // Requests left here mean Drm was not ready, so another pass is posted; the chain of
        // passes ends once the queue empties through processing, failing or release clearing it.
        if (!mPendingRequestsQueue.isEmpty()) {
            ThreadUtils.postToBackendThread(new Runnable() {
                @Override
                public void run() {
                    processPendingRequestTasks();
                }
            }, PENDING_TASK_DELAY_MS);
        }
    }

    /**
     * Each queued request gets exactly one of these calls after it has been removed from the
     * queue: process when Drm is ready, onError when Drm is in error.
     */
    private interface DrmRequest {
        void process();

        void onError();
    }

    /**
     * Holds the session id until Drm is ready; on failure it reports an error for that session to
     * native code with a fixed error code and a zero system code.
     */
    private class OpenSessionRequest implements DrmRequest {
        private final long sessionId;

        public OpenSessionRequest(long sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public void process() {
            mDrm.openSession(sessionId);
        }

        @Override
        public void onError() {
            if (mInstancePtr != 0) {
                nativeOnError(mInstancePtr, sessionId, 4, 0);
            }
        }
    }

    /**
     * Keeps the generateRequest arguments as given until Drm is ready, with initData held by
     * reference rather than copied.
     */
    private class GenerateRequestRequest implements DrmRequest {
        private final long sessionId;
        private final String initDataType;
        private final byte[] initData;

        public GenerateRequestRequest(long sessionId, String initDataType, byte[] initData) {
            this.sessionId = sessionId;
            this.initDataType = initDataType;
            this.initData = initData;
        }

        @Override
        public void process() {
            mDrm.generateRequest(sessionId, initDataType, initData);
        }

        @Override
        public void onError() {
            throw new UnsupportedOperationException();
        }
    }

    private class CloseSessionRequest implements DrmRequest {
        private final long sessionId;

        public CloseSessionRequest(long sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public void process() {
            mDrm.closeSession(sessionId);
        }

        @Override
        public void onError() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Carries a DrmMessage until Drm is ready; on failure native code gets a result for the
     * message id with an empty message, a fixed result code and a null success element and URL.
     */
    private class DrmMessageRequest implements DrmRequest {
        private final DrmMessage message;

        public DrmMessageRequest(DrmMessage message) {
            this.message = message;
        }

        @Override
        public void process() {
            mDrm.processDrmMessage(message);
        }

        @Override
        public void onError() {
            if (mInstancePtr != 0) {
                nativeOnDrmMessageResult(mInstancePtr, message.getId(), "",
                        1, null, null);
            }
        }
    }

    /**
     * Ties an OipfDrm reply to the message id passed to sendDRMMessage, stored in mSessionId;
     * results reach native code with a null success element and an empty URL, and are dropped
     * after release.
     */
    private class SendMessageResultCallback implements OipfDrm.SendMessageResultCallback {
        private final long mSessionId;

        public SendMessageResultCallback(long id) {
            this.mSessionId = id;
        }

        @Override
        public void onMessageResult(String mimeType, int resultCode) {
            if (mInstancePtr != 0) {
                nativeOnDrmMessageResult(mInstancePtr, mSessionId, mimeType, resultCode, null, "");
            }
        }

        @Override
        public void onSystemMessage(String message) {
            if (mInstancePtr != 0) {
                throw new RuntimeException("Not supported");
            }
        }
    }

    /*
     * These methods forward Drm callbacks to native code while the instance is alive.
     */
    private final class DrmClientImpl implements DrmClient {
        @Override
        public void onMediaCryptoReady(MediaCrypto mediaCrypto) {
            Log.v(TAG, "onMediaCryptoReady(): mediaCrypto=" + mediaCrypto);
            // Each callback asserts the backend thread, so Drm must deliver them on the same
            // thread where mInstancePtr is written.
            ThreadUtils.throwIfNotOnBackendThread();
            if (mInstancePtr != 0) {
                nativeOnMediaCryptoReady(mInstancePtr, mediaCrypto);
            }
        }

        @Override
        public void onSessionOpened(long sessionId, String sessionName) {
            Log.v(TAG, "onSessionOpened(): sessionId=" + sessionId + ", sessionName="
                    + sessionName);
            ThreadUtils.throwIfNotOnBackendThread();
            if (mInstancePtr != 0) {
                nativeOnSessionOpened(mInstancePtr, sessionId, sessionName);
            }
        }

        @Override
        public void onSessionClosed(long sessionId) {
            Log.v(TAG, "onSessionClosed(): sessionId=" + sessionId);
            ThreadUtils.throwIfNotOnBackendThread();
            if (mInstancePtr != 0) {
                nativeOnSessionClosed(mInstancePtr, sessionId);
            }
        }

        @Override
        public void onSessionUpdated(long sessionId) {
            Log.v(TAG, "onSessionUpdated(): sessionId=" + sessionId);
            ThreadUtils.throwIfNotOnBackendThread();
            if (mInstancePtr != 0) {
                nativeOnSessionUpdated(mInstancePtr, sessionId);
            }
        }

        @Override
        public void onSessionMessage(long sessionId, int messageType, byte[] message,
                String defaultUrl) {
            Log.v(TAG, "onSessionMessage(): sessionId=" + sessionId + ", messageType="
                    + messageType + ", message=" + DrmHelper.formatByteArray(message)
                    + ", defaultUrl=" + defaultUrl);
            ThreadUtils.throwIfNotOnBackendThread();
            if (mInstancePtr != 0) {
                nativeOnSessionMessage(mInstancePtr, sessionId, messageType, message, defaultUrl);
            }
        }

        @Override
        public void onKeyStatusesChanged(long sessionId, Map<ByteBuffer, Integer> keyStatuses) {
            Log.v(TAG, "onKeyStatusesChanged(): sessionId=" + sessionId + ", statuses="
                    + keyStatuses);
            ThreadUtils.throwIfNotOnBackendThread();
            if (mInstancePtr != 0) {
                // Flattens the map into two parallel arrays indexed in entry-set order, so
                // keyIds[i] pairs with keyStatusesArr[i]; for two keys, both arrays have length 2.
                final int numKeys = keyStatuses.size();
                byte[][] keyIds = new byte[numKeys][];
                byte[] keyStatusesArr = new byte[numKeys];
                int index = 0;
                for (Map.Entry<ByteBuffer, Integer> keyStatus : keyStatuses.entrySet()) {
                    // array() hands over the buffer's whole backing array, so each key buffer must
                    // wrap exactly its key id bytes.
                    keyIds[index] = keyStatus.getKey().array();
                    // The status is narrowed to one byte, keeping only its low 8 bits; for example
                    // 300 would become 44.
                    keyStatusesArr[index] = (byte) keyStatus.getValue().intValue();
                    index++;
                }

                nativeOnKeyStatusesChanged(mInstancePtr, sessionId, keyIds, keyStatusesArr);
            }
        }

        @Override
        public void onError(long sessionId, int error, int systemCode) {
            Log.v(TAG, "onSessionError(): sessionId=" + sessionId + ", error=" + error
                    + ", systemCode=" + systemCode);
            ThreadUtils.throwIfNotOnBackendThread();
            if (mInstancePtr != 0) {
                nativeOnError(mInstancePtr, sessionId, error, systemCode);
            }
        }

        @Override
        public void onDrmMessageResult(long messageId, String message, int resultCode, String laUrl) {
            Log.v(TAG, "onDrmMessageResult(): messageId=" + messageId + ", message=" + message
                    + ", result=" + resultCode + ", laUrl=" + laUrl);
            ThreadUtils.throwIfNotOnBackendThread();
            if (mInstancePtr != 0) {
                nativeOnDrmMessageResult(mInstancePtr, messageId, message, resultCode, null, laUrl);
            }
        }

        @Override
        public void onDrmSystemMessage(String message) {
            Log.v(TAG, "onDrmSystemMessage(): message=" + message);
            ThreadUtils.throwIfNotOnBackendThread();
            if (mInstancePtr != 0) {
                nativeOnDrmSystemMessage(mInstancePtr, message);
            }
        }
    }

    /**
     * Every native method takes the instance pointer explicitly, and each call in this class is
     * guarded by a nonzero mInstancePtr.
     */
    private native void nativeOnMediaCryptoReady(long instancePtr, MediaCrypto mediaCrypto);

    private native void nativeOnSessionOpened(long instancePtr, long sessionId, String sessionName);

    private native void nativeOnSessionClosed(long instancePtr, long sessionId);

    private native void nativeOnSessionUpdated(long instancePtr, long sessionId);

    private native void nativeOnSessionMessage(long instancePtr, long sessionId, int messageType,
            byte[] message, String defaultUrl);

    private native void nativeOnKeyStatusesChanged(long instancePtr, long sessionId,
            byte[][] keyIds, byte[] statuses);

    private native void nativeOnError(long instancePtr, long sessionId, int error, int ext);

    private native void nativeOnDrmMessageResult(long instancePtr, long messageId, String message,
            int result, String successElement, String laUrl);

    private native void nativeOnDrmSystemMessage(long instancePtr, String message);
}
