/*
 * Connects a native player instance to Android key systems: create chooses a Drm or an OipfDrm
 * from a key-system id string, and the constructor initialises whichever one was created. The
 * private request methods answer at once with a UVA_ status and post the real work to the main
 * thread through mHandler. Results come back later through DrmListener and
 * SendMessageResultCallback, which pass them to the native methods along with mInstancePtr.
 * release sets mInstancePtr to zero first, so any callback that runs after that point is dropped
 * instead of reaching native code.
 */
package com.opera.sdk.drm;

import android.media.MediaCrypto;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * DRM backend implementation using Android DRM API
 */
final class DrmBackend {

    public static final String CLEARKEY_ID = "org.w3.clearkey";

    public static final String WIDEVINE_ID = "com.widevine.alpha";

    public static final String WEBKIT_CLEARKEY_ID = "webkit-org.w3.clearkey";

    public static final String YOUTUBE_PLAYREADY_ID = "com.youtube.playready";

    /**
     * isOipfDrm and create send any id that starts with this prefix down the OipfDrm path.
     */
    public static final String OIPF_DRM_PREFIX = "urn:dvb:casystemid:";

    public static final String OIPF_MARLIN_ID = OIPF_DRM_PREFIX + "19188";

    public static final String OIPF_PLAYREADY_ID = OIPF_DRM_PREFIX + "19219";

    /**
     * Error codes for nativeSendKeyError; the only one this class sends is
     * MEDIA_KEY_ERROR_UNKNOWN.
     */
    public static final int MEDIA_KEY_ERROR_UNKNOWN = 1;

    public static final int MEDIA_KEY_ERROR_OUTPUT = 4;

    public static final int MEDIA_KEY_ERROR_HARDWARECHANGE = 5;

    public static final int MEDIA_KEY_ERROR_DOMAIN = 6;

    public static final int MEDIA_KEY_ERROR_CLIENT = 2;

    public static final int MEDIA_KEY_ERROR_SERVICE = 3;


    /**
     * Return codes of the request methods. UVA_OK means the work was posted to the main thread,
     * not that it has finished.
     */
    public static final int UVA_ERROR = 0;
    public static final int UVA_OK = 1;
    public static final int UVA_NOT_SUPPORTED = 2;
    public static final int UVA_NOT_INITIALIZED = 3;

    private static final String TAG = "media:drm:DrmBackend";

    /**
     * Fixed switches read by getSupportedIds. A disabled system is left out of the list even when
     * the device supports it.
     */
    public static final boolean DISABLE_WIDEVINE = false;

    public static final boolean DISABLE_PLAYREADY = false;

    /**
     * Disable ClearKey by default.
     */
    public static final boolean DISABLE_CLEARKEY = true;

    /**
     * Result of getSupportedIds, built on the first call under the class lock and never rebuilt
     * after that.
     */
    private static String[] sSupportedIds;

    private final Drm mDrm;

    private final OipfDrm mOipfDrm;

    /**
     * Native handle passed to every native call. It is zero after release, and every callback
     * checks it before calling into native code.
     */
    private long mInstancePtr;

    /**
     * Bound to the main looper, so posted Runnables run one at a time on the main thread, in the
     * order they were posted.
     */
    private final Handler mHandler;

    /**
     * When called from create, exactly one of drm and oipfDrm is non-null. The listener is
     * attached before init, so events raised during init are already routed.
     */
    private DrmBackend(long instancePtr, Drm drm, OipfDrm oipfDrm) {
        mInstancePtr = instancePtr;
        mHandler = new Handler(Looper.getMainLooper());
        mDrm = drm;
        if (mDrm != null) {
            mDrm.setDrmListener(new DrmListener());
            mDrm.init();
        }
        mOipfDrm = oipfDrm;
        if (mOipfDrm != null) {
            mOipfDrm.init();
        }
    }

    public static boolean isOipfDrm(String id) {
        return id != null && id.startsWith(OIPF_DRM_PREFIX);
    }

