package com.opera.sdk.uva.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.opera.sdk.uva.util.CodecUtils;
import com.opera.sdk.uva.util.Log;
import com.opera.sdk.uva.util.ThreadUtils;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

/**
 * A class for handling the internals of decoding samples with {@link android.media.MediaCodec}.
 * Specifically, it takes {@link com.opera.sdk.uva.media.Sample}s from the input {@link com.opera.sdk.uva.media.Track}
 * and feeds them to the {@code MediaCodec} then obtains the decoded data by passing it on to {@link Client}.
 * The {@code SampleDecoder} class knows nothing about the specifics of audio or video; input format
 * changes are reported to the client via
 * {@link Client#onInputFormatChanged(android.media.MediaFormat)}.
 *
 * @see Client
 * @see DataBuffer
 */
class SampleDecoder {

  private static final String TAG = "media_SampleDecoder";

  public SampleDecoder(Client client, MediaCodec mediaCodec, Track track, boolean canUseAdaptivePlayback, boolean canUseVsyncScheduling) {
    Log.debug(TAG, "SampleDecoder(): client=" + client + ", mediaCodec=" + mediaCodec + ", track=" + track + ", canUseAdaptivePlayback=" + canUseAdaptivePlayback + ", canUseVsyncScheduling=" + canUseVsyncScheduling);

    ThreadUtils.throwIfNotOnBackendThread();

    // -1 means no codec input buffer is currently held.
    inputBufferIndex = -1;
    // Output is handed to the client in presentation-time order, not dequeue order.
    outputQueue = new PriorityQueue<>(16, presentationOrder);
    freeBuffers = new LinkedList<>();
    this.client = client;
    codec = mediaCodec;
    this.track = track;
    format = track.getFormat();
    state = State.STOPPED;
    handler = new DecoderHandler(this);
    // Adaptive playback is used only when the caller allows it and the codec supports it for the
    // track's MIME type.
    adaptivePlayback = canUseAdaptivePlayback && isAdaptivePlaybackSupported();
    vsyncScheduling = canUseVsyncScheduling && isVsyncSchedulingSupported();
    seqCounter = 0;

    // The codec must already be configured. It runs from construction, while the session state
    // starts at STOPPED.
    codec.start();
  }

  /**
   * Release the associated {@link android.media.MediaCodec}.
   * May be called while stopped or at end of stream : STOPPED*, END_OF_STREAM -> RELEASED
   * May be called while in the error state : ERROR->RELEASED
   *
   * @throws IllegalStateException if the instance is in any other state
   */
  public void release() {
    Log.debug(TAG, "release()");

    ThreadUtils.throwIfNotOnBackendThread();

    switch (state) {

      // stopped or finished
      case STOPPED:
      case STOPPED_INPUT_FORMAT_CHANGED:
      case STOPPED_INPUT_END_OF_STREAM:
      case END_OF_STREAM:
        state = State.RELEASED;
        codec.stop();
        codec.release();
        break;

      // error
      case ERROR:
        state = State.RELEASED;
        codec.release();
        break;

      default:
        throwInvalidState();
    }
  }

  /**
   * Starts or resumes a session: feeding input and obtaining decoded output from the backing codec.
   *
   * May be called from the STOPPED state : STOPPED -> STARTED
   * May be called after a previous session-ending signal: STOPPED_INPUT_FORMAT_CHANGED -> STARTED_INPUT_FORMAT_CHANGED
   * May be called after a previous session-ending signal: STOPPED_INPUT_END_OF_STREAM -> STARTED_INPUT_END_OF_STREAM
   * May be called after using {@link #stop()} to resume a previous session: e.g. STARTED -> STOPPED -> STARTED
   *
   * @throws IllegalStateException if the session is in any other state
   */
  public void start() {
    Log.debug(TAG, "start()");

    ThreadUtils.throwIfNotOnBackendThread();

    switch (state) {
      case STOPPED:
        state = State.STARTED;
        scheduleFeedInput(0);
        break;

      case STOPPED_INPUT_FORMAT_CHANGED:
        state = State.STARTED_INPUT_FORMAT_CHANGED;
        // Input has already ended, so only output draining and the end-of-stream check are
        // resumed.
        scheduleEndOfStreamCheck();
        scheduleDrainOutput(0);
        break;

      case STOPPED_INPUT_END_OF_STREAM:
        state = State.STARTED_INPUT_END_OF_STREAM;
        scheduleEndOfStreamCheck();
        scheduleDrainOutput(0);
        break;

      default:
        throwInvalidState();
    }
  }

