/*
 * Holds a private copy of one sample's bytes in a heap ByteBuffer, along with its type and
 * presentation time, and reuses instances through a static pool. obtain takes a pooled instance or
 * creates one, grows the buffer only when it is too small, copies the data in, and sets position 0
 * and limit dataSize so the readable region is exactly the sample. getData copies that region out
 * and then restores it, so it can be read again. recycle clears the buffer and hands the instance
 * back to the pool. The pool is a plain ArrayDeque with no locking.
 */
package com.opera.sony.uva.media;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

class MediaExtractorSample implements Sample {
    private static final int MAX_RECYCLE_POOL_SIZE = 128;

    /**
     * Shared by all instances and capped at MAX_RECYCLE_POOL_SIZE; samples recycled while the pool
     * is full are not kept.
     */
    private static Queue<MediaExtractorSample> sRecyclePool = new ArrayDeque<>();

    private int mType;
    private long mPresentationTimeUs;
    private ByteBuffer mData;

    private MediaExtractorSample(int dataSize) {
        mData = ByteBuffer.allocate(dataSize);
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public void getData(ByteBuffer buffer) {
        // put copies all remaining bytes and throws BufferOverflowException if the target has less
        // room; afterwards mData's position equals its limit, so flip sets position 0 with the
        // same limit, e.g. a 100-byte sample yields 100 bytes on every call.
        buffer.put(mData);
        ((Buffer) mData).flip();
    }

    @Override
    public int getDataSize() {
        // Equals limit minus position, which obtain set to dataSize and getData restores after
        // each read.
        return mData.remaining();
    }

    @Override
    public long getPresentationTime() {
        return mPresentationTimeUs;
    }

    @Override
    public MediaCodec.CryptoInfo getCryptoInfo() {
        // Always null: this sample type carries no encryption parameters.
        return null;
    }

    @Override
    public void recycle() {
        // clear sets position 0 and limit to capacity so the next obtain can fill up to the whole
        // buffer.
        if (sRecyclePool.size() < MAX_RECYCLE_POOL_SIZE) {
            ((Buffer) mData).clear();
            sRecyclePool.offer(this);
        }
    }

    public static MediaExtractorSample obtain(int type, ByteBuffer data, int dataSize,
            long presentationTimeUs) {
        MediaExtractorSample sample = sRecyclePool.poll();
        if (sample == null) {
            sample = new MediaExtractorSample(dataSize);
        } else {
            // A pooled buffer is kept when big enough, e.g. capacity 4096 with dataSize 1000, and
            // replaced for dataSize 8000.
            if (sample.mData.capacity() < dataSize) {
                sample.mData = ByteBuffer.allocate(dataSize);
            }
        }
        sample.mType = type;
        sample.mPresentationTimeUs = presentationTimeUs;
        if (data != null) {
            // Copies all of data's remaining bytes from position 0; if data is null the buffer
            // keeps whatever bytes it already held.
            sample.mData.put(data);
        }
        ((Buffer) sample.mData).position(0);
        ((Buffer) sample.mData).limit(dataSize);
        return sample;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        switch (getType()) {
            case TYPE_UNKNOWN:
                stringBuilder.append("type: TYPE_UNKNOWN, ");
                break;
            case TYPE_VIDEO:
                stringBuilder.append("type: TYPE_VIDEO, ");
                break;
            case TYPE_AUDIO:
                stringBuilder.append("type: TYPE_AUDIO, ");
                break;
            case TYPE_FORMAT_CHANGE:
                stringBuilder.append("type: TYPE_FORMAT_CHANGE, ");
                break;
            case TYPE_END_OF_STREAM:
                stringBuilder.append("type: TYPE_END_OF_STREAM, ");
                break;
            default:
                // Types outside the known constants are printed as their number.
                stringBuilder.append("type: " + getType() + ", ");
                break;
        }
        stringBuilder.append("presentationTime: " + mPresentationTimeUs + ", ");
        stringBuilder.append("data: " + mData);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