    /**
     * Returns null below JELLY_BEAN_MR2. Otherwise ids are added in this order: both ClearKey
     * spellings, PlayReady, Widevine, then the OIPF ids. Because DISABLE_CLEARKEY is true, the
     * ClearKey branch always takes the unsupported path.
     */
    public synchronized static String[] getSupportedIds() {
        if (!DrmHelper.isDrmSupported()) {
            Log.e(TAG, "DRMs are not supported!");
            return null;
        } else if (sSupportedIds == null) {
            List<String> supportedIds = new ArrayList<>();
            if (DISABLE_CLEARKEY || !Drm.isSupported(ClearKeyDrm.CLEARKEY_UUID)) {
                Log.w(TAG, "ClearKey not supported!");
            } else {
                supportedIds.add(WEBKIT_CLEARKEY_ID);
                supportedIds.add(CLEARKEY_ID);
                Log.i(TAG, "ClearKey is supported");
            }
            if (DISABLE_PLAYREADY || !Drm.isSupported(PlayReadyDrm.PLAYREADY_UUID)) {
                Log.w(TAG, "PlayReady not supported!");
            } else {
                supportedIds.add(YOUTUBE_PLAYREADY_ID);
                Log.i(TAG, "PlayReady is supported");
            }
            if (DISABLE_WIDEVINE || !Drm.isSupported(WidevineDrm.WIDEVINE_UUID)) {
                Log.w(TAG, "WideVine not supported!");
            } else {
                supportedIds.add(WIDEVINE_ID);
                Log.i(TAG, "WideVine is supported");
            }
            // OipfDrm.isSupported accepts only the Marlin id, so of these two checks only the
            // first can add an id.
            if (OipfDrm.isSupported(OIPF_MARLIN_ID)) {
                supportedIds.add(OIPF_MARLIN_ID);
            }
            if (OipfDrm.isSupported(OIPF_PLAYREADY_ID)) {
                supportedIds.add(OIPF_PLAYREADY_ID);
            }
            // The list is copied into an array once, and every later call returns that same array.
            sSupportedIds = new String[supportedIds.size()];
            supportedIds.toArray(sSupportedIds);
        }
        return sSupportedIds;
    }

    /**
     * Returns null for an unknown id, for an OIPF id and for null. Both ClearKey spellings map to
     * ClearKeyDrm. Unlike getSupportedIds, this method checks no DISABLE_ flag.
     */
    public static Drm createDrm(String id) {
        Drm drm = null;
        if (WEBKIT_CLEARKEY_ID.equals(id) || CLEARKEY_ID.equals(id)) {
            drm = new ClearKeyDrm();
        } else if (YOUTUBE_PLAYREADY_ID.equals(id)) {
            drm = new PlayReadyDrm();
        } else if (WIDEVINE_ID.equals(id)) {
            drm = new WidevineDrm();
        }
        return drm;
    }

    /**
     * Only the Marlin id produces an instance. OIPF_PLAYREADY_ID returns null.
     */
    public static OipfDrm createOipfDrm(String id) {
        OipfDrm drm = null;
        if (OIPF_MARLIN_ID.equals(id)) {
            drm = new MarlinDrm();
        }
        return drm;
    }

