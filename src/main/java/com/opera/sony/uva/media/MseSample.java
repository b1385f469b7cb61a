/*
 * Wraps a native sample pointer, and every accessor first checks that the pointer is non-zero and
 * then asks native code. Only the data buffer and crypto info are cached, and reset clears both
 * whenever the pointer changes. obtain reuses a pooled wrapper or creates a new one. recycle frees
 * the native sample, zeroes the pointer and pools the wrapper, keeping at most 128. Pool access in
 * both is serialized on the class lock. A zero pointer marks the sample as released, and every
 * accessor, including toString, then throws IllegalStateException.
 */
package com.opera.sony.uva.media;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

class MseSample implements Sample {
    private static final String RELEASED_ERROR_MESSAGE = "Sample has been released!!!";

    private static final int RECYCLE_POOL_SIZE = 128;
    private static Queue<MseSample> sRecyclePool = new ArrayDeque<>();

    /**
     * Zero means released; only reset writes it, apart from obtain reusing a pooled wrapper.
     */
    private long mNativePtr;
    private ByteBuffer mBuffer;
    private MediaCodec.CryptoInfo mCryptoInfo;

    MseSample(long nativePtr) {
        reset(nativePtr);
    }

    @Override
    public int getType() {
        throwIfReleased();
        return nativeGetType(mNativePtr);
    }

    @Override
    public void getData(ByteBuffer outputBuffer) {
        throwIfReleased();
        if (mBuffer == null) {
            // Fetched from native code once and cached until reset; getDataBuffer shares the same
            // cache.
            mBuffer = nativeGetData(mNativePtr);
        }
        if (mBuffer != null) {
            // put advances the cached buffer's position, so a later getData or getDataBuffer
            // reader sees only the bytes that remain.
            outputBuffer.put(mBuffer);
        }
    }

    @Override
    public int getDataSize() {
        throwIfReleased();
        return nativeGetDataSize(mNativePtr);
    }

    @Override
    public long getPresentationTime() {
        throwIfReleased();
        return nativeGetPresentationTime(mNativePtr);
    }

    @Override
    public MediaCodec.CryptoInfo getCryptoInfo() {
        throwIfReleased();
        // Only a non-null result is cached; a null result makes the next call ask native code
        // again.
        if (mCryptoInfo != null)
            return mCryptoInfo;

        mCryptoInfo = nativeGetCryptoInfo(mNativePtr);
        return mCryptoInfo;
    }

    @Override
    public void recycle() {
        // The native sample is freed before pooling, so a pooled wrapper holds pointer 0 and
        // throws on use until obtain assigns a new pointer.
        release();
        synchronized (MseSample.class) {
            if (sRecyclePool.size() < RECYCLE_POOL_SIZE) {
                sRecyclePool.offer(this);
            }
        }
    }

    public ByteBuffer getDataBuffer() {
        throwIfReleased();
        if (mBuffer == null) {
            mBuffer = nativeGetData(mNativePtr);
        }
        return mBuffer;
    }

    public ByteBuffer getCsd0() {
        throwIfReleased();
        return nativeGetCsd0(mNativePtr);
    }

    public ByteBuffer getCsd1() {
        throwIfReleased();
        return nativeGetCsd1(mNativePtr);
    }

    public int getVideoWidth() {
        throwIfReleased();
        return nativeVideoWidth(mNativePtr);
    }

    public int getVideoHeight() {
        throwIfReleased();
        return nativeVideoHeight(mNativePtr);
    }

    public int getAudioSampleRate() {
        throwIfReleased();
        return nativeAudioSampleRate(mNativePtr);
    }

    public int getAudioChannelsCount() {
        throwIfReleased();
        return nativeAudioChannelsCount(mNativePtr);
    }

    private void throwIfReleased() {
        if (mNativePtr == 0)
            throw new IllegalStateException(RELEASED_ERROR_MESSAGE);
    }

    private void release() {
        // No native call is made for a pointer that is already zero.
        if (mNativePtr != 0)
            nativeRelease(mNativePtr);
        reset(0);
    }

    /**
     * Shared by the constructor and release; clearing the caches keeps data from a previous
     * pointer from leaking into the next.
     */
    private void reset(long nativePtr) {
        mNativePtr = nativePtr;
        mBuffer = null;
        mCryptoInfo = null;
    }

    @Override
    public String toString() {
        // Unlike most toString methods, this one throws on a released sample.
        throwIfReleased();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("nativePtr: " + mNativePtr + ", ");
        int type = getType();
        switch (type) {
            case TYPE_UNKNOWN:
                stringBuilder.append("type: TYPE_UNKNOWN, ");
                break;
            case TYPE_VIDEO:
                stringBuilder.append("type: TYPE_VIDEO, ");
                // Dimensions are printed only for video, and rate and channels only for audio.
                stringBuilder.append("videoWidth: " + getVideoWidth() + ", ");
                stringBuilder.append("videoHeight: " + getVideoHeight() + ", ");
                break;
            case TYPE_AUDIO:
                stringBuilder.append("type: TYPE_AUDIO, ");
                stringBuilder.append("audioSampleRate: " + getAudioSampleRate() + ", ");
                stringBuilder.append("audioChannelsCount: " + getAudioChannelsCount() + ", ");
                break;
            case TYPE_FORMAT_CHANGE:
                stringBuilder.append("type: TYPE_FORMAT_CHANGE, ");
                break;
            case TYPE_END_OF_STREAM:
                stringBuilder.append("type: TYPE_END_OF_STREAM, ");
                break;
            default:
                stringBuilder.append("type: " + type + ", ");
                break;
        }
        stringBuilder.append("presentationTime: " + getPresentationTime() + ", ");
        stringBuilder.append("dataSize: " + getDataSize() + ", ");
        stringBuilder.append("csd0: " + getCsd0() + ", ");
        stringBuilder.append("csd1: " + getCsd1() + ", ");
        stringBuilder.append("cryptoInfo: " + getCryptoInfo());
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    public static MseSample obtain(long nativePtr) {
        synchronized (MseSample.class) {
            MseSample s;
            if (sRecyclePool.isEmpty()) {
                s = new MseSample(nativePtr);
            } else {
                s = sRecyclePool.poll();
                // Pooled wrappers had their caches cleared by release, so only the pointer needs
                // setting here.
                s.mNativePtr = nativePtr;
            }
            return s;
        }
    }

    private native int nativeGetType(long nativePtr);

    private native ByteBuffer nativeGetData(long nativePtr);

    private native int nativeGetDataSize(long nativePtr);

    private native long nativeGetPresentationTime(long nativePtr);

    private native MediaCodec.CryptoInfo nativeGetCryptoInfo(long nativePtr);

    private native void nativeRelease(long nativePtr);

    private native int nativeVideoWidth(long nativePtr);

    private native int nativeVideoHeight(long nativePtr);

    private native int nativeAudioSampleRate(long nativePtr);

    private native int nativeAudioChannelsCount(long nativePtr);

    private native ByteBuffer nativeGetCsd0(long nativePtr);

    private native ByteBuffer nativeGetCsd1(long nativePtr);
}
