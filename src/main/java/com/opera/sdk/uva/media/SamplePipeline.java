/*
 * Drives one audio decoder and an optional video decoder from their tracks, times video frames
 * against the audio sink's playback position, and reports progress, video size, end of stream and
 * errors to a Client. initialize() builds and starts both decoders, but initialization finishes
 * later in the decoder callbacks. Each track's first accepted output buffer stops that track's
 * pipeline, and once both tracks have produced output the state becomes INITIALIZED and
 * onInitialized() fires. start() and stop() then switch between running and stopped, while the
 * callbacks pace video frames and pause audio when video falls far behind. The shared state field
 * gates every public method and callback, and a call from any state not listed throws through
 * checkState().
 */
package com.opera.sdk.uva.media;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import com.opera.sdk.uva.UvaBackend;
import com.opera.sdk.uva.util.CodecUtils;
import com.opera.sdk.uva.util.Log;
import com.opera.sdk.uva.util.ThreadUtils;

import java.io.IOException;

/**
 * Takes the input from a {@link Track} object and uses it to fill two distinct
 * {@link SampleDecoder} pipelines which are then linked in a synced way.
 */
class SamplePipeline {


        /**
         * Events arrive synchronously from the pipeline's own methods and decoder callbacks;
         * onEndOfStream() and onError() are sent only after the decoders and sink that existed
         * have been released.
         */
        public interface Client {
                        public void onInitialized();
                        public void onVideoSizeChanged(int width, int height);
                        public void onPositionChanged(long positionUs);
                        public void onEndOfStream();
                        public void onError();
        }
        
        /**
         * Supplies enableMediaCodecAdaptive and enableMediaCodecVsync to every SampleDecoder; the
         * adaptive flag also makes createVideoCodec() write a maximum video size into the format.
         */
        private final UvaBackend.Config config;
        private final Client client;
        /**
         * Null means audio only. The ...IfPresent helpers test this field, not videoDecoder, so
         * whenever a video track exists they dereference videoDecoder, which must have been built
         * first.
         */
        private final Track videoTrack;
        /**
         * Used without null checks by initializeAudioPipeline(), reconfigureAudioPipeline() and
         * the audio callbacks, so it must be set.
         */
        private final Track audioTrack;
        private final SurfaceHolder surfaceHolder;
        /**
         * Passed to both codecs' configure(); when it is non-null, createVideoCodec() may also try
         * a secure decoder.
         */
        private final MediaCrypto mediaCrypto;
        
        /**
         * Starts IDLE; transitions happen only in the public methods and in the two decoder
         * callbacks.
         */
        private State state;
        private SampleDecoder videoDecoder;
        private SampleDecoder audioDecoder;
        /**
         * Holds the playback clock: updatePlaybackPosition() reads it on each output buffer from
         * either decoder. It is null outside initialized states.
         */
        private AudioSink audioSink;
        
        /**
         * Last position reported by the audio sink, seeded with the initial position; each video
         * frame's render time is computed against it.
         */
        private long playbackPositionUs;
        /**
         * This field and audioPositionUs hold the latest presentation time accepted from each
         * decoder; output buffers stamped earlier are dropped, so each track's accepted timestamps
         * never go backwards.
         */
        private long videoPositionUs;
        private long audioPositionUs;
        
        /**
         * Each flag is set on its track's first accepted output buffer and reset only by
         * initialize(). They hold one track back until the other has produced output.
         */
        private boolean videoHasSamples;
        private boolean audioHasSamples;
        
        /**
         * The two READY states mean one track has produced output and its pipeline has already
         * been stopped. RUNNING_VIDEO_TRACK_LAGGING means audio is stopped while video catches up.
         * END_OF_STREAM and ERROR are entered only after the pipelines are released.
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
        
        /**
         * MEDIA_FORMAT_NOT_AVAILABLE means the track had no format and is reported as end of
         * stream; ERROR covers any exception while creating or configuring a codec.
         */
        private enum InitializationResult {
                OK,
                MEDIA_FORMAT_NOT_AVAILABLE,
                ERROR
        }
        
