/*
 * Forwards player events from Java to a native peer identified by a pointer fixed at construction.
 * Each notify method logs its arguments at verbose level and calls the matching native method with
 * that pointer. The class holds no other state, so it imposes no call order of its own.
 * notifyTracksUpdated is the one method with logic: it flattens Track objects into parallel
 * arrays, one slot per track index, because the native call takes primitive and string arrays
 * instead of objects.
 */
package com.opera.sony.uva.media;

import android.media.MediaFormat;

import com.opera.sony.uva.util.CodecUtils;
import com.opera.sony.uva.util.Log;

import java.util.Arrays;

class PlayerEventHandler {
    private static final String TAG = "media_PlayerEventHandler";

    /**
     * Handle of the native peer, passed unchanged as the first argument of every native call; it
     * is never checked or cleared here.
     */
    private final long mNativePtr;

    /**
     * Reason codes that callers pass through notifyDecodingError to the native side.
     */
    public static final int DECODING_ERROR_FORMAT_NOT_SUPPORTED = 0;
    public static final int DECODING_ERROR_CONTENT_CORRUPTED = 1;

    public PlayerEventHandler(long nativePtr) {
        Log.v(TAG, "PlayerEventHandler(), nativePtr="+nativePtr);

        mNativePtr = nativePtr;
    }

    public void notifyVideoSizeChanged(int width, int height) {
        Log.v(TAG, "notifyVideoSizeChanged(), width="+width+", height="+height);
        nativeNotifyVideoResized(mNativePtr, width, height);
    }

    public void notifyDurationChanged(double durationInSeconds) {
        Log.v(TAG, "notifyDurationChanged(), durationInSeconds="+durationInSeconds);
        nativeNotifyDurationChanged(mNativePtr, durationInSeconds);
    }

    public void notifySeekCompleted() {
        Log.v(TAG, "notifySeekCompleted()");
        nativeNotifySeekCompleted(mNativePtr);
    }

    public void notifySeekAborted() {
        Log.v(TAG, "notifySeekAborted()");
        nativeNotifySeekAborted(mNativePtr);
    }

    public void notifyPlaybackEnd() {
        Log.v(TAG, "notifyPlaybackEnd()");
        nativeNotifyPlaybackEnd(mNativePtr);
    }

    public void notifyPositionChanged(double positionInSeconds) {
        Log.v(TAG, "notifyPositionChanged(), positionInSeconds="+positionInSeconds);
        nativeNotifyPositionUpdated(mNativePtr, positionInSeconds);
    }

    public void notifyDecodingError(int reason) {
        Log.v(TAG, "notifyDecodingError(), reason="+reason);
        nativeNotifyDecodingError(mNativePtr, reason);
    }

    public void notifyDownloadProgress() {
        Log.v(TAG, "notifyDownloadProgress()");
        nativeNotifyDownloadProgress(mNativePtr);
    }

    public void notifyDownloadIdle() {
        Log.v(TAG, "notifyDownloadIdle()");
        nativeNotifyDownloadIdle(mNativePtr);
    }

    public void notifyDownloadError() {
        Log.v(TAG, "notifyDownloadError()");
        nativeNotifyDownloadError(mNativePtr);
    }

    public void notifyBufferingFinished() {
        Log.v(TAG, "notifyBufferingFinished()");
        nativeNotifyBufferingFinished(mNativePtr);
    }

    /**
     * sourceId identifies which source started buffering and is forwarded unchanged.
     */
    public void notifyBufferingStarted(long sourceId) {
        Log.v(TAG, "notifyBufferingStarted(), sourceId="+sourceId);
        nativeNotifyBufferingStarted(mNativePtr, sourceId);
    }

    public void notifyResourcesRevoked(boolean forceStop) {
        Log.v(TAG, "notifyResourcesRevoked(), forceStrop="+forceStop);
        nativeNotifyResourcesRevoked(mNativePtr, forceStop);
    }

    /**
     * The start and end values are forwarded as given, tagged with the source they belong to.
     */
    public void notifyBufferedTimeRangeChanged(long sourceId, double start, double end) {
        Log.v(TAG, "notifyBufferedTimeRangeChanged(), sourceId="+sourceId+", start="+start+", end="+end);
        nativeNotifyBufferedTimeRangeChanged(mNativePtr,sourceId,start,end);
    }

