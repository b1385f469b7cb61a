/*
 * Buffers samples for one track in a FIFO queue that enqueueSample fills and getSample drains,
 * calling a listener when the queue runs low. getSample, enqueueSample, discardSamples and
 * needsMoreData require the backend thread and an unreleased track; release requires only the
 * backend thread. An end-of-stream sample sets a flag that stops refill requests and makes
 * needsMoreData false until discardSamples clears it. needsMoreData lets a feeder fill up to 32
 * queued samples, while getSample only asks for more below 16.
 */
package com.opera.sony.uva.media;

import android.media.MediaFormat;

import com.opera.sony.uva.util.ThreadUtils;

import java.util.ArrayDeque;
import java.util.Queue;

class MediaExtractorTrack implements Track {
    /**
     * The gap between MIN and MAX gives hysteresis: refills are requested below 16 but allowed up
     * to 32.
     */
    private static final int QUEUE_THRESHOLD_MIN = 16;
    private static final int QUEUE_THRESHOLD_MAX = 32;

    private final String mId;
    private final long mSourceId;
    private final MediaFormat mMediaFormat;
    private final MediaExtractorTrackListener mListener;
    private final Queue<MediaExtractorSample> mSamples;

    private boolean mSelected;
    private boolean mReleased;
    private boolean mEOS;

    public MediaExtractorTrack(String id, long sourceId, MediaFormat mediaFormat, MediaExtractorTrackListener listener) {
        mId = id;
        mSourceId = sourceId;
        mMediaFormat = mediaFormat;
        mListener = listener;
        mSamples = new ArrayDeque<>();
        mSelected = false;
        mReleased = false;
        mEOS = false;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public long getSourceId() {
        return mSourceId;
    }

    @Override
    public MediaFormat getMediaFormat() {
        return mMediaFormat;
    }

    @Override
    public Sample getSample() {
        throwIfReleasedOrNotOnBackendThread();
        if (!mSelected) {
            throw new IllegalStateException("Track not selected");
        }
        // The listener is notified before polling, so an empty queue still returns null this call;
        // e.g. 10 queued triggers onTrackNeedsMoreData and returns the head, leaving 9.
        if (!mEOS) {
            if (mSamples.isEmpty()) {
                mListener.onTrackEmpty(this);
            } else if (mSamples.size() < QUEUE_THRESHOLD_MIN) {
                mListener.onTrackNeedsMoreData(this);
            }
        }
        return mSamples.poll();
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public void release() {
        ThreadUtils.throwIfNotOnBackendThread();
        // Samples are returned to their pool before the flag is set, because discardSamples throws
        // once the track is released.
        discardSamples();
        mReleased = true;
    }

    @Override
    public String toString() {
        return "{id=" + mId + ", sourceId=" + mSourceId + ", mediaFormat=" + mMediaFormat
                + ", selected=" + mSelected + "}";
    }

    public void discardSamples() {
        throwIfReleasedOrNotOnBackendThread();
        MediaExtractorSample sample;
        while ((sample = mSamples.poll()) != null) {
            sample.recycle();
        }
        // Clearing the end-of-stream flag lets needsMoreData and getSample request data again
        // after a flush.
        mEOS = false;
    }

    public void enqueueSample(MediaExtractorSample sample) {
        throwIfReleasedOrNotOnBackendThread();
        switch (sample.getType()) {
        // Only END_OF_STREAM changes state; the marker sample itself is still queued so the
        // consumer receives it.
        case Sample.TYPE_END_OF_STREAM:
            mEOS = true;
            break;
        }
        mSamples.offer(sample);
    }

    public boolean needsMoreData() {
        throwIfReleasedOrNotOnBackendThread();
        // For example, selected with no end of stream: 31 queued gives true, 32 gives false.
        return mSelected && !mEOS && mSamples.size() < QUEUE_THRESHOLD_MAX;
    }

    private void throwIfReleasedOrNotOnBackendThread() {
        ThreadUtils.throwIfNotOnBackendThread();
        if (mReleased) {
            throw new IllegalStateException("Track has been released!");
        }
    }

    public interface MediaExtractorTrackListener {
        void onTrackEmpty(MediaExtractorTrack track);

        void onTrackNeedsMoreData(MediaExtractorTrack track);
    }
}
