package com.opera.sony.uva.drm;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class holding information about an open DRM session.
 */
final class DrmSession {

    /** Listener for key statuses changed events. */
    public interface KeyStatusesChangedListener {

        /**
         * Key statuses changed event handler
         *
         * @param drmSession the DRM session for which the event applies
         */
        void onKeyStatusesChagned(DrmSession drmSession);

    }

    /** Identity. */
    private final long mId;

    /** DRM system specific session ID. */
    private final byte[] mSessionId;

    /** A name for the DRM session. */
    private final String mName;

    /** DRM key statuses changed listener for this DRM session. */
    private final KeyStatusesChangedListener mKeyStatusesChangedListener;

    /** The DRM initialization data set for the session. */
    private DrmInitData mDrmInitData;

    /** Number of provided key responses for this DRM session. */
    private int mNumberOfProvidedKeyResponses;

    /** The key statuses for the DRM session, a mapping from key IDs to statuses. */
    private final Map<ByteBuffer, Integer> mKeyStatuses;

    /**
     * Constructor.
     *
     * @param id unique ID of the session (referenced by the API)
     * @param sessionId DRM system's session ID which has been opened
     * @param name name of the DRM session, assigned by this API.
     * @param keyStatusesChangedListener listener for key statuses changed events for this DRM session
     */
    public DrmSession(final long id, final byte[] sessionId, final String name,
            final KeyStatusesChangedListener keyStatusesChangedListener) {
        mId = id;
        mSessionId = sessionId;
        mName = name;
        mKeyStatusesChangedListener = keyStatusesChangedListener;
        // No init data yet. setDrmInitData accepts exactly one non-null value for the session's
        // lifetime.
        mDrmInitData = null;
        mNumberOfProvidedKeyResponses = 0;
        // ByteBuffer keys compare by their remaining bytes, so two wrappers of equal key IDs hit
        // the same entry.
        mKeyStatuses = new HashMap<ByteBuffer, Integer>();
    }

    /** @return unique ID of the DRM session */
    public long getId() {
        return mId;
    }

    /** @return DRM system's session ID */
    public byte[] getSessionId() {
        return mSessionId;
    }

    /** @return name of the DRM session */
    public String getName() {
        return mName;
    }

    /**
     * @param drmInitData the DRM initialization data which has been set for the DRM session
     * @throws IllegalStateException if init data already set
     */
    public void setDrmInitData(final DrmInitData drmInitData) {
        // A second set is refused once a value is stored. Setting null leaves the session unset,
        // so a later call still succeeds.
        if (mDrmInitData != null) {
            throw new IllegalStateException("Init data already set!");
        }

        mDrmInitData = drmInitData;
    }

    /** @return the DRM initialization data for the DRM session, or null if none set */
    public DrmInitData getDrmInitData() {
        return mDrmInitData;
    }

    /** @return number of provided key responses on any key requests made for the DRM session */
    public int getNumberOfProvidedKeyResponses() {
        return mNumberOfProvidedKeyResponses;
    }

    /** Increments the DRM system's provided key response counter for the DRM session */
    public void incrementNumberOfProvidedKeyResponses() {
        ++mNumberOfProvidedKeyResponses;
    }

    /**
     * Updates the statuses of the given keys (API level >= 23 only).
     *
     * @param keyInformation list of key IDs and their statuses, to be updated
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void updateKeyStatuses(final List<MediaDrm.KeyStatus> keyInformation) {

        boolean shouldNotify = false;

        // For each provided key status
        for (final MediaDrm.KeyStatus keyStatus : keyInformation) {

            // Get key ID and convert key status
            ByteBuffer kid = ByteBuffer.wrap(keyStatus.getKeyId());
            // Unknown Android codes fall through to status 6 rather than failing.
            int status = androidKeyStatusToDrmKeyStatus(keyStatus.getStatusCode());

            // Update key status
            final Integer oldStatus = mKeyStatuses.put(kid, status);

            // Notify if changed
            if (oldStatus == null || oldStatus != status) {
                // Unboxed comparison, so equal values count as unchanged. Only a new key or a
                // different status triggers notification.
                shouldNotify = true;
            }

        }

        // Fire DRM key statuses changed event if needed
        if (shouldNotify) {
            // The listener fires at most once per call, after every key is stored, so it sees the
            // complete updated map. A session may be built without a listener.
            if (mKeyStatusesChangedListener != null) {
                mKeyStatusesChangedListener.onKeyStatusesChagned(this);
            }
        }

    }

    /**
     * Updates the statuses of the given keys.
     *
     * @param keyIds key IDs to be updated
     * @param status DRM key status
     */
    public void updateKeyStatuses(final List<ByteBuffer> keyIds, final int status) {

        boolean shouldNotify = false;

        // For each provided key status
        for (final ByteBuffer kid : keyIds) {

            // Update key status
            final Integer oldStatus = mKeyStatuses.put(kid, status);

            // Notify if changed
            if (oldStatus == null || oldStatus != status) {
                shouldNotify = true;
            }

        }

        // Fire DRM key statuses changed event if needed
        if (shouldNotify && mKeyStatusesChangedListener != null) {
            mKeyStatusesChangedListener.onKeyStatusesChagned(this);
        }

    }

    /**
     * @return a map of the current DRM key statuses of the session, where the keys are the key IDs, and the values
     * the key statuses. The returned map is the internal object of the class, so
     * it must not be modified externally.
     */
    public Map<ByteBuffer, Integer> getKeyStatuses() {
        return mKeyStatuses;
    }

    @Override
    public String toString() {
        return "{id=" + mId + ", sessionId=" + mSessionId + ", name=" + mName + ", DrmInitData=" + mDrmInitData
                + ", numberOfProvidedKeyResponses=" + mNumberOfProvidedKeyResponses + ", keyStatuses=" + mKeyStatuses
                + "}";
    }

    /**
     * Converts the given Android Key Status value to a DRM key status value.
     *
     * @param mediaDrmKeyStatusCode an Android key status value
     * @return a DRM key status value
     */
    private static int androidKeyStatusToDrmKeyStatus(final int mediaDrmKeyStatusCode) {

        // Convert Android key status value to a DRM key status value
        final int drmKeyStatus;

        // The mapping never produces status 4. Every code not listed here, including values this
        // platform level does not define, becomes 6.
        switch (mediaDrmKeyStatusCode) {

        case MediaDrm.KeyStatus.STATUS_USABLE:
            drmKeyStatus = 0;
            break;

        case MediaDrm.KeyStatus.STATUS_EXPIRED:
            drmKeyStatus = 2;
            break;

        case MediaDrm.KeyStatus.STATUS_OUTPUT_NOT_ALLOWED:
            drmKeyStatus = 3;
            break;

        case MediaDrm.KeyStatus.STATUS_PENDING:
            drmKeyStatus = 5;
            break;

        case MediaDrm.KeyStatus.STATUS_INTERNAL_ERROR:
            drmKeyStatus = 1;
            break;

        default:
            drmKeyStatus = 6;
            break;

        }

        return drmKeyStatus;

    }

}
