// Stand-in for the browser engine's native side (see README): the engine's demuxer. The
// engine's part queues each data source's samples here, track by track; the SDK reads them
// through the SampleDataSource and Sample natives (ShadowSampleDataSource, ShadowSample).
package com.opera.sdk.media;

import com.opera.sdk.Engine;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class EngineSamples {
    static final class Source {
        final Map<Long, String> mimeTypes = new HashMap<>();
        final Map<Long, LinkedList<Long>> queues = new HashMap<>();
    }

    static final class Data {
        int type;
        byte[] data = new byte[0];
        long presentationTimeUs;
        int width;
        int height;
        int sampleRate;
        int channels;
    }

    private EngineSamples() {}

    public static long newSource() {
        return Engine.add(new Source());
    }

    public static synchronized void addTrack(long source, long trackId, String mimeType) {
        Source s = Engine.get(source);
        s.mimeTypes.put(trackId, mimeType);
        s.queues.put(trackId, new LinkedList<Long>());
    }

    public static void queueVideo(long source, long trackId, long presentationTimeUs, byte[] data,
            int width, int height) {
        Data sample = sample(Sample.TYPE_VIDEO, presentationTimeUs, data);
        sample.width = width;
        sample.height = height;
        queue(source, trackId, sample);
    }

    public static void queueAudio(long source, long trackId, long presentationTimeUs, byte[] data,
            int sampleRate, int channels) {
        Data sample = sample(Sample.TYPE_AUDIO, presentationTimeUs, data);
        sample.sampleRate = sampleRate;
        sample.channels = channels;
        queue(source, trackId, sample);
    }

    public static void queueEndOfStream(long source, long trackId) {
        queue(source, trackId, sample(Sample.TYPE_END_OF_STREAM, 0, new byte[0]));
    }

    private static Data sample(int type, long presentationTimeUs, byte[] data) {
        Data sample = new Data();
        sample.type = type;
        sample.presentationTimeUs = presentationTimeUs;
        sample.data = data;
        return sample;
    }

    private static synchronized void queue(long source, long trackId, Data sample) {
        Engine.<Source>get(source).queues.get(trackId).add(Engine.add(sample));
    }

    /** The sample at the offset of the track's queue, 0 where there is none; polling takes it. */
    static synchronized long sample(long source, long trackId, int offset, boolean poll) {
        LinkedList<Long> queue = Engine.<Source>get(source).queues.get(trackId);
        if (queue == null || queue.size() <= offset) {
            return 0;
        }
        return poll ? queue.remove(offset) : queue.get(offset);
    }

    static synchronized String mimeType(long source, long trackId) {
        return Engine.<Source>get(source).mimeTypes.get(trackId);
    }
}
