/*
 * Java peer of a native MSE track. The id, media format, font infos and mime type are fetched
 * lazily from native and cached. readSample polls native for the next sample pointer and wraps it
 * with MseSample.obtain. When a format-change sample (type 4) is read, the format-related caches
 * are cleared so that the next getters query native again. The static @CalledByNative factories
 * let native code build MediaFormats: video formats get a max input size and codec-specific data,
 * audio formats get an ADTS flag and codec-specific data, and text formats carry only a mime type.
 */
package com.opera.sdk.uva.media;

import android.graphics.Point;
import android.media.MediaFormat;
import android.os.Build;

import com.opera.sdk.uva.util.CodecUtils;
import com.opera.sdk.uva.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

@JNINamespace("uvabackend::media")
class MseTrack implements Track {
    /**
     * Starts unselected; readSample throws until setSelected(true) is called, as MseDataSource
     * does in onPrepared.
     */
    public MseTrack(long nativeMseTrack) {
        this.nativeTrack = nativeMseTrack;
        selected = false;
    }

    @Override
    public String getName() {
        // The name is the source id in decimal, for example "42".
        return Long.toString(getSourceId());
    }

    @Override
    public long getSourceId() {
        // A boxed Long, so null means not fetched yet. The id is fetched once and is never
        // cleared, not even by a format change.
        if (cachedId == null) {
            cachedId = nativeGetId(nativeTrack);
        }
        return cachedId;
    }

    @Override
    public MediaFormat getFormat() {
        Log.v(TAG, "getMediaFormat()");
        if (mediaFormat == null) {
            // A null from native is not cached in effect, because the next call asks native again.
            mediaFormat = nativePeekFirstDataSampleMediaFormat(nativeTrack);
        }
        Log.v(TAG, "getMediaFormat(), returning " + mediaFormat);
        return mediaFormat;
    }

    @Override
    public DownloadableFontInfo[] getFontInfos() {
        if (downloadableFontInfos == null) {
            downloadableFontInfos = nativeGetDownloadableFontInfos(nativeTrack);
        }
        return downloadableFontInfos;
    }

    @Override
    public Sample readSample() {
        // Only selection is checked here; no released state is tracked.
        if (!selected) {
            throw new IllegalStateException("Track not selected");
        }

        long nativeSample = nativePollSample(nativeTrack);
        // A 0 from native means no sample is available now, and null is returned. The caller owns
        // the returned sample and must call release on it to free the native side.
        MseSample sample = nativeSample != 0 ? MseSample.obtain(nativeSample) : null;

        // a format change sample invalidates the cached format data
        if (sample != null && sample.getFlags() == 4) {
            mimeType = null;
            mediaFormat = null;
            downloadableFontInfos = null;
        }
        return sample;
    }

    @Override
    public boolean hasMoreSamples() {
        // True whenever selected, whether or not native has samples queued.
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Each getter here may call native and fill its cache.
        return "{"
                + "id="
                + getName()
                + ", sourceId="
                + getSourceId()
                + ", mediaFormat="
                + getFormat()
                + ", downloadableFontInfos="
                + Arrays.toString(getFontInfos())
                + ", selected="
                + selected
                + "}";
    }

    @CalledByNative
    private static MediaFormat createVideoMediaFormat(String mimeType, int videoWidth,
                                                      int videoHeight, ByteBuffer csd0,
                                                      ByteBuffer csd1, ByteBuffer csd2) {
        Log.v(TAG, "createVideoMediaFormat(), mimeType=" + mimeType);
        // Max input size is derived from the mime type before the codec-specific data is added.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, videoWidth, videoHeight);
        setMaxInputSize(mediaFormat);
        return setCodecSpecificData(csd0, csd1, csd2, mediaFormat);
    }