  /**
   * Stops the internal processing: the session can be resumed later by {@link #start()}.
   *
   * May be called from the STARTED state: STARTED -> STOPPED
   * May be called from a "started and end-of-input" state: STARTED_INPUT_*  -> STOPPED_INPUT_*
   *
   * @throws IllegalStateException if neither of the above state requirements is satisfied
   */
  public void stop() {
    Log.debug(TAG, "stop()");

    ThreadUtils.throwIfNotOnBackendThread();

    switch (state) {
      case STARTED:
        state = State.STOPPED;
        // Drops every pending message, including delayed render releases.
        handler.removeCallbacksAndMessages(null);
        break;

      case STARTED_INPUT_END_OF_STREAM:
        state = State.STOPPED_INPUT_END_OF_STREAM;
        handler.removeCallbacksAndMessages(null);
        break;

      case STARTED_INPUT_FORMAT_CHANGED:
        state = State.STOPPED_INPUT_FORMAT_CHANGED;
        handler.removeCallbacksAndMessages(null);
        break;

      default:
        throwInvalidState();
    }
    // Output buffers whose delayed render release was dropped go back to the codec unrendered.
    for (int bufferIndex : pendingRenderIndices) {
      codec.releaseOutputBuffer(bufferIndex, false);
    }
    pendingRenderIndices.clear();
  }

  private enum State {

    //Stopped
    STOPPED,
    STOPPED_INPUT_FORMAT_CHANGED,
    STOPPED_INPUT_END_OF_STREAM,

    //Started
    STARTED,
    STARTED_INPUT_FORMAT_CHANGED,
    STARTED_INPUT_END_OF_STREAM,

    //Stream end
    END_OF_STREAM,

    //Error and release
    RELEASED,
    ERROR

  }

