/*
 * Runs media playback from one optional video track and one audio track, each fed through its own
 * SampleDecoder, with audio also written to an AudioSink whose position serves as the playback
 * clock. Public calls and decoder callbacks drive a single state machine in mCurrentState.
 * initialize() builds and starts both pipelines. Each decoder's first decoded buffer stops its own
 * pipeline, and once both are ready (or audio alone, when there is no video) the client gets
 * onInitialized and start() resumes playback. During playback video frames are scheduled against
 * the audio position, and audio is paused while video lags. Format changes rebuild pipelines,
 * while end of stream or a failure releases everything and notifies the client.
 */
package com.opera.sony.uva.media;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import com.opera.sony.uva.UvaBackend;
import com.opera.sony.uva.util.CodecUtils;
import com.opera.sony.uva.util.Constants;
import com.opera.sony.uva.util.Log;
import com.opera.sony.uva.util.ThreadUtils;

/**
 * Every public entry point (constructor, initialize, release, start, stop, setVolume) first calls
 * ThreadUtils.throwIfNotOnBackendThread. The decoder callbacks below do not, and they mutate the
 * same fields.
 */
class SamplePipeline {

    /**
     * Callbacks to the owner, fired both from initialize() on failure and from decoder callbacks.
     * After onEndOfStream or onError both pipelines have already been released.
     */
    public interface Client {
        void onEndOfStream();
        void onError();
        void onInitialized();
        void onPositionChanged(long newPositionUs);
        void onVideoSizeChanged(int newVideoWidth, int newVideoHeight);
    }

    /**
     * The *_AUDIO_READY and *_VIDEO_READY states mean that track has produced its first decoded
     * buffer and its pipeline has been stopped while waiting for the other. In
     * RUNNING_VIDEO_TRACK_LAGGING the audio pipeline is stopped and video keeps decoding.
     * END_OF_STREAM and ERROR are reached only after the pipelines are released.
     */
    private enum State {
        IDLE,
        INITIALIZING,
        INITIALIZING_AUDIO_READY,
        INITIALIZING_VIDEO_READY,
        INITIALIZED,
        RUNNING,
        RUNNING_VIDEO_TRACK_LAGGING,
        END_OF_STREAM,
        ERROR
    }

    private static final String TAG = "media_SamplePipeline";

    // If delta between current playback position and last video sample presentation time is
    // higher than MAX_VIDEO_LAG_DELAY_US, video track is considered to be lagging and audio
    // pipeline will be temporarily stopped to let video track catch up.
    private static final long MAX_VIDEO_LAG_DELAY_US = 500 * 1000;

    // If delta between video sample presentation time and playback position is below
    // VIDEO_DROP_THRESHOLD_US, video frame is considered too late to be rendered and
    // will be dropped right away.
    //
    // If delta is below VIDEO_RENDER_THRESHOLD_US but not below VIDEO_DROP_THRESHOLD_US,
    // video frame will be scheduled for rendering at its presentation time.
    //
    // If delta is above VIDEO_RENDER_THRESHOLD_US, video frame is held back for later.
    private static final long VIDEO_DROP_THRESHOLD_US = -30 * 1000;
    /**
     * Example with position 1,000,000 us: a frame at 1,100,000 gives diff 100,000, which is within
     * 120,000, so it is scheduled 100 ms from now. A frame at 960,000 gives -40,000, below
     * -30,000, so it is dropped. A frame at 1,200,000 gives 200,000, so it is held.
     */
    private static final long VIDEO_RENDER_THRESHOLD_US = 120 * 1000;

    private final Client mClient;
    private final UvaBackend.Config mConfig;
    /**
     * Null when there is no video track, and also after releaseVideoPipelineIfPresent.
     */
    private SampleDecoder mVideoSampleDecoder;
    private SampleDecoder mAudioSampleDecoder;
    /**
     * Replaced whenever the audio decoder reports a new output format. Set to null by
     * releaseAudioPipeline.
     */
    private AudioSink mAudioSink;
    private final Track mVideoTrack;
    private final Track mAudioTrack;
    private final SurfaceHolder mSurfaceHolder;
    private final MediaCrypto mMediaCrypto;
    /**
     * Seeded with initialPositionUs and afterwards only replaced by positive readings from the
     * audio sink; see updatePosition.
     */
    private long mPositionUs;
    /**
     * Highest video presentation time accepted so far. The audio side compares it with mPositionUs
     * to detect lag.
     */
    private long mLastVideoPresentationTimeUs;
    private long mLastAudioPresentationTimeUs;
    /**
     * These flags become true on the first accepted decoded buffer of each track. Only
     * initialize() clears them.
     */
    private boolean mVideoDataAvailable;
    private boolean mAudioDataAvailable;
    /**
     * Remembered so each newly built AudioSink gets the same volume.
     */
    private double mVolume;
    private State mCurrentState;

