/*
 * Adapts one MediaPlayer track to the Track interface. Track types map onto the Track TYPE_
 * constants, format values come from the track's MediaFormat, and the index and default selection
 * are fixed at construction.
 */
package com.opera.sdk.media;

import android.media.MediaFormat;
import android.media.MediaPlayer.TrackInfo;

/**
 * A Track over a MediaPlayer.TrackInfo. Its id is the index that MediaPlayer.selectTrack takes.
 */
public class MediaPlayerTrack implements Track {
    private final int mIndex;
    private final TrackInfo mTrackInfo;
    private final boolean mSelected;

    public MediaPlayerTrack(int index, TrackInfo trackInfo, boolean selected) {
        mIndex = index;
        mTrackInfo = trackInfo;
        mSelected = selected;
    }

    @Override
    public String getMimeType() {
        return getFormatString(MediaFormat.KEY_MIME);
    }

    /**
     * MediaPlayer gives tracks no label.
     */
    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public String getLanguage() {
        return mTrackInfo.getLanguage();
    }

    @Override
    public int getType() {
        // Timed text and subtitle both map to TYPE_TEXT. Any other MediaPlayer type, such as
        // metadata, becomes TYPE_UNKNOWN.
        switch (mTrackInfo.getTrackType()) {
            case TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                return TYPE_AUDIO;
            case TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                return TYPE_VIDEO;
            case TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
            case TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                return TYPE_TEXT;
            default:
                return TYPE_UNKNOWN;
        }
    }

    /**
     * MediaPlayer gives tracks no kind.
     */
    @Override
    public int getKind() {
        return KIND_NONE;
    }

    @Override
    public int getId() {
        return mIndex;
    }

    @Override
    public boolean isSelectedByDefault() {
        return mSelected;
    }

    @Override
    public int getChannelsCount() {
        // Gives 0 for a track without a channel count, such as a video track.
        return getFormatInt(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Override
    public int getBitRate() {
        // Gives 0 when the format has no bit rate.
        return getFormatInt(MediaFormat.KEY_BIT_RATE);
    }

    private String getFormatString(String key) {
        MediaFormat format = mTrackInfo.getFormat();
        // getFormat may be null, and a missing key gives an empty string instead of an exception.
        // For example, a track with no format reports MIME type "".
        return format != null && format.containsKey(key) ? format.getString(key) : "";
    }

    private int getFormatInt(String key) {
        MediaFormat format = mTrackInfo.getFormat();
        // Same rule as getFormatString with 0 as the fallback. getInteger is reached only when the
        // key exists, so a missing key never throws.
        return format != null && format.containsKey(key) ? format.getInteger(key) : 0;
    }
}
