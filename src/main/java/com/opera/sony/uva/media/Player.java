/*
 * Declares the contract for a playback backend: init with a start offset and preselected track
 * ids, then release. It also covers transport and rendering controls, track selection by id with
 * success flags, and access to an MtkMediaPlayer. TimeRange is a mutable start and end pair
 * returned for seekable ranges.
 */
package com.opera.sony.uva.media;

import android.media.MediaCrypto;

import com.mediatek.MtkMediaPlayer;

public interface Player {
    void init(double timeOffset, String[] preselectedTrackIds);

    void release();

    void play();

    void pause();

    void seekTo(double position);

    void setVolume(double volume);

    void setPlaybackRate(double playbackRate);

    void setLoop(boolean loop);

    TimeRange[] getSeekableTimeRanges();

    double getStartDate();

    void setMediaCrypto(MediaCrypto mediaCrypto);

    void setVideoRect(int left, int top, int width, int height);

    boolean selectTrack(String id);

    boolean deselectTrack(String id);

    MtkMediaPlayer getMtkMediaPlayer();

    public static class TimeRange {
        /**
         * Public mutable fields; toString prints the pair as {start: x, end: y}.
         */
        public double start;
        public double end;

        public TimeRange(double start, double end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            String s = "start: " + start + ", ";
            s += "end: " + end;
            return "{" + s + "}";
        }
    }
}