    /**
     * Video callbacks are accepted in INITIALIZING, INITIALIZING_AUDIO_READY, RUNNING and
     * RUNNING_VIDEO_TRACK_LAGGING. In INITIALIZING_VIDEO_READY the video pipeline has been
     * stopped, so any callback there throws.
     */
    private final SampleDecoder.Client mVideoSampleDecoderClient = new SampleDecoder.Client() {
        @Override
        public void onInputFormatChanged(MediaFormat inputFormat) {
            Log.i(TAG, "Video decoder input format changed to " + inputFormat);

            switch (mCurrentState) {
                case INITIALIZING:
                case INITIALIZING_AUDIO_READY:
                case RUNNING:
                case RUNNING_VIDEO_TRACK_LAGGING:
                    break;

                default:
                    throwIllegalStateException();
                    break;
            }

            // The video decoder is rebuilt from the track's current MediaFormat. On success the
            // new decoder is started whatever the current state, and mCurrentState is left
            // unchanged.
            releaseVideoPipelineIfPresent();
            InitializationResult initializationResult = initializeVideoPipelineIfPresent();

            switch (initializationResult) {
                case OK:
                    startVideoPipelineIfPresent();
                    break;

                case MEDIA_FORMAT_NOT_AVAILABLE:
                case ERROR:
                    // Of the accepted states, the audio pipeline is still running only in
                    // INITIALIZING and RUNNING. In INITIALIZING_AUDIO_READY and
                    // RUNNING_VIDEO_TRACK_LAGGING it is already stopped.
                    switch (mCurrentState) {
                        case INITIALIZING:
                        case RUNNING:
                            stopAudioPipeline();
                            break;
                    }

                    // The video pipeline was released before the rebuild attempt, so only audio is
                    // left to release here.
                    releaseAudioPipeline();

                    if (initializationResult == InitializationResult.MEDIA_FORMAT_NOT_AVAILABLE) {
                        mCurrentState = State.END_OF_STREAM;
                        mClient.onEndOfStream();
                    } else {
                        mCurrentState = State.ERROR;
                        mClient.onError();
                    }
                    break;

                default:
                    throw new RuntimeException("Unexpected initialization result: " +
                                               initializationResult);
            }
        }

        @Override
        public void onOutputFormatChanged(MediaFormat outputFormat) {
            Log.i(TAG, "Video decoder output format changed to " + outputFormat);

            switch (mCurrentState) {
                case INITIALIZING:
                case INITIALIZING_AUDIO_READY:
                case RUNNING:
                case RUNNING_VIDEO_TRACK_LAGGING:
                    break;

                default:
                    throwIllegalStateException();
                    break;
            }

            // Only the new size is reported to the client. The codec itself is kept.
            int newVideoWidth = CodecUtils.getWidthFromMediaFormat(outputFormat);
            int newVideoHeight = CodecUtils.getHeightFromMediaFormat(outputFormat);
            mClient.onVideoSizeChanged(newVideoWidth, newVideoHeight);
        }

        @Override
        public void onEndOfStream() {
            Log.i(TAG, "Video decoder reached end of stream");

            switch (mCurrentState) {
                case INITIALIZING:
                case INITIALIZING_AUDIO_READY:
                case RUNNING:
                case RUNNING_VIDEO_TRACK_LAGGING:
                    break;

                default:
                    throwIllegalStateException();
                    break;
            }

            // Same rule as above: audio needs stopping only in the states where it is still
            // running.
            switch (mCurrentState) {
                case INITIALIZING:
                case RUNNING:
                    stopAudioPipeline();
                    break;
            }

            releaseVideoPipelineIfPresent();
            releaseAudioPipeline();
            mCurrentState = State.END_OF_STREAM;
            mClient.onEndOfStream();
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "Video decoder error", e);

            switch (mCurrentState) {
                case INITIALIZING:
                case INITIALIZING_AUDIO_READY:
                case RUNNING:
                case RUNNING_VIDEO_TRACK_LAGGING:
                    break;

                default:
                    throwIllegalStateException();
                    break;
            }

            switch (mCurrentState) {
                case INITIALIZING:
                case RUNNING:
                    stopAudioPipeline();
                    break;
            }

            releaseVideoPipelineIfPresent();
            releaseAudioPipeline();
            mCurrentState = State.ERROR;
            mClient.onError();
        }

