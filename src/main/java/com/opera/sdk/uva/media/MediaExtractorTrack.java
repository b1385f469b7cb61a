package com.opera.sdk.uva.media;

import android.media.MediaFormat;

import com.opera.sdk.uva.util.ThreadUtils;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A {@link Track} that buffers {@link MediaExtractorSample}s in a queue.
 */
class MediaExtractorTrack implements Track {

    private final String trackId;

    private final long sourceId;

    private final MediaFormat mediaFormat;

    private final Queue<MediaExtractorSample> sampleQueue;

    private final MediaExtractorTrackListener listener;

    private boolean selected;

    private boolean released;

    /**
     * @param id          a String identifier for this Track.
     * @param sourceId    identifier of the source this Track belongs to.
     * @param mediaFormat Format of this Track.
     * @param listener    Listener for sample queue events.
     */
    public MediaExtractorTrack(String id, long sourceId, MediaFormat mediaFormat,
                               MediaExtractorTrackListener listener) {
        this.trackId = id;
        this.sourceId = sourceId;
        this.mediaFormat = mediaFormat;
        this.listener = listener;

        this.sampleQueue = new ArrayDeque<MediaExtractorSample>();
        this.selected = false;
        this.released = false;
        this.endOfStream = false;
    }

    @Override
    public String getName() {
        return trackId;
    }

    @Override
    public long getSourceId() {
        return sourceId;
    }

    @Override
    public MediaFormat getFormat() {
        return mediaFormat;
    }

    @Override
    public DownloadableFontInfo[] getFontInfos() {
        return null;
    }

    @Override
    public Sample readSample() {
        checkNotReleased();
        if (!selected) {
            throw new IllegalStateException("Track not selected");
        }
        // Refill requests stop once an end-of-stream sample is queued, because no more samples
        // will follow. The size check runs before poll, so it sees the queue before this read
        // removes one. With the threshold at 16, a queue of 16 raises nothing and a queue of 15
        // raises onSampleQueueLow.
        if (!endOfStream) {
            if (sampleQueue.isEmpty()) {
                listener.onSampleQueueEmpty(this);
            } else if (sampleQueue.size() < SAMPLE_REFILL_THRESHOLD) {
                listener.onSampleQueueLow(this);
            }
        }
        // Returns null when the queue is empty, including right after onSampleQueueEmpty fires.
        return sampleQueue.poll();
    }

    @Override
    public boolean hasMoreSamples() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void release() {
        ThreadUtils.throwIfNotOnBackendThread();
        // clearSamples checks the released flag first, so releasing a track twice throws.
        clearSamples();
        released = true;
    }

    @Override
    public String toString() {
        return "{id="
                + trackId
                + ", sourceId="
                + sourceId
                + ", mediaFormat="
                + mediaFormat
                + ", selected="
                + selected
                + "}";
    }

    /**
     * Clears all buffered Samples. The Track must not be released when calling this method.
     */
    public void clearSamples() {
        checkNotReleased();
        MediaExtractorSample sample;
        while ((sample = sampleQueue.poll()) != null) {
            sample.release();
        }
        // The end-of-stream sample is discarded with the rest, so the flag must be reset or
        // isReadyForData would stay false forever.
        endOfStream = false;
    }

    /**
     * Enqueues a {@link MediaExtractorSample} to be returned from this Track's readSample method.
     *
     * @param sample The Sample to enqueue.
     */
    public void enqueueSample(MediaExtractorSample sample) {
        checkNotReleased();
        switch (sample.getFlags()) {
            // end of stream sample
            case 5:
                // Flag 5 marks the end of stream, as MseSample.toString labels it. The sample is
                // still queued so the reader receives it, and the flag stays set until
                // clearSamples runs.
                endOfStream = true;
                break;
            default:
        }
        sampleQueue.offer(sample);
    }

    /**
     * Returns true if this Track is ready to receive Samples, i.e. if it's selected and its sample
     * queue is not full and end of stream has not been reached. The Track must not be released when
     * calling this method.
     *
     * @return true if this Track is ready to receive Samples, otherwise false.
     */
    public boolean isReadyForData() {
        checkNotReleased();
        // enqueueSample does not check the capacity itself, so producers must ask here before
        // offering a sample.
        return selected && !endOfStream && sampleQueue.size() < SAMPLE_QUEUE_CAPACITY;
    }

    /**
     * The queue and flags have no locking, so every access must stay on the backend thread.
     */
    private void checkNotReleased() {
        ThreadUtils.throwIfNotOnBackendThread();
        if (released) {
            throw new IllegalStateException("Track has been released!");
        }
    }

    private static final int SAMPLE_QUEUE_CAPACITY = 32;

    /**
     * 32 / 2 = 16 samples.
     */
    private static final int SAMPLE_REFILL_THRESHOLD = SAMPLE_QUEUE_CAPACITY / 2;

    private boolean endOfStream;

    /**
     * Listener for {@link MediaExtractorTrack} events.
     */
    public interface MediaExtractorTrackListener {
        void onSampleQueueEmpty(MediaExtractorTrack track);

        void onSampleQueueLow(MediaExtractorTrack track);
    }
}
