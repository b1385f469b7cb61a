package com.opera.sdk.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Feeds samples from a SampleTrack into a MediaCodec on its own thread and hands decoded output to
 * the Client, paced against the client's synchronization time.
 */
public class SampleDecoder {

    public interface Client {
        /**
         * @param warning Warning message
         */
        void onWarning(String warning);

        /**
         * @param error Error description
         */
        void onError(Exception error);

        /**
         * @param mediaFormat A new output format
         */
        void onOutputFormatChanged(MediaFormat mediaFormat);

        /**
         * @param data decoded data
         */
        void onDecodedDataAvailable(ByteBuffer data, int offset, int size);

        /**
         * @param mediaFormat Input format is changed
         * @return New media codec, may be null
         */
        MediaCodec createMediaCodec(MediaFormat mediaFormat);

        /**
         * @return Timestamp of data that is being rendered == current playback position
         */
        long getSynchronizationTimeUs();

        void onEndOfStream();
    }

    /**
     * Value returned by {@link Client#getSynchronizationTimeUs} to ignore synchronization
     */
    public static final long SYNCHRONIZATION_TIME_IGNORE = -1;

    /**
     * @hide
     */
    public static final String VIDEO_MIME_TYPE_PREFIX = "video/";
    /**
     * @hide
     */
    public static final String AUDIO_MIME_TYPE_PREFIX = "audio/";

    /**
     * Each dequeue call waits at most 1 ms, so one loop pass never blocks long on the codec.
     */
    private static final long CODEC_BUFFER_TIMEOUT_US = 1000;
    private static final int INITIAL_QUEUE_CAPACITY = 16;
    /**
     * Sleep between passes once both input and output have ended, instead of spinning.
     */
    private static final long IDLE_DELAY_MS = 10;

    // If presentation delay is below this border, postpone rendering of the buffer.
    private static final long PTS_DELAY_THRESHOLD_MIN_US = -10000;

    // If presentation delay is above this border, drop the delayed buffer without rendering.
    private static final long PTS_DELAY_THRESHOLD_MAX_US = 30000;

    /**
     * Forward presentation-time jumps above 100 ms raise a warning, e.g. 1,000,000 to 1,150,000
     * µs.
     */
    private static final long PTS_DELTA_CRITICAL_US = 100000;

    private static final String TAG = "media:SampleDecoder";

    // comparator to sort output buffers according to presentation time
    private static final Comparator<CodecBufferInfo> CODEC_BUFFER_INFO_PTS_COMPARATOR =
            new Comparator<CodecBufferInfo>() {
                @Override
                public int compare(CodecBufferInfo codecBufferInfo1, CodecBufferInfo codecBufferInfo2) {
                    // Ascending presentation time, so the head of the output queue is the earliest
                    // decoded buffer even if the codec returns buffers out of order.
                    return (int) (codecBufferInfo1.info.presentationTimeUs - codecBufferInfo2.info.presentationTimeUs);
                }
            };

    private final Client mClient;

    // decoder loop "running" flag
    private volatile boolean mRunning = false;

    // if input media format has changed
    private boolean mInputFormatChanged = false;

    // if end of stream was found during processing of decoding loop
    private boolean mInputEndOfStream = false;

    // if end of stream was processed from output queue (all frames or samples are ready)
    private boolean mOutputEndOfStream = false;

    private Thread mThread = null;

    private SampleTrack mSampleTrack = null;

    private MediaFormat mMediaFormat;

    private boolean mAdaptivePlayback;

    // codec stuff
    private MediaCodec mMediaCodec = null;
    private ByteBuffer[] mInputBuffers = null;
    private ByteBuffer[] mOutputBuffers = null;

    // codec buffer queues
    private final Queue<CodecBufferInfo> mDequeuedInputBufferInfoQueue = new LinkedList<CodecBufferInfo>();
    private final Queue<CodecBufferInfo> mDequeuedOutputBufferInfoQueue =
            new PriorityQueue<CodecBufferInfo>(INITIAL_QUEUE_CAPACITY, CODEC_BUFFER_INFO_PTS_COMPARATOR);
    /**
     * Pool of CodecBufferInfo objects reused across dequeue calls, so the loop does not allocate
     * one per buffer.
     */
    private final Queue<CodecBufferInfo> mRecycledCodecBufferInfoQueue = new LinkedList<CodecBufferInfo>();