        /** 
         * @param config Some configuration parameters
         * @param client Receives various events/callbacks from SamplePipeline
         * @param videoTrack The video track to receive samples from (may be null)
         * @param audioTrack The audio track to receive samples from
         * @param surfaceHolder The surfaceholder for displaying the video (may be null)
         * @param mediaCrypto The DRM object, may be null
         */
        public SamplePipeline(UvaBackend.Config config, Client client,
                        Track videoTrack, Track audioTrack, SurfaceHolder surfaceHolder,
                        MediaCrypto mediaCrypto) {
                Log.v("media_SamplePipeline",
                                "SamplePipeline(): config=" + config + ", client=" + client +
                                ", videoTrack=" + videoTrack + ", audioTrack=" + audioTrack +
                                ", surfaceHolder=" + surfaceHolder + ", mediaCrypto=" + mediaCrypto);
                ThreadUtils.throwIfNotOnBackendThread();
                
                this.config = config;
                this.client = client;
                this.videoTrack = videoTrack;
                this.audioTrack = audioTrack;
                this.surfaceHolder = surfaceHolder;
                this.mediaCrypto = mediaCrypto;
                // No codec or sink exists yet; both are created by initialize().
                state = State.IDLE;
        }
        
        /**
         * Returns true only when both decoders were built and started. The state then stays
         * INITIALIZING, and onInitialized() comes later from the output callbacks. On false the
         * client has already received onEndOfStream() or onError(), and the state is END_OF_STREAM
         * or ERROR.
         */
        public boolean initialize(long initialPositionUs) {
                Log.v("media_SamplePipeline", "initialize(): initialPositionUs=" + initialPositionUs);
                ThreadUtils.throwIfNotOnBackendThread();
                // Any state other than IDLE throws, so a pipeline that ended or was initialized
                // must pass through release() before it can initialize again.
                if (state != State.IDLE) {
                        checkState();
                }
                
                // All three positions start equal, so only output at or after the start is
                // accepted; for example, with initialPositionUs 5000000 a first frame stamped
                // 4960000 is dropped.
                playbackPositionUs = initialPositionUs;
                videoPositionUs = initialPositionUs;
                audioPositionUs = initialPositionUs;
                videoHasSamples = false;
                audioHasSamples = false;
                
                // Video is built first, so an audio failure in the nested switch must release the
                // video decoder it already built.
                state = State.INITIALIZING;
                InitializationResult videoResult = initializeVideoPipelineIfPresent();
                switch (videoResult) {
                case OK: {
                        InitializationResult audioResult = initializeAudioPipeline();
                        switch (audioResult) {
                        case OK: {
                                // Both decoders now run until each yields its first accepted
                                // buffer; the callbacks then stop them one by one and move toward
                                // INITIALIZED.
                                startVideoPipelineIfPresent();
                                startAudioPipeline();
                                return true;
                        } case MEDIA_FORMAT_NOT_AVAILABLE: {
                                releaseVideoPipelineIfPresent();
                                state = State.END_OF_STREAM;
                                client.onEndOfStream();
                                break;
                        } case ERROR: {
                                releaseVideoPipelineIfPresent();
                                state = State.ERROR;
                                client.onError();
                                break;
                        } default: {
                                throw new RuntimeException(
                                                "Unexpected initialization result: " + audioResult);
                        }}
                        break;
                } case MEDIA_FORMAT_NOT_AVAILABLE: {
                        state = State.END_OF_STREAM;
                        client.onEndOfStream();
                        break;
                } case ERROR: {
                        state = State.ERROR;
                        client.onError();
                        break;
                } default: {
                        throw new RuntimeException(
                                        "Unexpected initialization result: " + videoResult);
                }}
                
                return false;
        }
        
