package com.opera.sdk.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/** Audio track producing samples of silent raw 16 bit PCM data */
public class SilenceTrack extends SampleTrack {
    // Length of each silence sample
    private static final int SAMPLE_LENGTH_MS = 30;
    private static final String MIME_TYPE = "audio/raw";
    private static final int BYTES_PER_SAMPLE = 2; // 16 bit PCM data

    /**
     * The same sample object is returned on every call. Its presentation time reads the track's
     * current counter.
     */
    private final SilenceSample mSample;
    private final int mSampleRate;
    private final MediaFormat mMediaFormat;
    private final int mChannels;
    private final byte[] mData;
    private long mPresentationTimeUs;

    protected SilenceTrack(int sampleRate, int channels) {
        // There is no data source. Every base method that would use one is overridden below.
        super(null, 0);

        mSampleRate = sampleRate;
        mChannels = channels;

        mMediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channels);

        // For example, 44100 Hz * 2 bytes * 2 channels * 0.03 s = 5292 bytes.
        int dataLength = (int) (sampleRate * BYTES_PER_SAMPLE * channels * (SAMPLE_LENGTH_MS / 1000.0));
        mData = new byte[dataLength]; // Zero filled, i.e. silence
        mPresentationTimeUs = 0;

        mSample = new SilenceSample();
    }

    @Override
    public MediaFormat getMediaFormat() {
        return mMediaFormat;
    }

    @Override
    public String getMimeType() {
        return MIME_TYPE;
    }

    @Override
    public Sample getSample() {
        // length ms in micro seconds
        mPresentationTimeUs += (SAMPLE_LENGTH_MS * 1000);
        // The counter advances before return, and the sample reads one length before it, so the
        // first sample reads 0 us. Samples already handed out change too, so read their time
        // before the next call.
        return mSample;
    }

    public void seekTo(double timeInSeconds) {
        final double ONE_MILLION = 1000 * 1000;
        // For example, 1.5 s becomes 1500000 us.
        mPresentationTimeUs = (long) (timeInSeconds * ONE_MILLION);
    }

    /**
     * Nothing to free. The cached format stays usable.
     */
    @Override
    public void release() {}

    protected class SilenceSample extends Sample {
        protected SilenceSample() {
            // Native pointer 0. The accessors below read the track's fields instead.
            super(0);
        }

        @Override
        public int getType() {
            return TYPE_AUDIO;
        }

        @Override
        public ByteBuffer getDataBuffer() {
            // The array is wrapped, not copied, so writes through this buffer change the shared
            // silence.
            return ByteBuffer.wrap(mData);
        }

        @Override
        public void getData(ByteBuffer output) {
            output.put(mData);
        }

        @Override
        public int getDataSize() {
            return mData.length;
        }

        @Override
        public void getExtraData(ByteBuffer output) { }

        @Override
        public ByteBuffer getExtraDataBuffer() { return null; }

        @Override
        public int getExtraDataSize() { return 0; }

        @Override
        public void recycle() {}

        @Override
        public long getPresentationTime() {
            return mPresentationTimeUs - SAMPLE_LENGTH_MS * 1000;
        }

        @Override
        public long getDuration() {
            return SAMPLE_LENGTH_MS *1000;
        }

        @Override
        public int getVideoWidth() { return 0; }

        @Override
        public int getVideoHeight() { return 0; }

        @Override
        public int getAudioSampleRate() { return mSampleRate; }

        @Override
        public int getAudioChannelsCount() { return mChannels; }

        @Override
        public MediaCodec.CryptoInfo getCryptoInfo() { return null; }
    }
}
