/*
 * Supplies an endless stream of silent raw PCM audio at a fixed 44.1 kHz stereo format. While
 * selected, each getSample call moves a single reused zero-filled sample 30 ms forward and returns
 * it; seekTo sets the time it counts from. The identity getters throw
 * UnsupportedOperationException.
 */
package com.opera.sony.uva.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/* package */ class SilenceTrack implements Track {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_RAW;
    private static final int NUMBER_OF_CHANNELS = 2;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLE_LENGTH_MS = 30;

    private final MediaFormat mMediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, NUMBER_OF_CHANNELS);
    /**
     * A single instance is returned on every call, and its recycle() does nothing.
     */
    private final SilenceSample mSample = new SilenceSample();

    private boolean mSelected;

    public SilenceTrack() {
        mSelected = false;
    }

    @Override
    public String getId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getSourceId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MediaFormat getMediaFormat() {
        return mMediaFormat;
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
    public Sample getSample() {
        // While unselected, null is returned, which SampleDecoder treats as no sample ready yet.
        if (!mSelected) {
            return null;
        }
        // The time advances before the return, so after seekTo(1.0) the first sample is at
        // 1,030,000 us and the next at 1,060,000 us.
        mSample.setPresentationTimeUs(mSample.getPresentationTime() + SAMPLE_LENGTH_MS * 1000L);
        return mSample;
    }

    @Override
    public void release() {}

    public void seekTo(double timeSec) {
        // Seconds become truncated microseconds, e.g. 2.5 becomes 2,500,000.
        mSample.setPresentationTimeUs((long) (timeSec * 1e6));
    }

    private static final class SilenceSample implements Sample {
        private final byte[] mData;
        private long mPresentationTimeUs = 0;

        /**
         * 44100 * 30 / 1000 = 1323 frames, times 2 channels times 2 bytes = 5292 bytes, which Java
         * fills with zeros.
         */
        public SilenceSample() {
            // One sample worth of zeroed PCM frames.
            mData = new byte[SAMPLE_RATE * SAMPLE_LENGTH_MS / 1000 * NUMBER_OF_CHANNELS * BYTES_PER_SAMPLE];
        }

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void getData(ByteBuffer buffer) {
            // Advances the buffer's position by 5292 bytes; SampleDecoder checks the capacity
            // before calling this.
            buffer.put(mData);
        }

        @Override
        public int getDataSize() {
            return mData.length;
        }

        @Override
        public long getPresentationTime() {
            return mPresentationTimeUs;
        }

        @Override
        public MediaCodec.CryptoInfo getCryptoInfo() {
            return null;
        }

        @Override
        public void recycle() {}

        public void setPresentationTimeUs(long pts) {
            mPresentationTimeUs = pts;
        }
    }
}
