/*
 * Connects native code to the Java DRM layer, with one key system per instance. Native code asks
 * getSupportedIds which key systems the device offers, calls create with one of those ids, then
 * calls init with its own backend pointer, and afterwards drives sessions, all on the backend
 * thread. Open, generate, close and message requests go through a FIFO queue. The queue is drained
 * only while the Drm reports ready, its requests are failed once the Drm reports failure, and it
 * is rechecked every 20 ms while the Drm is still pending. Drm events come back through
 * DrmClientImpl, which forwards them to native code only while the backend pointer is set, and
 * release clears the queue and pointer before tearing the Drm down.
 */
package com.opera.sdk.uva.drm;

import android.media.MediaCrypto;
import android.media.UnsupportedSchemeException;

import com.opera.sdk.uva.util.Log;
import com.opera.sdk.uva.util.ThreadUtils;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

@JNINamespace("uvabackend::drm")
final class DrmBackend {
    /**
     * Computed on the first call and reused afterwards, even when empty, so device support is
     * probed only once per process.
     */
    private static String[] supportedIds;

    @CalledByNative
    private static String[] getSupportedIds() {
        Log.trace("uva_drm_DrmBackend", "getSupportedIds()");
        ThreadUtils.throwIfNotOnBackendThread();
        if (supportedIds == null) {
            List<String> ids = new ArrayList<>();
            // On an unsupported SDK no scheme is probed and an empty array is cached.
            if (DrmHelper.isSdkSupported()) {
                if (Drm.isCryptoSchemeSupported(ClearKeyDrmDelegate.clearKeyUuid)) {
                    ids.add("org.w3.clearkey");
                }
                if (Drm.isCryptoSchemeSupported(PlayReadyDrmDelegate.PLAYREADY_UUID)) {
                    // All three PlayReady ids map to the same PlayReady delegate in the
                    // constructor.
                    ids.add("com.microsoft.playready");
                    ids.add("urn:dvb:casystemid:19219");
                    ids.add("com.youtube.playready");
                }
                if (Drm.isCryptoSchemeSupported(WidevineDrmDelegate.WIDEVINE_UUID)) {
                    ids.add("com.widevine.alpha");
                }
            }
            supportedIds = new String[ids.size()];
            ids.toArray(supportedIds);
        }
        Log.info("uva_drm_DrmBackend", "Supported DRM ids: " + Arrays.toString(supportedIds));
        return supportedIds;
    }

    @CalledByNative
    private static DrmBackend create(String drmId) {
        Log.trace("uva_drm_DrmBackend", "create(): drmId=" + drmId);
        ThreadUtils.throwIfNotOnBackendThread();
        // Any constructor failure, including an unknown id, is logged and turned into null, so
        // native code must check for a null instance.
        try {
            return new DrmBackend(drmId);
        } catch (Exception e) {
            Log.error("uva_drm_DrmBackend", "Unable to create DrmBackend instance", e);
            return null;
        }
    }

    private Drm drm;
    /**
     * Zero until init and again after release; every call into native code is skipped while it is
     * zero.
     */
    private long nativeBackendPtr;
    /**
     * Requests run strictly in arrival order, one at a time, on the backend thread.
     */
    private final ArrayDeque<DrmRequest> pendingRequests;

    private DrmBackend(String drmId) throws UnsupportedSchemeException {
        Log.trace("uva_drm_DrmBackend", "DrmBackend(): drmId=" + drmId);
        ThreadUtils.throwIfNotOnBackendThread();
        pendingRequests = new ArrayDeque<>();
        switch (drmId) {
            case "org.w3.clearkey":
                drm = new Drm(new DrmClientImpl(), new ClearKeyDrmDelegate());
                break;
            case "com.microsoft.playready":
            case "urn:dvb:casystemid:19219":
            case "com.youtube.playready":
                drm = new Drm(new DrmClientImpl(), new PlayReadyDrmDelegate());
                break;
            case "com.widevine.alpha":
                drm = new Drm(new DrmClientImpl(), new WidevineDrmDelegate());
                break;
            default:
                throw new RuntimeException("Unsupported DRM id: " + drmId);
        }
    }

