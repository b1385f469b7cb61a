/*
 * Java handle for a native media sample, with object pooling: obtain wraps a native pointer and
 * reuses an instance from a shared pool of up to 128 when one is available, while recycle releases
 * the native sample, clears the instance and returns it to that pool. Every accessor first checks
 * that the pointer is non-zero and throws IllegalStateException otherwise, so a recycled instance
 * rejects use until obtain hands it out again. Data, extra data and crypto info are fetched from
 * native code on first use and cached until the next reset; the other values are read from native
 * code on every call.
 */
package com.opera.sdk.media;

import android.media.MediaCodec.CryptoInfo;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

public class Sample {

    private static final String TAG = "media:Sample";

    /**
     * Values returned by getType from native code.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_FORMAT_CHANGE = 3;
    public static final int TYPE_END_OF_STREAM = 4;

    private static final int RECYCLE_POOL_SIZE = 128;
    private static final String RELEASED_ERROR_MESSAGE = "Sample has been released!!!";

    /**
     * Shared by all threads; every access is synchronized on Sample.class.
     */
    private static Queue<Sample> sRecyclePool;

    static {
        sRecyclePool = new ArrayDeque<>();
    }

    /**
     * A pooled instance was already reset by recycle, so only the pointer needs setting; a caller
     * still holding a recycled sample may therefore see it reused here for a new pointer.
     */
    public static Sample obtain(long samplePtr) {
        synchronized (Sample.class) {
            if (sRecyclePool.isEmpty()) {
                return new Sample(samplePtr);
            } else {
                Sample sample = sRecyclePool.poll();
                sample.mNativePtr = samplePtr;
                return sample;
            }
        }
    }

    private long mNativePtr;
    private ByteBuffer mBuffer;
    private ByteBuffer mExtraBuffer;

    private CryptoInfo mCryptoInfo;

    protected Sample(long nativePtr) {
        reset(nativePtr);
    }

    public int getType() {
        throwIfReleased();
        return nativeGetType(mNativePtr);
    }

    /**
     * Returns the cached buffer itself, so reads that move its position also affect later getData
     * calls on this sample.
     */
    public ByteBuffer getDataBuffer() {
        throwIfReleased();
        if (mBuffer == null) {
            mBuffer = nativeGetData(mNativePtr);
        }
        return mBuffer;
    }

    /**
     * ByteBuffer.put advances the positions of both buffers, so after one full copy the cached
     * buffer has nothing remaining and a second call copies zero bytes. A destination with less
     * room than the data throws BufferOverflowException, and a null from native code copies
     * nothing.
     */
    public void getData(ByteBuffer buffer) {
        throwIfReleased();
        if (mBuffer == null) {
            mBuffer = nativeGetData(mNativePtr);
        }
        if (mBuffer != null) {
            buffer.put(mBuffer);
        }
    }

    /**
     * Read from native code each time rather than from the cached buffer, so it does not change as
     * the buffer's position moves.
     */
    public int getDataSize() {
        throwIfReleased();
        return nativeGetDataSize(mNativePtr);
    }

    public long getPresentationTime() {
        throwIfReleased();
        return nativeGetPresentationTime(mNativePtr);
    }

    public long getDuration() {
        throwIfReleased();
        return nativeGetDuration(mNativePtr);
    }

    /**
     * Same caching and position rules as getData, applied to the extra-data buffer.
     */
    public void getExtraData(ByteBuffer buffer) {
        throwIfReleased();
        if (mExtraBuffer == null) {
            mExtraBuffer = nativeGetExtraData(mNativePtr);
        }
        if (mExtraBuffer != null) {
            buffer.put(mExtraBuffer);
        }
    }

    public ByteBuffer getExtraDataBuffer() {
        throwIfReleased();
        if (mExtraBuffer == null) {
            mExtraBuffer = nativeGetExtraData(mNativePtr);
        }
        return mExtraBuffer;
    }

    public int getExtraDataSize() {
        throwIfReleased();
        return nativeGetExtraDataSize(mNativePtr);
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
        return nativeAudioCannelsCount(mNativePtr);
    }

    /**
     * Cached after the first fetch; a null from native code is not cached, so it is requested
     * again on the next call.
     */
    public CryptoInfo getCryptoInfo() {
        throwIfReleased();
        if (mCryptoInfo != null) {
            return mCryptoInfo;
        }
        mCryptoInfo = nativeGetCryptoInfo(mNativePtr);
        return mCryptoInfo;
    }

    /**
     * Zero marks a sample that was released or created with no native pointer.
     */
    private void throwIfReleased() {
        if (mNativePtr == 0) {
            throw new IllegalStateException(RELEASED_ERROR_MESSAGE);
        }
    }

    /**
     * Skips the native call when the pointer is already zero; reset(0) then drops the cached
     * buffers along with the pointer.
     */
    private void release() {
        if (mNativePtr != 0) {
            nativeRelease(mNativePtr);
        }
        reset(0);
    }

    private void reset(long nativePtr) {
        mNativePtr = nativePtr;
        mBuffer = null;
        mExtraBuffer = null;
        mCryptoInfo = null;
    }

    /**
     * Releases the native sample and returns this object to the recycle pool if the pool is not full
     */
    public void recycle() {
        release();
        synchronized (Sample.class) {
            // When the pool already holds 128 instances this one is not kept and is left to the
            // garbage collector; either way it is already released.
            if (sRecyclePool.size() < RECYCLE_POOL_SIZE) {
                sRecyclePool.offer(this);
            }
        }
    }

	private native int nativeGetType(long sampleNativePtr);
    private native ByteBuffer nativeGetData(long sampleNativePtr);
    private native int nativeGetDataSize(long sampleNativePtr);
    private native long nativeGetPresentationTime(long sampleNativePtr);
    private native long nativeGetDuration(long sampleNativePtr);
    private native ByteBuffer nativeGetExtraData(long sampleNativePtr);
    private native int nativeGetExtraDataSize(long sampleNativePtr);

    private native int nativeVideoWidth(long sampleNativePtr);
    private native int nativeVideoHeight(long sampleNativePtr);

    private native int nativeAudioSampleRate(long sampleNativePtr);
    private native int nativeAudioCannelsCount(long sampleNativePtr);

    private native CryptoInfo nativeGetCryptoInfo(long sampleNativePtr);
    private native void nativeRelease(long sampleNativePtr);
}
