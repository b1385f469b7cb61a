/*
 * Adapts an Android MediaPlayer.TrackInfo, or an MtkMediaPlayer.Track, into a Track with an
 * integer type, a kind, a language and a display label. The TrackInfo constructor derives the type
 * and kind from the track type and turns the undefined language code into an empty string. The Mtk
 * constructor reuses it and then replaces the kind with one taken from the Mtk kind value. That
 * value is filtered by type: values not allowed for video or audio become KIND_NONE, and some text
 * values are forced to subtitles. getSample returns null, getSourceId returns 0, and release does
 * nothing.
 */
package com.opera.sony.uva.media;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;

import com.mediatek.MtkMediaPlayer;
import com.opera.sony.uva.util.Log;

class UrlPlayerTrack implements Track {
	private static final String TAG = "media_" + UrlPlayerTrack.class.getSimpleName();

	private static final String TRACKINFO_LANGUAGE_UNDEFINED = "und";

	/**
	 * getKindString turns these into label text; KIND_NONE adds nothing to the label.
	 */
	static final int KIND_NONE        =  0;
    static final int KIND_ALTERNATIVE =  1;
    static final int KIND_CAPTIONS    =  2;
    static final int KIND_DESCRIPTION =  3;
    static final int KIND_MAIN        =  4;
    static final int KIND_MAIN_DESC   =  5;
    static final int KIND_SIGN        =  6;
    static final int KIND_SUBTITLES   =  7;
    static final int KIND_TRANSLATION =  8;
    static final int KIND_COMMENTARY  =  9;
    static final int KIND_CHAPTERS    = 10;
    static final int KIND_METADATA    = 11;

    private MediaFormat mMediaFormat;

	static final int TYPE_UNKNOWN = -1;
	static final int TYPE_VIDEO = 0;
	static final int TYPE_AUDIO = 1;
	static final int TYPE_TEXT = 2;

	private String mId;
	private boolean mSelected;
	private int mIndex;
	private int mType;
	private String mLanguage;
	private int mKind;

	/**
	 * Timed text and subtitle tracks both map to TYPE_TEXT. Any other track type stays
	 * TYPE_UNKNOWN.
	 */
	public static int typeFromTrackInfo(MediaPlayer.TrackInfo trackInfo) {
		int type = TYPE_UNKNOWN;
		switch(trackInfo.getTrackType()) {
			case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
				type = TYPE_VIDEO;
				break;
			case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
				type = TYPE_AUDIO;
				break;
			case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
			case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
				type = TYPE_TEXT;
				break;
		}
		return type;
	}

	/**
	 * Without Mtk data, video and audio are KIND_MAIN and text is KIND_SUBTITLES. Any other track
	 * type gives KIND_NONE.
	 */
	private int kindFromTrackInfo(MediaPlayer.TrackInfo trackInfo) {
		int kind = KIND_NONE;
		switch(trackInfo.getTrackType()) {
			case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
			case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
	  			kind = KIND_MAIN;
				break;
			case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
			case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
				kind = KIND_SUBTITLES;
				break;
		}
		return kind;
	}

	/**
	 * Mtk values 1, 4, 5 and 6 are forced to subtitles with a warning. The rest pass through
	 * unchanged, for example 2 becomes KIND_CAPTIONS.
	 */
	private static int kindFromMtkTrackForText(int mtkKind) {
		int kind;
		switch (mtkKind) {
			case 1:
			case 4:
			case 5:
			case 6:
				// Translate to kind "subtitles"
				kind = KIND_SUBTITLES;
				Log.w(TAG, "MtkMediaPlayer kind = " + mtkKind + " translated to kind \"subtitles\"");
				break;
			default:
				kind = kindFromMtkTrack(mtkKind);
				break;
		}
		return kind;
	}

	/**
	 * Values 2, 6, 7, 10 and 11 are rejected as KIND_NONE. Others pass through, for example 3
	 * becomes KIND_DESCRIPTION.
	 */
	private static int kindFromMtkTrackForAudio(int mtkKind) {
		int kind;
		switch (mtkKind) {
			case 2:
			case 6:
			case 7:
			case 10:
			case 11:
				// Translate to kind "none"
				kind = KIND_NONE;
				Log.w(TAG, "MtkMediaPlayer kind = " + mtkKind + " not valid for audio track - translated to \"None\"");
				break;
			default:
				kind = kindFromMtkTrack(mtkKind);
				break;
      	}
		return kind;
	}

	/**
	 * Values 3, 5, 8, 10 and 11 are rejected as KIND_NONE. Others pass through, for example 6
	 * becomes KIND_SIGN.
	 */
	private static int kindFromMtkTrackForVideo(int mtkKind) {
		int kind;
		switch (mtkKind) {
			case 3:
			case 5:
			case 8:
			case 10:
			case 11:
				// Translate to kind "none"
				kind = KIND_NONE;
				Log.w(TAG, "MtkMediaPlayer kind = " + mtkKind + " not valid for video track - translated to \"None\"");
				break;
			default:
				kind = kindFromMtkTrack(mtkKind);
				break;
		}
		return kind;
	}