  /**
   * FEATURE_AdaptivePlayback is queried only on API 19 and above. Below that, the result is false.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private boolean isAdaptivePlaybackSupported() {

    boolean result = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      final String mimeType = format.getString(MediaFormat.KEY_MIME);
      final MediaCodecInfo.CodecCapabilities capabilities = codec
          .getCodecInfo()
          .getCapabilitiesForType(mimeType);

      Log.verbose(TAG, "isAdaptivePlaybackSupported(): checking adaptive-playback for " + mimeType);
      result = capabilities.isFeatureSupported(
          MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
    }

    Log.debug(TAG, "isAdaptivePlaybackSupported(): adaptivePlayback=" + result);
    return result;
  }

  private boolean isVsyncSchedulingSupported() {

    // Timed release through releaseOutputBuffer(int, long) needs API 21.
    final boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    Log.debug(TAG, "isVsyncSchedulingSupported(): " + result);
    return result;
  }

  private ByteBuffer[] getInputBuffers() {
    return codec.getInputBuffers();
  }

  private ByteBuffer[] getOutputBuffers() {
    return codec.getOutputBuffers();
  }

  private void feedInput() {
    // Input is fed only in STARTED. After an input end or format-change marker, only drain and the
    // end-of-stream check run.
    if (state != State.STARTED)
      throwInvalidState();

    while (true) {
      if (inputBufferIndex == -1) {
        try {
          // A timeout of 0 makes this non-blocking, and -1 means no buffer is free yet.
          inputBufferIndex = codec.dequeueInputBuffer(0);
        } catch (Exception e) {
          onError(e);
          return;
        }

        // no input buffer is available
        if (inputBufferIndex == -1) {
          // Draining output lets the codec free input buffers. When drainOutput() empties its
          // queue in STARTED, it reschedules feeding.
          scheduleDrainOutput(0);
          return;
        }
      }

      final Sample sample = track.readSample();
      if (sample == null) {
        // no sample is available, have to wait a bit
        scheduleDrainOutput(0);
        return;
      }

      // input format change marker
      if (sample.getFlags() == 4) {
        sample.release();

        // No reconfiguration is needed, so the marker is skipped and the same held input buffer
        // takes the next sample.
        if (needsReconfigure(track.getFormat())) {
          Log.info(TAG, "Detected input format change, mime type: " + format.getString(MediaFormat.KEY_MIME));

          // An empty end-of-stream input flushes the codec. When its output ends,
          // onOutputEndOfStream() reports the new format instead of end of stream, and the state
          // becomes END_OF_STREAM, from which only release() is accepted.
          state = State.STARTED_INPUT_FORMAT_CHANGED;

          // Fallback in case the codec never emits an output buffer flagged end of stream. The
          // check re-arms every 250 ms while output is still queued.
          scheduleEndOfStreamCheck();

          codec.queueInputBuffer(inputBufferIndex, 0, 0, 0,
              MediaCodec.BUFFER_FLAG_END_OF_STREAM);

          inputBufferIndex = -1;

          scheduleDrainOutput(0);
          return;
        } else {
          continue;
        }
      } else if (sample.getFlags() == 5) {
        // input end of stream marker
        sample.release();

        Log.info(TAG, "Detected input end of stream, mime type: " + format.getString(MediaFormat.KEY_MIME));

        state = State.STARTED_INPUT_END_OF_STREAM;

        scheduleEndOfStreamCheck();

        codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        inputBufferIndex = -1;

        scheduleDrainOutput(0);
        return;
      } else {

        // Fetched once and cached for the decoder's lifetime.
        if (inputBuffers == null)
          inputBuffers = getInputBuffers();
        final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

        if (inputBuffer.capacity() < sample.getSampleSize()) {
          // Setting the state to ERROR leaves release() as the only accepted call. From ERROR,
          // release() does not stop the codec again.
          state = State.ERROR;

          codec.stop();

          // release() to be called by client in ERROR
          client.onError(new RuntimeException("Sample " + sample + " is too large to fit the codec's buffer " + inputBuffer));

          sample.release();
          return;
        }

        inputBuffer.clear();
        sample.readInto(inputBuffer);

        final MediaCodec.CryptoInfo cryptoInfo = sample.getCryptoInfo();

        try {
          if (cryptoInfo != null) {
            codec.queueSecureInputBuffer(inputBufferIndex, 0, cryptoInfo, sample.getTimestampUs(), 0);
          } else {
            codec.queueInputBuffer(inputBufferIndex, 0, sample.getSampleSize(), sample.getTimestampUs(), 0);
          }
          // The index is cleared only once the codec has accepted the buffer.
          inputBufferIndex = -1;
        } catch (Exception e) {
          onError(e);
          return;
        } finally {
          // The sample is released on every path, including failure.
          sample.release();
        }
      }
    }
  }

  private void drainOutput() {
    switch (state) {
      case STARTED:
      case STARTED_INPUT_END_OF_STREAM:
      case STARTED_INPUT_FORMAT_CHANGED:
        break;
      default:
        throwInvalidState();
        break;
    }

    boolean empty = true;

    // Dequeues until the codec reports INFO_TRY_AGAIN_LATER, collecting every ready output buffer
    // into the presentation-ordered queue first.
    while (empty) {
      final DataBuffer buffer = obtainBuffer();

      try {
        buffer.index = codec.dequeueOutputBuffer(buffer.info, 0);
        // The counter advances on every dequeue attempt, including info codes, so it stays
        // strictly increasing for tie-breaking.
        buffer.seqNumber = seqCounter++;
      } catch (Exception e) {
        onError(e);
        return;
      }

      switch (buffer.index) {
        case MediaCodec.INFO_TRY_AGAIN_LATER:
          empty = false;
          recycleBuffer(buffer);
          break;

        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
          // Forces getOutputBuffers() to be fetched again before the next index is used.
          outputBuffers = null;
          recycleBuffer(buffer);
          break;

        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
          recycleBuffer(buffer);
          client.onOutputFormatChanged(codec.getOutputFormat());
          // onOutputFormatChanged() may have moved this decoder out of a started state, so
          // draining stops rather than touching the codec further.
          switch (state) {
            case STARTED:
            case STARTED_INPUT_END_OF_STREAM:
            case STARTED_INPUT_FORMAT_CHANGED:
              break;
            default:
              return;
          }
          break;

        default:
          outputQueue.offer(buffer);
      }
    }

    while (true) {
      DataBuffer buffer = null;
      // drop buffers that share their presentation time with the next one
      while (true) {
        buffer = outputQueue.poll();

        // Of several queued buffers sharing one presentation time, only the last one dequeued is
        // kept and the earlier ones go back to the codec unrendered. A buffer flagged end of
        // stream is never dropped here. On an empty queue poll() yields null and peek() is null,
        // so the loop exits with buffer null.
        if (outputQueue.peek() != null
            && (outputQueue.peek().info.presentationTimeUs == buffer.info.presentationTimeUs)
            && ((buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)) {

          Log.warn(TAG, "Dropping output buffer: " + buffer);
          codec.releaseOutputBuffer(buffer.index, false);
          recycleBuffer(buffer);
        } else {
          break;
        }
      }

      // Queue drained. While input is still open, go back to feeding it. Once input has ended,
      // only draining remains.
      if (buffer == null) {
        switch (state) {
          case STARTED:
            scheduleFeedInput(10);
            break;
          case STARTED_INPUT_END_OF_STREAM:
          case STARTED_INPUT_FORMAT_CHANGED:
            scheduleDrainOutput(10);
            break;
          default:
            throwInvalidState();
        }
        return;
      }

      if (outputBuffers == null)
        outputBuffers = getOutputBuffers();
      buffer.data = outputBuffers[buffer.index];
      if (buffer.data != null) {
        // A reported size of 0 on a non-empty buffer exposes the whole capacity. With offset 0 and
        // capacity 4096, the limit becomes 4096.
        if (buffer.info.size == 0 && buffer.data.capacity() > 0)
          buffer.info.size = buffer.data.capacity();
        buffer.data.clear();
        buffer.data.position(buffer.info.offset);
        buffer.data.limit(buffer.info.offset + buffer.info.size);
      }

      final boolean endOfStream = (buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
      if (endOfStream) {
        Log.info(TAG, "Detected output end of stream, mime type: " + format.getString(MediaFormat.KEY_MIME));
        codec.releaseOutputBuffer(buffer.index, false);
        recycleBuffer(buffer);
        onOutputEndOfStream();
        return;
      } else {
        final long renderTimeNs = client.onOutputBuffer(buffer);

        // discard
        if (renderTimeNs == -1) {
          // The client callback may have stopped this decoder. In that case the buffer is still
          // handed back, but draining ends.
          boolean returnAfterRelease;
          switch (state) {
            case STOPPED:
            case STOPPED_INPUT_FORMAT_CHANGED:
            case STOPPED_INPUT_END_OF_STREAM:
              returnAfterRelease = true;
              break;
            case STARTED:
            case STARTED_INPUT_END_OF_STREAM:
            case STARTED_INPUT_FORMAT_CHANGED:
              returnAfterRelease = false;
              break;
            default:
              returnAfterRelease = false;
              throwInvalidState();
          }

          codec.releaseOutputBuffer(buffer.index, false);
          recycleBuffer(buffer);

          if (returnAfterRelease) {
            return;
          }
        } else if (renderTimeNs == -2) {
          // try again later
          outputQueue.offer(buffer);
          switch (state) {
            case STOPPED:
            case STOPPED_INPUT_FORMAT_CHANGED:
            case STOPPED_INPUT_END_OF_STREAM:
              return;
            case STARTED:
              scheduleFeedInput(10);
              return;
            case STARTED_INPUT_END_OF_STREAM:
            case STARTED_INPUT_FORMAT_CHANGED:
              scheduleDrainOutput(10);
              return;
            default:
              throwInvalidState();
              return;
          }
        } else if (renderTimeNs == -3) {
          // render ASAP
          boolean returnAfterRelease;
          switch (state) {
            case STOPPED:
            case STOPPED_INPUT_FORMAT_CHANGED:
            case STOPPED_INPUT_END_OF_STREAM:
              returnAfterRelease = true;
              break;
            case STARTED:
            case STARTED_INPUT_END_OF_STREAM:
            case STARTED_INPUT_FORMAT_CHANGED:
              returnAfterRelease = false;
              break;
            default:
              returnAfterRelease = false;
              throwInvalidState();
              break;
          }
          codec.releaseOutputBuffer(buffer.index, true);
          recycleBuffer(buffer);

          if (returnAfterRelease) {
            return;
          }
        } else {

          switch (state) {
            case STARTED:
            case STARTED_INPUT_END_OF_STREAM:
            case STARTED_INPUT_FORMAT_CHANGED:
              break;
            default:
              throwInvalidState();
              break;
          }

          // The container is recycled right away. A delayed render message carries only the codec
          // index by value, so reusing the container does not affect it.
          renderOutput(buffer, renderTimeNs);
          // Note:
          // The buffer might very well have been released here. So avoid touching or passing it around.

          recycleBuffer(buffer);
        }
      }
    }
  }

  private void onError(Exception e) {
    switch (state) {
      case STARTED:
      case STARTED_INPUT_END_OF_STREAM:
      case STARTED_INPUT_FORMAT_CHANGED:
        // The missing break falls through to default, which does nothing. No pending message,
        // such as a delayed render release, may run in ERROR.
        handler.removeCallbacksAndMessages(null);
      default:
        break;
    }

    state = State.ERROR;
    client.onError(e);
  }

  private void onOutputEndOfStream() {
    switch (state) {
      case STARTED_INPUT_END_OF_STREAM:
        state = State.END_OF_STREAM;
        client.onEndOfStream();
        break;
      case STARTED_INPUT_FORMAT_CHANGED:
        state = State.END_OF_STREAM;
        // notify the client that a format change has been detected
        client.onInputFormatChanged(track.getFormat());
        break;
      default:
        throwInvalidState();
    }
    // No feed, drain or check messages run after the output has ended.
    handler.removeCallbacksAndMessages(null);
  }

  private void scheduleFeedInput(long delayMs) {

    // At most one message of each kind is pending, so repeated scheduling collapses into one.
    if (!handler.hasMessages(MSG_FEED_INPUT)) {
      handler.sendEmptyMessageDelayed(MSG_FEED_INPUT, delayMs);
    }
  }

  private void scheduleDrainOutput(long delayMs) {

    if (!handler.hasMessages(MSG_DRAIN_OUTPUT)) {
      handler.sendEmptyMessageDelayed(MSG_DRAIN_OUTPUT, delayMs);
    }
  }

  private void scheduleEndOfStreamCheck() {

    if (!handler.hasMessages(MSG_OUTPUT_EOS_CHECK)) {
      // checks for a drained output queue after 250 ms
      handler.sendEmptyMessageDelayed(MSG_OUTPUT_EOS_CHECK, 250);
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void renderOutput(DataBuffer buffer, long renderTimeNs) {
    if (vsyncScheduling) {
      // Only reached on API 21 and above, because vsyncScheduling is never true below that.
      codec.releaseOutputBuffer(buffer.index, renderTimeNs);
    } else {
      // release the buffer for rendering once its render time has come
      final long diffTimeMs = (renderTimeNs - System.nanoTime()) / 1_000_000;
      pendingRenderIndices.add(buffer.index);
      handler.sendMessageDelayed(Message.obtain(handler, MSG_DRAIN_OUTPUT_INDEX, buffer.index, 0), diffTimeMs);
    }
  }

  private void releaseOutputBufferIndex(int bufferIndex) {

    switch (state) {
      case STARTED:
      case STARTED_INPUT_END_OF_STREAM:
      case STARTED_INPUT_FORMAT_CHANGED:
        break;
      default:
        throwInvalidState();
        break;
    }

    pendingRenderIndices.remove(bufferIndex);
    codec.releaseOutputBuffer(bufferIndex, true);
  }

  private boolean needsReconfigure(MediaFormat newFormat) {
    final String curMime = format.getString(MediaFormat.KEY_MIME);
    final String newMime = newFormat.getString(MediaFormat.KEY_MIME);
    // MIME types compare case-insensitively, and the current format must carry a MIME type.
    if (!curMime.equalsIgnoreCase(newMime))
      return true;

    // With adaptive playback, any change that keeps the MIME type avoids reconfiguring, for audio
    // as well as video.
    if (adaptivePlayback)
      return false;

    if (CodecUtils.isVideoFormat(format)) {
      final int w0 = format.getInteger(MediaFormat.KEY_WIDTH);
      final int h0 = format.getInteger(MediaFormat.KEY_HEIGHT);
      final int w1 = newFormat.getInteger(MediaFormat.KEY_WIDTH);
      final int h1 = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
      // Without adaptive playback, a video size change needs reconfiguring.
      if (w0 != w1 || h0 != h1)
        return true;
    } else if (CodecUtils.isAudioFormat(format)) {
      final int channels0 = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      final int sampleRate0 = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      final int channels1 = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      final int sampleRate1 = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      // An audio channel-count or sample-rate change needs reconfiguring.
      if (channels0 != channels1 || sampleRate0 != sampleRate1)
        return true;
    }

    return false;
  }

  /**
   * Reuses containers from the free list, allocating only when it is empty.
   */
  private DataBuffer obtainBuffer() {
    final DataBuffer buffer = freeBuffers.poll();
    return (buffer == null) ? new DataBuffer() : buffer;
  }

