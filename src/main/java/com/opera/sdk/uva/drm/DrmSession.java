/*
 * Holds the state of one DRM session: a caller-chosen unique ID, the MediaDrm session ID bytes, a
 * name, init data that may be set only once, a counter of provided key responses and a map from
 * key ID to a numeric status. Statuses arrive either from MediaDrm.KeyStatus lists, converted by
 * toInternalKeyStatus, or from setKeyIdsStatus with one status for many IDs. Both paths notify the
 * listener once per call, and only when some entry was added or changed.
 */
package com.opera.sdk.uva.drm;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DrmSession {
    private final long uniqueId;
    private final byte[] sessionIdBytes;
    private final String name;
    private final KeyStatusesChangedListener keyStatusesListener;
    private DrmInitData initData;
    private int providedKeyResponseCount;
    /**
     * Keys are ByteBuffers, whose equals and hashCode compare remaining content, so a freshly
     * wrapped copy of the same key ID bytes replaces the existing entry rather than adding a
     * second one.
     */
    private final Map<ByteBuffer, Integer> keyStatuses;

    public DrmSession(long uniqueId, byte[] sessionIdBytes, String name, KeyStatusesChangedListener keyStatusesListener) {
        this.uniqueId = uniqueId;
        this.sessionIdBytes = sessionIdBytes;
        this.name = name;
        this.keyStatusesListener = keyStatusesListener;
        this.initData = null;
        this.providedKeyResponseCount = 0;
        this.keyStatuses = new HashMap<ByteBuffer, Integer>();
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public byte[] getSessionIdBytes() {
        return sessionIdBytes;
    }

    public String getName() {
        return name;
    }

    /**
     * A second call after a non-null value throws IllegalStateException; passing null leaves the
     * field unset, so a later call is still accepted.
     */
    public void setInitData(DrmInitData initData) {
        if (this.initData != null) {
            throw new IllegalStateException("Init data already set!");
        }
        this.initData = initData;
    }

    public DrmInitData getInitData() {
        return initData;
    }

    public int getProvidedKeyResponseCount() {
        return providedKeyResponseCount;
    }

    public void incrementProvidedKeyResponseCount() {
        ++providedKeyResponseCount;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void updateKeyStatuses(List<MediaDrm.KeyStatus> keyStatusList) {
        boolean modified = false;
        for (MediaDrm.KeyStatus keyStatus : keyStatusList) {
            final ByteBuffer keyId = ByteBuffer.wrap(keyStatus.getKeyId());
            final int status = toInternalKeyStatus(keyStatus.getStatusCode());
            final Integer oldStatus = keyStatuses.put(keyId, status);
            // oldStatus is unboxed for the comparison; a new key or a changed value marks the
            // batch as modified.
            if (oldStatus == null || oldStatus != status) {
                modified = true;
            }
        }

        if (modified) {
            keyStatusesListener.onKeyStatusesChanged(this);
        }
    }

    public interface KeyStatusesChangedListener {
        void onKeyStatusesChanged(DrmSession session);
    }

    public void setKeyIdsStatus(List<ByteBuffer> keyIds, int status) {
        boolean modified = false;
        for (ByteBuffer keyId : keyIds) {
            final Integer oldStatus = keyStatuses.put(keyId, status);
            if (oldStatus == null || oldStatus != status) {
                modified = true;
            }
        }

        if (modified) {
            keyStatusesListener.onKeyStatusesChanged(this);
        }
    }

    /**
     * Returns the live map, not a copy, so callers see later updates.
     */
    public Map<ByteBuffer, Integer> getKeyStatuses() {
        return keyStatuses;
    }

    @Override
    public String toString() {
        return "{" +
                "id=" + uniqueId + ", " +
                "sessionId=" + sessionIdBytes + ", " +
                "name=" + name + ", " +
                "DrmInitData=" + initData + ", " +
                "numberOfProvidedKeyResponses=" + providedKeyResponseCount + ", " +
                "keyStatuses=" + keyStatuses + "}";
    }

    /**
     * Maps MediaDrm.KeyStatus codes onto this package's own numbering; any code not listed falls
     * to 6.
     */
    private static int toInternalKeyStatus(int status) {
        switch (status) {
            case MediaDrm.KeyStatus.STATUS_USABLE:
                return 0;
            case MediaDrm.KeyStatus.STATUS_EXPIRED:
                return 2;
            case MediaDrm.KeyStatus.STATUS_OUTPUT_NOT_ALLOWED:
                return 3;
            case MediaDrm.KeyStatus.STATUS_PENDING:
                return 5;
            case MediaDrm.KeyStatus.STATUS_INTERNAL_ERROR:
                return 1;
            default:
                return 6;
        }
    }
}