        /**
         * Allowed from every state except RUNNING and RUNNING_VIDEO_TRACK_LAGGING, so call stop()
         * first. It always ends in IDLE.
         */
        public void release() {
                Log.v("media_SamplePipeline", "release()");
                ThreadUtils.throwIfNotOnBackendThread();
                // The cases fall through. The initializing states stop whatever pipelines are
                // still running and then join INITIALIZED to release both, while END_OF_STREAM and
                // ERROR were released already and only reset the state.
                switch (state) {
                case INITIALIZING:
                case INITIALIZING_AUDIO_READY:
                case INITIALIZING_VIDEO_READY: {
                        // In INITIALIZING_VIDEO_READY the video pipeline was already stopped by
                        // its output callback, and in INITIALIZING_AUDIO_READY the audio pipeline
                        // was, so each is stopped only if it is still running.
                        if (state != State.INITIALIZING_VIDEO_READY) {
                                stopVideoPipelineIfPresent();
                        }
                        if (state != State.INITIALIZING_AUDIO_READY) {
                                stopAudioPipeline();
                        }
                } case INITIALIZED:
                {
                        releaseVideoPipelineIfPresent();
                        releaseAudioPipeline();
                } case END_OF_STREAM:
                case ERROR: {
                        break;
                } default: {
                        // IDLE ends up here as well as the running states, and checkState() throws
                        // before the state is reset.
                        checkState();
                }}
                state = State.IDLE;
        }
        
        public void start() {
                Log.v("media_SamplePipeline", "start()");
                ThreadUtils.throwIfNotOnBackendThread();
                // Only INITIALIZED is accepted; any other state throws before state is changed to
                // RUNNING.
                switch (state) {
                case INITIALIZED: {
                        startVideoPipelineIfPresent();
                        startAudioPipeline();
                        break;
                } default: {
                        checkState();
                }}
                state = State.RUNNING;
        }
        
        /**
         * Either running state returns to INITIALIZED, so start() can resume later.
         */
        public void stop() {
                Log.v("media_SamplePipeline", "stop()");
                ThreadUtils.throwIfNotOnBackendThread();
                switch (state) {
                case RUNNING: {
                        stopVideoPipelineIfPresent();
                        stopAudioPipeline();
                        break;
                } case RUNNING_VIDEO_TRACK_LAGGING: {
                        stopVideoPipelineIfPresent();
                        break;
                } default: {
                        checkState();
                }}
                state = State.INITIALIZED;
        }
        
        /**
         * Allowed in every state where audioSink exists. The sink is created in
         * initializeAudioPipeline() and nulled on release.
         */
        public void setVolume(double value) {
                Log.v("media_SamplePipeline", "setVolume(): volume=" + value);
                ThreadUtils.throwIfNotOnBackendThread();
                // IDLE, END_OF_STREAM and ERROR throw here, and in those states audioSink has been
                // released or not yet created.
                switch (state) {
                case INITIALIZING:
                case INITIALIZING_AUDIO_READY:
                case INITIALIZING_VIDEO_READY:
                case INITIALIZED:
                case RUNNING:
                case RUNNING_VIDEO_TRACK_LAGGING: {
                        audioSink.setVolume(value);
                        break;
                } default: {
                        checkState();
                }}
        }
        
        /**
         * A null video track counts as OK, and no decoder is built. A track with no format yet
         * gives MEDIA_FORMAT_NOT_AVAILABLE, and any exception from codec creation or configuration
         * gives ERROR.
         */
        private InitializationResult initializeVideoPipelineIfPresent() {
                Log.v("media_SamplePipeline", "initializeVideoPipelineIfPresent()");
                if (videoTrack != null) {
                        if (videoTrack.getFormat() == null) {
                                return InitializationResult.MEDIA_FORMAT_NOT_AVAILABLE;
                        }
                        MediaCodec codec;
                        try {
                                codec = createVideoCodec(videoTrack.getFormat());
                        } catch (Exception e) {
                                Log.e("media_SamplePipeline", "Error while initializing video codec", e);
                                return InitializationResult.ERROR;
                        }
                        videoDecoder = new SampleDecoder(videoClient, codec, videoTrack,
                                        config.enableMediaCodecAdaptive, config.enableMediaCodecVsync);
                }
                return InitializationResult.OK;
        }
        
        private void releaseVideoPipelineIfPresent() {
                Log.v("media_SamplePipeline", "releaseVideoPipelineIfPresent()");
                if (videoTrack != null) {
                        // The track stays set, so initializeVideoPipelineIfPresent() must rebuild
                        // the decoder before another video helper runs.
                        videoDecoder.release();
                        videoDecoder = null;
                }
        }
        