  private void recycleBuffer(DataBuffer buffer) {
    freeBuffers.offer(buffer);
  }

  private void throwInvalidState() {
    throw new IllegalStateException("current state=" + state);
  }

  /**
   * Bound to the Looper of the thread that constructs it, which is the backend thread, so every
   * step runs there.
   */
  private static final class DecoderHandler extends Handler {

    private final SampleDecoder sampleDecoder;

    public DecoderHandler(SampleDecoder decoder) {
      sampleDecoder = decoder;
    }

    @Override
    public void handleMessage(Message message) {

      switch (message.what) {

        case MSG_FEED_INPUT:
          sampleDecoder.feedInput();
          break;

        case MSG_DRAIN_OUTPUT:
          sampleDecoder.drainOutput();
          break;

        case MSG_OUTPUT_EOS_CHECK:
          // An empty output queue when the timer fires is treated as the output end of stream.
          if (sampleDecoder.outputQueue.isEmpty()) {
            Log.info(TAG, "Output end of stream timeout, mime type: " + sampleDecoder.format.getString(MediaFormat.KEY_MIME));
            sampleDecoder.onOutputEndOfStream();
          } else {
            sampleDecoder.scheduleEndOfStreamCheck();
          }
          break;

        case MSG_DRAIN_OUTPUT_INDEX:
          // arg1 holds the codec output index posted by renderOutput().
          sampleDecoder.releaseOutputBufferIndex(message.arg1);
          break;

        default:
      }
    }
  }

