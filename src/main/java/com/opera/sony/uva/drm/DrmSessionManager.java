package com.opera.sony.uva.drm;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.os.Build;

import com.opera.sony.uva.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Class managing DRM sessions.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class DrmSessionManager {

    private static final String TAG = "uva_drm_DrmSessionManager";

    /** ID value used for the MediaCrypto DRM session. */
    private static final long MEDIACRYPTO_SESSION_ID = -1;

    /** The DRM system instance currently used. */
    private final MediaDrm mMediaDrm;

    /** Flag indicating whether to create a new DRM session per use or not. */
    private final boolean mUseMultipleSessions;

    /** The MediaCrypto DRM session instance when opened, otherwise null. */
    private DrmSession mMediaCryptoDrmSession;

    /** The list of auxiliary DRM sessions currently opened. */
    private final List<DrmSession> mAuxiliaryDrmSessions;

    /**
     * Constructor.
     *
     * @param mediaDrm the Android MediaDrm instance to use
     * @param useMultipleSessions true to use multiple DRM sessions, false to use single session
     */
    public DrmSessionManager(final MediaDrm mediaDrm, final boolean useMultipleSessions) {

        Log.v(TAG, "DrmSessionManager(): mediaDrm=" + mediaDrm + ", useMultipleSessions=" + useMultipleSessions);

        mAuxiliaryDrmSessions = new ArrayList<DrmSession>();

        mMediaDrm = mediaDrm;

        mUseMultipleSessions = useMultipleSessions;

    }

    /**
     * Opens the MediaCrypto DRM session for media decryption (only once per DRM system instance).
     *
     * @return the opened MediaCypto DRM session
     * @throws Exception on errors
     */
    public DrmSession openMediaCryptoDrmSession() throws Exception {

        Log.v(TAG, "openMediaCryptoDrmSession()");

        // Throw exception if the MediaCrypto DRM session already opened
        if (mMediaCryptoDrmSession != null) {
            throw new IllegalStateException("MediaCrypto DRM session already opened");
        }

        // Open a new MediaCrypto DRM session
        final byte[] sessionId = mMediaDrm.openSession();

        // Create the session object
        mMediaCryptoDrmSession = new DrmSession(MEDIACRYPTO_SESSION_ID, sessionId, null, null);

        return mMediaCryptoDrmSession;

    }

    /** Closes the MediaCrypto DRM session opened. */
    public void closeMediaCryptoDrmSession() {

        Log.v(TAG, "closeMediaCryptoDrmSession()");

        // Throw exception if MediaCrypto DRM session is not opened
        if (mMediaCryptoDrmSession == null) {
            throw new IllegalStateException("MediaCrypto DRM session not opened");
        }

        // Close the MediaCrypto DRM session in the DRM system
        mMediaDrm.closeSession(mMediaCryptoDrmSession.getSessionId());

        // Clear internal variable
        mMediaCryptoDrmSession = null;

    }

    /**
     * @return the MediaCrypto DRM session if it is currently opened, otherwise null.
     */
    public DrmSession getMediaCryptoDrmSession() {
        return mMediaCryptoDrmSession;
    }

    /**
     * Opens a new auxiliary DRM session.
     *
     * @param id the DRM session ID to use
     * @param drmKeyStatusesChangedListener the DRM key statuses changed listener, or null if none
     * @return the opened DRM session
     * @throws Exception on error
     */
    public DrmSession openAuxiliaryDrmSession(final long id,
            final DrmSession.KeyStatusesChangedListener drmKeyStatusesChangedListener) throws Exception {

        Log.v(TAG, "openAuxiliaryDrmSession():  sessionId=" + id + ", listener=" + drmKeyStatusesChangedListener);

        // Throw exception if MediaCrypto DRM session is not opened
        if (mMediaCryptoDrmSession == null) {
            throw new IllegalStateException("MediaCrypto DRM session not opened");
        }

        byte[] sessionId;
        String name;

        if (mUseMultipleSessions) {

            // Open a new DRM session
            sessionId = mMediaDrm.openSession();

            // Name the session after the hex string representation of the session ID
            name = DrmHelper.formatByteArray(sessionId);

        } else {

            // Use the DRM session ID of the MediaCrypto DRM session
            sessionId = mMediaCryptoDrmSession.getSessionId();

            // Create a system wide unique name for the session
            name = UUID.randomUUID().toString();

        }

        // Create the internal session object
        final DrmSession drmSession = new DrmSession(id, sessionId, name, drmKeyStatusesChangedListener);

        // Add to list of opened sessions
        mAuxiliaryDrmSessions.add(drmSession);

        return drmSession;

    }

    /**
     * Closes the given auxiliary DRM session.
     *
     * @param drmSession the DRM session to close. Must be a valid DRM session that is currently opened!
     */
    public void closeAuxiliaryDrmSession(final DrmSession drmSession) {

        Log.v(TAG, "closeAuxiliaryDrmSession(): drmSession=" + drmSession);

        // Throw exception if the session is not found
        if (!mAuxiliaryDrmSessions.contains(drmSession)) {
            throw new IllegalArgumentException("Unknown DRM session: " + drmSession);
        }

        // Close in DRM system if needed
        if (mUseMultipleSessions) {
            mMediaDrm.closeSession(drmSession.getSessionId());
        }

        // Remove from list of opened sessions
        mAuxiliaryDrmSessions.remove(drmSession);

    }

    /**
     * Closes all auxiliary DRM sessions.
     */
    public void closeAllAuxiliaryDrmSessions() {

        Log.v(TAG, "closeAllAuxiliaryDrmSessions()");

        // Close in DRM system if needed
        if (mUseMultipleSessions) {
            // If closeSession throws partway through, the list is not cleared and sessions already
            // closed stay in it.
            for (final DrmSession drmSession : mAuxiliaryDrmSessions) {
                mMediaDrm.closeSession(drmSession.getSessionId());
            }
        }

        // Clear list
        mAuxiliaryDrmSessions.clear();

    }

    /**
     * Searches for a DRM session with the specified ID.
     *
     * @param id unique DRM session ID
     * @return DRM session, or null if not found
     */
    public DrmSession findAuxiliaryDrmSession(final long id) {

        Log.v(TAG, "findAuxiliaryDrmSession(): id=" + id);

        for (final DrmSession o : mAuxiliaryDrmSessions) {

            if (o.getId() == id) {
                return o;
            }

        }

        return null;

    }

    /**
     * Searches for an auxiliary DRM session with the specified session ID.
     *
     * @param sessionId unique DRM session ID
     *
     * @return DRM session, or null if not found
     */
    public DrmSession findAuxiliaryDrmSession(final byte[] sessionId) {

        Log.v(TAG, "findAuxiliaryDrmSession(): sessionId=" + sessionId);

        for (final DrmSession o : mAuxiliaryDrmSessions) {

            // Session IDs are compared by content. A null argument matches only a session whose ID
            // is null.
            if (Arrays.equals(o.getSessionId(), sessionId)) {
                return o;
            }

        }

        return null;

    }

}
