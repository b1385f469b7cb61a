package com.opera.sdk.media;

/**
 * A selectable media track with its kind, type and labels.
 */
public interface Track {
    // Track kinds, as of HTMLMediaElement-tracks spec
    /** No kind has been specified (can be included in downloadable tracks) */
    public static final int KIND_NONE = 0;
    /** Should be offered in case there's no better option given the preferences options of the user */
    public static final int KIND_ALTERNATIVE = 1;
    /** Used when the audio or video content in the data is muted */
    public static final int KIND_CAPTIONS = 2;
    /** Used to provide textual data in addition to the main audio or video data in the tag */
    public static final int KIND_DESCRIPTION = 3;
    /** Primary track */
    public static final int KIND_MAIN = 4;
    /** main and description kinds are used together */
    public static final int KIND_MAIN_DESC = 5;
    /** Sign language video */
    public static final int KIND_SIGN = 6;
    /** Used when the audio or video content in the data is available translated */
    public static final int KIND_SUBTITLES = 7;
    /** Translated version of the main track */
    public static final int KIND_TRANSLATION = 8;
    /** Additional commentary */
    public static final int KIND_COMMENTARY = 9;
    /** Tracks that can be used for navigation */
    public static final int KIND_CHAPTERS = 10;
    /** Timed metadata tracks */
    public static final int KIND_METADATA = 11;


    // Track types
    public static final int TYPE_UNKNOWN = 0;
    /**
     * These codes differ from Sample types, where 1 builds a video format and 2 an audio format.
     */
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_TEXT = 3;

    public String getMimeType();
    public String getLabel();
    public String getLanguage();
    public int getType();
    public int getKind();
    /**
     * For SonyMtkUrlPlayer tracks this is the MtkMediaPlayer index passed to selectTrack and
     * deselectTrack.
     */
    public int getId();
    public boolean isSelectedByDefault();
    /** audio tracks */
    public int getChannelsCount();
    public int getBitRate(); // bits per second
}
