/*
 * Plays media from a SampleDataSource through two SampleDecoder instances: video is decoded
 * straight onto the player's surface, and audio is decoded into PCM that is written to an
 * AudioTrack sink. init builds the decoders, sink and silence track, registers the data source
 * listener and starts a seek to zero. Every seek follows one path: seekTo stops both decoders and
 * clears the active sources, then onSeekCompleted picks the selected tracks and has
 * configureSources set up the decoders again on the UI thread. The shared flags mPlaying and
 * mSeeking let play and pause called during a seek decide what happens when the seek completes.
 * Audio acts as the clock: the audio presentation time becomes mPosition and the video target
 * time, and the audio client pauses the sink while video lags.
 */
package com.opera.sdk.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;

/**
 * Extends Player, which supplies the state, notification, audio focus, surface and UI-thread
 * helpers used here.
 */
public class SamplePlayer extends Player {

    private static final String TAG = "media:SamplePlayer";

    // Audio sink configuration.
    private static final int AUDIO_SINK_SAMPLE_RATE = 44100;
    /**
     * Two channels map to CHANNEL_OUT_STEREO in createAudioTrack; the sink is rebuilt with the
     * decoder's own rate and channel count when its output format differs.
     */
    private static final int AUDIO_SINK_NUMBER_OF_CHANNELS = 2;
    /**
     * The sink buffer is this many times the platform minimum, so a minimum of, say, 14144 bytes
     * gives a 56576-byte buffer.
     */
    private static final int AUDIO_SINK_MIN_BUFFER_SIZE_MULTIPLIER = 4;

    // Synchronization settings
    private static final long MAX_VIDEO_LAG_DELAY_MS = 500;
    /**
     * Audio may run ahead of video by up to 500 ms (500000 us) before the audio client pauses the
     * sink; while it waits it sleeps 1000 ms between checks.
     */
    private static final long SYNCHRONIZATION_DELAY_MS = 1000;

    // Audio sink configuration.
    private static final int MAX_SILENCE_FEED_ATTEMPTS = 10;

    /**
     * The listener is set in init and cleared first in release, so seek and track callbacks stop
     * reaching this player once teardown starts.
     */
    private final SampleDataSource mDataSource;

    /**
     * Can be replaced by onOutputFormatChanged, so the field must be read again each time rather
     * than held in a local across calls.
     */
    private AudioTrack mAudioTrack;

    /**
     * Both decoders exist only between init and release; play, pause, seekTo and setMediaCrypto
     * use them without null checks, so those calls need init first.
     */
    private SampleDecoder mVideoSampleDecoder;
    private SampleDecoder mAudioSampleDecoder;

    /**
     * Tracks currently configured into the decoders, compared by identity in configureSources;
     * seekTo sets them to null so the next configuration treats every track as new.
     */
    private SampleTrack mActiveVideoSource;
    private SampleTrack mActiveAudioSource;

    /**
     * Stands in for audio when a video track has no audio track, so the audio decoder still runs
     * and supplies the clock that video syncs to.
     */
    private SilenceTrack mSilenceSource;

    /**
     * Whether playback is wanted, kept apart from seeking; seek completion reads it to choose
     * PLAYING or PAUSED and to start the decoders.
     */
    private boolean mPlaying;
    /**
     * True only for the seek issued by init, so buffering-finished is reported once, on the first
     * seek completion.
     */
    private boolean mInitialSeek;
    /**
     * True from seekTo or init until onSeekCompleted; while true, play and pause leave the
     * decoders to be handled at seek completion.
     */
    private boolean mSeeking;
    /**
     * Position in seconds; volatile because the audio decoder callback writes it while other
     * methods read it.
     */
    private volatile double mPosition;

    /**
     * The requested volume, kept without the ducking cut so setVolume can apply or remove ducking
     * from it.
     */
    private float mVolume;
    /**
     * Read when each codec is created, so a new value takes effect only on codecs configured after
     * it is set.
     */
    private MediaCrypto mMediaCrypto;