    @CalledByNative
    private void init(long nativeDrmBackend) {
        Log.trace("uva_drm_DrmBackend", "init(): nativeDrmBackend=" + nativeDrmBackend);
        ThreadUtils.throwIfNotOnBackendThread();
        this.nativeBackendPtr = nativeDrmBackend;
        drm.init();
    }

    @CalledByNative
    private void openSession(long sessionId) {
        Log.trace("uva_drm_DrmBackend", "openSession(): sessionId=" + sessionId);
        ThreadUtils.throwIfNotOnBackendThread();
        enqueueRequest(new OpenSessionRequest(sessionId));
    }

    @CalledByNative
    private void generateRequest(long sessionId, String initDataType, byte[] initData) {
        Log.trace("uva_drm_DrmBackend", "generateKeyRequest(): sessionId=" + sessionId + ", initDataType=" + initDataType + ", initData=" + initData);
        ThreadUtils.throwIfNotOnBackendThread();
        enqueueRequest(new GenerateRequestRequest(sessionId, initDataType, initData));
    }

    @CalledByNative
    private void updateSession(long sessionId, byte[] response) {
        Log.trace("uva_drm_DrmBackend", "updateSession(): sessionId=" + sessionId + ", response=" + response);
        ThreadUtils.throwIfNotOnBackendThread();
        // Unlike the other session calls, updates skip the queue and reach the Drm at once,
        // without waiting for it to be ready.
        drm.updateSession(sessionId, response);
    }

    @CalledByNative
    private void closeSession(long sessionId) {
        Log.trace("uva_drm_DrmBackend", "closeSession(): sessionId=" + sessionId);
        ThreadUtils.throwIfNotOnBackendThread();
        enqueueRequest(new CloseSessionRequest(sessionId));
    }

    @CalledByNative
    private void sendDRMMessage(long sessionId, String msgType, String msg) {
        Log.trace("uva_drm_DrmBackend", "sendDRMMessage(): sessionId=" + sessionId + ", msgType=" + msgType + ", msg=" + msg);
        ThreadUtils.throwIfNotOnBackendThread();
        DrmMessage message = new DrmMessage(sessionId, msgType, msg);
        enqueueRequest(new DrmMessageRequest(message));
    }

    @CalledByNative
    private void release() {
        Log.trace("uva_drm_DrmBackend", "release()");
        ThreadUtils.throwIfNotOnBackendThread();
        // The queue is cleared first so a retry still posted by processRequests finds it empty and
        // never touches the Drm nulled below. The pointer is zeroed before drm.release so any
        // callbacks it triggers are not forwarded to native code.
        pendingRequests.clear();
        nativeBackendPtr = 0;
        drm.release();
        drm = null;
    }

    private void enqueueRequest(DrmRequest request) {
        pendingRequests.add(request);
        // Processing starts only when this request made the queue non-empty. A longer queue means
        // processRequests already left items behind and posted a retry that will reach this one.
        if (pendingRequests.size() == 1) {
            processRequests();
        }
    }

