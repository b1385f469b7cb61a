/*
 * Wraps one native media sample pointer and reads its fields through JNI. Instances are recycled:
 * obtain takes one from a static pool or allocates one, and release frees the native sample and
 * returns the instance to the pool. The data buffer and crypto info are fetched once per native
 * sample and cached; reset clears both caches whenever the pointer changes, so a reused instance
 * never returns another sample's data. Every accessor except release throws once the pointer is 0.
 */
package com.opera.sdk.uva.media;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

@JNINamespace("uvabackend::media")
class MseSample implements Sample {

    /**
     * Upper bound on idle pooled instances; released instances beyond it are not kept and are left
     * to garbage collection.
     */
    private static final int POOL_SIZE_LIMIT = 128;

    /**
     * Package-private; other code goes through obtain so that pooled instances are reused.
     */
    MseSample(long nativeSample) {
        reset(nativeSample);
    }

    @Override
    public int getFlags() {
        checkNotReleased();
        // Type code decoded by toString: 0 unknown, 1 video, 2 audio, 3 text, 4 format change, 5
        // end of stream.
        return nativeGetType(nativeSample);
    }

    @Override
    public void getData(ByteBuffer buffer) {
        checkNotReleased();
        // Fetched from native once per sample and cached. getMimeType reads the same cached
        // buffer. A duplicate is read, so the cache keeps its position for later reads.
        if (dataBuffer == null)
            dataBuffer = nativeGetData(nativeSample);
        if (dataBuffer != null)
            buffer.put(dataBuffer.duplicate());
    }

    @Override
    public String getMimeType() {
        checkNotReleased();
        if (dataBuffer == null)
            dataBuffer = nativeGetData(nativeSample);
        // No data, as getData allows, is an empty type.
        if (dataBuffer == null)
            return "";
        byte[] dataArray;
        // For an array-backed buffer, only the window from position to limit is copied. For
        // example, arrayOffset 4, position 2 and limit 10 copy array indices 6 to 13, which is 8
        // bytes.
        if (dataBuffer.hasArray()) {
            dataArray = Arrays.copyOfRange(dataBuffer.array(),
                    dataBuffer.arrayOffset() + dataBuffer.position(),
                    dataBuffer.arrayOffset() + dataBuffer.limit());
        } else {
            dataArray = new byte[dataBuffer.remaining()];
            // The copy is read from a duplicate so that the cached buffer keeps its position.
            dataBuffer.duplicate().get(dataArray);
        }
        // Decoded with the platform default charset.
        return new String(dataArray);
    }

    @Override
    public int getSampleSize() {
        checkNotReleased();
        return nativeGetDataSize(nativeSample);
    }

    @Override
    public long getTimestampUs() {
        checkNotReleased();
        return nativeGetPresentationTime(nativeSample);
    }

    @Override
    public double getDurationSeconds() {
        checkNotReleased();
        return nativeTextTimeShift(nativeSample);
    }

    @Override
    public MediaCodec.CryptoInfo getCryptoInfo() {
        checkNotReleased();
        // Only a non-null result is cached; a null from native is requested again on the next
        // call.
        if (cryptoInfo != null)
            return cryptoInfo;
        cryptoInfo = nativeGetCryptoInfo(nativeSample);
        return cryptoInfo;
    }

    @Override
    public void release() {
        // The native sample is freed first, and reset(0) clears the caches, so a pooled instance
        // holds nothing. Until obtain rebinds it, any accessor throws.
        releaseNative();
        // The pool is static and shared, so every access to it is made under the class lock.
        synchronized (MseSample.class) {
            if (pool.size() < POOL_SIZE_LIMIT) {
                pool.offer(this);
            }
        }
    }

    /**
     * Unlike getData, the codec-specific buffers are not cached and are fetched from native on
     * every call.
     */
    public ByteBuffer getCsd0() {
        checkNotReleased();
        return nativeGetCsd0(nativeSample);
    }

    public ByteBuffer getCsd1() {
        checkNotReleased();
        return nativeGetCsd1(nativeSample);
    }

    public ByteBuffer getCsd2() {
        checkNotReleased();
        return nativeGetCsd2(nativeSample);
    }

    public int getVideoWidth() {
        checkNotReleased();
        return nativeVideoWidth(nativeSample);
    }

    public int getVideoHeight() {
        checkNotReleased();
        return nativeVideoHeight(nativeSample);
    }

    public int getAudioSampleRate() {
        checkNotReleased();
        return nativeAudioSampleRate(nativeSample);
    }

    public int getAudioChannelsCount() {
        checkNotReleased();
        return nativeAudioChannelsCount(nativeSample);
    }