    @CalledByNative
    private static MediaFormat createAudioMediaFormat(String mimeType, int sampleRate,
                                                      int channelsCount, ByteBuffer data,
                                                      ByteBuffer csd0, ByteBuffer csd1,
                                                      ByteBuffer csd2) {
        Log.v(TAG, "createAudioMediaFormat(), mimeType=" + mimeType);
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(mimeType, sampleRate,
                channelsCount);
        if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            // 7 bytes is the length of an ADTS header. getShort(0) is an absolute big-endian read
            // that leaves the position unchanged. For example, bytes 0xFF 0xF1 give 0xFFF1, and
            // 0xFFF1 & 0xFFF0 equals 0xFFF0, so the stream is flagged as ADTS.
            if (data.capacity() >= 7) {
                short firstTwoBytes = data.getShort(0);
                // ADTS streams start with a 12-bit sync word of all ones
                if ((firstTwoBytes & 0xfff0) == 0xfff0) {
                    mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                }
            }
        }
        return setCodecSpecificData(csd0, csd1, csd2, mediaFormat);
    }

    @CalledByNative
    private static MediaFormat createTextMediaFormat(String mimeType) {
        Log.v(TAG, "createTextMediaFormat(), mimeType=" + mimeType);
        MediaFormat mediaFormat;
        // createSubtitleFormat exists from KitKat on; earlier builds get a bare format holding
        // only the mime key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mediaFormat = MediaFormat.createSubtitleFormat(mimeType, null);
        } else {
            mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, mimeType);
        }
        return mediaFormat;
    }

    private static void setMaxInputSize(MediaFormat format) {
        // Worked example for AVC at 1920x1080: 120x68 macroblocks of 16x16 give 2,088,960 pixels,
        // and 2,088,960 * 3 / (2 * 2) = 1,566,720 bytes. HEVC at the same size gives 2,073,600 * 3
        // / 8 = 777,600.
        Point maxVideoSize = PlayerCapabilities.getMaxVideoSize(format);
        int maxPixels, minCompressionRatio;
        switch (format.getString(MediaFormat.KEY_MIME)) {
            case MediaFormat.MIMETYPE_VIDEO_H263:
            case MediaFormat.MIMETYPE_VIDEO_MPEG4:
            case MediaFormat.MIMETYPE_VIDEO_VP8:
                maxPixels = maxVideoSize.x * maxVideoSize.y;
                minCompressionRatio = 2;
                break;
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
            case MediaFormat.MIMETYPE_VIDEO_VP9:
                maxPixels = maxVideoSize.x * maxVideoSize.y;
                minCompressionRatio = 4;
                break;
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                int widthInBlocks = (maxVideoSize.x + 15) / 16;
                int heightInBlocks = (maxVideoSize.y + 15) / 16;
                maxPixels = widthInBlocks * heightInBlocks * 16 * 16;
                minCompressionRatio = 2;
                break;
            default:
                // Any other mime type leaves the format without KEY_MAX_INPUT_SIZE.
                return;
        }
        // The factor 3/2 is the byte count per pixel of a 4:2:0 frame, divided by the minimum
        // compression ratio.
        int maxInputSize = (maxPixels * 3) / (2 * minCompressionRatio);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
    }

    private static MediaFormat setCodecSpecificData(ByteBuffer csd0, ByteBuffer csd1,
                                                    ByteBuffer csd2, MediaFormat format) {
        if (csd0 != null) {
            // Each buffer is copied, so the format holds its own buffer instead of the one passed
            // in from native.
            format.setByteBuffer("csd-0", copyBuffer(csd0));
        }
        if (csd1 != null) {
            format.setByteBuffer("csd-1", copyBuffer(csd1));
        }
        if (csd2 != null) {
            format.setByteBuffer("csd-2", copyBuffer(csd2));
        }
        return format;
    }

    private static ByteBuffer copyBuffer(ByteBuffer input) {
        // After rewind, the copy holds bytes 0 to limit of the input, whatever the input's
        // position was. The input is left with its position at its limit.
        ByteBuffer copy = ByteBuffer.allocate(input.capacity());
        ((Buffer) input).rewind();
        copy.put(input);
        ((Buffer) copy).flip();
        return copy;
    }

    /**
     * Called from native code. The normalized mime type is cached until a format-change sample is
     * read.
     */
    @CalledByNative
    private String getMimeType() {
        if (mimeType == null) {
            mimeType = nativeGetMimeType(nativeTrack);
            mimeType = CodecUtils.normalizeMimeType(mimeType);
        }
        Log.v(TAG, "getMimeType(), returning " + mimeType);
        return mimeType;
    }

    private native long nativeGetId(long mseTrack);

    private native String nativeGetMimeType(long mseTrack);

    private native long nativePollSample(long mseTrack);

    private native MediaFormat nativePeekFirstDataSampleMediaFormat(long mseTrack);

    private native DownloadableFontInfo[] nativeGetDownloadableFontInfos(long mseTrack);

    private static final String TAG = "media_MseTrack";

    /**
     * Address of the native track, passed to every native call.
     */
    private long nativeTrack;

    private Long cachedId;

    private String mimeType;

    private MediaFormat mediaFormat;

    private DownloadableFontInfo[] downloadableFontInfos;

    private boolean selected;
}
