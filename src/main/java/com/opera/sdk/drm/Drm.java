package com.opera.sdk.drm;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * This is a base class for implementation requiring the DRM framework.
 * Actual Drm implementations should be derived from this class.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class Drm {

    /**
     * Session ids: -1 marks a failure, 0 is reserved for the MediaCrypto session, and ids from
     * openSession start at 1.
     */
    public static final int INVALID_SESSION_ID = -1;
    public static final int MEDIACRYPTO_SESSION_ID = 0;

    private static final String ENABLE = "enable";

    private static final String TAG = "media:drm:Drm";
    private static final String SESSION_SHARING = "sessionSharing";

    private static int sNextSessionId = 1;

    private DrmListener mDrmListener;

    private MediaDrm mMediaDrm;
    private MediaCrypto mMediaCrypto;

    /**
     * MediaDrm session id backing mMediaCrypto. In single session mode every session entry reuses
     * it.
     */
    private byte[] mMediaCryptoSession;

    private final boolean mSingleSessionMode;
    /**
     * Null until init(). It holds the MediaCrypto entry plus one entry per open session.
     */
    private List<Session> mSessions;

    /**
     * Checks whether required type of DRM is supported.
     *
     * @return true if supported
     * @see android.media.MediaCrypto#isCryptoSchemeSupported(java.util.UUID)
     */
    public static boolean isSupported(final UUID drm) {
        return MediaCrypto.isCryptoSchemeSupported(drm);
    }

    protected Drm(final boolean singleSessionMode) {
        mSingleSessionMode = singleSessionMode;
    }

    /**
     * @return null if init() was called with failure
     */
    protected MediaDrm getMediaDrm() {
        return mMediaDrm;
    }

    protected abstract void initMediaDrm();

    protected abstract void onProvisioningRequired();

    /**
     * Gets the UUID unique identifying the type of DRM supported by Drm class implementation
     *
     * @return the UUID
     */
    public abstract UUID getUUID();

    /**
     * @param listener Listener for DRM events
     */
    public synchronized void setDrmListener(final DrmListener listener) {
        mDrmListener = listener;
    }

    /**
     * Initializes DRM. Subclasses can override this method to perform
     * additional initialization, but this overridden implementation must be called.
     *
     * @return true if DRM is initialized successfully
     * @see Drm#initMediaDrm()
     * @see Drm#throwIfInitialized()
     */
    public synchronized boolean init() {
        Log.v(TAG, "init()");
        throwIfInitialized();
        final UUID drm = getUUID();
        try {
            // If the constructor throws, mMediaDrm stays null, so init() may be called again.
            mMediaDrm = new MediaDrm(drm);
            mMediaDrm.setOnEventListener(new MediaDrmListener());
            mSessions = new LinkedList<Session>();
            // Session sharing is enabled before initMediaDrm() so that subclass setup runs with
            // the final property set.
            if (!mSingleSessionMode) {
                mMediaDrm.setPropertyString(SESSION_SHARING, ENABLE);
            }
            initMediaDrm();
        } catch (UnsupportedSchemeException e) {
            Log.e(TAG, "init(): Unsupported scheme: " + drm, e);
            return false;
        }
        return true;
    }

    /**
     * Releases all resources associated with DRM. Subclasses can override this method to
     * perform additional cleanup, but this overridden implementation must be called.
     *
     * @see MediaDrm#closeSession(byte[])
     * @see MediaCrypto#release()
     * @see MediaDrm#release()
     */
    public synchronized void release() {
        Log.v(TAG, "release()");

        throwIfNotInitialized();

        // Sessions are closed before MediaCrypto and MediaDrm are released. Clearing mMediaDrm
        // afterwards lets init() run again. In single session mode every entry shares the
        // MediaCrypto session, which is closed once.
        for (Session session : mSessions) {
            if (!mSingleSessionMode || session.id == MEDIACRYPTO_SESSION_ID) {
                mMediaDrm.closeSession(session.array.array());
            }
        }
        mSessions.clear();

        if (mMediaCrypto != null) {
            mMediaCrypto.release();
            mMediaCrypto = null;
        }
        if (mMediaDrm != null) {
            mMediaDrm.release();
            mMediaDrm = null;
        }
        mMediaCryptoSession = null;
    }

    /**
     * Loads the key. Subclasses can override this method to perform
     * additional needed tasks, but this overridden implementation must be called.
     *
     * @param sessionId sessionId for which the key was fetched
     * @param key  the key data
     * @param data the data used to fetch the key
     * @see MediaDrm#provideKeyResponse(byte[], byte[])
     */
    public synchronized void addKey(final int sessionId, final byte[] key,
                                    final byte[] data) {
        Log.v(TAG, "addKey(): sessionId=" + sessionId);

        throwIfNotInitialized();

        final Session session = findSessionById(sessionId);
        if (session == null) {
            Log.e(TAG, "addKey(): Invalid session sessionId=" + sessionId);
            onSessionError(sessionId);
            return;
        }

        // The inner catch means an IllegalStateException from provideKeyResponse is logged and the
        // session is still reported ready. Only MediaDrmException subtypes lead to onSessionError.
        try {
            try {
                mMediaDrm.provideKeyResponse(session.array.array(), key);
            } catch (IllegalStateException e) {
                Log.e(TAG, "addKey(): Exception intentionally caught when calling provideKeyResponse()", e);
            }
            onSessionReady(sessionId);
            Log.v(TAG, "addKey(): Key successfully added for sessionId=" + sessionId);
        } catch (MediaDrmException e) {
            Log.e(TAG, "addKey(): failed to provide key response", e);
            onSessionError(sessionId);
        }
    }

    /**
     * Runs at most once per init: later calls return true while mMediaCrypto exists.
     * NotProvisionedException is rethrown so the caller can start provisioning, while other open
     * failures return false.
     */
    private boolean createMediaCrypto() throws NotProvisionedException {
        Log.v(TAG, "createMediaCrypto()");

        throwIfNotInitialized();

        if (mMediaCrypto != null) {
            return true;
        }

        byte[] mediaCryptoSession = null;
        try {
            mediaCryptoSession = mMediaDrm.openSession();
        } catch (NotProvisionedException e) {
            Log.e(TAG, "createMediaCrypto(): Device not provisioned", e);
            throw e;
        } catch (MediaDrmException e) {
            Log.w(TAG, e);
        }
        if (mediaCryptoSession == null) {
            Log.e(TAG, "createMediaCrypto(): Cannot create MediaCrypto session.");
            return false;
        }
        Log.v(TAG, "createMediaCrypto(): MediaCrypto session created!");

        try {
            final UUID drm = getUUID();
            if (!MediaCrypto.isCryptoSchemeSupported(drm)) {
                Log.e(TAG, "createMediaCrypto(): unsupported scheme.");
                // The session opened above is closed on every failure path so it is not left open
                // on the MediaDrm.
                mMediaDrm.closeSession(mediaCryptoSession);
                return false;
            }

            mMediaCrypto = new MediaCrypto(drm, mediaCryptoSession);
            Log.v(TAG, "createMediaCrypto(): successfully created!");
            mMediaCryptoSession = mediaCryptoSession;
            // Use MEDIACRYPTO_SESSION_ID as id of MediaCrypto session
            final Session mediaCryptoSessionObject = new Session();
            mediaCryptoSessionObject.id = MEDIACRYPTO_SESSION_ID;
            mediaCryptoSessionObject.array = ByteBuffer.wrap(mediaCryptoSession);
            mSessions.add(mediaCryptoSessionObject);
            onMediaCryptoReady(mMediaCrypto);
            return true;
        } catch (MediaCryptoException e) {
            Log.e(TAG, "createMediaCrypto(): Error", e);
            mMediaDrm.closeSession(mediaCryptoSession);
        }
        return false;
    }

    /**
     * @return MediaCrypto object which can further be used by OMX decoder,
     *         or null if it is not created yet
     */
    public synchronized MediaCrypto getMediaCrypto() {
        return mMediaCrypto;
    }

    /**
     * Opens a session with the DRM
     *
     * @param data     A data to fetch the key
     * @param mimeType A MIME type
     * @return session id or -1 if failed
     */
    protected int openSession(final byte[] data, final String mimeType)
            throws NotProvisionedException {
        Log.v(TAG, "openSession(): mime=" + mimeType);

        throwIfNotInitialized();

        // Ids come from one static counter shared by every Drm instance, and the counter advances
        // before any check, so ids are never reused and a failed open still uses one up. With two
        // instances, the first open on each returns 1 and 2, and a failure right after that
        // reports error for 3 while the next success gets 4.
        final int sessionId = sNextSessionId;
        sNextSessionId += 1;
        byte[] sessionArray;

        // MediaCrypto is created lazily by the first session that needs it.
        if (mMediaCrypto == null && !createMediaCrypto()) {
            Log.e(TAG, "openSession(): session id=" + sessionId + " can not create MediaCrypto!");
            onSessionError(sessionId);
            return INVALID_SESSION_ID;
        }
        if (mSingleSessionMode) {
            // Single session mode shares the MediaCrypto session, so only one
            // mime type is allowed: check that the given mime type is the same
            // as the one already used for the MediaCrypto session.
            final Session session = findSessionById(MEDIACRYPTO_SESSION_ID);
            final String mediaCryptoMimeType = session.mimeType;
            if (mediaCryptoMimeType != null && !mediaCryptoMimeType.equals(mimeType)) {
                Log.e(TAG, "openSession(): Only one mime type is supported in single session mode.");
                onSessionError(sessionId);
                return INVALID_SESSION_ID;
            }
            sessionArray = mMediaCryptoSession;
        } else {
            try {
                sessionArray = mMediaDrm.openSession();
            } catch (NotProvisionedException e) {
                Log.e(TAG, "getKeyRequest(): Device not provisioned", e);
                throw e;
            } catch (MediaDrmException e) {
                Log.w(TAG, e);
                sessionArray = null;
            }

            if (sessionArray == null) {
                Log.e(TAG, "openSession(): sessionId=" + sessionId + " can not open session!");
                onSessionError(sessionId);
                return INVALID_SESSION_ID;
            }
        }

        Log.v(TAG, "openSession(): sessionId=" + sessionId + " created");

        final Session session = new Session();
        session.id = sessionId;
        session.array = ByteBuffer.wrap(sessionArray);
        session.data = ByteBuffer.wrap(data);
        session.mimeType = mimeType;
        mSessions.add(session);
        onSessionCreated(sessionId);
        return sessionId;
    }

    /**
     * Removes DRM keys and closes a session opened with openSession()
     *
     * @param sessionId sessionId obtained from openSession()
     * @see MediaDrm#closeSession(byte[])
     */
    public synchronized void closeSession(final int sessionId) {
        Log.v(TAG, "closeSession(): sessionId=" + sessionId);

        throwIfNotInitialized();

        final Session session = findSessionById(sessionId);
        if (session == null) {
            Log.e(TAG, "closeSession: no opened session found for id=" + sessionId);
            onSessionError(sessionId);
            return;
        }
        // Failures of removeKeys() do not stop the session from being closed.
        try {
            mMediaDrm.removeKeys(session.array.array());
        } catch (Exception e) {
            // Failures of removeKeys() are only logged
            Log.w(TAG, e);
        }
        // In single session mode the shared MediaDrm session stays open, the entry stays in the
        // list and onSessionClosed is not fired; only the keys are removed.
        if (!mSingleSessionMode) {
            mMediaDrm.closeSession(session.array.array());
            mSessions.remove(session);
            onSessionClosed(sessionId);
        }
    }

    /**
     * Calls MediaDrm API to get a KeyRequest
     *
     * @param sessionId sessionId generated by openSession()
     * @return generated KeyRequest
     */
    protected MediaDrm.KeyRequest getKeyRequest(int sessionId, byte[] data, String mime)
            throws NotProvisionedException {
        Log.v(TAG, "getKeyRequest(): sessionId=" + sessionId);

        MediaDrm.KeyRequest keyRequest = null;

        throwIfNotInitialized();

        final Session session = findSessionById(sessionId);
        if (session == null) {
            throw new RuntimeException("getKeyRequest(): sessionId=" + sessionId + " not found");
        }

        try {
            // An empty map rather than null is passed for the optional parameters. Streaming keys
            // are requested, so they are not stored for offline use.
            final HashMap<String, String> emptyHash = new HashMap<String, String>();
            keyRequest = mMediaDrm.getKeyRequest(session.array.array(), data, mime, MediaDrm.KEY_TYPE_STREAMING, emptyHash);
        } catch (NotProvisionedException e) {
            Log.e(TAG, "getKeyRequest(): Device not provisioned", e);
            throw e;
        } catch (Exception e) {
            closeSession(sessionId);
            onSessionError(sessionId);
        }
        // In single session mode the mime type is recorded only after a successful request.
        if (mSingleSessionMode && keyRequest != null) {
            session.mimeType = mime;
        }

        Log.v(TAG, "getKeyRequest(): result=" + (keyRequest != null ? "successed" : "failed"));

        return keyRequest;
    }

    /**
     * Throws if Drm object is already initialized
     *
     * @throws IllegalStateException if Drm is already initialized
     */
    protected void throwIfInitialized() {
        // A non-null mMediaDrm is the only marker of the initialized state.
        if (mMediaDrm != null) {
            throw new IllegalStateException("Drm already initialized");
        }
    }

    /**
     * Throws if Drm object is not initialized
     *
     * @throws IllegalStateException if Drm is not initialized
     */
    protected void throwIfNotInitialized() {
        if (mMediaDrm == null) {
            throw new IllegalStateException("Drm is not initialized");
        }
    }

    /**
     * Called when a new session is ready should be handled externally
     *
     * @param sessionId session id of a new session
     * @see #openSession(byte[], String)
     */
    protected void onSessionCreated(int sessionId) {
        Log.i(TAG, "onSessionCreated(): sessionId=" + sessionId);

        if (mDrmListener != null) {
            mDrmListener.onSessionCreated(sessionId);
        }
    }

    /**
     * Called when a message is ready and should be sent to the DRM server.
     *
     * @param sessionId session id of a new session
     * @param message   a bytearray which should be posted to the DRM server
     * @param url       an URL to the DRM server
     * @see MediaDrm#EVENT_KEY_REQUIRED
     */
    protected void onSessionMessage(int sessionId, byte[] message, String url) {
        Log.i(TAG, "onSessionMessage(): sessionId=" + sessionId);

        if (mDrmListener != null) {
            mDrmListener.onSessionMessage(sessionId, message, url);
        }
    }

    protected void onMediaCryptoReady(MediaCrypto mediaCrypto) {
        Log.i(TAG, "onMediaCryptoReady(): mediaCrypto=" + mediaCrypto);

        if (mDrmListener != null) {
            mDrmListener.onMediaCryptoReady(mediaCrypto);
        }
    }


    /**
     * Called when an error is occurred and should be handled externally
     *
     * @param sessionId session id for which the error is occurred
     */
    protected void onSessionError(int sessionId) {
        Log.e(TAG, "onSessionError(): sessionId=" + sessionId);

        if (mDrmListener != null) {
            mDrmListener.onSessionError(sessionId);
        }
    }

    /**
     * Called when a session is ready and key is loaded
     *
     * @param sessionId session id for loaded key
     */
    protected void onSessionReady(int sessionId) {
        Log.i(TAG, "onSessionReady(): sessionId=" + sessionId);

        if (mDrmListener != null) {
            mDrmListener.onSessionReady(sessionId);
        }
    }

    /**
     * Called when a session is removed
     *
     * @param sessionId session id to remove
     */
    protected void onSessionClosed(int sessionId) {
        Log.i(TAG, "onSessionClosed(): sessionId=" + sessionId);

        if (mDrmListener != null) {
            mDrmListener.onSessionClosed(sessionId);
        }
    }

    /**
     * Finds session data by session id
     *
     * @return session data Session structure
     */
    protected Session findSessionById(int id) {
        for (Session session : mSessions) {
            if (session.id == id) {
                return session;
            }
        }
        return null;
    }

    /**
     * Finds the list of sessions which has session id created by CDM
     *
     * @return list of sessions
     */
    protected List<Session> findSessionsByArray(final byte[] array) {
        // Matching is by content, because ByteBuffer.equals compares the remaining bytes. In
        // single session mode every entry wraps the same MediaDrm session bytes, so one event maps
        // to all of them, including the MediaCrypto entry with id 0.
        final List<Session> result = new LinkedList<Session>();
        final ByteBuffer sessionId = ByteBuffer.wrap(array);
        for (Session session : mSessions) {
            if (sessionId.equals(session.array)) {
                result.add(session);
            }
        }
        return result;
    }

    /**
     * Finds the first session opened with the same init data, compared by content. The MediaCrypto
     * entry never matches because its data is null.
     */
    protected Session findSessionByData(final byte[] array) {
        final ByteBuffer data = ByteBuffer.wrap(array);
        for (Session session : mSessions) {
            if (data.equals(session.data)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Creates DRM message for key session
     *
     * @param data caller specified data
     */
    public abstract void generateKeyRequest(byte[] data);

    /**
     * Turns MediaDrm events into per-session listener calls. Events whose session bytes match no
     * registered session are dropped.
     */
    private class MediaDrmListener implements MediaDrm.OnEventListener {
        @Override
        public void onEvent(final MediaDrm mediaDrm, final byte[] array, final int message,
                            final int extra, final byte[] data) {
            if (array == null) {
                Log.e(TAG, "MediaDrmListener: null session.");
                return;
            }
            final List<Session> sessions = findSessionsByArray(array);
            if (sessions.isEmpty()) {
                Log.e(TAG, "MediaDrmListener: Invalid session ID.");
                return;
            }

            switch (message) {
                case MediaDrm.EVENT_PROVISION_REQUIRED:
                    Log.d(TAG, "MediaDrmListener: EVENT_PROVISION_REQUIRED");
                    // Provisioning is requested once per event, however many sessions share the
                    // array.
                    onProvisioningRequired();
                    break;
                case MediaDrm.EVENT_KEY_REQUIRED:
                    Log.d(TAG, "MediaDrmListener: EVENT_KEY_REQUIRED");
                    // Fetch a KeyRequest for every session sharing this array
                    // (except the MediaCrypto session) and pass it to the listener
                    for (Session session : sessions) {
                        int sessionId = session.id;
                        if (sessionId != Drm.MEDIACRYPTO_SESSION_ID) {
                            try {
                                String mimeType = session.mimeType;
                                final MediaDrm.KeyRequest request = getKeyRequest(sessionId, data, mimeType);
                                if (request != null) {
                                    onSessionMessage(sessionId, request.getData(), request.getDefaultUrl());
                                } else {
                                    onSessionError(sessionId);
                                }
                            } catch (NotProvisionedException e) {
                                Log.e(TAG, "MediaDrmListener: Device not provisioned", e);
                                onProvisioningRequired();
                            }
                        }
                    }
                    break;
                case MediaDrm.EVENT_KEY_EXPIRED:
                    Log.d(TAG, "MediaDrmListener: EVENT_KEY_EXPIRED");
                    // Expiry is reported as an error for every session sharing the array except
                    // the MediaCrypto entry.
                    for (Session session : sessions) {
                        int sessionId = session.id;
                        if (sessionId != MEDIACRYPTO_SESSION_ID) {
                            onSessionError(sessionId);
                        }
                    }
                    break;
                case MediaDrm.EVENT_VENDOR_DEFINED:
                    Log.e(TAG, "MediaDrmListener: EVENT_VENDOR_DEFINED");
                    break;
                default:
                    Log.e(TAG, "MediaDrmListener: Invalid DRM event " + message);
                    break;
            }
        }
    }

    /**
     * array holds the MediaDrm session id bytes, and data holds the init data given to
     * openSession. Both are wrapped, not copied.
     */
    static class Session {
        public int id;
        public ByteBuffer array;
        public ByteBuffer data;
        public String mimeType;
    }

    /**
     * DrmListener.
     * Called from Drm class to communicate back with
     * its client.
     */
    public interface DrmListener {
        /**
         * Called when a MediaCrypto is created
         */
        void onMediaCryptoReady(MediaCrypto mediaCrypto);

        /**
         * Called when an error occurs
         *
         * @param sessionId session id for which the error occurs
         */
        void onSessionError(int sessionId);

        /**
         * Called when a message should be posted to the DRM server
         *
         * @param sessionId session id the message belongs to
         * @param data      a bytearray which should be posted to the DRM server
         * @param url       an URL to the DRM server
         */
        void onSessionMessage(int sessionId, byte[] data, String url);

        /**
         * Called when a session is created
         *
         * @param sessionId new session id
         */
        void onSessionCreated(int sessionId);

        /**
         * Called when a session is ready and a key is received
         *
         * @param sessionId session id for which session received new key
         */
        void onSessionReady(int sessionId);

        /**
         * Called when a session is closed
         *
         * @param sessionId session id for which session is closed
         */
        void onSessionClosed(int sessionId);
    }

}