        private void startVideoPipelineIfPresent() {
                Log.v("media_SamplePipeline", "startVideoPipelineIfPresent()");
                if (videoTrack != null) {
                        videoDecoder.start();
                }
        }
        
        private void stopVideoPipelineIfPresent() {
                Log.v("media_SamplePipeline", "stopVideoPipelineIfPresent()");
                if (videoTrack != null) {
                        videoDecoder.stop();
                }
        }
        
        /**
         * Creates the decoder and a sink configured from the track format's sample rate and
         * channel count. Start, stop, release and setVolume() all rely on both existing.
         */
        private InitializationResult initializeAudioPipeline() {
                Log.v("media_SamplePipeline", "initializeAudioPipeline()");
                if (audioTrack.getFormat() == null) {
                        return InitializationResult.MEDIA_FORMAT_NOT_AVAILABLE;
                }
                MediaCodec codec;
                try {
                        codec = createAudioCodec(audioTrack.getFormat());
                } catch (Exception e) {
                        Log.e("media_SamplePipeline", "Error while initializing audio codec", e);
                        return InitializationResult.ERROR;
                }
                audioDecoder = new SampleDecoder(audioClient, codec, audioTrack,
                                config.enableMediaCodecAdaptive, config.enableMediaCodecVsync);
                
                // The sink starts from the track format here and is reconfigured from the
                // decoder's output format in audioClient.onOutputFormatChanged().
                int audioSampleRate = audioTrack.getFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int audioChannelCount = audioTrack.getFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                audioSink = new AudioSink();
                audioSink.configure(audioSampleRate, audioChannelCount);
                
                return InitializationResult.OK;
        }
        
        private void releaseAudioPipeline() {
                Log.v("media_SamplePipeline", "releaseAudioPipeline()");
                audioDecoder.release();
                audioDecoder = null;
                // The sink is released without being stopped, so callers whose sink may still be
                // running call stopAudioPipeline() or audioSink.stop() first.
                audioSink.release();
                audioSink = null;
        }
        
        /**
         * Replaces only the decoder and leaves the sink running with its configuration. The new
         * codec is created before the old decoder is touched, so on failure audioDecoder still
         * holds the old one for releaseAudioPipeline() to free.
         */
        private InitializationResult reconfigureAudioPipeline() {
                Log.v("media_SamplePipeline", "reconfigureAudioPipeline()");
                if (audioTrack.getFormat() == null) {
                        return InitializationResult.MEDIA_FORMAT_NOT_AVAILABLE;
                }
                MediaCodec codec;
                try {
                        codec = createAudioCodec(audioTrack.getFormat());
                } catch (Exception e) {
                        Log.e("media_SamplePipeline", "Error while initializing audio codec", e);
                        return InitializationResult.ERROR;
                }
                // The old decoder, at the end of its stream, is released before it is replaced.
                audioDecoder.release();
                audioDecoder = new SampleDecoder(audioClient, codec, audioTrack,
                                config.enableMediaCodecAdaptive, config.enableMediaCodecVsync);
                return InitializationResult.OK;
        }
        
        private void startAudioPipeline() {
                Log.v("media_SamplePipeline", "startAudioPipeline()");
                // The decoder starts before the sink, and stopAudioPipeline() stops them in the
                // same order.
                audioDecoder.start();
                audioSink.start();
        }
        
        private void stopAudioPipeline() {
                Log.v("media_SamplePipeline", "stopAudioPipeline()");
                audioDecoder.stop();
                audioSink.stop();
        }
        