	// MtkMediaPlayer kind values map one-to-one onto the KIND_* values.
	private static int kindFromMtkTrack(int mtkKind) {
		int kind;
		switch (mtkKind) {
			case 1:
				kind = KIND_ALTERNATIVE;
				break;
			case 2:
				kind = KIND_CAPTIONS;
				break;
			case 3:
				kind = KIND_DESCRIPTION;
				break;
			case 4:
				kind = KIND_MAIN;
				break;
			case 5:
				kind = KIND_MAIN_DESC;
				break;
			case 6:
				kind = KIND_SIGN;
				break;
			case 7:
				kind = KIND_SUBTITLES;
				break;
			case 8:
				kind = KIND_TRANSLATION;
				break;
			case 9:
				kind = KIND_COMMENTARY;
				break;
			case 10:
				kind = KIND_CHAPTERS;
				break;
			case 11:
				kind = KIND_METADATA;
				break;
			// Values outside 1 to 11, including 0, throw. No type-specific case covers them, so
			// the Mtk constructor throws for such tracks.
			default:
				throw new RuntimeException("Unknown MtkMediaPlayer track kind");
		}
		return kind;
	}

	/**
	 * A TYPE_UNKNOWN track uses the unfiltered mapping.
	 */
	private static int kindFromMtkTrack(int type, int mtkKind) {
		int kind = KIND_NONE;

		switch (type) {
			case TYPE_VIDEO:
				kind = kindFromMtkTrackForVideo(mtkKind);
				break;
			case TYPE_AUDIO:
				kind = kindFromMtkTrackForAudio(mtkKind);
				break;
			case TYPE_TEXT:
				kind = kindFromMtkTrackForText(mtkKind);
				break;
			default:
				kind = kindFromMtkTrack(mtkKind);
				break;
		}

		return kind;
	}

	/**
	 * The id is the index as a string. MediaFormat stays null below KitKat.
	 */
	public UrlPlayerTrack(int index, MediaPlayer.TrackInfo trackInfo, boolean selected) {
		// Set ID
		mId = String.valueOf(index);

        // Set MediaFormat. If we're on a pre-KitKat device, we won't have MediaFormat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mMediaFormat = trackInfo.getFormat();
        }

		// Set selected
		mSelected = selected;

		// Set index
		mIndex = index;

		// Set media type
		mType = typeFromTrackInfo(trackInfo);

		// Set language
		mLanguage = trackInfo.getLanguage();
		// Mapping "und" to an empty string makes getLabel leave the language out.
		if (mLanguage.equals(TRACKINFO_LANGUAGE_UNDEFINED)) {
			mLanguage = "";
		}

		// Set kind
		mKind = kindFromTrackInfo(trackInfo);
	}

	/**
	 * The kind is recomputed after this(...) because getType() needs mType, which that constructor
	 * sets. It replaces the kind taken from TrackInfo.
	 */
	public UrlPlayerTrack(MtkMediaPlayer.Track mtkTrack) {
		this(mtkTrack.getIndex(), mtkTrack.getTrackInfo(), mtkTrack.isSelected());

		mKind = kindFromMtkTrack(getType(), mtkTrack.getKind());
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public long getSourceId() {
		return 0;
	}

	@Override
	public MediaFormat getMediaFormat() {
		return mMediaFormat;
	}

	@Override
	public Sample getSample() {
		return null;
	}

	@Override
	public boolean isSelected() {
		return mSelected;
	}

	@Override
	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	@Override
	public void release() {

	}

	public int getIndex() {
		return mIndex;
	}

	public int getType() {
		return mType;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public int getKind() {
		return mKind;
	}

	/**
	 * Example: an audio track with KIND_MAIN and language "eng" gives "Audio - Main - eng". A text
	 * track with KIND_NONE and an undefined language gives just "Text".
	 */
	public String getLabel() {
		String ret = getTypeString();
		String kind = getKindString();
		if (!kind.isEmpty()) {
			ret += " - " + kind;
		}
		String lng = getLanguage();
		if (!lng.isEmpty()) {
            ret += " - " + lng;
        }
		return ret;
	}

	private String getTypeString() {
		String ret;
		switch(getType()) {
			case TYPE_VIDEO:
				ret = "Video";
				break;
			case TYPE_AUDIO:
				ret = "Audio";
				break;
			case TYPE_TEXT:
				ret = "Text";
				break;
			default:
				ret = "Unknown";
		}
		return ret;
	}

	/**
	 * Returns an empty string for KIND_NONE or any unlisted value, so getLabel skips the kind.
	 */
	private String getKindString() {
		String ret = "";
		switch(getKind()) {
			case KIND_ALTERNATIVE:
				ret = "Alternative";
				break;
			case KIND_CAPTIONS:
				ret = "Captions";
				break;
			case KIND_DESCRIPTION:
				ret = "Description";
				break;
			case KIND_MAIN:
				ret = "Main";
				break;
			case KIND_MAIN_DESC:
				ret = "Main description";
				break;
			case KIND_SIGN:
				ret = "Sign";
				break;
			case KIND_SUBTITLES:
				ret = "Subtitles";
				break;
			case KIND_TRANSLATION:
				ret = "Translation";
				break;
			case KIND_COMMENTARY:
				ret = "Commentary";
				break;
			case KIND_CHAPTERS:
				ret = "Chapters";
				break;
			case KIND_METADATA:
				ret = "Metadata";
				break;
		}
		return ret;
	}
}