    // Runs queued requests while the DRM is ready, fails them once it has failed,
    // and retries later while it is still pending.
    private void processRequests() {
        while (!pendingRequests.isEmpty()) {
            if (drm.isReady()) {
                DrmRequest request = pendingRequests.poll();
                request.execute();
            } else if (drm.hasFailed()) {
                DrmRequest request = pendingRequests.poll();
                request.fail();
            } else {
                break;
            }
        }
        if (!pendingRequests.isEmpty()) {
            // While the Drm is neither ready nor failed, the queue is rechecked every 20 ms. For
            // example, an openSession that arrives before the Drm is ready is retried until it is,
            // then executed.
            ThreadUtils.postOnBackendThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    processRequests();
                }
            }, 20);
        }
    }

    private native void nativeOnSessionOpened(long nativeBackendPtr, long sessionPtr, String sessionId);
    private native void nativeOnSessionClosed(long nativeBackendPtr, long sessionPtr);
    private native void nativeOnError(long nativeBackendPtr, long sessionPtr, int errorCode, int systemCode);
    private native void nativeOnSessionUpdated(long nativeBackendPtr, long sessionPtr);
    private native void nativeOnSessionMessage(long nativeBackendPtr, long sessionPtr, int type, byte[] message, String defaultLicenseServerUrl);
    private native void nativeOnKeyStatusesChanged(long nativeBackendPtr, long sessionPtr, byte[][] keysIds, int[] keysStatus);
    private native void nativeOnDrmMessageResult(long backendPtr, long messageId, String challenge, int status, String url, String response);
    private native void nativeOnMediaCryptoReady(long nativeBackendPtr, MediaCrypto mediaCrypto);

    /**
     * Every callback checks the native pointer, so events that arrive before init or after release
     * are dropped rather than passed a zero pointer.
     */
    private final class DrmClientImpl implements DrmClient {
        @Override
        public void onMediaCryptoReady(MediaCrypto mediaCrypto) {
            Log.trace("uva_drm_DrmBackend", "onMediaCryptoReady(): mediaCrypto=" + mediaCrypto);
            ThreadUtils.throwIfNotOnBackendThread();
            if (nativeBackendPtr != 0) {
                nativeOnMediaCryptoReady(nativeBackendPtr, mediaCrypto);
            }
        }

        @Override
        public void onSessionOpened(long sessionPtr, String sessionId) {
            Log.trace("uva_drm_DrmBackend", "onSessionOpened(): sessionId=" + sessionPtr + ", sessionName=" + sessionId);
            ThreadUtils.throwIfNotOnBackendThread();
            if (nativeBackendPtr != 0) {
                nativeOnSessionOpened(nativeBackendPtr, sessionPtr, sessionId);
            }
        }

        @Override
        public void onSessionClosed(long sessionPtr) {
            Log.trace("uva_drm_DrmBackend", "onSessionClosed(): sessionId=" + sessionPtr);
            ThreadUtils.throwIfNotOnBackendThread();
            if (nativeBackendPtr != 0) {
                nativeOnSessionClosed(nativeBackendPtr, sessionPtr);
            }
        }

        @Override
        public void onSessionUpdated(long sessionPtr) {
            Log.trace("uva_drm_DrmBackend", "onSessionUpdated(): sessionId=" + sessionPtr);
            ThreadUtils.throwIfNotOnBackendThread();
            if (nativeBackendPtr != 0) {
                nativeOnSessionUpdated(nativeBackendPtr, sessionPtr);
            }
        }

        @Override
        public void onSessionMessage(long sessionPtr, int type, byte[] message, String defaultLicenseServerUrl) {
            Log.trace("uva_drm_DrmBackend", "onSessionMessage(): sessionId=" + sessionPtr + ", messageType=" + type + ", message=" + DrmHelper.toHexString(message) + ", defaultUrl=" + defaultLicenseServerUrl);
            ThreadUtils.throwIfNotOnBackendThread();
            if (nativeBackendPtr != 0) {
                nativeOnSessionMessage(nativeBackendPtr, sessionPtr, type, message, defaultLicenseServerUrl);
            }
        }

        @Override
        public void onKeyStatusesChanged(long sessionPtr, Map<ByteBuffer, Integer> keysInfo) {
            Log.trace("uva_drm_DrmBackend", "onKeyStatusesChanged(): sessionId=" + sessionPtr + ", statuses=" + keysInfo);
            ThreadUtils.throwIfNotOnBackendThread();
            if (nativeBackendPtr != 0) {
                // The map is flattened into parallel arrays in which index i pairs a key id with
                // its status. Two entries fill keyIds[0..1] and keyStatuses[0..1] in the map's
                // iteration order.
                byte[][] keyIds = new byte[keysInfo.size()][];
                int[] keyStatuses = new int[keysInfo.size()];
                int i = 0;
                for (Map.Entry<ByteBuffer, Integer> entry : keysInfo.entrySet()) {
                    // array() returns the buffer's whole backing array, not only its remaining
                    // bytes.
                    keyIds[i] = entry.getKey().array();
                    keyStatuses[i] = entry.getValue();
                    ++i;
                }
                nativeOnKeyStatusesChanged(nativeBackendPtr, sessionPtr, keyIds, keyStatuses);
            }
        }

        @Override
        public void onSessionError(long sessionPtr, int codeSource, int codeDetail) {
            Log.trace("uva_drm_DrmBackend", "onSessionError(): sessionId=" + sessionPtr + ", error=" + codeSource + ", systemCode=" + codeDetail);
            ThreadUtils.throwIfNotOnBackendThread();
            if (nativeBackendPtr != 0) {
                nativeOnError(nativeBackendPtr, sessionPtr, codeSource, codeDetail);
            }
        }

        @Override
        public void onDrmMessageResult(long messageId, String challenge, int status, String url) {
            Log.trace("uva_drm_DrmBackend", "onDrmMessageResult(): messageId=" + messageId + ", message=" + challenge + ", result=" + status + ", laUrl=" + url);
            ThreadUtils.throwIfNotOnBackendThread();
            if (nativeBackendPtr != 0) {
                // The response argument is always null on this path.
                nativeOnDrmMessageResult(nativeBackendPtr, messageId, challenge, status, url, null);
            }
        }
    }

    /**
     * A queued unit of work: execute runs it against a ready Drm, and fail reports it once the Drm
     * has failed.
     */
    private interface DrmRequest {
        void execute();
        void fail();
    }

    private class DrmMessageRequest implements DrmRequest {
        private final DrmMessage message;

        public DrmMessageRequest(DrmMessage message) {
            this.message = message;
        }

        @Override
        public void execute() {
            drm.sendDrmMessage(message);
        }

        @Override
        public void fail() {
            // On failure the message is answered with an empty challenge and status 1, guarded by
            // the pointer like the client callbacks.
            if (nativeBackendPtr != 0) {
                nativeOnDrmMessageResult(nativeBackendPtr, message.getMessageId(), "", 1, null, null);
            }
        }
    }

    private class GenerateRequestRequest implements DrmRequest {
        private final long sessionPtr;
        private final String initDataType;
        private final byte[] initData;

        public GenerateRequestRequest(long sessionId, String initDataType, byte[] initData) {
            this.sessionPtr = sessionId;
            this.initDataType = initDataType;
            this.initData = initData;
        }

        @Override
        public void execute() {
            drm.generateRequest(sessionPtr, initDataType, initData);
        }

        @Override
        public void fail() {
            throw new UnsupportedOperationException();
        }
    }

    private class CloseSessionRequest implements DrmRequest {
        private final long sessionPtr;

        public CloseSessionRequest(long sessionId) {
            this.sessionPtr = sessionId;
        }

        @Override
        public void execute() {
            drm.closeSession(sessionPtr);
        }

        @Override
        public void fail() {
            throw new UnsupportedOperationException();
        }
    }

    private class OpenSessionRequest implements DrmRequest {
        private final long sessionPtr;

        public OpenSessionRequest(long sessionId) {
            this.sessionPtr = sessionId;
        }

        @Override
        public void execute() {
            drm.openSession(sessionPtr);
        }

        @Override
        public void fail() {
            // A failed open is reported as an error for that session with the fixed codes 4 and 0.
            if (nativeBackendPtr != 0) {
                nativeOnError(nativeBackendPtr, sessionPtr, 4, 0);
            }
        }
    }
}
