/*
 * Java peer of a native MSE data source object, which native code creates through create and then
 * drives through the @CalledByNative callbacks. open stores the listener and asks native to
 * prepare at a position. Results come back asynchronously: onPrepared wraps each native track
 * pointer in an MseTrack, selects every one of them and hands the array to the listener. The other
 * callbacks forward native events to the listener. A listener must be set by open before native
 * calls back, because every callback dereferences it.
 */
package com.opera.sdk.uva.media;

import com.opera.sdk.uva.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

@JNINamespace("uvabackend::media")
class MseDataSource implements DataSource {

    /**
     * Private: instances come only from the native-called create factory, which passes the address
     * of the native object.
     */
    private MseDataSource(long nativeMseDataSource) {
        Log.v(TAG, "MseDataSource(), nativeMseDataSource=" + nativeMseDataSource);
        nativePointer = nativeMseDataSource;
    }

    @Override
    public void open(double position, List<String> preselectedTrackIds,
                       DataSource.DataSourceListener listener) {
        Log.v(TAG, "prepare(), position=" + position
                + ", preselectedTrackIds=" + preselectedTrackIds + ", listener=" + listener);
        // Stored before nativePrepare so that callbacks raised by the preparation find a listener.
        this.listener = listener;
        nativePrepare(nativePointer, position);
    }

    @Override
    public void close() {
        Log.v(TAG, "release()");
        // Cleared before the native object is released.
        listener = null;
        nativeRelease(nativePointer);
    }

    @Override
    public void seekTo(double position) {
        Log.v(TAG, "seekTo(), position=" + position);
        nativeSeekTo(nativePointer, position);
    }

    @Override
    public Track[] getTracks() {
        Log.v(TAG, "getTracks()");
        // Null until onPrepared has run; afterwards it is the same array that was passed to
        // onTracksChanged.
        return tracks;
    }

    @CalledByNative
    private void onPrepared(long[] nativeTrackPointers) {
        Log.v(TAG, "onPrepared(), nativeTrackPointers=" + Arrays.toString(nativeTrackPointers));
        List<MseTrack> selectedTracks = new ArrayList<>();
        // Every native track is wrapped and selected, so readSample can be called on each returned
        // track without throwing.
        for (long nativeTrackPointer : nativeTrackPointers) {
            MseTrack track = new MseTrack(nativeTrackPointer);
            track.setSelected(true);
            selectedTracks.add(track);
        }
        // The zero-length array argument only sets the element type; toArray allocates a correctly
        // sized MseTrack[].
        tracks = selectedTracks.toArray(new MseTrack[0]);
        listener.onTracksChanged(tracks);
    }

    @CalledByNative
    private void onSeekCompleted() {
        Log.v(TAG, "onSeekCompleted()");
        listener.onPrepared();
    }

    @CalledByNative
    private void onDurationChanged(double duration) {
        Log.v(TAG, "onDurationChanged(), duration=" + duration);
        listener.onProgress(duration);
    }

    @CalledByNative
    private void onBufferedTimeRangeChanged(long sourceId, double start, double end) {
        Log.v(TAG, "onBufferedTimeRangeChanged(), sourceId=" + sourceId
                + ", start=" + start + ", end=" + end);
        listener.onBufferingUpdate(sourceId, start, end);
    }

    @CalledByNative
    private void onBufferingStarted(long sourceId) {
        Log.v(TAG, "onBufferingStarted(), sourceId=" + sourceId);
        listener.onDurationChanged(sourceId);
    }

    @CalledByNative
    private void onBufferingFinished() {
        Log.v(TAG, "onBufferingFinished()");
        listener.onStarted();
    }

    @CalledByNative
    private void onDownloadError() {
        Log.v(TAG, "onDownloadError()");
        listener.onCompleted();
    }

    /**
     * Factory entry point for native code; the returned Java object is bound to the given native
     * address for its whole life.
     */
    @CalledByNative
    private static MseDataSource create(long nativeMseDataSource) {
        Log.v(TAG, "create(), nativeMseDataSource=" + nativeMseDataSource);
        return new MseDataSource(nativeMseDataSource);
    }

    private native void nativePrepare(long mseDataSource, double position);
    private native void nativeSeekTo(long mseDataSource, double position);
    private native void nativeRelease(long mseDataSource);

    private static final String TAG = "media_MseDataSource";

    /**
     * Address of the native data source, passed as the first argument to every native call.
     */
    private final long nativePointer;

    private DataSource.DataSourceListener listener;

    private MseTrack[] tracks;
}