    /**
     * The prefix decides the path, so an OIPF id never falls back to createDrm. Returns null for
     * an id with no implementation, or when the constructor throws, for example from init.
     */
    public static DrmBackend create(long instancePtr, String id) {
        Drm drm = null;
        OipfDrm oipfDrm = null;
        if (isOipfDrm(id)) {
            oipfDrm = createOipfDrm(id);
        } else {
            drm = createDrm(id);
        }
        if (drm == null && oipfDrm == null) {
            return null;
        }
        try {
            Log.i(TAG, "Using Android's DRM for id=" + id);
            return new DrmBackend(instancePtr, drm, oipfDrm);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return null;
    }

    /**
     * Always returns false, whatever initData holds.
     */
    private boolean needsLicenceAcquisition(final byte[] initData) {
        Log.v(TAG, "needsLicenceAcquisition");
        return false;
    }

    /**
     * Fails at once only when this backend holds an OIPF system. Otherwise the key message or the
     * error arrives later through onSessionMessage or onSessionError.
     */
    private int generateKeyRequest(final byte[] initData) {
        Log.v(TAG, "generateKeyRequest()");
        if (mDrm == null) {
            return UVA_ERROR;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDrm.generateKeyRequest(initData);
                }
            });
            return UVA_OK;
        }
    }

    /**
     * requestId is the session id sent earlier in nativeSendKeyMessage. Drm.addKey takes it as its
     * first argument.
     */
    private int addKey(final byte[] response, final byte[] licenceKey, final int requestId) {
        Log.v(TAG, "addKey");
        if (mDrm == null) {
            return UVA_ERROR;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDrm.addKey(requestId, response, licenceKey);
                }
            });
            return UVA_OK;
        }
    }

    /**
     * A cancelled request is handled by closing the session with that id on the main thread.
     */
    private int cancelKeyRequest(final int requestId) {
        Log.v(TAG, "cancelKeyRequest");
        if (mDrm == null) {
            return UVA_ERROR;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDrm.closeSession(requestId);
                }
            });
            return UVA_OK;
        }
    }

    private int getKeyReleases() {
        Log.v(TAG, "getKeyReleases");
        return UVA_NOT_SUPPORTED;
    }

    private int addKeyReleaseCommit(byte[] response, int requestId) {
        Log.v(TAG, "addKeyReleaseCommit");
        return UVA_NOT_SUPPORTED;
    }

    /**
     * Works only for an OIPF backend. msgId is stored in a new callback so that
     * nativeOnDrmMessageResult can link the result to this request.
     */
    private int sendDRMMessage(final String msgType, final String msg, final String msgId) {
        Log.v(TAG, "sendDRMMessage");
        if (mOipfDrm == null) {
            return UVA_ERROR;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOipfDrm.sendDrmMessage(msgType, msg, new SendMessageResultCallback(msgId));
                }
            });
            return UVA_OK;
        }
    }

    private int onInitData(byte[] initData) {
        Log.v(TAG, "onInitData");
        return UVA_NOT_SUPPORTED;
    }

    /**
     * Reads on the calling thread instead of posting. Returns null for an OIPF backend.
     */
    private MediaCrypto getMediaCrypto() {
        return mDrm == null ? null : mDrm.getMediaCrypto();
    }

    /**
     * mInstancePtr is set to zero on the calling thread before the cleanup is posted, so callbacks
     * stop forwarding even before the release below runs.
     */
    private void release() {
        Log.v(TAG, "release");
        mInstancePtr = 0L;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDrm != null) {
                    mDrm.release();
                    mDrm.setDrmListener(null);
                }
                if (mOipfDrm != null) {
                    mOipfDrm.release();
                }
            }
        });
    }

    /**
     * Always posts, even when already on the main thread, so the work runs after the current call
     * returns.
     */
    private void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    private native void nativeSendKeyMessage(long instancePtr, int requestId, byte[] request, String defaultUrl);

    private native void nativeSendKeyComplete(long instancePtr, int requestId);

    private native void nativeSendKeyError(long instancePtr, int requestId, int errorCode, short systemCode);

    private native void nativeOnDrmMessageResult(long instancePtr, String resultId, String errorMessage, int errorCode);

    private native void nativeOnDrmSystemMessage(long instancePtr, String message);

    private native void nativeOnMediaCryptoReady(long instancePtr);

    /**
     * Turns Drm session events into native calls, keyed by session id. Creation and close events
     * are ignored.
     */
    private class DrmListener implements Drm.DrmListener {
        @Override
        public void onSessionReady(int sessionId) {
            if (mInstancePtr != 0) {
                nativeSendKeyComplete(mInstancePtr, sessionId);
            }
        }

        @Override
        public void onSessionCreated(int sessionId) {
            // not used
        }

        @Override
        public void onSessionMessage(int sessionId, byte[] request, String defaultUrl) {
            if (mInstancePtr != 0) {
                nativeSendKeyMessage(mInstancePtr, sessionId, request, defaultUrl);
            }
        }

        @Override
        public void onSessionClosed(int sessionId) {
            // not used
        }

        @Override
        public void onSessionError(int sessionId) {
            if (mInstancePtr != 0) {
                // Every session error is reported as MEDIA_KEY_ERROR_UNKNOWN with system code 0.
                nativeSendKeyError(mInstancePtr, sessionId, MEDIA_KEY_ERROR_UNKNOWN, (short) 0);
            }
        }

        @Override
        public void onMediaCryptoReady(MediaCrypto mediaCrypto) {
            if (mInstancePtr != 0) {
                nativeOnMediaCryptoReady(mInstancePtr);
            }
        }
    }

    /**
     * A new instance is made for each sendDRMMessage call and holds that call's msgId.
     * onSystemMessage forwards without it.
     */
    private class SendMessageResultCallback implements OipfDrm.SendMessageResultCallback {
        private final String mMsgId;

        public SendMessageResultCallback(String msgId) {
            mMsgId = msgId;
        }

        @Override
        public void onMessageResult(String errorMessage, int errorCode) {
            if (mInstancePtr != 0) {
                nativeOnDrmMessageResult(mInstancePtr, mMsgId, errorMessage, errorCode);
            }
        }

        @Override
        public void onSystemMessage(String message) {
            if (mInstancePtr != 0) {
                nativeOnDrmSystemMessage(mInstancePtr, message);
            }
        }
    }
}
