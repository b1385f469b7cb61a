/*
 * Tracks the media tracks of a native source as SampleTrack objects in a map keyed by track id,
 * and tells an optional listener about added and removed tracks, duration changes and completed
 * seeks. Package-private methods pass seek, sample polling and peeking, and MIME lookups to native
 * calls through the stored handle. When that handle is zero, they do nothing and return 0 or null
 * instead.
 */
package com.opera.sdk.media;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SampleDataSource {

    public interface SampleDataSourceListener {
        void onDurationChanged(double newDuration);

        void onTrackAdded(SampleTrack sampleTrack);

        void onTrackRemoved(SampleTrack sampleTrack);

        void onSeekCompleted();
    }

    private static final String TAG = "media:SampleDataSource";

    private SampleDataSourceListener mListener;
    private final long mNativePtr;
    /**
     * Keyed by track id. onTrackAdded fills it, and onTrackRemoved or release empties it.
     */
    private Map<Long, SampleTrack> mTracksMap = new HashMap<Long, SampleTrack>();

    public SampleDataSource(long nativePtr) {
        mNativePtr = nativePtr;
    }

    public void setListener(SampleDataSourceListener listener) {
        mListener = listener;
    }

    /**
     * Returns the map's live values view, so later additions and removals show up in it.
     */
    public Collection<SampleTrack> getTracks() {
        return mTracksMap.values();
    }

    /**
     * Copies into a new list each track that isTrackSelected accepts. Since that check returns
     * true, the list holds every track.
     */
    public Collection<SampleTrack> getSelectedTracks() {
        List<SampleTrack> selected = new LinkedList<SampleTrack>();
        for (SampleTrack track : getTracks()) {
            if (isTrackSelected(track)) {
                selected.add(track);
            }
        }
        return selected;
    }

    public boolean isTrackSelected(SampleTrack track) {
        return true;
    }

    private void release() {
        mTracksMap.clear();
    }

    private void onSeekCompleted() {
        Log.d(TAG, "onSeekCompleted()");
        if (mListener != null) {
            mListener.onSeekCompleted();
        }
    }

    private void onDurationChanged(double newDuration) {
        Log.d(TAG, "onDurationChanged()");
        if (mListener != null) {
            mListener.onDurationChanged(newDuration);
        }
    }

    private void onTrackAdded(long trackId) {
        Log.d(TAG, "onTrackAdded(), trackId=" + trackId);
        // The track is stored before the listener runs, so getTracks called inside the callback
        // already includes it.
        SampleTrack track = new SampleTrack(this, trackId);
        mTracksMap.put(trackId, track);
        if (mListener != null) {
            mListener.onTrackAdded(track);
        }
    }

    private void onTrackRemoved(long trackId) {
        Log.d(TAG, "onTrackRemoved(), trackId=" + trackId);
        // An unknown id is ignored, and no callback is made for it.
        SampleTrack track = mTracksMap.get(trackId);
        if (track != null) {
            mTracksMap.remove(trackId);
            if (mListener != null) {
                // The listener is told before track.release runs, so it still receives an
                // unreleased track.
                mListener.onTrackRemoved(track);
            }
            track.release();
        }
    }

    void seekTo(double timeInSeconds) {
        // A zero handle makes the seek a silent no-op.
        if (mNativePtr != 0) {
            nativeSeekTo(mNativePtr, timeInSeconds);
        }
    }

    long pollSample(long trackId) {
        if (mNativePtr != 0) {
            return nativePollSample(mNativePtr, trackId);
        }
        // A zero handle yields 0 here, the same fallback peekSample uses.
        return 0;
    }

    String getMimeType(long trackId) {
        if (mNativePtr != 0) {
            return nativeGetMimeType(mNativePtr, trackId);
        }
        return null;
    }

    long peekSample(long trackId, int offset) {
        if (mNativePtr != 0) {
            return nativePeekSample(mNativePtr, trackId, offset);
        }
        return 0;
    }

    private native void nativeSeekTo(long nativePtr, double timeInSeconds);

    private native long nativePollSample(long nativePtr, long trackId);

    private native String nativeGetMimeType(long nativePtr, long trackId);

    private native long nativePeekSample(long nativePtr, long trackId, int offset);
}
