/*
 * Owns one MediaDrm session used for MediaCrypto and a list of auxiliary DrmSession objects that
 * callers find again by their own numeric ID or by session ID bytes. openMediaCryptoSession must
 * come first, since openAuxiliarySession throws without it. With useMultipleSessions, each
 * auxiliary session opens and later closes its own MediaDrm session. Otherwise all of them share
 * the MediaCrypto session's ID bytes, and closing one only drops it from the list.
 * closeMediaCryptoSession leaves the auxiliary list untouched.
 */
package com.opera.sdk.uva.drm;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.Build;

import com.opera.sdk.uva.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Manages the MediaCrypto DRM session and a list of auxiliary DRM sessions,
 * allowing subsequent callback updates to be directed to the correct instance
 * of the {@link DrmSession} by its id.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) // MediaDrm.
final class DrmSessionManager {
    private final MediaDrm mediaDrm;
    private final boolean useMultipleSessions;
    private DrmSession mediaCryptoSession;
    private final List<DrmSession> auxiliarySessions;

    public DrmSessionManager(MediaDrm mediaDrm, boolean useMultipleSessions) {
        Log.log("uva_drm_DrmSessionManager", "DrmSessionManager(): mediaDrm=" + mediaDrm + ", useMultipleSessions=" + useMultipleSessions);

        this.auxiliarySessions = new ArrayList<DrmSession>();
        this.mediaDrm = mediaDrm;
        this.useMultipleSessions = useMultipleSessions;
    }

    public DrmSession openMediaCryptoSession() throws NotProvisionedException, ResourceBusyException {
        Log.log("uva_drm_DrmSessionManager", "openMediaCryptoDrmSession()");

        // Only one MediaCrypto session exists at a time; it has to be closed before another can be
        // opened.
        if (mediaCryptoSession != null) {
            throw new IllegalStateException("MediaCrypto DRM session already opened");
        }

        final byte[] sessionIdBytes = mediaDrm.openSession();
        // The MediaCrypto session gets ID -1, no name and no listener, and is kept out of
        // auxiliarySessions, so the find methods never return it.
        mediaCryptoSession = new DrmSession(-1, sessionIdBytes, null, null);
        return mediaCryptoSession;
    }

    public void closeMediaCryptoSession() {
        Log.log("uva_drm_DrmSessionManager", "closeMediaCryptoDrmSession()");

        if (mediaCryptoSession == null) {
            throw new IllegalStateException("MediaCrypto DRM session not opened");
        }

        mediaDrm.closeSession(mediaCryptoSession.getSessionIdBytes());
        mediaCryptoSession = null;
    }

    public DrmSession getMediaCryptoSession() {
        return mediaCryptoSession;
    }

    public DrmSession openAuxiliarySession(long drmSessionId,
                                           DrmSession.KeyStatusesChangedListener keyStatusesListener) throws NotProvisionedException, ResourceBusyException {
        Log.log("uva_drm_DrmSessionManager", "openAuxiliaryDrmSession(): "
                + " sessionId=" + drmSessionId
                + ", listener=" + keyStatusesListener);

        if (mediaCryptoSession == null) {
            throw new IllegalStateException("MediaCrypto DRM session not opened");
        }

        // Generate name and session ID before creating the
        // session object.
        final byte[] sessionIdBytes;
        final String name;

        // In shared mode every auxiliary session has the same ID bytes, so a random UUID is used
        // as the name to tell them apart; in own-session mode the hex form of the new ID bytes
        // serves as the name.
        if (useMultipleSessions) {
            sessionIdBytes = mediaDrm.openSession();
            name = DrmHelper.toHexString(sessionIdBytes);
        } else {
            sessionIdBytes = mediaCryptoSession.getSessionIdBytes();
            name = UUID.randomUUID().toString();
        }
        final DrmSession drmSession = new DrmSession(
                drmSessionId, sessionIdBytes, name, keyStatusesListener);

        // No check for a repeated drmSessionId is made; findAuxiliarySessionById then returns the
        // earliest one added.
        auxiliarySessions.add(drmSession);
        return drmSession;
    }

    public void closeAuxiliarySession(DrmSession drmSession) {
        Log.log("uva_drm_DrmSessionManager", "closeAuxiliaryDrmSession():"
                + " drmSession=" + drmSession);

        // DrmSession does not override equals, so contains and remove match by identity: only the
        // object returned by openAuxiliarySession is accepted.
        if (!auxiliarySessions.contains(drmSession)) {
            throw new IllegalArgumentException("Unknown DRM session: " + drmSession);
        }

        if (useMultipleSessions) {
            mediaDrm.closeSession(drmSession.getSessionIdBytes());
        }
        auxiliarySessions.remove(drmSession);
    }

    public void closeAllAuxiliarySessions() {
        Log.log("uva_drm_DrmSessionManager", "closeAllAuxiliaryDrmSessions()");

        if (useMultipleSessions) {
            for (DrmSession currentDrmSession : auxiliarySessions) {
                mediaDrm.closeSession(currentDrmSession.getSessionIdBytes());
            }
        }
        // Shared-mode sessions are only forgotten here; the MediaDrm session behind them stays
        // open until closeMediaCryptoSession.
        auxiliarySessions.clear();
    }

    public DrmSession findAuxiliarySessionById(long drmSessionId) {
        Log.log("uva_drm_DrmSessionManager", "findAuxiliaryDrmSession(): id=" + drmSessionId);

        for (DrmSession drmSession : auxiliarySessions) {
            if (drmSession.getUniqueId() == drmSessionId) {
                return drmSession;
            }
        }
        return null;
    }

    public DrmSession findAuxiliarySessionBySessionId(byte[] sessionId) {
        Log.log("uva_drm_DrmSessionManager", "findAuxiliaryDrmSession(): sessionId=" + sessionId);

        // In shared mode every auxiliary session holds the same bytes, so this returns the first
        // one opened whenever sessionId matches the MediaCrypto session.
        for (DrmSession drmSession : auxiliarySessions) {
            if (Arrays.equals(drmSession.getSessionIdBytes(), sessionId)) {
                return drmSession;
            }
        }
        return null;
    }
}