    /**
     * Only stores references; decoders, sink and silence track are built later in init.
     */
    protected SamplePlayer(MediaBackendClient client, long nativePtr,
                           SampleDataSource dataSource) {
        super(client, nativePtr);
        mDataSource = dataSource;
        mAudioTrack = null;
        mVideoSampleDecoder = null;
        mAudioSampleDecoder = null;
        mActiveVideoSource = null;
        mActiveAudioSource = null;
        mSilenceSource = null;
        mPlaying = false;
        mSeeking = false;
        mPosition = 0f;
    }

    @Override
    protected void init() {
        Log.v(TAG, "init()");

        mVolume = 1.0f;
        mVideoSampleDecoder = new SampleDecoder(new VideoSampleDecoderClient());
        mAudioSampleDecoder = new SampleDecoder(new AudioSampleDecoderClient());
        mAudioTrack = createAudioTrack(
                AUDIO_SINK_SAMPLE_RATE,
                AUDIO_SINK_NUMBER_OF_CHANNELS,
                mVolume);
        mSilenceSource = new SilenceTrack(AUDIO_SINK_SAMPLE_RATE, AUDIO_SINK_NUMBER_OF_CHANNELS);
        mPosition = 0f;
        mInitialSeek = true;
        // Buffering starts here and ends in onSeekCompleted while mInitialSeek is true.
        notifyBufferingStarted();
        mSeeking = true;
        // The listener is registered before seekTo so the completion callback for this first seek
        // is not lost.
        mDataSource.setListener(mSampleDataSourceListener);
        mDataSource.seekTo(mPosition);
        setupSurface();
        setState(PLAYER_STATE_INITIALIZED);
    }

    @Override
    protected void release() {
        Log.v(TAG, "release()");

        // Cleared before the decoders go away, so a late seek completion cannot configure decoders
        // that are being torn down.
        mDataSource.setListener(null);

        mPlaying = false;
        mSeeking = false;
        mActiveVideoSource = null;
        mActiveAudioSource = null;
        mSilenceSource = null;
        mInitialSeek = false;
        if (mVideoSampleDecoder != null) {
            mVideoSampleDecoder.stop();
        }
        if (mAudioSampleDecoder != null) {
            mAudioSampleDecoder.stop();
        }
        // Both decoders are stopped before either is configured with no source.
        if (mVideoSampleDecoder != null) {
            mVideoSampleDecoder.configure(null, 0);
            mVideoSampleDecoder = null;
        }
        if (mAudioSampleDecoder != null) {
            mAudioSampleDecoder.configure(null, 0);
            mAudioSampleDecoder = null;
        }
        if (mAudioTrack != null) {
            // stop() may throw IllegalStateException; the track is released regardless.
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "release: ", e);
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
        // Surface and audio focus are given up only after the codecs and sink are stopped.
        removeSurface();
        abandonAudioFocus();
        setState(PLAYER_STATE_IDLE);
    }

    @Override
    protected void onSurfaceCreated() {
        Log.v(TAG, "onSurfaceCreated()");
        // After release the player is idle and a new surface is ignored.
        if (isPlayerIdle()) {
            return;
        }
        // The video codec was configured with the old surface, so it is stopped and configured
        // again at the current position in microseconds, e.g. 12.5 s becomes 12500000 us.
        if (mVideoSampleDecoder != null) {
            mVideoSampleDecoder.stop();
            mVideoSampleDecoder.configure(mActiveVideoSource, (long) (mPosition * 1e6));
        }
        // Sink and decoders restart only if playback was wanted; a paused player keeps the new
        // codec configured but idle.
        if (mPlaying) {
            try {
                mAudioTrack.play();
            } catch (IllegalStateException e) {
                Log.e(TAG, "onSurfaceCreated: ", e);
            }
            if (mVideoSampleDecoder != null) {
                mVideoSampleDecoder.start();
            }
            if (mAudioSampleDecoder != null) {
                mAudioSampleDecoder.start();
            }
        }
    }

    @Override
    protected void onSurfaceChanged() {
        Log.v(TAG, "onSurfaceChanged()");
    }

