/*
 * Java side of a native data source identified by a pointer: prepare, seekTo and release forward
 * to native methods. The private on* methods have no Java callers in this class; they forward
 * results to the listener stored by prepare. onPrepared wraps each native track pointer in an
 * MseTrack, selects it and publishes the array, so getTracks returns null before that point.
 * seekTo first clears each track's cached MediaFormat so formats are rebuilt from data after the
 * seek.
 */
package com.opera.sony.uva.media;

import com.opera.sony.uva.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MseDataSource implements DataSource {
    private static final String TAG = "media_MseDataSource";

    private final long mNativePtr;
    private DataSourceListener mListener;
    private MseTrack[] mTracks;

    public MseDataSource(long nativePtr) {
        Log.v(TAG, "MseDataSource(), nativePtr=" + nativePtr);
        mNativePtr = nativePtr;
    }

    @Override
    public void prepare(double timeOffset, List<String> preselectedTrackIds,
            DataSourceListener listener) {
        // preselectedTrackIds is only logged; it is not passed to native code.
        Log.v(TAG, "prepare(), position=" + timeOffset + ", preselectedTrackIds="
                + preselectedTrackIds + ", listener=" + listener);
        // Stored before the native call because every on* callback reads mListener.
        mListener = listener;
        nativePrepare(mNativePtr, timeOffset);
    }

    @Override
    public void release() {
        Log.v(TAG, "release()");
        mListener = null;
        nativeRelease(mNativePtr);
    }

    @Override
    public void seekTo(double position) {
        Log.v(TAG, "seekTo(), position=" + position);
        // Tracks exist only after onPrepared; resetting them makes each one rebuild its
        // MediaFormat from its first data sample on the next getMediaFormat call.
        if (mTracks != null) {
            for (MseTrack t : mTracks) {
                t.resetMediaFormat();
            }
        }
        nativeSeekTo(mNativePtr, position);
    }

    @Override
    public Track[] getTracks() {
        Log.v(TAG, "getTracks()");
        // Returns the internal array itself, or null before onPrepared.
        return mTracks;
    }

    // Internal

    private void onPrepared(long[] nativeTrackPointers) {
        Log.v(TAG, "onPrepared(), nativeTrackPointers=" + Arrays.toString(nativeTrackPointers));
        ArrayList<MseTrack> tracks = new ArrayList<>();
        // Each pointer becomes one MseTrack, so an empty pointer array yields an empty track
        // array.
        for (long nativePtr : nativeTrackPointers) {
            MseTrack track = new MseTrack(nativePtr);
            track.setSelected(true); // select tracks by default
            tracks.add(track);
        }
        mTracks = tracks.toArray(new MseTrack[0]);

        mListener.onPrepared(mTracks);
    }

    private void onSeekCompleted() {
        Log.v(TAG, "onSeekCompleted()");
        mListener.onSeekCompleted();
    }

    private void onDurationChanged(double duration) {
        Log.v(TAG, "onDurationChanged(), duration=" + duration);
        mListener.onDurationChanged(duration);
    }

    private void onBufferedTimeRangeChanged(long sourceId, double start, double end) {
        Log.v(TAG, "onBufferedTimeRangeChanged(), sourceId=" + sourceId + ", start=" + start
                + ", end=" + end);
        mListener.onBufferedTimeRangeChanged(sourceId, start, end);
    }

    private void onBufferingStarted(long sourceId) {
        Log.v(TAG, "onBufferingStarted(), sourceId=" + sourceId);
        mListener.onBufferingStarted(sourceId);
    }

    private void onBufferingFinished() {
        Log.v(TAG, "onBufferingFinished()");
        mListener.onBufferingFinished();
    }

    private void onDownloadError() {
        Log.v(TAG, "onDownloadError()");
        mListener.onDownloadError();
    }

    private native void nativePrepare(long nativePtr, double timeOffset);

    private native void nativeRelease(long nativePtr);

    private native void nativeSeekTo(long nativePtr, double position);
}
