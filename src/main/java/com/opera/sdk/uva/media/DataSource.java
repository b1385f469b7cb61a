/*
 * Describes a media source that opens at a start time with some track types disabled and reports
 * lifecycle, tracks, progress, duration, buffering and errors to the listener. It can also seek,
 * close and list its tracks.
 */
package com.opera.sdk.uva.media;

import java.util.List;

interface DataSource {
    interface DataSourceListener {
        void onPrepared();
        void onStarted();
        void onStopped();
        void onCompleted();
        void onTracksChanged(Track[] tracks);
        void onProgress(double currentTimeUs);
        void onDurationChanged(long durationUs);
        void onBufferingUpdate(long position, double cacheSize, double maxCacheSize);
        void onError();
    }

    void open(double startTimeUs, List<String> disabledTrackTypes, DataSourceListener listener);
    void seekTo(double timeUs);
    void close();
    Track[] getTracks();
}