    private void checkNotReleased() {
        // A zero pointer marks the instance as released or not yet bound.
        if (nativeSample == 0) {
            throw new IllegalStateException("Sample has been released!!!");
        }
    }

    private void releaseNative() {
        if (nativeSample != 0) {
            nativeRelease(nativeSample);
        }
        reset(0);
    }

    private void reset(long nativeSample) {
        this.nativeSample = nativeSample;
        dataBuffer = null;
        cryptoInfo = null;
    }

    @Override
    public String toString() {
        checkNotReleased();
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("nativeMseSample: " + nativeSample + ", ");
        // Each known type appends its own fields; unknown codes are printed as raw numbers.
        int type = getFlags();
        switch(type) {
            case 0:
                sb.append("type: TYPE_UNKNOWN, ");
                break;
            case 1:
                sb.append("type: TYPE_VIDEO, ");
                sb.append("videoWidth: " + getVideoWidth() + ", ");
                sb.append("videoHeight: " + getVideoHeight() + ", ");
                break;
            case 2:
                sb.append("type: TYPE_AUDIO, ");
                sb.append("audioSampleRate: " + getAudioSampleRate() + ", ");
                sb.append("audioChannelsCount: " + getAudioChannelsCount() + ", ");
                break;
            case 3:
                sb.append("type: TYPE_TEXT, ");
                sb.append("textTimeShift: " + getDurationSeconds() + ", ");
                break;
            case 4:
                sb.append("type: TYPE_FORMAT_CHANGE, ");
                break;
            case 5:
                sb.append("type: TYPE_END_OF_STREAM, ");
                break;
            default:
                sb.append("type: " + type + ", ");
        }
        sb.append("presentationTime: " + getTimestampUs() + ", ");
        sb.append("dataSize: " + getSampleSize() + ", ");
        sb.append("csd0: " + getCsd0() + ", ");
        sb.append("csd1: " + getCsd1() + ", ");
        sb.append("csd2: " + getCsd2() + ", ");
        sb.append("cryptoInfo: " + getCryptoInfo());
        sb.append("}");
        return sb.toString();
    }

    /**
     * @param nativeSample is not a nullptr
     */
    public static MseSample obtain(long nativeSample) {
        // The check and the poll happen under one lock, so no other thread can empty the pool
        // between them. A pooled instance was already cleared by reset(0) in release, so only the
        // pointer needs to be set.
        synchronized (MseSample.class) {
            if (pool.isEmpty()) {
                return new MseSample(nativeSample);
            }
            MseSample mseSample = pool.poll();
            mseSample.nativeSample = nativeSample;
            return mseSample;
        }
    }

    private native int nativeGetType(long mseSample);
    private native ByteBuffer nativeGetData(long mseSample);
    private native void nativeRelease(long mseSample);
    private native int nativeGetDataSize(long mseSample);
    private native double nativeTextTimeShift(long mseSample);
    private native ByteBuffer nativeGetCsd0(long mseSample);
    private native ByteBuffer nativeGetCsd1(long mseSample);
    private native ByteBuffer nativeGetCsd2(long mseSample);
    private native int nativeVideoWidth(long mseSample);
    private native int nativeVideoHeight(long mseSample);
    private native int nativeAudioSampleRate(long mseSample);
    private native int nativeAudioChannelsCount(long mseSample);
    private native long nativeGetPresentationTime(long mseSample);
    private native MediaCodec.CryptoInfo nativeGetCryptoInfo(long mseSample);

    /**
     * Called from native to build the CryptoInfo of an encrypted sample. The mode is always
     * AES-CTR, whatever the arrays contain.
     */
    @CalledByNative
    private static MediaCodec.CryptoInfo createCryptoInfo(int numSubSamples, int[] numBytesOfClearData,
                                               int[] numBytesOfEncryptedData, byte[] keyId,
                                               byte[] iv) {
        MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
        cryptoInfo.set(numSubSamples, numBytesOfClearData, numBytesOfEncryptedData,
                keyId, iv, CRYPTO_MODE);
        return cryptoInfo;
    }

    private static final int CRYPTO_MODE = MediaCodec.CRYPTO_MODE_AES_CTR;
    /**
     * Static and shared by every instance; guarded by the MseSample class lock.
     */
    private static Queue<MseSample> pool = new ArrayDeque<MseSample>();

    /**
     * Address of the bound native sample, or 0 when released.
     */
    private long nativeSample;
    private ByteBuffer dataBuffer;
    private MediaCodec.CryptoInfo cryptoInfo;
}
