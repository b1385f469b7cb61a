/*
 * Holds a copy of one extractor sample and reuses sample objects through a static pool. obtain
 * takes a pooled object or allocates a new one, copies the bytes, and limits the window to [0,
 * size). release clears the object and returns it to the pool while the pool has fewer than 128
 * entries. The type code is exposed as flags.
 */
package com.opera.sdk.uva.media;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/* package */ class MediaExtractorSample implements Sample {

    /**
     * Shared by every instance of the class. Entries come from release and leave through obtain.
     */
    private static Queue<MediaExtractorSample> pool = new ArrayDeque<>();

    private int type;
    private long presentationTime;
    private ByteBuffer data;

    private MediaExtractorSample(int capacity) {
        data = ByteBuffer.allocate(capacity);
    }

    @Override
    public int getFlags() {
        return type;
    }

    @Override
    public void readInto(ByteBuffer buffer) {
        // put copies the remaining bytes and moves position up to limit. flip then sets limit to
        // that position and position to 0, restoring the window. For example, a 300-byte sample
        // ends with position 0 and limit 300. The target must have at least getSampleSize bytes
        // remaining.
        buffer.put(data);
        ((Buffer) data).flip();
    }

    @Override
    public String getMimeType() {
        byte[] bytes;
        // Decodes the payload bytes with the platform default charset. Buffers come from
        // ByteBuffer.allocate and are array-backed, so the first branch applies and leaves the
        // position unchanged.
        if (data.hasArray()) {
            // Only the sample's bytes, between position and limit, of a possibly larger array.
            bytes = Arrays.copyOfRange(data.array(), data.arrayOffset() + data.position(),
                    data.arrayOffset() + data.limit());
        } else {
            bytes = new byte[data.remaining()];
            data.get(bytes);
        }
        return new String(bytes);
    }

    @Override
    public int getSampleSize() {
        return data.remaining();
    }

    @Override
    public long getTimestampUs() {
        return presentationTime;
    }

    @Override
    public double getDurationSeconds() {
        // This implementation isn't able to provide duration.
        return 0;
    }

    @Override
    public MediaCodec.CryptoInfo getCryptoInfo() {
        // Samples from this implementation carry no crypto info.
        return null;
    }

    @Override
    public void release() {
        // Limits the size of the sample pool.
        int poolCapacity = 128;
        // clear resets position to 0 and limit to capacity, so the next obtain can write up to the
        // full capacity. Once the pool is full, the sample is not kept.
        if (pool.size() < poolCapacity) {
            ((Buffer) data).clear();
            pool.offer(this);
        }
    }

    public static MediaExtractorSample obtain(int type, ByteBuffer data, int size,
                                              long timestamp) {
        // A pooled buffer is reused when it is large enough. Otherwise it is replaced. For
        // example, capacity 4096 with size 70000 gets a new 70000-byte buffer.
        MediaExtractorSample sample = pool.poll();
        if (sample == null) {
            sample = new MediaExtractorSample(size);
        } else if (sample.data.capacity() < size) {
            sample.data = ByteBuffer.allocate(size);
        }

        sample.type = type;
        sample.presentationTime = timestamp;
        if (data != null) {
            // Copies the source's bytes from position to limit and advances the source's position.
            // A null source, used for end-of-stream, leaves an empty window.
            sample.data.put(data);
        }
        ((Buffer) sample.data).position(0);
        ((Buffer) sample.data).limit(size);
        return sample;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("{");
        switch (getFlags()) {
            case 0:
                result.append("type: TYPE_UNKNOWN, ");
                break;
            case 1:
                result.append("type: TYPE_VIDEO, ");
                break;
            case 2:
                result.append("type: TYPE_AUDIO, ");
                break;
            case 3:
                result.append("type: TYPE_TEXT, ");
                break;
            case 4:
                result.append("type: TYPE_FORMAT_CHANGE, ");
                break;
            case 5:
                result.append("type: TYPE_END_OF_STREAM, ");
                break;
            default:
                result.append("type: " + getFlags() + ", ");
                break;
        }
        result.append("presentationTime: " + presentationTime + ", ");
        result.append("data: " + data);
        result.append("}");
        return result.toString();
    }
}
