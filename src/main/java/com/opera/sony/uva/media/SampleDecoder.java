/*
 * Drives an Android MediaCodec from a Handler message loop. processInputBuffers pulls samples from
 * a Track and queues them into free codec input slots. processOutputBuffers drains decoded slots
 * into a queue ordered by presentation time and hands each to the Client, which answers with a
 * release time or one of the BUFFER_RELEASE_TIME_ codes. The two steps schedule each other through
 * DecoderHandler, retrying after a short delay instead of blocking. On a format change or end of
 * input, an empty end-of-stream buffer is queued and output is drained until the codec flags end
 * of stream or a 250 ms timeout fires; State gates start, stop, release and each handler step.
 */
package com.opera.sony.uva.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.opera.sony.uva.util.CodecUtils;
import com.opera.sony.uva.util.Log;
import com.opera.sony.uva.util.ThreadUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Queue;

/* package */ class SampleDecoder {
    private static final String TAG = "media_SampleDecoder";

    /**
     * Starting size of the presentation-time heap; PriorityQueue grows past it when more decoded
     * buffers are waiting.
     */
    private static final int INITIAL_QUEUE_CAPACITY = 16;

    /**
     * A zero timeout makes dequeueInputBuffer return -1 and dequeueOutputBuffer return
     * INFO_TRY_AGAIN_LATER at once when nothing is ready, so the handler thread never stalls
     * inside the codec.
     */
    private static final long CODEC_BUFFER_TIMEOUT_US = 0; // Do not block.

    /**
     * Delay before polling again when a pass made no progress, so the loop does not spin at full
     * speed.
     */
    private static final long IDLE_DELAY_MS = 10;

    /**
     * If the codec has not emitted its output end-of-stream buffer this many milliseconds after
     * the empty end-of-stream input was queued, onOutputEndOfStream is run anyway.
     */
    private static final int END_OF_STREAM_TIMEOUT_MS = 250;

    /**
     * Message codes handled by DecoderHandler; the schedule helpers keep at most one pending
     * message per code.
     */
    private static final int MSG_PROCESS_INPUT_BUFFERS = 1;
    private static final int MSG_PROCESS_OUTPUT_BUFFERS = 2;
    private static final int MSG_END_OF_STREAM_TIMEOUT = 3;
    private static final int MSG_RELEASE_BUFFER = 4;

    /**
     * Special return values of Client.onDecodedDataAvailable; any other value is taken as a
     * release time in nanoseconds.
     */
    public static final long BUFFER_RELEASE_TIME_DROP = -1; // Release and drop the buffer.
    public static final long BUFFER_RELEASE_TIME_TRY_AGAIN_LATER = -2; // Do nothing and try again later, without blocking.
    public static final long BUFFER_RELEASE_TIME_NOW = -3; // Release the buffer right now without blocking.

    private final MediaFormat mMediaFormat;
    private final MediaCodec mMediaCodec;
    private final Client mClient;
    private final Track mTrack;
    private final DecoderHandler mHandler;
    /**
     * Holds wrappers whose codec index has been dequeued but not yet released; the comparator puts
     * the earliest presentation time at the head and the end-of-stream buffer last.
     */
    private final Queue<DataBuffer> mDequeuedOutputBuffers; // Ordered by presentation time.
    /**
     * Pool of DataBuffer wrappers, so that a new BufferInfo is not allocated for each dequeue
     * attempt.
     */
    private final Queue<DataBuffer> mRecycledOutputBuffers;
    private boolean mAdaptivePlayback; // True if input size change is supported.
    /**
     * Codec buffer arrays, fetched lazily on first use; mOutputBuffers is set back to null on
     * INFO_OUTPUT_BUFFERS_CHANGED and fetched again.
     */
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    /**
     * An input slot that has been dequeued but not yet queued, or -1. It is kept across runs, so a
     * slot obtained while the track had no sample is used on the next run.
     */
    private int mDequeuedInputBufferIndex;
    private State mState;
    private boolean mUseVsyncScheduling; // True if use MediaCodec.releaseOutputBuffer(index, timeNs).

    /**
     * The codec is started here, but the state stays STOPPED, so no buffers move until start().
     * Each optional feature is used only when the caller allows it and the device supports it.
     */
    public SampleDecoder(Client client, MediaCodec mediaCodec, Track track, boolean canUseAdaptivePlayback, boolean canUseVsyncScheduling) {
        Log.d(TAG, "SampleDecoder(): client=" + client + ", mediaCodec=" + mediaCodec + ", track=" + track + ", canUseAdaptivePlayback=" + canUseAdaptivePlayback + ", canUseVsyncScheduling=" + canUseVsyncScheduling);
        ThreadUtils.throwIfNotOnBackendThread();

        mDequeuedInputBufferIndex = -1;
        mDequeuedOutputBuffers = new PriorityQueue<>(INITIAL_QUEUE_CAPACITY, sDataBufferPtsComparator);
        mRecycledOutputBuffers = new LinkedList<>();
        mClient = client;
        mMediaCodec = mediaCodec;
        mTrack = track;
        mMediaFormat = track.getMediaFormat();
        mState = State.STOPPED;
        mHandler = new DecoderHandler();
        mAdaptivePlayback = canUseAdaptivePlayback && isAdaptivePlaybackSupported();
        mUseVsyncScheduling = canUseVsyncScheduling && isVsyncSchedulingSupported();
        mMediaCodec.start();
    }

    /**
     * From the stopped or end-of-stream states, the codec is stopped and then released; from ERROR
     * it is only released. A second release, or a release from any STARTED state, throws
     * IllegalStateException.
     */
    public void release() {
        Log.d(TAG, "release()");
        ThreadUtils.throwIfNotOnBackendThread();

        switch (mState) {
            case STOPPED:
            case STOPPED_INPUT_FORMAT_CHANGED:
            case STOPPED_INPUT_END_OF_STREAM:
            case END_OF_STREAM:
                mState = State.RELEASED;
                mMediaCodec.stop();
                mMediaCodec.release();
                break;

            case ERROR:
                mState = State.RELEASED;
                mMediaCodec.release();
                break;

            default:
                throwIllegalState();
        }
    }

    /**
     * From STOPPED, input feeding begins. From the two stopped-after-input-ended states, no more
     * input will be queued, so only output draining resumes and the end-of-stream timeout is armed
     * again, because stop() removed it.
     */
    public void start() {
        Log.d(TAG, "start()");
        ThreadUtils.throwIfNotOnBackendThread();

        switch (mState) {
            case STOPPED:
                mState = State.STARTED;
                scheduleProcessInputBuffers(0);
                break;

            case STOPPED_INPUT_FORMAT_CHANGED:
                mState = State.STARTED_INPUT_FORMAT_CHANGED;
                scheduleEndOfStreamTimeout();
                scheduleProcessOutputBuffers(0);
                break;

            case STOPPED_INPUT_END_OF_STREAM:
                mState = State.STARTED_INPUT_END_OF_STREAM;
                scheduleEndOfStreamTimeout();
                scheduleProcessOutputBuffers(0);
                break;

            default:
                throwIllegalState();
        }
    }

    /**
     * Removes every pending message, including queued MSG_RELEASE_BUFFER renders and the
     * end-of-stream timeout. The matching STOPPED state records whether input had already ended,
     * so start() can resume the right loop.
     */
    public void stop() {
        Log.d(TAG, "stop()");
        ThreadUtils.throwIfNotOnBackendThread();

        switch (mState) {
            case STARTED:
                mState = State.STOPPED;
                mHandler.removeCallbacksAndMessages(null);
                break;

            case STARTED_INPUT_END_OF_STREAM:
                mState = State.STOPPED_INPUT_END_OF_STREAM;
                mHandler.removeCallbacksAndMessages(null);
                break;

            case STARTED_INPUT_FORMAT_CHANGED:
                mState = State.STOPPED_INPUT_FORMAT_CHANGED;
                mHandler.removeCallbacksAndMessages(null);
                break;

            default:
                throwIllegalState();
        }
    }

    /**
     * The capability query needs the KitKat API, so older devices report false. The capabilities
     * are looked up for the mime type of the track's format.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isAdaptivePlaybackSupported() {
        boolean adaptivePlayback = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String mime = mMediaFormat.getString(MediaFormat.KEY_MIME);
            final MediaCodecInfo codecInfo = mMediaCodec.getCodecInfo();
            final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
            Log.v(TAG, "isAdaptivePlaybackSupported(): checking adaptive-playback for " + mime);
            adaptivePlayback = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
        }
        Log.d(TAG, "isAdaptivePlaybackSupported(): adaptivePlayback=" + adaptivePlayback);
        return adaptivePlayback;
    }

    /**
     * releaseOutputBuffer(index, timeNs) requires Lollipop, so the timed-release path is enabled
     * only from that level on.
     */
    private boolean isVsyncSchedulingSupported() {
        boolean result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        Log.d(TAG, "isVsyncSchedulingSupported(): " + result);
        return result;
    }

    /**
     * Fills input slots one at a time until the codec has no free slot or the track has no sample
     * ready, then hands control to output processing. Output processing reschedules this step
     * after IDLE_DELAY_MS.
     */
    private void processInputBuffers() {
        if (mState != State.STARTED) {
            throwIllegalState();
        }

        while (true) {
            if (mDequeuedInputBufferIndex == -1) {
                try {
                    mDequeuedInputBufferIndex = mMediaCodec.dequeueInputBuffer(CODEC_BUFFER_TIMEOUT_US);
                } catch (Exception e) {
                    mState = State.ERROR;
                    mClient.onError(e);
                    return;
                }

                // The codec has no free input slot; draining output lets the codec free one.
                if (mDequeuedInputBufferIndex == -1) {
                    scheduleProcessOutputBuffers(0);
                    return;
                }
            }

            Sample sample = mTrack.getSample();
            // The track has nothing yet; the dequeued slot stays in mDequeuedInputBufferIndex for
            // the next run.
            if (sample == null) {
                scheduleProcessOutputBuffers(0);
                return;
            }

            if (sample.getType() == Sample.TYPE_FORMAT_CHANGE) {
                sample.recycle();
                // A change the running codec can absorb is skipped, and the loop continues with
                // the same slot and the next sample.
                if (!shouldRestartCodec(mTrack.getMediaFormat())) continue;

                Log.i(TAG, "Detected input format change, mime type: " + mMediaFormat.getString(MediaFormat.KEY_MIME));
                mState = State.STARTED_INPUT_FORMAT_CHANGED;
                scheduleEndOfStreamTimeout();
                // The held slot is queued empty with the end-of-stream flag so the codec flushes
                // frames it still holds; the new state makes a further input run throw.
                mMediaCodec.queueInputBuffer(mDequeuedInputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mDequeuedInputBufferIndex = -1;
                scheduleProcessOutputBuffers(0);
                return;
            }

            if (sample.getType() == Sample.TYPE_END_OF_STREAM) {
                sample.recycle();
                Log.i(TAG, "Detected input end of stream, mime type: " + mMediaFormat.getString(MediaFormat.KEY_MIME));
                mState = State.STARTED_INPUT_END_OF_STREAM;
                scheduleEndOfStreamTimeout();
                mMediaCodec.queueInputBuffer(mDequeuedInputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mDequeuedInputBufferIndex = -1;
                scheduleProcessOutputBuffers(0);
                return;
            }

            // Fetched once, on the first sample that needs a slot.
            if (mInputBuffers == null) {
                mInputBuffers = mMediaCodec.getInputBuffers();
            }

            ByteBuffer codecBuffer = mInputBuffers[mDequeuedInputBufferIndex];

            // An oversized sample stops the codec, moves to ERROR and is reported to the client;
            // from then on only release() is accepted.
            if (codecBuffer.capacity() < sample.getDataSize()) {
                mState = State.ERROR;
                mMediaCodec.stop();
                mClient.onError(new RuntimeException("Sample " + sample + " is too large to fit the codec's buffer " + codecBuffer));
                sample.recycle();
                return;
            }

            ((Buffer) codecBuffer).clear();
            // The clear() just above sets position 0 and limit to capacity, so the sample is
            // written from offset 0, which matches the offset 0 passed when queueing.
            sample.getData(codecBuffer);

            // A non-null CryptoInfo selects queueSecureInputBuffer, where the byte layout comes
            // from the CryptoInfo rather than from getDataSize().
            MediaCodec.CryptoInfo ci = sample.getCryptoInfo();

            try {
                if (ci != null) {
                    mMediaCodec.queueSecureInputBuffer(mDequeuedInputBufferIndex, 0, ci, sample.getPresentationTime(), 0);
                } else {
                    mMediaCodec.queueInputBuffer(mDequeuedInputBufferIndex, 0, sample.getDataSize(), sample.getPresentationTime(), 0);
                }
                // The slot is forgotten only after the codec accepted it; on an exception the
                // ERROR path returns instead.
                mDequeuedInputBufferIndex = -1;
            } catch (Exception e) {
                mState = State.ERROR;
                mClient.onError(e);
                return;
            } finally {
                // Runs on both the success and the exception path, so the sample is recycled
                // exactly once either way.
                sample.recycle();
            }
        }
    }

    /**
     * First phase: every ready output index is dequeued into mDequeuedOutputBuffers. Second phase:
     * queued buffers are offered to the client in presentation order until the queue is empty, the
     * client asks to wait, or the stream ends.
     */
    private void processOutputBuffers() {
        switch (mState) {
            case STARTED:
            case STARTED_INPUT_END_OF_STREAM:
            case STARTED_INPUT_FORMAT_CHANGED:
                break;

            default:
                throwIllegalState();
        }

        for (boolean dequeueNextOutputBuffer = true; dequeueNextOutputBuffer;) {
            DataBuffer buffer = obtainOutputBuffer();
            // A non-negative value is a codec output index; the negative INFO_ codes carry no
            // buffer, so their wrappers go straight back to the pool.
            buffer.index = mMediaCodec.dequeueOutputBuffer(buffer.info, CODEC_BUFFER_TIMEOUT_US);
            switch (buffer.index) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    dequeueNextOutputBuffer = false;
                    recycleOutputBuffer(buffer);
                    break;

                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    recycleOutputBuffer(buffer);
                    // The state is read again after the callback; if the callback left the decoder
                    // stopped (for instance through stop()), the method returns without touching
                    // the codec further.
                    mClient.onOutputFormatChanged(mMediaCodec.getOutputFormat());
                    switch (mState) {
                        case STARTED:
                        case STARTED_INPUT_END_OF_STREAM:
                        case STARTED_INPUT_FORMAT_CHANGED:
                            break;

                        default:
                            return;
                    }
                    break;

                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    // The cached array is stale; it is fetched again before the next buffer is
                    // read in the second phase.
                    mOutputBuffers = null;
                    recycleOutputBuffer(buffer);
                    break;

                default:
                    // A real index; the wrapper stays out of the pool until that index is
                    // released.
                    mDequeuedOutputBuffers.offer(buffer);
                    break;
            }
        }

        while (true) {
            DataBuffer buffer = mDequeuedOutputBuffers.peek();
            // Nothing is waiting: in STARTED, feeding input resumes after 10 ms; in the two drain
            // states, output is polled again until its end of stream arrives.
            if (buffer == null) {
                switch (mState) {
                    case STARTED:
                        scheduleProcessInputBuffers(IDLE_DELAY_MS);
                        break;

                    case STARTED_INPUT_END_OF_STREAM:
                    case STARTED_INPUT_FORMAT_CHANGED:
                        scheduleProcessOutputBuffers(IDLE_DELAY_MS); // Keep looping until we reach the output end of stream.
                        break;

                    default:
                        throwIllegalState();
                }
                return;
            }

            if (mOutputBuffers == null) {
                mOutputBuffers = mMediaCodec.getOutputBuffers();
            }

            // The entry may be null, so the clear and size adjustment below are skipped in that
            // case.
            buffer.data = mOutputBuffers[buffer.index];

            if (buffer.data != null) {
                ((Buffer) buffer.data).clear();

                // A reported size of 0 is replaced by the whole capacity, e.g. size 0 with
                // capacity 8192 becomes 8192.
                if (buffer.info.size == 0 && buffer.data.capacity() > 0) {
                    buffer.info.size = buffer.data.capacity();
                }
            }

            boolean endOfStream = (buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

            // Because the comparator puts the end-of-stream buffer after every other queued
            // buffer, it reaches the head only after those have been handed out.
            if (endOfStream) {
                Log.i(TAG, "Detected output end of stream, mime type: " + mMediaFormat.getString(MediaFormat.KEY_MIME));
                mMediaCodec.releaseOutputBuffer(buffer.index, false);
                mDequeuedOutputBuffers.remove(buffer);
                recycleOutputBuffer(buffer);
                onOutputEndOfStream();
                return;
            }

            // The client callback may change mState, so each branch below checks the state after
            // the call.
            long timeNs = mClient.onDecodedDataAvailable(buffer);

            // Releases without rendering. If the decoder was stopped during the callback, the
            // index is still returned to the codec before exiting; in started states the loop
            // moves on to the next buffer.
            if (timeNs == BUFFER_RELEASE_TIME_DROP) {
                boolean exitProcessOutputBuffers = false;
                switch (mState) {
                    case STOPPED:
                    case STOPPED_INPUT_FORMAT_CHANGED:
                    case STOPPED_INPUT_END_OF_STREAM:
                        exitProcessOutputBuffers = true;
                        break;

                    case STARTED:
                    case STARTED_INPUT_END_OF_STREAM:
                    case STARTED_INPUT_FORMAT_CHANGED:
                        break;

                    default:
                        throwIllegalState();
                }
                mMediaCodec.releaseOutputBuffer(buffer.index, false);
                mDequeuedOutputBuffers.remove(buffer);
                recycleOutputBuffer(buffer);
                if (exitProcessOutputBuffers) {
                    return;
                }
            } else if (timeNs == BUFFER_RELEASE_TIME_TRY_AGAIN_LATER) {
                switch (mState) {
                    case STOPPED:
                    case STOPPED_INPUT_FORMAT_CHANGED:
                    case STOPPED_INPUT_END_OF_STREAM:
                        return;

                    case STARTED:
                        scheduleProcessInputBuffers(IDLE_DELAY_MS);
                        return;

                    case STARTED_INPUT_END_OF_STREAM:
                    case STARTED_INPUT_FORMAT_CHANGED:
                        scheduleProcessOutputBuffers(IDLE_DELAY_MS); // Keep looping until we reach the output end of stream.
                        return;

                    default:
                        throwIllegalState();
                        return;
                }
            } else if (timeNs == BUFFER_RELEASE_TIME_NOW) {
                boolean exitProcessOutputBuffers = false;
                switch (mState) {
                    case STOPPED:
                    case STOPPED_INPUT_FORMAT_CHANGED:
                    case STOPPED_INPUT_END_OF_STREAM:
                        exitProcessOutputBuffers = true;
                        break;

                    case STARTED:
                    case STARTED_INPUT_END_OF_STREAM:
                    case STARTED_INPUT_FORMAT_CHANGED:
                        break;

                    default:
                        throwIllegalState();
                }
                mMediaCodec.releaseOutputBuffer(buffer.index, true); // render
                mDequeuedOutputBuffers.remove(buffer);
                recycleOutputBuffer(buffer);
                if (exitProcessOutputBuffers) {
                    return;
                }
            } else {
                switch (mState) {
                    case STARTED:
                    case STARTED_INPUT_END_OF_STREAM:
                    case STARTED_INPUT_FORMAT_CHANGED:
                        break;

                    default:
                        throwIllegalState();
                }
                if (mUseVsyncScheduling) {
                    mMediaCodec.releaseOutputBuffer(buffer.index, timeNs);
                } else {
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_RELEASE_BUFFER, buffer.index, 0));
                }
                mDequeuedOutputBuffers.remove(buffer);
                recycleOutputBuffer(buffer);
                // Not returning here; keep handing out decoded buffers until idle or stopped.
            }
        }
    }

    /**
     * Reached from the codec's end-of-stream buffer or from the timeout. Both paths end in
     * END_OF_STREAM and then clear every pending message, so the other path cannot run a second
     * time; any other state throws.
     */
    private void onOutputEndOfStream() {
        switch (mState) {
            case STARTED_INPUT_END_OF_STREAM:
                mState = State.END_OF_STREAM;
                mClient.onEndOfStream();
                break;

            case STARTED_INPUT_FORMAT_CHANGED:
                mState = State.END_OF_STREAM;
                // Reports the track's current format, not the one this decoder was built with.
                mClient.onInputFormatChanged(mTrack.getMediaFormat());
                break;

            default:
                throwIllegalState();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * If a message of this kind is already pending, the call does nothing and the earlier delay
     * stands, e.g. a pending 10 ms retry is not brought forward by a 0 ms request.
     */
    private void scheduleProcessInputBuffers(long delay) {
        if (!mHandler.hasMessages(MSG_PROCESS_INPUT_BUFFERS)) {
            mHandler.sendEmptyMessageDelayed(MSG_PROCESS_INPUT_BUFFERS, delay);
        }
    }

    private void scheduleProcessOutputBuffers(long delay) {
        if (!mHandler.hasMessages(MSG_PROCESS_OUTPUT_BUFFERS)) {
            mHandler.sendEmptyMessageDelayed(MSG_PROCESS_OUTPUT_BUFFERS, delay);
        }
    }

    /**
     * Armed once per drain; start() re-arms it after stop() has removed it.
     */
    private void scheduleEndOfStreamTimeout() {
        if (!mHandler.hasMessages(MSG_END_OF_STREAM_TIMEOUT)) {
            mHandler.sendEmptyMessageDelayed(MSG_END_OF_STREAM_TIMEOUT, END_OF_STREAM_TIMEOUT_MS);
        }
    }

    /**
     * Only started states can reach this, since stop() and onOutputEndOfStream remove pending
     * release messages.
     */
    private void onReleaseBuffer(int index) {
        switch (mState) {
            case STARTED:
            case STARTED_INPUT_END_OF_STREAM:
            case STARTED_INPUT_FORMAT_CHANGED:
                break;

            default:
                throwIllegalState();
        }
        mMediaCodec.releaseOutputBuffer(index, true); // render
    }

    /**
     * mMediaFormat is the format from construction and is never updated, so each change is
     * compared with the initial format. For example, going from 1280x720 to 1920x1080 on a
     * non-adaptive video codec returns true; the same size returns false, and the change is
     * skipped.
     */
    private boolean shouldRestartCodec(MediaFormat newMediaFormat) {
        String mine = mMediaFormat.getString(MediaFormat.KEY_MIME);
        String his = newMediaFormat.getString(MediaFormat.KEY_MIME);
        if (!mine.equalsIgnoreCase(his)) {
            return true; // The stream has changed to a different mime type, so the decoder has to be restarted.
        }

        // The mime type is the same as before, so an adaptive decoder can handle the change.

        if (mAdaptivePlayback) {
            return false;
        }

        // We have a decoder which does not support adaptation.

        if (CodecUtils.isVideo(mMediaFormat)) {
            // width or height has changed?
            int width1 = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height1 = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            int width2 = newMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height2 = newMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            return (width1 != width2 || height1 != height2);
        } else if (CodecUtils.isAudio(mMediaFormat)) {
            // channel count or sample rate has changed?
            int channelCount1 = mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int sampleRate1 = mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount2 = newMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int sampleRate2 = newMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            return (channelCount1 != channelCount2 || sampleRate1 != sampleRate2);
        } else {
            return false;
        }
    }

    /**
     * Reuses a pooled wrapper when one exists; its info is overwritten by the next
     * dequeueOutputBuffer.
     */
    private DataBuffer obtainOutputBuffer() {
        DataBuffer buffer = mRecycledOutputBuffers.poll();
        if (buffer == null) {
            buffer = new DataBuffer();
        }
        return buffer;
    }

    /**
     * The wrapper keeps its old index, data and info values until it is reused.
     */
    private void recycleOutputBuffer(DataBuffer buffer) {
        mRecycledOutputBuffers.offer(buffer);
    }

    private void throwIllegalState() {
        throw new IllegalStateException("current state=" + mState);
    }

    /**
     * Among ordinary buffers, the earlier time wins, e.g. 40000, 33000 and an end-of-stream buffer
     * at 0 come out as 33000, 40000, then end of stream; Long.compare avoids subtraction overflow.
     */
    private static final Comparator<DataBuffer> sDataBufferPtsComparator = new Comparator<DataBuffer>() {
        @Override
        public int compare(DataBuffer buffer1, DataBuffer buffer2) {
            // The end-of-stream buffer goes last whatever its time, often 0, so no frame is left
            // behind it.
            boolean end1 = (buffer1.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            boolean end2 = (buffer2.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (end1 != end2) {
                return end1 ? 1 : -1;
            }
            return Long.compare(buffer1.info.presentationTimeUs, buffer2.info.presentationTimeUs);
        }
    };

    /**
     * ERROR and END_OF_STREAM are left only through release(); start and stop throw in them.
     */
    private enum State {
        STOPPED, // This is the initial state before start() is called.
        STOPPED_INPUT_FORMAT_CHANGED, // Input format change was detected, then the client asked us to stop.
        STOPPED_INPUT_END_OF_STREAM, // Input end of stream was detected, then the client asked us to stop.
        STARTED, // This is the normal state when we have received start().
        STARTED_INPUT_FORMAT_CHANGED, // Input format change was detected but output end of stream has not been received yet.
        STARTED_INPUT_END_OF_STREAM, // Input end of stream was detected but output end of stream has not been received yet.
        END_OF_STREAM, // Output end of stream was reached.
        RELEASED, // This is the final state after release().
        ERROR, // The codec reported an error.
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that runs the constructor, which
     * is checked to be the backend thread, so every step below runs on that thread.
     */
    private final class DecoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_PROCESS_INPUT_BUFFERS:
                    processInputBuffers();
                    break;

                case MSG_PROCESS_OUTPUT_BUFFERS:
                    processOutputBuffers();
                    break;

                // The codec did not flag output end of stream in time, so the pending drain is
                // ended as if it had.
                case MSG_END_OF_STREAM_TIMEOUT:
                    Log.i(TAG, "Output end of stream timeout, mime type: " + mMediaFormat.getString(MediaFormat.KEY_MIME));
                    onOutputEndOfStream();
                    break;

                case MSG_RELEASE_BUFFER:
                    // arg1 carries the codec output index set when the message was posted.
                    onReleaseBuffer(message.arg1);
                    break;
            }
        }
    }

    /**
     * Callbacks run on the backend thread from inside the handler steps, and the decoder reads its
     * state again after the callbacks that can stop it.
     */
    public interface Client {
        /**
         * Notify the client about an error.
         *
         * @param ex Error information.
         */
        void onError(Exception ex);

        /**
         * Notify the client about the new active media format that is required to support the input stream.
         *
         * @param mediaFormat Media format of the input stream.
         */
        void onInputFormatChanged(MediaFormat mediaFormat);

        /**
         * Notify the client about the new active media format that is required to support the output stream.
         *
         * @param mediaFormat Media format of the output stream.
         */
        void onOutputFormatChanged(MediaFormat mediaFormat);

        /**
         * Notify the client when new decoded data is available.
         *
         * @param buffer Decoded data, consists of both data and meta-data.
         * @return Time at which the buffer should be released (in nanoseconds).
         * Use {@link SampleDecoder#BUFFER_RELEASE_TIME_DROP} to drop the buffer and return memory back to the decoder.
         * Use {@link SampleDecoder#BUFFER_RELEASE_TIME_TRY_AGAIN_LATER} to pause rendering until next call.
         * Use {@link SampleDecoder#BUFFER_RELEASE_TIME_NOW} to render the buffer right away.
         */
        long onDecodedDataAvailable(DataBuffer buffer);

        /**
         * This notification tells the client that the decoded stream has come to its end.
         */
        void onEndOfStream();
    }

    /**
     * This class stores the result of getting new decoded data.
     */
    public static final class DataBuffer {
        /**
         * info is filled by dequeueOutputBuffer; data points at codec memory that goes back to the
         * codec once the index is released; index is used only by the decoder.
         */
        public final MediaCodec.BufferInfo info;
        public ByteBuffer data;
        private int index;

        public DataBuffer() {
            info = new MediaCodec.BufferInfo();
        }

        @Override
        public String toString() {
            return "{" +
                    "info.presentationTimeUs: " + info.presentationTimeUs +
                    ", info.flags: " + info.flags +
                    ", info.offset: " + info.offset +
                    ", info.size: " + info.size +
                    ", data: {" + data + "}" +
                    ", index: " + index +
                    '}';
        }
    }
}