        /**
         * Any exception thrown here, including IOException from codec creation, becomes ERROR in
         * initializeVideoPipelineIfPresent().
         */
        private MediaCodec createVideoCodec(MediaFormat mediaFormat) throws IOException {
                Log.v("media_SamplePipeline",
                                "createVideoCodec(), mediaFormat=" + mediaFormat +
                                ", mSurfaceHolder=" + surfaceHolder + ", mMediaCrypto=" + mediaCrypto);
                
                // For adaptive playback, the maximum size reported by PlayerCapabilities is
                // written into the format before the decoder is chosen and configured.
                if (config.enableMediaCodecAdaptive) {
                        Point maxVideoSize = PlayerCapabilities.getMaxVideoSize(mediaFormat);
                        mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, maxVideoSize.x);
                        mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, maxVideoSize.y);
                }
                
                String decoderName = CodecUtils.findDecoderName(mediaFormat);
                if (decoderName == null) {
                        // initializeVideoPipelineIfPresent() turns this into ERROR.
                        throw new RuntimeException("No suitable codec found for media format: " + mediaFormat);
                }
                
                MediaCodec videoCodec = null;
                // A secure decoder is tried only when the DRM object requires one for this MIME
                // type. If creating the secure name fails, the exception is dropped and the plain
                // decoder is created below.
                if (mediaCrypto != null) {
                        if (mediaCrypto.requiresSecureDecoderComponent(
                                        mediaFormat.getString(MediaFormat.KEY_MIME))) {
                                try {
                                        videoCodec = MediaCodec.createByCodecName(
                                                        decoderName + ".secure");
                                } catch (Exception e) {}
                        }
                }
                if (videoCodec == null) {
                        videoCodec = MediaCodec.createByCodecName(decoderName);
                }
                
                try {
                        // If configure() throws, the codec is released before the exception is
                        // rethrown, so no half-configured codec is left open.
                        videoCodec.configure(mediaFormat, surfaceHolder.getSurface(), mediaCrypto, 0);
                } catch (RuntimeException e) {
                        videoCodec.release();
                        throw e;
                }
                return videoCodec;
        }
        
        /**
         * Unlike video, the decoder is chosen by MIME type rather than by name, no output surface
         * is given, and no secure variant is tried; mediaCrypto is still passed to configure().
         */
        private MediaCodec createAudioCodec(MediaFormat mediaFormat) throws IOException {
                Log.v("media_SamplePipeline", "createAudioCodec(), mediaFormat=" + mediaFormat +
                                ", mMediaCrypto=" + mediaCrypto);

                MediaCodec audioCodec = MediaCodec.createDecoderByType(
                                mediaFormat.getString(MediaFormat.KEY_MIME));
                try {
                        audioCodec.configure(mediaFormat, null, mediaCrypto, 0);
                } catch (RuntimeException e) {
                        audioCodec.release();
                        throw e;
                }
                return audioCodec;
        }

        
        
        // Callback for the video track
        private final SampleDecoder.Client videoClient = new SampleDecoder.Client() {

                // The video decoder is torn down and rebuilt from the track's current format.
                // Every accepted state has video running, so a successful rebuild is started at
                // once.
                @Override
                public void onInputFormatChanged(MediaFormat newFormat) {
                        Log.d("media_SamplePipeline",
                                        "Video decoder input format changed to " + newFormat);
                        switch (state) {
                        case INITIALIZING:
                        case INITIALIZING_AUDIO_READY:
                        case RUNNING:
                        case RUNNING_VIDEO_TRACK_LAGGING: {
                                break;
                        } default: {
                                checkState();
                        }}
                        releaseVideoPipelineIfPresent();
                        InitializationResult result = initializeVideoPipelineIfPresent();
                        switch (result) {
                        case OK: {
                                startVideoPipelineIfPresent();
                                break;
                        } case MEDIA_FORMAT_NOT_AVAILABLE:
                          case ERROR:
                        {
                                // Audio is running only in INITIALIZING and RUNNING; in
                                // INITIALIZING_AUDIO_READY and RUNNING_VIDEO_TRACK_LAGGING it was
                                // already stopped and must not be stopped twice.
                                switch (state) {
                                case INITIALIZING:
                                case RUNNING: {
                                        stopAudioPipeline();
                                        break;
                                } default: {}
                                }
                                releaseAudioPipeline();
                                
                                if (result == InitializationResult.MEDIA_FORMAT_NOT_AVAILABLE) {
                                        state = State.END_OF_STREAM;
                                        client.onEndOfStream();
                                } else { // InitializationResult.ERROR 
                                        state = State.ERROR;
                                        client.onError();
                                }
                                break;
                        } default: {
                                throw new RuntimeException(
                                                "Unexpected initialization result: " + result);
                        }}
                }

                @Override
                public void onOutputFormatChanged(MediaFormat newFormat) {
                        Log.d("media_SamplePipeline",
                                        "Video decoder output format changed to " + newFormat);
                        switch (state) {
                        case INITIALIZING:
                        case INITIALIZING_AUDIO_READY:
                        case RUNNING:
                        case RUNNING_VIDEO_TRACK_LAGGING: {
                                break;
                        } default: {
                                checkState();
                        }}
                        // The size reaches the client in any accepted state, including during
                        // initialization before onInitialized().
                        int videoWidth = CodecUtils.getWidth(newFormat);
                        int videoHeight = CodecUtils.getHeight(newFormat);
                        client.onVideoSizeChanged(videoWidth, videoHeight);
                }

                @Override
                public void onEndOfStream() {
                        Log.d("media_SamplePipeline",
                                        "Video decoder reached end of stream");
                        switch (state) {
                        case INITIALIZING:
                        case INITIALIZING_AUDIO_READY:
                        case RUNNING:
                        case RUNNING_VIDEO_TRACK_LAGGING: {
                                break;
                        } default: {
                                checkState();
                        }}
                        // The end of the video stream ends the whole pipeline. As in
                        // onInputFormatChanged(), audio is stopped only where it is still running,
                        // and then both pipelines are released.
                        switch (state) {
                        case INITIALIZING:
                        case RUNNING: {
                                stopAudioPipeline();
                                break;
                        } default: {}
                        }
                        releaseVideoPipelineIfPresent();
                        releaseAudioPipeline();
                        
                        state = State.END_OF_STREAM;
                        client.onEndOfStream();
                }

                @Override
                public void onError(Exception e) {
                        Log.e("media_SamplePipeline", "Video decoder error", e);
                        switch (state) {
                        case INITIALIZING:
                        case INITIALIZING_AUDIO_READY:
                        case RUNNING:
                        case RUNNING_VIDEO_TRACK_LAGGING: {
                                break;
                        } default: {
                                checkState();
                        }}
                        // Same teardown as end of stream, ending in ERROR instead.
                        switch (state) {
                        case INITIALIZING:
                        case RUNNING: {
                                stopAudioPipeline();
                                break;
                        } default: {}
                        }
                        releaseVideoPipelineIfPresent();
                        releaseAudioPipeline();
                        
                        state = State.ERROR;
                        client.onError();
                }

                // Returns -1, -2 or -3 with the meanings given in the inline comments, and
                // otherwise an absolute render time in System.nanoTime() units.
                @Override
                public long onOutputBuffer(SampleDecoder.DataBuffer dataBuffer) {
                        switch (state) {
                        case INITIALIZING:
                        case INITIALIZING_AUDIO_READY:
                        case RUNNING:
                        case RUNNING_VIDEO_TRACK_LAGGING: {
                                break;
                        } default: {
                                checkState();
                        }}
                        
                        // The clock is refreshed first, so the timing and lag checks below use the
                        // sink's latest position.
                        updatePlaybackPosition();
                        
                        // Hold back invalid video frames
                        if (dataBuffer.info.presentationTimeUs < videoPositionUs) {
                                return -1;
                        }
                        // This buffer has a valid timestamp
                        videoPositionUs = dataBuffer.info.presentationTimeUs;
                        
                        // Ensure pipeline is synced
                        if (!videoHasSamples) {
                                videoHasSamples = true;
                        }
                        if (!audioHasSamples) {
                                return -2; // Wait for audio
                        }
                        
                        // In INITIALIZING, video stops and waits in INITIALIZING_VIDEO_READY for
                        // audio's first buffer. In INITIALIZING_AUDIO_READY, this frame completes
                        // initialization.
                        switch (state) {
                        case INITIALIZING: {
                                state = State.INITIALIZING_VIDEO_READY;
                                stopVideoPipelineIfPresent();
                                return -3; // Done with buffers
                        } case INITIALIZING_AUDIO_READY: {
                                state = State.INITIALIZED;
                                stopVideoPipelineIfPresent();
                                client.onInitialized();
                                return -3; // Done with buffers
                        } default: {
                                if (state == State.RUNNING_VIDEO_TRACK_LAGGING) {
                                        // Video has caught up once its latest timestamp reaches
                                        // the playback position; for example, playback 2000000 and
                                        // video 2000000 give 0, so audio restarts and the state
                                        // returns to RUNNING.
                                        if (playbackPositionUs - videoPositionUs <= 0) {
                                                Log.d("media_SamplePipeline",
                                                                "Video track not lagging any more, resuming audio pipeline");
                                                state = State.RUNNING;
                                                startAudioPipeline();
                                        }
                                }
                                
                                // With playbackPositionUs 1000000, a frame at 1150000 is 150000
                                // ahead and waits. A frame at 1010000 renders 10000 us, which is
                                // 10000000 ns, from now. A frame at 960000 is 40000 late and is
                                // dropped.
                                long timeUntilFrameUs =
                                                dataBuffer.info.presentationTimeUs - playbackPositionUs;
                                if (timeUntilFrameUs > 120000) {
                                        // More than 120 ms ahead, hold off to give audio a chance to catch up
                                        return -2; // Wait for audio
                                } else if (timeUntilFrameUs >= -30000) {
                                        // On-time frame, return its render time
                                        return System.nanoTime() + timeUntilFrameUs * 1000;
                                } else {
                                        // More than 30 ms late
                                        return -1; // Drop
                                }
                        }}
                }
        };
        
        // Callback for the audio track
        private final SampleDecoder.Client audioClient = new SampleDecoder.Client() {
                
                // Accepted only where the audio pipeline runs. Unlike video, the sink is kept and
                // only the decoder is swapped.
                @Override
                public void onInputFormatChanged(MediaFormat newFormat) {
                        Log.d("media_SamplePipeline",
                                        "Audio decoder input format changed to " + newFormat);
                        switch (state) {
                        case INITIALIZING:
                        case INITIALIZING_VIDEO_READY:
                        case RUNNING: {
                                break;
                        } default: {
                                checkState();
                        }}
                        InitializationResult result = reconfigureAudioPipeline();
                        switch (result) {
                        case OK: {
                                // Only the decoder is started, because the sink was never stopped.
                                audioDecoder.start();
                                break;
                        } case MEDIA_FORMAT_NOT_AVAILABLE:
                          case ERROR:
                        {
                                // Video is running only in INITIALIZING and RUNNING; in
                                // INITIALIZING_VIDEO_READY it was already stopped.
                                switch (state) {
                                case INITIALIZING:
                                case RUNNING: {
                                        stopVideoPipelineIfPresent();
                                        break;
                                } default: {}
                                }
                                releaseVideoPipelineIfPresent();
                                // The old decoder was kept, so it goes with the running sink.
                                audioSink.stop();
                                releaseAudioPipeline();
                                
                                if (result == InitializationResult.MEDIA_FORMAT_NOT_AVAILABLE) {
                                        state = State.END_OF_STREAM;
                                        client.onEndOfStream();
                                } else { // InitializationResult.ERROR 
                                        state = State.ERROR;
                                        client.onError();
                                }
                                break;
                        } default: {
                                throw new RuntimeException(
                                                "Unexpected initialization result: " + result);
                        }}
                }

                @Override
                public void onOutputFormatChanged(MediaFormat newFormat) {
                        Log.d("media_SamplePipeline",
                                        "Audio decoder output format changed to " + newFormat);
                        switch (state) {
                        case INITIALIZING:
                        case INITIALIZING_VIDEO_READY:
                        case RUNNING: {
                                break;
                        } default: {
                                checkState();
                        }}
                        // The sink is reconfigured from the decoder's output format, replacing the
                        // track-format values set in initializeAudioPipeline().
                        int audioSampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int audioChannelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        audioSink.configure(audioSampleRate, audioChannelCount);
                }

                @Override
                public void onEndOfStream() {
                        Log.d("media_SamplePipeline",
                                        "Audio decoder reached end of stream");
                        switch (state) {
                        case INITIALIZING:
                        case INITIALIZING_VIDEO_READY:
                        case RUNNING: {
                                break;
                        } default: {
                                checkState();
                        }}
                        // The end of the audio stream ends the whole pipeline. The sink is stopped
                        // explicitly because releaseAudioPipeline() does not stop it, and
                        // everything is released before the client is told.
                        stopVideoPipelineIfPresent();
                        audioSink.stop();
                        releaseVideoPipelineIfPresent();
                        releaseAudioPipeline();
                        
                        state = State.END_OF_STREAM;
                        client.onEndOfStream();
                }

                @Override
                public void onError(Exception e) {
                        Log.e("media_SamplePipeline", "Audio decoder error", e);
                        switch (state) {
                        case INITIALIZING:
                        case INITIALIZING_VIDEO_READY:
                        case RUNNING: {
                                break;
                        } default: {
                                checkState();
                        }}
                        // Same teardown as end of stream, ending in ERROR instead.
                        stopVideoPipelineIfPresent();
                        audioSink.stop();
                        releaseVideoPipelineIfPresent();
                        releaseAudioPipeline();
                        
                        state = State.ERROR;
                        client.onError();
                }

                @Override
                public long onOutputBuffer(SampleDecoder.DataBuffer dataBuffer) {
                        switch (state) {
                        case INITIALIZING:
                        case INITIALIZING_VIDEO_READY:
                        case RUNNING: {
                                break;
                        } default: {
                                checkState();
                        }}
                        
                        // Refreshes the shared clock and may notify the client before this buffer
                        // is judged.
                        updatePlaybackPosition();

                        // Hold back invalid audio frames
                        if (dataBuffer.info.presentationTimeUs < audioPositionUs) {
                                return -1;
                        }
                        // This buffer has a valid timestamp
                        audioPositionUs = dataBuffer.info.presentationTimeUs;
                        
                        if (!audioHasSamples) {
                                audioHasSamples = true;
                        }
                        
                        // In INITIALIZING, audio stops and waits for video's first frame, unless
                        // there is no video track, in which case initialization completes here. In
                        // INITIALIZING_VIDEO_READY this buffer completes it. In both cases the
                        // buffer is returned with -2 and not written to the sink.
                        switch (state) {
                        case INITIALIZING: {
                                state = State.INITIALIZING_AUDIO_READY;
                                stopAudioPipeline();
                                if (videoTrack == null) {
                                        state = State.INITIALIZED;
                                        client.onInitialized();
                                }
                                return -2;
                        } case INITIALIZING_VIDEO_READY: {
                                state = State.INITIALIZED;
                                stopAudioPipeline();
                                client.onInitialized();
                                return -2;
                        } default: {
                                if (videoTrack != null) {
                                        // Audio waits while video has produced no accepted frame,
                                        // so no sound is written before the first picture.
                                        if (!videoHasSamples) {
                                                return -2; // Wait
                                        }
                                        
                                        // Pause audio while video lags more than 500 ms behind
                                        if (playbackPositionUs - videoPositionUs > 500000) {
                                                Log.d("media_SamplePipeline",
                                                                "Video track is lagging, pausing audio pipeline");
                                                state = State.RUNNING_VIDEO_TRACK_LAGGING;
                                                stopAudioPipeline();
                                                return -2;
                                        }
                                }
                                break;
                        }}
                        
                        // Go ahead and play the audio
                        if (!audioSink.write(dataBuffer)) {
                                // Sink did not take the buffer, try again later
                                return -2;
                        }
                        
                        return -1; // Done with buffer
                }
        };
        
        /**
         * Called from both output callbacks, so audioSink must exist there. Readings of zero or
         * less and unchanged values are ignored, so the position seeded by initialize() stands
         * until the sink reports progress, and the client hears each new value once.
         */
        private void updatePlaybackPosition() {
                // Ask the audio sink for the current position and fire notifications from there
                long newPositionUs = audioSink.getPlaybackPositionUs();
                if (newPositionUs > 0 && newPositionUs != playbackPositionUs) {
                        playbackPositionUs = newPositionUs;
                        client.onPositionChanged(playbackPositionUs);
                }
        }
        
        /**
         * Always throws. It serves as the default branch of every state switch, so a call from a
         * disallowed state fails before any decoder is touched.
         */
        private void checkState() {
                throw new IllegalStateException("currentState=" + state);
        }
}
