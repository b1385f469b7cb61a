/*
 * Presents one track of a SampleDataSource, picked by an id, as a stream of samples plus an
 * Android MediaFormat that is built on first request. getMimeType and getMediaFormat cache their
 * results, and getMediaFormat peeks ahead without consuming to build the format from the first
 * sample that is not a format change, through createMediaFormat. getSample consumes samples, and a
 * format-change sample clears both caches so the next getters rebuild them from the samples after
 * it. release drops the data source and both caches.
 */
package com.opera.sdk.media;

import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SampleTrack {
    private static final String TAG = "media:SampleTrack";

    /**
     * Fraction of the pixel count that createMediaFormat uses as the maximum input buffer size of
     * a video format.
     */
    private static final float MAX_INPUT_SIZE_FACTOR = 0.5f;

    private SampleDataSource mSampleDataSource;
    private MediaFormat mMediaFormat;
    private String mMimeType;
    /**
     * Passed to every data source call in this class, so one source can serve several tracks.
     */
    private long mId;

    protected SampleTrack(SampleDataSource sampleDataSource, long id) {
        mSampleDataSource = sampleDataSource;
        mId = id;
    }

    /**
     * Peeks samples from index 0 onward without consuming them, and skips format-change samples. If a
     * peek returns 0 first, the format stays null and the next call scans again.
     */
    public MediaFormat getMediaFormat() {
        Log.v(TAG, "getMediaFormat()");
        if (mMediaFormat == null) {
            boolean done = false;
            // The index i only moves forward past format-change samples; a zero pointer ends the
            // scan and leaves the format null.
            for (int i = 0; !done; i++) {
                long nativePointer = mSampleDataSource.peekSample(mId, i);
                if (nativePointer != 0) {
                    // Built with the constructor rather than Sample.obtain, since this sample is
                    // only peeked and stays in the source.
                    Sample sample = new Sample(nativePointer);
                    // FIXME: These kind of sample should not be in the data source
                    if (sample.getType() != Sample.TYPE_FORMAT_CHANGE) {
                        mMediaFormat = createMediaFormat(getMimeType(), sample);
                        done = true;
                    }
                } else {
                    done = true;
                }
            }
        }
        Log.v(TAG, "getMediaFormat(), returning " + mMediaFormat);
        return mMediaFormat;
    }

    public String getMimeType() {
        // Cached only once non-null, so a null from the source is asked for again on the next
        // call; if the codec mapping yields null, the source's own MIME type is kept.
        if (mMimeType == null) {
            mMimeType = mSampleDataSource.getMimeType(mId);
            if (mMimeType != null) {
                String androidCodecType = PlayerCapabilities.mimeTypeToAndroidCodecType(mMimeType);
                if (androidCodecType != null) {
                    mMimeType = androidCodecType;
                }
            }
        }
        Log.v(TAG, "getMimeType(), returning " + mMimeType);
        return mMimeType;
    }

    public Sample getSample() {
        Sample sample = null;
        // pollSample consumes the next sample; a zero pointer means none is available, and null is
        // returned.
        long nativePointer = mSampleDataSource.pollSample(mId);
        if (nativePointer != 0) {
            sample = Sample.obtain(nativePointer);
        }
        // A format-change sample clears both caches, so the next getters rebuild them from the samples
        // that follow.
        if (sample != null && sample.getType() == Sample.TYPE_FORMAT_CHANGE) {
            mMimeType = null;
            mMediaFormat = null;
        }
        return sample;
    }

    public void release() {
        // After release the track has no data source, so it must not be polled or asked to rebuild
        // its caches.
        mSampleDataSource = null;
        mMimeType = null;
        mMediaFormat = null;
    }

    private static MediaFormat createMediaFormat(String mimeType, Sample sample) {
        Log.v(TAG, "createMediaFormat(), mimeType=" + mimeType);
        ByteBuffer dataByteBuffer = sample.getDataBuffer();
        ByteBuffer initializationDataByteBuffer = sample.getExtraDataBuffer();

        MediaFormat mediaFormat;
        if (sample.getType() == Sample.TYPE_VIDEO) {
            final int width = sample.getVideoWidth();
            final int height = sample.getVideoHeight();

            mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);

            // width * height is multiplied as int before the float scaling; for 1920x1080 that
            // gives 0.5 * 2073600 = 1036800 bytes.
            final int maxInputSize = (int) (MAX_INPUT_SIZE_FACTOR * (width * height));
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);

        } else if (sample.getType() == Sample.TYPE_AUDIO) {
            final int sampleRate = sample.getAudioSampleRate();
            final int channelCount = sample.getAudioChannelsCount();
            mediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);

            // Marks ADTS only when the first 12 bits are all set, read big-endian by default:
            // bytes 0xFF 0xF1 give 0xFFF1 & 0xFFF0 = 0xFFF0, a match, while 0xFF 0xE1 fail.
            if (mimeType.equals("audio/mp4a-latm")
                    && dataByteBuffer.capacity() >= 7  // Need 7 bytes for this check (ADTS header is 7 or 9 bytes)
                    && (dataByteBuffer.getShort(0) & 0xFFF0) == 0xFFF0) { // 12 bit syncword
                mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);

                if (initializationDataByteBuffer == null) {
                    // Build the AudioSpecificConfig from the ADTS header fields
                    int profile = ((dataByteBuffer.get(2) & 0xC0) >> 6) + 1;
                    // The sampling index is bits 5-2 of byte 2, and the channel config joins bit 0
                    // of byte 2 with bits 7-6 of byte 3.
                    int sampleRateIndex = (dataByteBuffer.get(2) & 0x3C) >> 2;
                    int channelConfig = ((dataByteBuffer.get(2) & 0x01) << 2) | ((dataByteBuffer.get(3) & 0xC0) >> 6);
                    // Example: byte 2 = 0x50 and byte 3 = 0x80 give profile 2, index 4 and
                    // channels 2, so header = 4096 | 512 | 16 = 0x1210.
                    int header = (profile << 11) | (sampleRateIndex << 7) | (channelConfig << 3);

                    // putShort leaves the position at 2; the rewind below resets it before the
                    // copy.
                    initializationDataByteBuffer = ByteBuffer.allocate(2);
                    initializationDataByteBuffer.putShort((short) header);
                }
            }
        } else {
            // Samples that are neither video nor audio yield no format, so getMediaFormat returns
            // null for them.
            return null;
        }

        if (initializationDataByteBuffer != null) {
            // The config is copied from position 0 into a new buffer, and flip sets that buffer's
            // limit to the bytes copied, so "csd-0" holds the whole config ready to read.
            ByteBuffer byteBuffer = ByteBuffer.allocate(initializationDataByteBuffer.capacity());
            ((Buffer) initializationDataByteBuffer).rewind();
            byteBuffer.put(initializationDataByteBuffer);
            ((Buffer) byteBuffer).flip();
            mediaFormat.setByteBuffer("csd-0", byteBuffer);
        }

        return mediaFormat;
    }

    @Override
    public String toString() {
        return SampleTrack.class.getSimpleName() + " id=" + mId;
    }
}