    /**
     * Index i in every array describes tracks[i], and the array length is passed separately as
     * size. A UrlPlayerTrack supplies its own label, type, kind and language. Other tracks get
     * kind 0, an empty language and a label built from their format, such as "video/avc;
     * 1920x1080" or "audio/mp4a-latm; 48000 Hz; 2 channel(s)". A track whose format is neither
     * audio nor video throws RuntimeException before anything reaches native code.
     */
    public void notifyTracksUpdated(Track[] tracks) {
        Log.v(TAG, "notifyTracksUpdated(), tracks=" + Arrays.toString(tracks));
        final String[] id = new String[tracks.length];
        final String[] label = new String[tracks.length];
        final int[] type = new int[tracks.length];
        final boolean[] selected = new boolean[tracks.length];
        final long[] sourceId = new long[tracks.length];
        final int[] kind = new int[tracks.length];
        final String[] language = new String[tracks.length];

        for (int i = 0; i < tracks.length; i++) {
            final Track track = tracks[i];
            final MediaFormat format = track.getMediaFormat();
            id[i] = track.getId();
            selected[i] = track.isSelected();
            sourceId[i] = track.getSourceId();
            // Defaults that only UrlPlayerTrack overrides, so other tracks never send a null
            // language.
            kind[i] = 0;
            language[i] = "";

            if (track instanceof UrlPlayerTrack) {
                label[i] = ((UrlPlayerTrack) track).getLabel();
                type[i] = ((UrlPlayerTrack) track).getType();
                kind[i] = ((UrlPlayerTrack) track).getKind();
                language[i] = ((UrlPlayerTrack) track).getLanguage();
            } else if (CodecUtils.isVideo(format)){
                        label[i] = (format.getString(MediaFormat.KEY_MIME) + "; " +
                                format.getInteger(MediaFormat.KEY_WIDTH) + "x" +
                                format.getInteger(MediaFormat.KEY_HEIGHT));
                        type[i] = COMPONENT_TYPE_VIDEO;
            } else if (CodecUtils.isAudio(format)) {
                        label[i] = (format.getString(MediaFormat.KEY_MIME) + "; " +
                                format.getInteger(MediaFormat.KEY_SAMPLE_RATE) + " Hz; " +
                                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) + " channel(s)");

                        type[i] = COMPONENT_TYPE_AUDIO;
            } else {
                throw new RuntimeException("Unexpected track format: " + format);
            }
        }

        nativeNotifyTracksUpdated(mNativePtr,
                tracks.length,
                id, label, type, selected,
                sourceId,
                kind, language);
    }

    /**
     * Values written into the type array for tracks whose type comes from their MediaFormat.
     */
    private static final int COMPONENT_TYPE_VIDEO = 0;
    private static final int COMPONENT_TYPE_AUDIO = 1;
    private static final int COMPONENT_TYPE_SUBTITLES = 2;


    /**
     * Each native method takes the peer pointer as an explicit argument instead of reading the
     * field.
     */
    private native void nativeNotifyDurationChanged(long nativePtr, double durationInSeconds);
    private native void nativeNotifyVideoResized(long nativePtr, int width, int height);
    private native void nativeNotifySeekCompleted(long nativePtr);
    private native void nativeNotifySeekAborted(long nativePtr);
    private native void nativeNotifyPlaybackEnd(long nativePtr);
    private native void nativeNotifyDecodingError(long nativePtr, int reason);

    private native void nativeNotifyPositionUpdated(long nativePtr, double positionInSeconds);

    private native void nativeNotifyDownloadProgress(long nativePtr);
    private native void nativeNotifyDownloadIdle(long nativePtr);
    private native void nativeNotifyDownloadError(long nativePtr);
    private native void nativeNotifyBufferingFinished(long nativePtr);
    private native void nativeNotifyBufferingStarted(long nativePtr, long sourceId);

    private native void nativeNotifyResourcesRevoked(long nativePtr, boolean forceStop);

    /**
     * Receives parallel arrays that all have length size, together with that count.
     */
    private native void nativeNotifyTracksUpdated(
            long nativePtr,
            int size,
            String[] id,
            String[] label,
            int[] type,
            boolean[] selected,
            long[] sourceID,
            int[] kind,
            String[] language);
    private native void nativeNotifyBufferedTimeRangeChanged(long nativePtr, long sourceId, double start, double end);
}