    /**
     * Presentation time of current output sample
     */
    private volatile long mCurrentPresentationTimeUs;

    /**
     * Presentation time of next output sample
     */
    private volatile long mNextPresentationTimeUs;

    /**
     * @param client Subscriber
     */
    public SampleDecoder(Client client) {
        mClient = client;
    }

    /**
     * @param sampleTrack         Track with encoded data and format
     */
    public void configure(final SampleTrack sampleTrack, long presentationTimeUS) {
        // The loop thread uses the codec and the queues without locking, so reconfiguring is only
        // allowed while it is stopped.
        if (mRunning) {
            throw new IllegalStateException("Decoder thread running");
        }
        // Releases any previous codec and returns all pending buffer infos to the pool.
        reset();

        mSampleTrack = null;
        // Output buffers stamped before this value are discarded, e.g. after configuring at
        // 5,000,000 µs a frame at 4,960,000 µs is released unrendered.
        mCurrentPresentationTimeUs = presentationTimeUS;
        mNextPresentationTimeUs = presentationTimeUS;
        // With a null track no codec is created and processBuffers does no codec work.
        if (sampleTrack != null) {
            mSampleTrack = sampleTrack;
            mMediaFormat = mSampleTrack.getMediaFormat();
            if (mMediaFormat == null) {
                // Reported rather than thrown; no codec is created, so the loop does no codec work
                // for this track.
                mClient.onError(new IllegalArgumentException("SampleTrack's media format is null"));
            } else {
                mMediaCodec = mClient.createMediaCodec(mMediaFormat);
                if (mMediaCodec == null) {
                    throw new IllegalArgumentException("Invalid MediaCodec instance");
                }
                // Must run after the codec exists, since it queries that codec's capabilities for
                // this MIME type.
                checkAdaptivePlayback();
                mMediaCodec.start();
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void checkAdaptivePlayback() {
        // FEATURE_AdaptivePlayback exists from API 19; below that, format changes are judged only
        // by the width, height, channel and rate checks in shouldRestartCodec.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.d(TAG, "checkAdaptivePlayback: false");
            mAdaptivePlayback = false;
        } else {
            String mimeType = mMediaFormat.getString(MediaFormat.KEY_MIME);
            MediaCodecInfo codecInfo = mMediaCodec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);
            Log.v(TAG, "checkAdaptivePlayback: checking adaptive-playback for " + mimeType);
            // When true, a format change with the same MIME type never restarts the codec.
            mAdaptivePlayback = caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
            Log.d(TAG, "checkAdaptivePlayback: " + mAdaptivePlayback);
        }
    }

    public void start() {
        // mRunning stays true if the loop ends on an exception, so stop() must be called before
        // start() can spawn a new thread.
        if (!mRunning) {
            mRunning = true;
            // start loop thread
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (mRunning) {
                            processBuffers();
                        }
                    } catch (Exception e) {
                        // Any exception ends the loop; the codec is released before the client
                        // hears of the error.
                        reset();
                        mClient.onError(e);
                    }
                }
            });
            mThread.start();
        }
    }

    public void stop() {
        if (mRunning) {
            try {
                // stop loop thread
                mRunning = false;
                // The interrupt cuts short the idle sleep in processBuffers so join() returns
                // promptly.
                mThread.interrupt();
                // If the calling thread is interrupted here, stop() returns without waiting for
                // the loop to end; mThread is cleared either way. The codec is not released here;
                // configure() does that.
                mThread.join();
            } catch (InterruptedException e) {
                // ignore, thread was interrupted
                return;
            } finally {
                mThread = null;
            }
        }
    }

    public long getCurrentPresentationTimeUs() {
        return mCurrentPresentationTimeUs;
    }

    public long getNextPresentationTimeUs() {
        return mNextPresentationTimeUs;
    }

    /**
     * Stop decoding, release codec instance, empty lists
     */
    private void reset() {
        mInputFormatChanged = false;
        mInputEndOfStream = false;
        mOutputEndOfStream = false;

        if (mMediaCodec != null) {
            try {
                // stop() throws IllegalStateException when the codec's state does not allow it;
                // release() still runs.
                mMediaCodec.stop();
            } catch (IllegalStateException e) {
                // no-op, stop was called in uninitialized state
            }
            mMediaCodec.release();
            mMediaCodec = null;
        }

        // These arrays belong to the released codec; they are fetched again lazily from the next
        // one.
        mInputBuffers = null;
        mOutputBuffers = null;

        // copy from dequeued pending buffer lists to recycled buffer list

        while (mDequeuedInputBufferInfoQueue.size() > 0) {
            // Indices in these infos refer to the old codec and mean nothing now; only the objects
            // are kept for reuse.
            CodecBufferInfo codecBufferInfo = mDequeuedInputBufferInfoQueue.poll();
            mRecycledCodecBufferInfoQueue.offer(codecBufferInfo);
        }

        while (mDequeuedOutputBufferInfoQueue.size() > 0) {
            CodecBufferInfo codecBufferInfo = mDequeuedOutputBufferInfoQueue.poll();
            mRecycledCodecBufferInfoQueue.offer(codecBufferInfo);
        }
    }

    /**
     * Called by polling loop thread
     */
    private void processBuffers() {

        if (mSampleTrack != null && mMediaCodec != null) {
            // dequeue
            if (!mInputFormatChanged && !mInputEndOfStream) {
                // Input is no longer fed once an end-of-stream flag has been queued, for a format
                // change or the real end; output keeps draining until that flag comes out.
                dequeueInputBuffers();
                queueInputBuffers();
            }

            if (!mOutputEndOfStream) {
                dequeueOutputBuffers();
                queueOutputBuffers();
            }
        }

        // both streams have ended, idle for a while
        if (mInputEndOfStream && mOutputEndOfStream) {
            try {
                Thread.sleep(IDLE_DELAY_MS);
            } catch (InterruptedException ignored) {
                return;
            }
            return;
        }
    }

    /**
     * Call codec's dequeueInputBuffer and store result CodecBufferInfo to queue.
     * Stops dequeueing when current buffer info index == INFO_TRY_AGAIN_LATER
     */
    private void dequeueInputBuffers() {

        // acquire new buffer info object from queue, or create new
        CodecBufferInfo codecBufferInfo = null;

        boolean dequeueBuffers = true;
        // Collects every free input buffer; the loop ends on the first INFO_TRY_AGAIN_LATER.
        while (mRunning && dequeueBuffers) {
            if (codecBufferInfo == null) {
                codecBufferInfo = mRecycledCodecBufferInfoQueue.poll();
                if (codecBufferInfo == null) {
                    codecBufferInfo = new CodecBufferInfo();
                }
            }
            codecBufferInfo.index = mMediaCodec.dequeueInputBuffer(CODEC_BUFFER_TIMEOUT_US);

            switch (codecBufferInfo.index) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    // release buffer info to the pool and exit dequeue cycle
                    mRecycledCodecBufferInfoQueue.offer(codecBufferInfo);
                    codecBufferInfo = null;
                    dequeueBuffers = false;
                    continue;
                default:
                    // add codec buffer info to codec buffer list
                    mDequeuedInputBufferInfoQueue.offer(codecBufferInfo);
                    codecBufferInfo = null;
                    continue;
            }
        }
    }

    private void queueInputBuffers() {
        // iterate buffer index list
        while (mRunning && mDequeuedInputBufferInfoQueue.size() > 0) {

            // Peeked, not polled: if no sample is ready, or a format change needs no restart, the
            // same input buffer is used on the next pass.
            CodecBufferInfo codecBufferInfo = mDequeuedInputBufferInfoQueue.peek();
            Sample sample = mSampleTrack.getSample();

            if (sample == null) {
                // leave dequeued input buffers so on next cycle we will continue queueing
                break;
            }
            // format changed sample
            if (sample.getType() == Sample.TYPE_FORMAT_CHANGE) {
                sample.recycle();
                // A restart drains the old codec with an end-of-stream flag; queueOutputBuffers
                // creates the new codec once that flag comes out. The info stays in the dequeued
                // queue until reset() returns it to the pool.
                if (shouldRestartCodec(mSampleTrack.getMediaFormat())) {
                    mMediaCodec.queueInputBuffer(codecBufferInfo.index, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mInputFormatChanged = true;
                }
                break;
            }

            // end of stream sample
            if (sample.getType() == Sample.TYPE_END_OF_STREAM) {
                sample.recycle();
                mMediaCodec.queueInputBuffer(codecBufferInfo.index, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mInputEndOfStream = true;
                break;
            }

            // Fetched lazily because reset() clears the array whenever the codec is replaced.
            if (mInputBuffers == null) {
                mInputBuffers = mMediaCodec.getInputBuffers();
            }

            ByteBuffer codecInputBuffer = mInputBuffers[codecBufferInfo.index];
            ((Buffer) codecInputBuffer).clear();
            // The buffer was cleared first so the sample is written from position 0, matching the
            // offset 0 given to the codec below.
            sample.getData(codecInputBuffer);
            MediaCodec.CryptoInfo cryptoInfo = sample.getCryptoInfo();

            // For encrypted samples the sizes come from the CryptoInfo, so no data size is passed.
            if (cryptoInfo != null) {
                mMediaCodec.queueSecureInputBuffer(codecBufferInfo.index, 0, cryptoInfo, sample.getPresentationTime(), 0);
            } else {
                mMediaCodec.queueInputBuffer(codecBufferInfo.index, 0, sample.getDataSize(),
                        sample.getPresentationTime(), 0);
            }
            sample.recycle();

            // recycle current codec buffer info
            mDequeuedInputBufferInfoQueue.remove(codecBufferInfo);
            mRecycledCodecBufferInfoQueue.offer(codecBufferInfo);
        }
    }

    /**
     * Call codec's dequeueOutputBuffer, and put results to specific buffer list
     */
    private void dequeueOutputBuffers() {

        // acquire new buffer info object from queue, or create new
        CodecBufferInfo outputBufferInfo = null;

        boolean dequeueOutputBuffers = true;
        while (mRunning && dequeueOutputBuffers) {
            if (outputBufferInfo == null) {
                outputBufferInfo = mRecycledCodecBufferInfoQueue.poll();
                if (outputBufferInfo == null) {
                    outputBufferInfo = new CodecBufferInfo();
                }
            }
            outputBufferInfo.index = mMediaCodec.dequeueOutputBuffer(outputBufferInfo.info, CODEC_BUFFER_TIMEOUT_US);
            switch (outputBufferInfo.index) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    // release buffer info to the pool and exit dequeue cycle
                    mRecycledCodecBufferInfoQueue.offer(outputBufferInfo);
                    outputBufferInfo = null;
                    dequeueOutputBuffers = false;
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // output format changed, exit dequeueing sequence
                    mClient.onOutputFormatChanged(mMediaCodec.getOutputFormat());
                    dequeueOutputBuffers = false;
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    // just update buffers on next queueing cycle
                    mOutputBuffers = null;
                    // outputBufferInfo is not cleared, so the same object is reused for the next
                    // dequeue call.
                    break;
                default:
                    // put buffer info to the list as pending dequeued buffer
                    mDequeuedOutputBufferInfoQueue.offer(outputBufferInfo);
                    outputBufferInfo = null;
            }
        }
    }

    private void queueOutputBuffers() {

        // iterate buffer info list
        // while current presentation time < timestamp of current buffer, just release buffer
        // after render, calc presentation time
        while (mRunning && mDequeuedOutputBufferInfoQueue.size() > 0) {

            // Read again for every buffer since playback advances while the queue drains.
            // SYNCHRONIZATION_TIME_IGNORE turns off both the wait and the drop below.
            long currentVideoPresentationTime = mClient.getSynchronizationTimeUs();

            CodecBufferInfo dequeuedOutputBuffer = mDequeuedOutputBufferInfoQueue.peek();

            mNextPresentationTimeUs = dequeuedOutputBuffer.info.presentationTimeUs;

            // Positive delta means the buffer is late. With sync at 1,000,000 µs: PTS 1,015,000
            // gives -15,000 and waits; PTS 960,000 gives 40,000 and is dropped; PTS 995,000 gives
            // 5,000 and is delivered.
            long delta = currentVideoPresentationTime - mNextPresentationTimeUs;

            // Buffers older than the last delivered or dropped one, or than the configure()
            // position, are released unrendered; an equal timestamp is still handed out.
            if (mNextPresentationTimeUs - mCurrentPresentationTimeUs < 0) {
                // just ignore too late frames
                mMediaCodec.releaseOutputBuffer(dequeuedOutputBuffer.index, false);
            } else {
                // check if data for later rendering
                if (currentVideoPresentationTime != SYNCHRONIZATION_TIME_IGNORE &&
                        delta <= PTS_DELAY_THRESHOLD_MIN_US) {
                    // Returns with the buffer still at the head; the next loop pass tries it
                    // again.
                    return;
                } else {
                    if (currentVideoPresentationTime != SYNCHRONIZATION_TIME_IGNORE &&
                            delta > PTS_DELAY_THRESHOLD_MAX_US) {
                        // the buffer is far behind the synchronization time
                        checkPresentationTimeConsistency();
                        // drop the buffer without rendering
                        mMediaCodec.releaseOutputBuffer(dequeuedOutputBuffer.index, false);
                        mCurrentPresentationTimeUs = mNextPresentationTimeUs;
                    } else {
                        checkPresentationTimeConsistency();

                        // easy case: send data to client
                        if (mOutputBuffers == null) {
                            mOutputBuffers = mMediaCodec.getOutputBuffers();
                        }
                        ByteBuffer outputBuffer = mOutputBuffers[dequeuedOutputBuffer.index];
                        if (outputBuffer != null) {
                            // The client must consume the data inside the callback: the buffer is
                            // cleared and handed back to the codec right after.
                            mClient.onDecodedDataAvailable(outputBuffer, dequeuedOutputBuffer.info.offset, dequeuedOutputBuffer.info.size);
                            ((Buffer) outputBuffer).clear();
                        }

                        // true renders the buffer to the codec's output surface, if one was
                        // configured.
                        mMediaCodec.releaseOutputBuffer(dequeuedOutputBuffer.index, true);
                        mCurrentPresentationTimeUs = mNextPresentationTimeUs;
                    }
                }
            }

            // if not end of stream
            if ((dequeuedOutputBuffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                // remove current buffer from codec buffers queue and put it to the recycle queue
                mDequeuedOutputBufferInfoQueue.remove(dequeuedOutputBuffer);
                mRecycledCodecBufferInfoQueue.offer(dequeuedOutputBuffer);
            } else {
                // The end-of-stream buffer is not removed from the queue; reset() moves it to the
                // pool with the rest.
                if (mInputFormatChanged) {
                    // The old codec is released before the new one is created;
                    // mCurrentPresentationTimeUs is kept, so older frames from the new codec are
                    // still discarded.
                    reset();
                    mMediaFormat = mSampleTrack.getMediaFormat();
                    mMediaCodec = mClient.createMediaCodec(mMediaFormat);
                    if (mMediaCodec == null) {
                        throw new IllegalArgumentException("Invalid MediaCodec instance");
                    }
                    checkAdaptivePlayback();
                    mMediaCodec.start();
                } else {
                    // reset() clears both end-of-stream flags, so the output flag is set again
                    // after it.
                    reset();
                    mClient.onEndOfStream();
                    mOutputEndOfStream = true;
                }
                break;
            }
        }
    }

    private boolean shouldRestartCodec(MediaFormat format) {
        boolean result = true;
        String currentMime = mMediaFormat.getString(MediaFormat.KEY_MIME);
        String nextMime = format.getString(MediaFormat.KEY_MIME);

        // Different MIME types always restart. Same MIME: never with adaptive playback; for video
        // only when width or height changes (e.g. 1280x720 to 1920x1080); for audio only when
        // channel count or sample rate changes; for other types never.
        if (currentMime.equalsIgnoreCase(nextMime)) {
            if (mAdaptivePlayback) {
                return false;
            }

            if (currentMime.startsWith(VIDEO_MIME_TYPE_PREFIX)) {
                int currentWidth = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                int currentHeight = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                int nextWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                int nextHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                result = currentWidth != nextWidth || currentHeight != nextHeight;
            } else if (currentMime.startsWith(AUDIO_MIME_TYPE_PREFIX)) {
                int currentChannels = mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int currentSampleRate = mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int nextChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int nextSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                result = currentChannels != nextChannels || currentSampleRate != nextSampleRate;
            } else {
                result = false;
            }
        }

        return result;
    }

    // check expected and actual presentation times; if delta is very big, print warning
    private void checkPresentationTimeConsistency() {
        // Only forward jumps can warn; buffers stamped before the current time are released before
        // this is called.
        long delta = (mNextPresentationTimeUs - mCurrentPresentationTimeUs);
        if (delta > PTS_DELTA_CRITICAL_US) {
            String warningMessage = "Suspicious presentation time change: " + mCurrentPresentationTimeUs +
                    "->" + mNextPresentationTimeUs + "\nPlayback smoothness may be affected";
            mClient.onWarning(warningMessage);
        }
    }

    /**
     * Mutable and pooled; index is only meaningful for the codec that returned it.
     */
    private static final class CodecBufferInfo {
        public int index;
        public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    }
}