    @Override
    protected void onSurfaceDestroyed() {
        Log.v(TAG, "onSurfaceDestroyed()");
        if (mPlaying) {
            if (mVideoSampleDecoder != null) {
                mVideoSampleDecoder.stop();
            }
            if (mAudioSampleDecoder != null) {
                mAudioSampleDecoder.stop();
            }
            try {
                // Flushing drops PCM already queued in the sink, so stale audio from before the
                // surface loss is not heard on resume.
                mAudioTrack.pause();
                mAudioTrack.flush();
            } catch (IllegalStateException e) {
                Log.e(TAG, "onSurfaceDestroyed: ", e);
            }
        }
    }

    @Override
    protected void play() {
        Log.v(TAG, "play()");

        // Set before focus is checked, so a seek completing later sees that playback was
        // requested.
        mPlaying = true;

        int audioFocusState = requestAudioFocus();

        // Transient loss with ducking still allows playback; setVolume halves the volume in that
        // state.
        if (audioFocusState == AudioManager.AUDIOFOCUS_GAIN
                || audioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            try {
                mAudioTrack.play();
            } catch (IllegalStateException e) {
                Log.e(TAG, "play: ", e);
                notifyDecodingError(DECODING_ERROR_FORMAT_NOT_SUPPORTED);
                return;
            }
            // While seeking, nothing starts here; configureSources starts the decoders after
            // onSeekCompleted because mPlaying is now true.
            if (mSeeking) {
                // Playback will start after seek
                Log.d(TAG, "play() called during seeking");
            } else {
                mVideoSampleDecoder.start();
                mAudioSampleDecoder.start();
                setState(PLAYER_STATE_PLAYING);
            }
        } else {
            Log.d(TAG, "No audio focus, can't play");
            notifyResourcesRevoked(true);
        }
    }

    @Override
    protected void pause() {
        Log.v(TAG, "pause()");

        // During a seek, mPlaying set to false makes seek completion report PAUSED and leave the
        // decoders stopped.
        abandonAudioFocus();

        mPlaying = false;

        if (mSeeking) {
            // Playback will not start after seek
            Log.d(TAG, "pause() called during seeking");
        } else {
            mVideoSampleDecoder.stop();
            mAudioSampleDecoder.stop();
            try {
                mAudioTrack.pause();
            } catch (IllegalStateException e) {
                Log.e(TAG, "pause: ", e);
                notifyDecodingError(DECODING_ERROR_FORMAT_NOT_SUPPORTED);
                return;
            }
            setState(PLAYER_STATE_PAUSED);
        }
    }

    @Override
    protected void seekTo(double position) {
        Log.v(TAG, "seekTo() position=" + position);

        // Decoders are stopped before the active sources are cleared, so nothing decodes from the
        // old tracks while the data source seeks.
        setState(PLAYER_STATE_SEEKING);
        mVideoSampleDecoder.stop();
        mAudioSampleDecoder.stop();

        mActiveAudioSource = null;
        mActiveVideoSource = null;

        mSeeking = true;
        mPosition = position;

        // The silence track seeks too, so its samples start at the same time as any real track
        // picked after the seek.
        mSilenceSource.seekTo(position);
        mDataSource.seekTo(position);
        notifyPositionChanged(position);
    }

    @Override
    protected void setVolume(double volume) {
        Log.v(TAG, "setVolume() volume=" + volume);

        // Stored before ducking is applied, so a later call without ducking restores the full
        // value.
        mVolume = (float) volume;

        if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ==
                getMediaBackendClient().getAudioFocusState()) {
            // Under ducking a requested 0.8 is written to the sink as 0.4, while mVolume stays
            // 0.8.
            volume *= 0.5f;
        }

