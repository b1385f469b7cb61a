/*
 * Presents a native track to Java, with its id, mime type and MediaFormat each fetched lazily from
 * native code and cached. getMediaFormat builds the format from the first data sample peeked from
 * native code, using the video size or the audio rate and channel count plus codec-specific data.
 * getSample polls native samples and wraps them in pooled MseSample objects. A format-change
 * sample drops the cached mime type and format, so the next getMediaFormat rebuilds them. release
 * only clears the Java-side pointer and caches.
 */
package com.opera.sony.uva.media;

import android.media.MediaFormat;

import com.opera.sony.uva.util.CodecUtils;
import com.opera.sony.uva.util.Log;

import java.nio.ByteBuffer;

class MseTrack implements Track {
    private static final String TAG = "media_MseTrack";

    /**
     * Scales width times height into a max input size, e.g. 1280x720 gives 921600 * 0.65, roughly
     * 599040 bytes.
     */
    private static final float MAX_INPUT_SIZE_FACTOR = 0.65f;

    /**
     * Boxed so that null means the id has not been fetched yet.
     */
    private Long mId;
    private String mMimeType;
    private long mNativePtr;
    private MediaFormat mMediaFormat;
    private boolean mSelected;

    public MseTrack(long nativePtr) {
        mNativePtr = nativePtr;
        mSelected = false;
    }

    @Override
    public String getId() {
        return Long.toString(getSourceId());
    }

    @Override
    public long getSourceId() {
        if (mId == null) {
            mId = nativeGetId(mNativePtr);
        }
        return mId;
    }

    @Override
    public MediaFormat getMediaFormat() {
        Log.v(TAG, "getMediaFormat()");
        if (mMediaFormat == null) {
            // A zero pointer means no data sample is available yet, so the format stays null and
            // the next call tries again.
            long nativeSamplePtr = nativePeekFirstDataSample(mNativePtr);
            if (nativeSamplePtr != 0) {
                MseSample sample = new MseSample(nativeSamplePtr);
                mMediaFormat = createMediaFormat(getMimeType(), sample);
            }
        }
        Log.v(TAG, "getMediaFormat(), returning " + mMediaFormat);
        return mMediaFormat;
    }

    private String getMimeType() {
        if (mMimeType == null) {
            mMimeType = nativeGetMimeType(mNativePtr);
            // The native mime type is converted to Android's naming before caching.
            mMimeType = CodecUtils.mimeTypeToAndroidMimeType(mMimeType);
        }
        Log.v(TAG, "getMimeType(), returning " + mMimeType);
        return mMimeType;
    }

    @Override
    public Sample getSample() {
        if (!mSelected) {
            throw new IllegalStateException("Track not selected");
        }
        MseSample sample = null;
        // Zero means no sample is ready, and the method then returns null.
        long nativeSamplePtr = nativePollSample(mNativePtr);
        if (nativeSamplePtr != 0) {
            sample = MseSample.obtain(nativeSamplePtr);
        }
        // A format change invalidates both caches so getMediaFormat rebuilds from the next data
        // sample.
        if (sample != null && sample.getType() == Sample.TYPE_FORMAT_CHANGE) {
            mMimeType = null;
            mMediaFormat = null;
        }
        return sample;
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
        // mId stays cached; only the pointer, mime type and format are cleared.
        mNativePtr = 0;
        mMimeType = null;
        mMediaFormat = null;
    }

    @Override
    public String toString() {
        return "{id=" + getId() + ", sourceId=" + getSourceId() + ", mediaFormat=" + getMediaFormat()
                + ", selected=" + mSelected + "}";
    }

    private static MediaFormat createMediaFormat(String mimeType, MseSample sample) {
        Log.v(TAG, "createMediaFormat(), mimeType=" + mimeType + ", sample=" + sample);
        MediaFormat mediaFormat;
        if (sample.getType() == Sample.TYPE_VIDEO) {
            int width = sample.getVideoWidth();
            int height = sample.getVideoHeight();
            mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);

            int maxInputSize = (int) (width * height * MAX_INPUT_SIZE_FACTOR);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        } else if (sample.getType() == Sample.TYPE_AUDIO) {
            int sampleRate = sample.getAudioSampleRate();
            int channelsCount = sample.getAudioChannelsCount();
            mediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, channelsCount);

            // Flag AAC data that starts with an ADTS sync word
            if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                final ByteBuffer buffer = sample.getDataBuffer();
                // Needs at least 7 bytes and the top 12 bits of the first two bytes set; e.g.
                // 0xFFF1 & 0xFFF0 equals 0xFFF0. getShort(0) is absolute and leaves the position
                // unchanged.
                if (buffer.capacity() >= 7 && (buffer.getShort(0) & 0xFFF0) == 0xFFF0) {
                    mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                }
            }
        } else {
            // Samples that are neither video nor audio give no format, so getMediaFormat keeps
            // returning null for them.
            return null;
        }
        ByteBuffer csd0 = sample.getCsd0();
        if (csd0 != null) {
            // csd-0 and csd-1 are MediaFormat's codec-specific data keys, set only when native
            // code provides them.
            mediaFormat.setByteBuffer("csd-0", csd0);
        }
        ByteBuffer csd1 = sample.getCsd1();
        if (csd1 != null) {
            mediaFormat.setByteBuffer("csd-1", csd1);
        }
        return mediaFormat;
    }

    public void resetMediaFormat() {
        mMediaFormat = null;
    }

    private native long nativeGetId(long nativePtr);

    private native String nativeGetMimeType(long nativePtr);

    private native long nativePeekFirstDataSample(long nativePtr);

    private native long nativePollSample(long nativePtr);
}