  private static final int MSG_FEED_INPUT = 1;

  private static final int MSG_DRAIN_OUTPUT = 2;

  private static final int MSG_OUTPUT_EOS_CHECK = 3;

  private static final int MSG_DRAIN_OUTPUT_INDEX = 4;

  private static final Comparator<DataBuffer> presentationOrder = new Comparator<DataBuffer>() {
    @Override
    public int compare(DataBuffer b0, DataBuffer b1) {

      if (b0.info.presentationTimeUs == b1.info.presentationTimeUs) {
        // Equal timestamps fall back to dequeue order (seqNumber), so buffers with the same
        // presentation time come out in the order the codec produced them.
        return b0 == b1 ? 0 : (int) (b0.seqNumber - b1.seqNumber);
      } else {
        return (int) (b0.info.presentationTimeUs - b1.info.presentationTimeUs);
      }
    }
  };

  private int inputBufferIndex;
  private ByteBuffer[] inputBuffers;
  private ByteBuffer[] outputBuffers;

  private long seqCounter;

  private final Queue<DataBuffer> outputQueue;
  /**
   * Free buffers in order to avoid excessive allocations.
   */
  private final Queue<DataBuffer> freeBuffers;

  private final Client client;
  private final MediaCodec codec;
  private final Track track;
  private final MediaFormat format;
  private boolean vsyncScheduling;
  private boolean adaptivePlayback;
  private State state;
  private final DecoderHandler handler;
  /** Codec output indices with a delayed render release pending. */
  private final Set<Integer> pendingRenderIndices = new HashSet<>();