        mAudioTrack.setStereoVolume((float) volume, (float) volume);
    }

    @Override
    protected void setPlaybackRate(double rate) {
        Log.v(TAG, "setPlaybackRate() rate=" + rate);
    }

    @Override
    protected TimeRange[] getSeekableTimeRanges() {
        Log.v(TAG, "getSeekableTimeRanges()");
        return null;
    }

    @Override
    protected TimeRange[] getBufferedTimeRanges() {
        Log.v(TAG, "getBufferedTimeRanges()");
        return null;
    }

    @Override
    protected void setMediaCrypto(MediaCrypto mediaCrypto) {
        Log.v(TAG, "setMediaCrypto() mediaCrypto=" + mediaCrypto);
        // Decoders and sink are halted, and the decoders are configured again with their sources,
        // so their new codecs receive the new crypto object.
        if (mMediaCrypto != mediaCrypto) {
            mMediaCrypto = mediaCrypto;
            mVideoSampleDecoder.stop();
            mAudioSampleDecoder.stop();
            mAudioTrack.pause();
            // Configuration runs on the UI thread, as seek completion does, so the two never
            // configure decoders at the same time.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SampleTrack videoSource = mActiveVideoSource;
                    SampleTrack audioSource = mActiveAudioSource;
                    // Cleared, as seekTo does, so configureSources treats both tracks as new.
                    mActiveVideoSource = null;
                    mActiveAudioSource = null;
                    configureSources(videoSource, audioSource);
                }
            });
        }
    }

    @Override
    protected void audioFocusStartDucking() {
        // setVolume reads the current focus state itself, so the same call both applies and
        // removes ducking.
        setVolume(mVolume);
    }

    @Override
    protected void audioFocusStopDucking() {
        setVolume(mVolume);
    }

    /**
     * Completion work that touches decoders and state is posted with runOnUiThread rather than
     * done inside the callback.
     */
    private final SampleDataSource.SampleDataSourceListener mSampleDataSourceListener =
            new SampleDataSource.SampleDataSourceListener() {

        @Override
        public void onSeekCompleted() {
            Log.v(TAG, "onSeekCompleted(): initialSeek=" + mInitialSeek);

            // Cleared first, so a play call arriving after this point starts the decoders directly
            // instead of waiting.
            mSeeking = false;

            notifyPositionChanged(mPosition);

            if (mInitialSeek) {
                mInitialSeek = false;
                notifyBufferingFinished();
            }

            Collection<SampleTrack> tracks = mDataSource.getSelectedTracks();

            SampleTrack videoSource = null;
            SampleTrack audioSource = null;

            // Tracks are sorted by MIME prefix; if several of one kind are selected the last one
            // wins, and tracks that match neither prefix are ignored.
            for (SampleTrack track : tracks) {
                if (track.getMimeType().startsWith(SampleDecoder.VIDEO_MIME_TYPE_PREFIX)) {
                    if (videoSource != null) {
                        Log.e(TAG, "Multiple video track selected!");
                    }
                    videoSource = track;
                } else if (track.getMimeType().startsWith(SampleDecoder.AUDIO_MIME_TYPE_PREFIX)) {
                    if (audioSource != null) {
                        Log.e(TAG, "Multiple audio track selected!");
                    }
                    audioSource = track;
                }
            }

            final SampleTrack finalVideoSource = videoSource;
            final SampleTrack finalAudioSource = audioSource;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    configureSources(finalVideoSource, finalAudioSource);
                    // mPlaying is read when the runnable runs, so a play or pause made during the
                    // seek decides the final state.
                    setState(mPlaying ? PLAYER_STATE_PLAYING : PLAYER_STATE_PAUSED);
                    notifySeekCompleted();
                }
            });
        }

        @Override
        public void onDurationChanged(double duration) {
            Log.v(TAG, "onDurationChanged(): duration="+duration);
            notifyDurationChanged(duration);
        }

        @Override
        public void onTrackAdded(SampleTrack track) {
            Log.v(TAG, "onTrackAdded(): track="+track);
            // A track change is handled as a seek to the current position, so onSeekCompleted
            // picks up the new selection.
            seekTo(mPosition);
        }

        @Override
        public void onTrackRemoved(SampleTrack track) {
            Log.v(TAG, "onTrackRemoved(): track="+track);
            seekTo(mPosition);
        }

    };

    /**
     * Reconfigures only the decoders whose source changed. For example, after seekTo both active
     * sources are null; a video track with no audio gets the silence track, both differ, and both
     * decoders are configured at mPosition.
     */
    private void configureSources(SampleTrack videoSource, SampleTrack audioSource) {
        // Enable the silence track if the real audio track is not present
        if (videoSource != null && audioSource == null) {
            audioSource = mSilenceSource;
        }

        Log.d(TAG, "Configuring sources, videoSource=" + (videoSource != null ?
                videoSource.getMediaFormat() : null) + ", audioSource=" + (audioSource != null ?
                audioSource.getMediaFormat() : null));

        // Identity comparison: the same track object keeps its running decoder and position, with
        // no reconfiguration.
        boolean configureVideoSampleDecoder = videoSource != mActiveVideoSource;
        boolean configureAudioSampleDecoder = audioSource != mActiveAudioSource;

        // Both changed decoders are stopped before either is configured, so neither runs against
        // the other's old source.
        if (configureAudioSampleDecoder) {
            mAudioSampleDecoder.stop();
            mActiveAudioSource = audioSource;
        }

        if (configureVideoSampleDecoder) {
            mVideoSampleDecoder.stop();
            mActiveVideoSource = videoSource;
        }

        if (configureVideoSampleDecoder) {
            // mPosition is in seconds, so 3.25 becomes 3250000 us.
            mVideoSampleDecoder.configure(mActiveVideoSource, (long) (mPosition * 1e6));
            if (mPlaying) {
                mVideoSampleDecoder.start();
            }
        }

        if (configureAudioSampleDecoder) {
            mAudioSampleDecoder.configure(mActiveAudioSource, (long) (mPosition * 1e6));
            if (mPlaying) {
                mAudioSampleDecoder.start();
            }
        }
    }

    /**
     * Builds a streaming 16-bit PCM sink on the music stream, with a buffer four times the
     * platform minimum.
     */
    private static AudioTrack createAudioTrack(int sampleRate, int numberOfChannels,
                                               float volume) {
        Log.v(TAG, "createAudioTrack(): sampleRate=" + sampleRate + " numberOfChannels=" +
                numberOfChannels + " volume=" + volume);
        int channelMask = AudioFormat.CHANNEL_OUT_DEFAULT;
        // Channel counts other than 1, 2, 4, 6 and 8 keep the default mask.
        switch (numberOfChannels) {
            case 1:
                channelMask = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 4:
                channelMask = AudioFormat.CHANNEL_OUT_QUAD;
                break;
            case 6:
                channelMask = AudioFormat.CHANNEL_OUT_5POINT1;
                break;
            case 8:
                channelMask = AudioFormat.CHANNEL_OUT_7POINT1;
                break;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT);
        minBufferSize *= AUDIO_SINK_MIN_BUFFER_SIZE_MULTIPLIER;
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(volume, volume);

        return audioTrack;
    }

    /**
     * Writes decoded PCM to the sink; its presentation time drives mPosition and serves as the
     * clock for video.
     */
    private final class AudioSampleDecoderClient implements SampleDecoder.Client {

        private static final int CHUNK_BUFFER_INITIAL_SIZE = 8192;

        /**
         * Shared by decoded chunks and silence; it grows when needed, never shrinks, and old
         * contents are not kept when it grows.
         */
        private byte[] mChunkBuffer;

        AudioSampleDecoderClient() {
            mChunkBuffer = null;
        }

        @Override
        public MediaCodec createMediaCodec(MediaFormat format) {
            Log.d(TAG, "Configuring audio decoder format=" + format +
                    " crypto=" + mMediaCrypto);

            try {
                MediaCodec mediaCodec = MediaCodec
                        .createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                // No surface, since audio output comes back through onDecodedDataAvailable.
                mediaCodec.configure(format, null, mMediaCrypto, 0);
                return mediaCodec;
            } catch (IOException e) {
                // IOException from codec creation is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        @Override
        public long getSynchronizationTimeUs() {
            if (mVideoSampleDecoder != null && mActiveVideoSource != null) {
                long audioTimeUs = mAudioSampleDecoder.getCurrentPresentationTimeUs() -
                        getMediaBackendClient().getAudioDelayTimeMs() * 1000;

                if (audioTimeUs > mVideoSampleDecoder.getCurrentPresentationTimeUs() + MAX_VIDEO_LAG_DELAY_MS * 1000) {
                    Log.d(TAG, "Video decoder is lagging, pausing playback");
                    if (mAudioTrack != null) {
                        mAudioTrack.pause();
                    }
                    try {
                        // This loop blocks the calling decoder thread; an interrupt ends the wait
                        // early and the sink resumes.
                        while (mVideoSampleDecoder != null &&
                                audioTimeUs > mVideoSampleDecoder.getNextPresentationTimeUs()) {
                            Thread.sleep(SYNCHRONIZATION_DELAY_MS);
                        }
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                    Log.d(TAG, "Video decoder is back on track, resuming playback");
                    if (mAudioTrack != null) {
                        mAudioTrack.play();
                    }
                }
            }

            // Audio is never held back to match another clock, so it remains the master.
            return SampleDecoder.SYNCHRONIZATION_TIME_IGNORE;
        }

        @Override
        public void onOutputFormatChanged(MediaFormat format) {
            Log.d(TAG, "Audio decoder output format changed " + format);

            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int numberOfChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            // The sink is rebuilt only when the rate or channel count differs; the new one keeps
            // mVolume and plays only if playback is wanted.
            if (mAudioTrack.getSampleRate() != sampleRate ||
                    mAudioTrack.getChannelCount() != numberOfChannels) {
                Log.d(TAG, "Configuring audio sink " + format);
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = createAudioTrack(sampleRate, numberOfChannels, mVolume);
                if (mPlaying) {
                    mAudioTrack.play();
                }
            }
        }

        @Override
        public void onEndOfStream() {
            Log.d(TAG, "Audio decoder reached end of stream");

            // The end of either stream ends playback: both decoders stop, the sink pauses and
            // the stopped state is set on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoSampleDecoder != null) {
                        mVideoSampleDecoder.stop();
                    }
                    if (mAudioSampleDecoder != null) {
                        mAudioSampleDecoder.stop();
                    }
                    if (mAudioTrack != null) {
                        mAudioTrack.pause();
                    }
                    notifyPlaybackEnd();
                    setState(PLAYER_STATE_STOPPED);
                }
            });
        }

        @Override
        public void onWarning(String e) {
            Log.w(TAG, "Audio decoder warning:\n" + e);
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "Audio decoder error", e);
            notifyDecodingError(DECODING_ERROR_FORMAT_NOT_SUPPORTED);
        }

        @Override
        public void onDecodedDataAvailable(ByteBuffer data, int offset, int size) {
            // The sink may have been paused, for example by the lag check or setMediaCrypto, so it
            // is restarted when decoded data arrives.
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                Log.w(TAG, "Audio track not playing while in onDecodedDataAvailable, " +
                        mPlaying);
                mAudioTrack.play();
            }

            // Silence is written only while the sink's playback head is still at zero, before this
            // chunk is written.
            feedAudioTrackWithSilence();

            if (size > 0) {
                // Copy the data to local buffer
                if (mChunkBuffer == null || mChunkBuffer.length < size) {
                    allocateChunkBuffer(size);
                }
                ((Buffer) data).position(offset);
                // Copies size bytes starting at offset into the reused buffer, then writes them to
                // the sink.
                data.get(mChunkBuffer, 0, size);

                writeDataToAudioTrack(size);
            }

            // Presentation time in microseconds becomes seconds, e.g. 3250000 us gives a position
            // of 3.25.
            mPosition = mAudioSampleDecoder.getCurrentPresentationTimeUs() / 1e6;
            notifyPositionChanged(mPosition);
        }

        private void feedAudioTrackWithSilence() {
            // Write silence to the sink while its playback head has not moved yet.
            int minBufferSize = AudioTrack.getMinBufferSize(mAudioTrack.getPlaybackRate(),
                    mAudioTrack.getChannelConfiguration(), AudioFormat.ENCODING_PCM_16BIT);
            if (mChunkBuffer == null || mChunkBuffer.length < minBufferSize) {
                allocateChunkBuffer(minBufferSize);
            }
            Arrays.fill(mChunkBuffer, 0, minBufferSize, (byte) 0);

            // Make sure the silence will actually reach the sink by writing to it
            // multiple times if necessary.
            for (int i = 0;
                 mAudioTrack.getPlaybackHeadPosition() == 0 && i < MAX_SILENCE_FEED_ATTEMPTS;
                 i++) {
                writeDataToAudioTrack(minBufferSize);
            }
        }

        private void writeDataToAudioTrack(int size) {
            int bytesWritten = mAudioTrack.write(mChunkBuffer, 0, size);
            // A short write is only logged; the rest of the chunk is dropped.
            if (bytesWritten != size) {
                Log.w(TAG, "Not all data written to audio sink (" + bytesWritten + "/" +
                        size + ")");
            }
        }

        /**
         * Doubles from the current size or 8192 until large enough, e.g. a need of 20000 grows
         * 8192 to 16384 and then to 32768.
         */
        private void allocateChunkBuffer(int minimumCapacity) {
            int newCapacity = mChunkBuffer != null ? mChunkBuffer.length : CHUNK_BUFFER_INITIAL_SIZE;
            while (newCapacity < minimumCapacity) {
                newCapacity *= 2;
            }
            mChunkBuffer = new byte[newCapacity];
        }

    }

    /**
     * Decodes video straight to the surface and paces it against the audio clock.
     */
    private final class VideoSampleDecoderClient implements SampleDecoder.Client {

        @Override
        public MediaCodec createMediaCodec(MediaFormat format) {
            Log.d(TAG, "Configuring video decoder format=" + format +
                    " crypto=" + mMediaCrypto);

            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);

            // The size is reported from the input format before the codec is created.
            notifyVideoSizeChanged(width, height);

            try {
                MediaCodec mediaCodec =
                        MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                // Output is bound to the surface current at creation time, which is why
                // onSurfaceCreated configures the decoder again.
                mediaCodec.configure(format, getVideoSurface().getSurface(), mMediaCrypto, 0);
                return mediaCodec;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public long getSynchronizationTimeUs() {
            // The target time is audio time minus the audio delay, e.g. 5000000 us minus 200 ms
            // gives 4800000; with no audio decoder it is 0.
            return (mAudioSampleDecoder != null ?
                    mAudioSampleDecoder.getCurrentPresentationTimeUs() - getMediaBackendClient()
                            .getAudioDelayTimeMs() * 1000
                    : 0);
        }

        @Override
        public void onOutputFormatChanged(MediaFormat format) {
            Log.d(TAG, "Video decoder output format changed " + format);
        }

        @Override
        public void onEndOfStream() {
            Log.d(TAG, "Video decoder reached end of stream");

            // Same handling as the audio end: either stream ending stops both decoders and pauses
            // the sink.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoSampleDecoder != null) {
                        mVideoSampleDecoder.stop();
                    }
                    if (mAudioSampleDecoder != null) {
                        mAudioSampleDecoder.stop();
                    }
                    if (mAudioTrack != null) {
                        mAudioTrack.pause();
                    }
                    notifyPlaybackEnd();
                    setState(PLAYER_STATE_STOPPED);
                }
            });
        }

        @Override
        public void onWarning(String e) {
            Log.w(TAG, "Video decoder warning:\n" + e);
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "Video decoder error", e);
            notifyDecodingError(DECODING_ERROR_FORMAT_NOT_SUPPORTED);
        }

        @Override
        public void onDecodedDataAvailable(ByteBuffer data, int offset, int size) {
            // Ignore, the media codec renders directly to the video surface
        }

    }

}