        // The result is a render time in ns on the System.nanoTime() clock, or one of
        // SampleDecoder's BUFFER_RELEASE_TIME_ values.
        @Override
        public long onDecodedDataAvailable(SampleDecoder.DataBuffer dataBuffer) {
            // Starts as DROP, so a buffer that takes none of the branches below is dropped.
            long renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_DROP;

            switch (mCurrentState) {
                case INITIALIZING:
                case INITIALIZING_AUDIO_READY:
                case RUNNING:
                case RUNNING_VIDEO_TRACK_LAGGING:
                    break;

                default:
                    throwIllegalStateException();
                    break;
            }

            // The audio clock is read before deciding, so that both the lag check and diffUs use
            // the current position.
            updatePosition();

            // An older buffer keeps the initial drop value and is dropped. A buffer with the same time as
            // the last one is still processed.
            if (dataBuffer.info.presentationTimeUs < mLastVideoPresentationTimeUs) {
                // Buffers older than the last played one are ignored.
            } else {
                mLastVideoPresentationTimeUs = dataBuffer.info.presentationTimeUs;

                if (!mVideoDataAvailable) {
                    mVideoDataAvailable = true;
                }

                if (!mAudioDataAvailable) {
                    // Do not render nor release video frames until audio renderer has started
                    // decoding to avoid having playback position jump before audio actually starts.
                    renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_TRY_AGAIN_LATER;
                } else {
                    // Reached only once audio has produced data, so these initialization
                    // transitions are what complete the handshake with the audio side.
                    switch (mCurrentState) {
                        case INITIALIZING:
                            mCurrentState = State.INITIALIZING_VIDEO_READY;
                            stopVideoPipelineIfPresent();
                            // BUFFER_RELEASE_TIME_NOW is returned only here, right after the video decoder has been
                            // stopped during initialization.
                            renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_NOW;
                            break;

                        case INITIALIZING_AUDIO_READY:
                            // Audio was already ready and now video is too, so both pipelines are
                            // stopped and the client can call start().
                            mCurrentState = State.INITIALIZED;
                            stopVideoPipelineIfPresent();
                            mClient.onInitialized();
                            renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_NOW;
                            break;

                        default:
                            // Lag ends once the newest video frame has caught up with the audio
                            // position. For example, position 2,000,000 and last video 2,000,000
                            // gives 0, so audio is restarted and the state goes back to RUNNING.
                            if (mCurrentState == State.RUNNING_VIDEO_TRACK_LAGGING &&
                                mPositionUs - mLastVideoPresentationTimeUs <= 0) {
                                Log.i(TAG, "Video track not lagging any more, " +
                                           "resuming audio pipeline");
                                mCurrentState = State.RUNNING;
                                startAudioPipeline();
                            }

                            // Positive means the frame lies ahead of the audio position, negative
                            // means behind it.
                            long diffUs = dataBuffer.info.presentationTimeUs - mPositionUs;

                            if (diffUs > VIDEO_RENDER_THRESHOLD_US) {
                                // Too early to render, wait until we've got data from the audio
                                // sink so we can compute a more accurate time. Doing it now
                                // might make playback position jump.
                                renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_TRY_AGAIN_LATER;
                            } else if (diffUs < VIDEO_DROP_THRESHOLD_US) {
                                // Too late to render, notify client to drop frame.
                                renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_DROP;
                            } else {
                                // Converts to a System.nanoTime() deadline. For example, diff
                                // 40,000 us makes the render time 40 ms after now.
                                long diffNs = diffUs * Constants.NANOS_PER_MICROSECOND;
                                renderTimeNs = System.nanoTime() + diffNs;
                            }
                            break;
                    }
                }
            }

            return renderTimeNs;
        }
    };

    /**
     * Audio callbacks are accepted only in INITIALIZING, INITIALIZING_VIDEO_READY and RUNNING. In
     * INITIALIZING_AUDIO_READY and RUNNING_VIDEO_TRACK_LAGGING the audio pipeline is stopped, so
     * callbacks there throw.
     */
    private final SampleDecoder.Client mAudioSampleDecoderClient = new SampleDecoder.Client() {
        @Override
        public void onOutputFormatChanged(MediaFormat outputFormat) {
            Log.i(TAG, "Audio decoder output format changed to " + outputFormat);

            switch (mCurrentState) {
                case INITIALIZING:
                case INITIALIZING_VIDEO_READY:
                case RUNNING:
                    break;

                default:
                    throwIllegalStateException();
                    break;
            }

            // Only the sink is rebuilt, with the decoder's new output rate and channel count. The
            // decoder stays as it is, and the new sink is started with the remembered volume.
            int sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int numChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            mAudioSink.stop();
            mAudioSink.release();
            mAudioSink = new AudioSink(sampleRate,
                                       numChannels);
            mAudioSink.setVolume(mVolume);
            mAudioSink.start();
        }

        @Override
        public void onInputFormatChanged(MediaFormat inputFormat) {
            Log.i(TAG, "Audio decoder input format changed to " + inputFormat);

            switch (mCurrentState) {
                case INITIALIZING:
                case INITIALIZING_VIDEO_READY:
                case RUNNING:
                    break;

                default:
                    throwIllegalStateException();
                    break;
            }

            // releaseAudioPipeline does not stop the sink, so it is stopped first. Afterwards a
            // new decoder and sink are built from the track's current format.
            mAudioSink.stop();
            releaseAudioPipeline();
            InitializationResult initializationResult = initializeAudioPipeline();

            switch (initializationResult) {
                case OK:
                    startAudioPipeline();
                    break;

                case MEDIA_FORMAT_NOT_AVAILABLE:
                case ERROR:
                    // Of the accepted states, video is still running only in INITIALIZING and
                    // RUNNING. In INITIALIZING_VIDEO_READY it is already stopped.
                    switch (mCurrentState) {
                        case INITIALIZING:
                        case RUNNING:
                            stopVideoPipelineIfPresent();
                            break;
                    }

                    releaseVideoPipelineIfPresent();

                    if (initializationResult == InitializationResult.MEDIA_FORMAT_NOT_AVAILABLE) {
                        mCurrentState = State.END_OF_STREAM;
                        mClient.onEndOfStream();
                    } else {
                        mCurrentState = State.ERROR;
                        mClient.onError();
                    }
                    break;

                default:
                    throw new RuntimeException("Unexpected initialization result: " +
                                               initializationResult);
            }
        }

        @Override
        public void onEndOfStream() {
            Log.i(TAG, "Audio decoder reached end of stream");

            switch (mCurrentState) {
                case INITIALIZING:
                case INITIALIZING_VIDEO_READY:
                case RUNNING:
                    break;

                default:
                    throwIllegalStateException();
                    break;
            }

            // On the audio side only the sink is stopped before both pipelines are released.
            stopVideoPipelineIfPresent();
            mAudioSink.stop();
            releaseVideoPipelineIfPresent();
            releaseAudioPipeline();
            mCurrentState = State.END_OF_STREAM;
            mClient.onEndOfStream();
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "Audio decoder error", e);

            switch (mCurrentState) {
                case INITIALIZING:
                case INITIALIZING_VIDEO_READY:
                case RUNNING:
                    break;

                default:
                    throwIllegalStateException();
                    break;
            }

            stopVideoPipelineIfPresent();
            mAudioSink.stop();
            releaseVideoPipelineIfPresent();
            releaseAudioPipeline();
            mCurrentState = State.ERROR;
            mClient.onError();
        }

        @Override
        public long onDecodedDataAvailable(SampleDecoder.DataBuffer dataBuffer) {
            // Defaults to DROP: a buffer older than the last accepted one skips every branch below
            // and is dropped.
            long renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_DROP;

            switch (mCurrentState) {
                case INITIALIZING:
                case INITIALIZING_VIDEO_READY:
                case RUNNING:
                    break;

                default:
                    throwIllegalStateException();
                    break;
            }

            // The sink is polled on every audio buffer as well, so position updates reach the
            // client from both decoders.
            updatePosition();

            if (dataBuffer.info.presentationTimeUs < mLastAudioPresentationTimeUs) {
                // Buffers older than the last played one are ignored.
            } else {
                mLastAudioPresentationTimeUs = dataBuffer.info.presentationTimeUs;

                if (!mAudioDataAvailable) {
                    mAudioDataAvailable = true;
                }

                switch (mCurrentState) {
                    case INITIALIZING:
                        // The first audio buffer is kept so it can be written after start().
                        // Without a video track this buffer alone completes initialization.
                        mCurrentState = State.INITIALIZING_AUDIO_READY;
                        stopAudioPipeline();

                        // If video is not available, mark as initialized right away.
                        if (mVideoTrack == null) {
                            mCurrentState = State.INITIALIZED;
                            mClient.onInitialized();
                        }
                        // This first buffer is kept rather than dropped.
                        renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_TRY_AGAIN_LATER;
                        break;

                    case INITIALIZING_VIDEO_READY:
                        // Video was already ready, so audio completes the handshake and the client
                        // is told it can start.
                        mCurrentState = State.INITIALIZED;
                        stopAudioPipeline();
                        mClient.onInitialized();
                        renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_TRY_AGAIN_LATER;
                        break;

                    default:
                        if (mVideoTrack != null) {
                            // mVideoDataAvailable can still be false in RUNNING only when no video
                            // buffer has been accepted yet, for example after start() on an
                            // audio-only ready path.
                            if (!mVideoDataAvailable) {
                                // Do not render audio frames until video renderer has started
                                // decoding to avoid having playback position jump before video
                                // actually starts.
                                renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_TRY_AGAIN_LATER;
                                break;
                            }

                            // Example: position 3,000,000 and last video 2,400,000 gives 600,000,
                            // which is above 500,000. Audio is stopped and this buffer is kept.
                            // The video callback restarts audio once video catches up.
                            long diffUs = mPositionUs - mLastVideoPresentationTimeUs;

                            if (diffUs > MAX_VIDEO_LAG_DELAY_US) {
                                Log.i(TAG, "Video track is lagging, pausing audio pipeline");
                                mCurrentState = State.RUNNING_VIDEO_TRACK_LAGGING;
                                stopAudioPipeline();
                                renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_TRY_AGAIN_LATER;
                                break;
                            }
                        }

                        // false means the sink could not take the buffer, which is kept for a
                        // later attempt.
                        if (!mAudioSink.write(dataBuffer)) {
                            // Keep dataBuffer, we'll try rendering it later.
                            renderTimeNs = SampleDecoder.BUFFER_RELEASE_TIME_TRY_AGAIN_LATER;
                        }
                        break;
                }
            }

            return renderTimeNs;
        }
    };

    /**
     * Nothing is created here and the pipeline stays IDLE until initialize(). videoTrack may be
     * null for audio-only playback. audioTrack is used without a null check in
     * initializeAudioPipeline.
     */
    public SamplePipeline(UvaBackend.Config config,
                          Client client,
                          Track videoTrack,
                          Track audioTrack,
                          SurfaceHolder surfaceHolder,
                          MediaCrypto mediaCrypto) {
        Log.v(TAG,
              "SamplePipeline():" +
              " config=" + config +
              ", client=" + client +
              ", videoTrack=" + videoTrack +
              ", audioTrack=" + audioTrack +
              ", surfaceHolder=" + surfaceHolder +
              ", mediaCrypto=" + mediaCrypto);

        ThreadUtils.throwIfNotOnBackendThread();

        mConfig = config;
        mClient = client;
        mVideoTrack = videoTrack;
        mAudioTrack = audioTrack;
        mSurfaceHolder = surfaceHolder;
        mMediaCrypto = mediaCrypto;
        mCurrentState = State.IDLE;
    }

    /**
     * Allowed only from IDLE. Both last presentation times are set to initialPositionUs, so
     * decoded buffers earlier than that are dropped. Video is built before audio. On success both
     * pipelines are started, true is returned and the state stays INITIALIZING until the decoder
     * callbacks complete the handshake. On failure the client is notified and false is returned.
     * The volume is reset to 1.0.
     */
    public boolean initialize(long initialPositionUs) {
        Log.v(TAG, "initialize(): initialPositionUs=" + initialPositionUs);

        ThreadUtils.throwIfNotOnBackendThread();

        if (mCurrentState != State.IDLE) {
            throwIllegalStateException();
        }

        mPositionUs = initialPositionUs;
        mLastVideoPresentationTimeUs = initialPositionUs;
        mLastAudioPresentationTimeUs = initialPositionUs;
        mVideoDataAvailable = false;
        mAudioDataAvailable = false;
        mVolume = 1.0;
        mCurrentState = State.INITIALIZING;
        boolean initialized;
        InitializationResult initializationResult = initializeVideoPipelineIfPresent();

        switch (initializationResult) {
            case OK:
                initializationResult = initializeAudioPipeline();
                switch (initializationResult) {
                    case OK:
                        startVideoPipelineIfPresent();
                        startAudioPipeline();
                        initialized = true;
                        break;

                    case MEDIA_FORMAT_NOT_AVAILABLE:
                        // Audio failed after video was built, so the video decoder is released.
                        // Nothing was created on the audio side.
                        releaseVideoPipelineIfPresent();
                        mCurrentState = State.END_OF_STREAM;
                        mClient.onEndOfStream();
                        initialized = false;
                        break;

                    case ERROR:
                        releaseVideoPipelineIfPresent();
                        mCurrentState = State.ERROR;
                        mClient.onError();
                        initialized = false;
                        break;

                    default:
                        throw new RuntimeException("Unexpected initialization result: " +
                                initializationResult);
                }
                break;

            // Video failed before audio was touched, so there is nothing to release.
            case MEDIA_FORMAT_NOT_AVAILABLE:
                mCurrentState = State.END_OF_STREAM;
                mClient.onEndOfStream();
                initialized = false;
                break;

            case ERROR:
                mCurrentState = State.ERROR;
                mClient.onError();
                initialized = false;
                break;

            default:
                throw new RuntimeException("Unexpected initialization result: " +
                                           initializationResult);
        }

        return initialized;
    }

    /**
     * Pipelines already released in END_OF_STREAM and ERROR are left alone. IDLE, RUNNING and
     * RUNNING_VIDEO_TRACK_LAGGING throw, so stop() must come before release() while playing. The
     * state always ends as IDLE, which allows initialize() again.
     */
    public void release() {
        Log.v(TAG, "release()");

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mCurrentState) {
            case END_OF_STREAM:
            case ERROR:
                break;

            case INITIALIZING:
            case INITIALIZING_AUDIO_READY:
            case INITIALIZING_VIDEO_READY:
                // Each pipeline is stopped unless its ready state shows it was already stopped. In
                // plain INITIALIZING both are running and both get stopped.
                if (mCurrentState != State.INITIALIZING_VIDEO_READY) {
                    stopVideoPipelineIfPresent();
                }

                if (mCurrentState != State.INITIALIZING_AUDIO_READY) {
                    stopAudioPipeline();
                }
            // Falls through.

            case INITIALIZED:
                releaseVideoPipelineIfPresent();
                releaseAudioPipeline();
                break;

            default:
                throwIllegalStateException();
                break;
        }

        mCurrentState = State.IDLE;
    }

    /**
     * Only from INITIALIZED. Both pipelines were stopped at the end of the initialization
     * handshake or by stop(), so both are started here.
     */
    public void start() {
        Log.v(TAG, "start()");

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mCurrentState) {
            case INITIALIZED:
                startVideoPipelineIfPresent();
                startAudioPipeline();
                break;

            default:
                throwIllegalStateException();
                break;
        }

        mCurrentState = State.RUNNING;
    }

    public void stop() {
        Log.v(TAG, "stop()");

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mCurrentState) {
            case RUNNING:
                stopVideoPipelineIfPresent();
                stopAudioPipeline();
                break;

            // While lagging the audio pipeline is already stopped, so only video needs stopping.
            case RUNNING_VIDEO_TRACK_LAGGING:
                stopVideoPipelineIfPresent();
                break;

            default:
                throwIllegalStateException();
                break;
        }

        // Back in INITIALIZED, the pipeline is ready for start() or release().
        mCurrentState = State.INITIALIZED;
    }

    /**
     * The value is stored in every accepted state so that sinks built later pick it up. In
     * END_OF_STREAM the sink has been released or never built, so only the stored value changes.
     * IDLE and ERROR throw.
     */
    public void setVolume(double volume) {
        Log.v(TAG, "setVolume(): volume=" + volume);

        ThreadUtils.throwIfNotOnBackendThread();

        switch (mCurrentState) {
            case INITIALIZING:
            case INITIALIZING_AUDIO_READY:
            case INITIALIZING_VIDEO_READY:
            case INITIALIZED:
            case RUNNING:
            case RUNNING_VIDEO_TRACK_LAGGING:
                mVolume = volume;
                mAudioSink.setVolume(mVolume);
                break;

            case END_OF_STREAM:
                mVolume = volume;
                break;

            default:
                throwIllegalStateException();
                break;
        }
    }

    /**
     * Every caller turns MEDIA_FORMAT_NOT_AVAILABLE into END_OF_STREAM with onEndOfStream, and
     * ERROR into ERROR with onError.
     */
    private enum InitializationResult {
        OK,
        MEDIA_FORMAT_NOT_AVAILABLE,
        ERROR
    }

    /**
     * Without a video track this returns OK and creates nothing. A track with no MediaFormat yet
     * is reported as MEDIA_FORMAT_NOT_AVAILABLE. Any exception from codec creation becomes ERROR
     * after logging.
     */
    private InitializationResult initializeVideoPipelineIfPresent() {
        Log.v(TAG, "initializeVideoPipelineIfPresent()");

        if (mVideoTrack != null) {
            if (mVideoTrack.getMediaFormat() == null) {
                return InitializationResult.MEDIA_FORMAT_NOT_AVAILABLE;
            }

            MediaCodec videoCodec;
            try {
                videoCodec = createVideoCodec(mVideoTrack.getMediaFormat());
            } catch (Exception e) {
                Log.e(TAG, "Error while initializing video codec", e);
                return InitializationResult.ERROR;
            }
            mVideoSampleDecoder = new SampleDecoder(mVideoSampleDecoderClient,
                                                    videoCodec,
                                                    mVideoTrack,
                                                    mConfig.enableMediaCodecAdaptive,
                                                    mConfig.enableMediaCodecVsync);
        }

        return InitializationResult.OK;
    }

    /**
     * With a video track present, this expects mVideoSampleDecoder to be non-null.
     */
    private void releaseVideoPipelineIfPresent() {
        Log.v(TAG, "releaseVideoPipelineIfPresent()");

        if (mVideoTrack != null) {
            mVideoSampleDecoder.release();
            mVideoSampleDecoder = null;
        }
    }

    private void startVideoPipelineIfPresent() {
        Log.v(TAG, "startVideoPipelineIfPresent()");

        if (mVideoTrack != null) {
            mVideoSampleDecoder.start();
        }
    }

    private void stopVideoPipelineIfPresent() {
        Log.v(TAG, "stopVideoPipelineIfPresent()");

        if (mVideoTrack != null) {
            mVideoSampleDecoder.stop();
        }
    }

    /**
     * Builds the decoder and an AudioSink sized from the track format's sample rate and channel
     * count, with the stored volume applied. Neither is started here; startAudioPipeline does
     * that.
     */
    private InitializationResult initializeAudioPipeline() {
        Log.v(TAG, "initializeAudioPipeline()");

        InitializationResult initializationResult;

        if (mAudioTrack.getMediaFormat() == null) {
            initializationResult = InitializationResult.MEDIA_FORMAT_NOT_AVAILABLE;
        } else {
            MediaCodec audioCodec;
            try {
                audioCodec = createAudioCodec(mAudioTrack.getMediaFormat());
            } catch (Exception e) {
                Log.e(TAG, "Error while initializing audio codec", e);
                return InitializationResult.ERROR;
            }
            mAudioSampleDecoder = new SampleDecoder(mAudioSampleDecoderClient,
                                                    audioCodec,
                                                    mAudioTrack,
                                                    mConfig.enableMediaCodecAdaptive,
                                                    mConfig.enableMediaCodecVsync);

            int sampleRate = mAudioTrack.getMediaFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int numChannels = mAudioTrack.getMediaFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            mAudioSink = new AudioSink(sampleRate,
                                       numChannels);
            mAudioSink.setVolume(mVolume);
            initializationResult = InitializationResult.OK;
        }

        return initializationResult;
    }

    /**
     * The sink is released but not stopped here. Callers that may have a running sink stop it
     * first.
     */
    private void releaseAudioPipeline() {
        Log.v(TAG, "releaseAudioPipeline()");

        mAudioSampleDecoder.release();
        mAudioSampleDecoder = null;
        mAudioSink.release();
        mAudioSink = null;
    }

    private void startAudioPipeline() {
        Log.v(TAG, "startAudioPipeline()");

        mAudioSampleDecoder.start();
        mAudioSink.start();
    }

    private void stopAudioPipeline() {
        Log.v(TAG, "stopAudioPipeline()");

        mAudioSampleDecoder.stop();
        mAudioSink.stop();
    }

    /**
     * When adaptive mode is on, the passed format is modified in place with maximum width and
     * height. With a MediaCrypto present, the ".secure" variant of the chosen codec name is tried
     * first, and any failure there falls back silently to the plain codec.
     */
    private MediaCodec createVideoCodec(MediaFormat mediaFormat) throws Exception {
        Log.v(TAG, "createVideoCodec(), " +
                   "mediaFormat=" + mediaFormat +
                   ", mSurfaceHolder=" + mSurfaceHolder +
                   ", mMediaCrypto=" + mMediaCrypto);

        if (mConfig.enableMediaCodecAdaptive) {
            // In adaptive mode, declare the maximum supported video size for this format.
            Point maxSize = PlayerCapabilities.getMaxSupportedVideoSizeForMediaFormat(mediaFormat);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, maxSize.x);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, maxSize.y);
        }

        String codecName = CodecUtils.getCodecNameForMediaFormat(mediaFormat);

        // Try to create a secure decoder first
        MediaCodec videoCodec = null;
        if(mMediaCrypto != null) {
            try {
                videoCodec = MediaCodec.createByCodecName(codecName + ".secure");
            } catch (Exception ignored) {
            }
        }
        if(videoCodec == null) {
            videoCodec = MediaCodec.createByCodecName(codecName);
        }

        try {
            // If configure throws, the codec is released before rethrowing so it does not stay
            // allocated.
            videoCodec.configure(mediaFormat, mSurfaceHolder.getSurface(), mMediaCrypto, 0);
        } catch (RuntimeException e) {
            videoCodec.release();
            throw e;
        }

        return videoCodec;
    }

    /**
     * The decoder is chosen by the format's MIME type, with no output surface. The crypto object
     * is passed through as given.
     */
    private MediaCodec createAudioCodec(MediaFormat mediaFormat) throws Exception {
        Log.v(TAG, "createAudioCodec(), " +
                   "mediaFormat=" + mediaFormat +
                   ", mMediaCrypto=" + mMediaCrypto);

        MediaCodec audioCodec = MediaCodec.createDecoderByType(
                mediaFormat.getString(MediaFormat.KEY_MIME));
        try {
            audioCodec.configure(mediaFormat, null, mMediaCrypto, 0);
        } catch (RuntimeException e) {
            audioCodec.release();
            throw e;
        }
        return audioCodec;
    }

    /**
     * The sink's position becomes the playback clock. For example, a reading of 0 just after start
     * is ignored, so mPositionUs keeps initialPositionUs until the sink reports a positive value.
     */
    private void updatePosition() {
        long newPositionUs = mAudioSink.getPositionUs();

        // Non-positive and unchanged positions are not reported to the client.
        if (newPositionUs > 0 && newPositionUs != mPositionUs) {
            mPositionUs = newPositionUs;
            mClient.onPositionChanged(mPositionUs);
        }
    }

    /**
     * The message carries the current state, to show which transition was rejected.
     */
    private void throwIllegalStateException() {
        throw new IllegalStateException("currentState=" + mCurrentState);
    }
}