  /**
   * Functionality to be deployed by/required from clients using a {@link SampleDecoder}.
   */
  public interface Client {

    /**
     * The client may now read data from the buffer.
     *
     * @param buffer the buffer carrying the data handed over from the codec
     * @return one of the following:<br>
     * - a System.nanoTime()-based value;
     * the codec will be instructed to {@link MediaCodec#releaseOutputBuffer(int, long) render}
     * the buffer's contents at that specific time<br>
     * - {@code -1}, if you want the buffer discarded
     * - {@code -2}, to have the same buffer delivered later again via this method
     * - {@code -3}, to have the codec render the buffer ASAP
     */
    long onOutputBuffer(DataBuffer buffer);

    void onEndOfStream();

    void onError(Exception exception);

    /**
     * This notification will be passed through when the {@link SampleDecoder}'s backing
     * {@link com.opera.sdk.uva.media.Track} detects a content-type change in the stream (e.g. a
     * resolution change in a video stream).
     *
     * @param format the format of the track's data following the change
     */
    void onInputFormatChanged(MediaFormat format);

    /**
     * Called on detection of output-format change, passing through the new {@code format}.
     *
     * @param format the new output format delivered by the decoder/codec
     */
    void onOutputFormatChanged(MediaFormat format);
  }

  public static final class DataBuffer {

    public final MediaCodec.BufferInfo info;
    public ByteBuffer data;

    /**
     * The codec's index of the output buffer held by this container, as returned by
     * {@link MediaCodec#dequeueOutputBuffer(MediaCodec.BufferInfo, long)}.
     */
    private int index;

    private long seqNumber;

    public DataBuffer() {
      info = new MediaCodec.BufferInfo();
    }

    @Override
    public String toString() {

      return "{"
          + "info.presentationTimeUs: " + info.presentationTimeUs
          + ", info.flags: " + info.flags
          + ", info.offset: " + info.offset
          + ", info.size: " + info.size
          + ", data: {" + data + "}"
          + ", index: " + index
          + ", seqNumber: " + seqNumber
          + "}";
    }
  }
}
