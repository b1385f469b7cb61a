/*
 * Drives URL playback through an MtkMediaPlayer in stream mode on top of SonyUrlPlayer. A web
 * interface gives the player cookies from the Sony backend client and the stored user agent. MTK
 * time ranges in milliseconds become Player time ranges in seconds. After prepare, the MTK track
 * list is mirrored into player tracks through notifyTrackAdd and notifyTrackRemove, and
 * mNotifiedTracks records what has been reported so that later add and remove callbacks are
 * filtered against it. Track selection runs on the UI thread and fetches the player again there.
 */
package com.opera.sdk.media.sony;

import android.media.MediaPlayer;
import android.os.Looper;

import com.mediatek.MtkMediaPlayer;
import com.opera.sdk.media.Log;
import com.opera.sdk.media.MediaBackendClient;
import com.opera.sdk.media.MediaPlayerTrack;
import com.opera.sdk.media.Player;
import com.opera.sdk.media.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SonyMtkUrlPlayer extends SonyUrlPlayer {
    private static final String TAG = "media:SonyMtkUrlPlayer";

    /**
     * Set only in setupMediaPlayerDataSource, so the web interface built in
     * setupMediaPlayerListeners holds null unless the data source is set up first.
     */
    private String mUserAgent;
    /**
     * MTK tracks already reported with notifyTrackAdd; the track listener compares against it with
     * equals, so repeated callbacks do not report a track twice or remove one never reported.
     */
    private List<MtkMediaPlayer.Track> mNotifiedTracks;

    protected SonyMtkUrlPlayer(MediaBackendClient mediaBackendClient, long nativePointer, String url, String cookies, String userAgent) {
        super(mediaBackendClient, nativePointer, url, cookies, userAgent);
        Log.v(TAG, "<init>");
        mNotifiedTracks = new ArrayList<MtkMediaPlayer.Track>();
    }

    @Override
    protected MediaPlayer createMediaPlayer() {
        Log.d(TAG, "createMediaPlayer()");
        MtkMediaPlayer mediaPlayer = new MtkMediaPlayer();
        // The stream player type is set before the player is returned, so the base class sets it
        // up already in that mode.
        mediaPlayer.setPlayerType(MtkMediaPlayer.PlayerType.MTK_STREAM_PLAYER);
        return mediaPlayer;
    }

    public MtkMediaPlayer getMtkMediaPlayer() {
        // The cast passes null through, so callers check for null when no player exists.
        return (MtkMediaPlayer) getMediaPlayer();
    }

    @Override
    protected void setupMediaPlayerDataSource(String url, String cookies, String userAgent) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        // Stored before the base call so the user agent is ready when setupMediaPlayerListeners
        // builds the web interface.
        mUserAgent = userAgent;
        super.setupMediaPlayerDataSource(url, cookies, userAgent);
    }

    @Override
    protected void setupMediaPlayerListeners() {
        super.setupMediaPlayerListeners();
        // The backend client must be a SonyMediaBackendClient, or this cast throws
        // ClassCastException.
        SonyMediaBackendClient client = (SonyMediaBackendClient) getMediaBackendClient();
        Log.v(TAG, "setWebInterface()");
        getMtkMediaPlayer().setWebInterface(new OperaWebInterface(mUserAgent, client));
    }

    @Override
    protected void onBufferedTimeRangeUpdate() {
        // In the error or idle state the player is not asked, and the buffered range keeps its
        // last value.
        if (isPlayerError() || isPlayerIdle()) {
            return;
        }
        MtkMediaPlayer mediaPlayer = getMtkMediaPlayer();
        if (mediaPlayer != null) {
            MtkMediaPlayer.TimeRange[] timeRanges = mediaPlayer.getBufferedTimeRange();
            // No ranges are reported as an empty range from 0 to 0 seconds.
            if (timeRanges == null || timeRanges.length < 1) {
                setBufferedTimeRange(0, 0);
            } else {
                // Only the first range is used; any extra ones are only logged.
                if (timeRanges.length > 1) {
                    Log.e(TAG,
                            "onBufferedTimeRangeUpdate(), timeRanges.length=" + timeRanges.length + " should be 1");
                }
                // Milliseconds to seconds: start 1500 and end 62000 give 1.5 and 62.0.
                setBufferedTimeRange(timeRanges[0].start / 1000.0, timeRanges[0].end / 1000.0);
            }
        }
    }

    @Override
    protected Player.TimeRange[] getSeekableTimeRanges() {
        // Returns null in the error or idle state; otherwise the array always has at least one
        // entry.
        if (isPlayerError() || isPlayerIdle()) {
            return null;
        } else {
            Log.v(TAG, "getSeekableTimeRanges(), using MtkMediaPlayer API");
            MtkMediaPlayer.TimeRange[] timeRanges = null;
            MtkMediaPlayer mediaPlayer = getMtkMediaPlayer();
            if (mediaPlayer != null) {
                timeRanges = mediaPlayer.getSeekableTimeRange();
            }
            return mtkTimeRangesToTimeRanges(timeRanges);
        }
    }

    /**
     * Converts each range from milliseconds to seconds; a null or empty input becomes a single
     * range from 0 to 0, so the result is never null or empty.
     */
    private Player.TimeRange[] mtkTimeRangesToTimeRanges(MtkMediaPlayer.TimeRange[] timeRanges) {
        Player.TimeRange[] array;
        if (timeRanges != null && timeRanges.length > 0) {
            array = new Player.TimeRange[timeRanges.length];
            for (int i = 0; i < timeRanges.length; i++) {
                Log.d(TAG, "timeRange (" + timeRanges[i].start + ", " + timeRanges[i].end + ")");
                array[i] = new Player.TimeRange(timeRanges[i].start / 1000.0, timeRanges[i].end / 1000.0);
            }
        } else {
            Log.w(TAG,
                    "timeRanges are " + (timeRanges == null ? "null" : "0 length"));
            array = new Player.TimeRange[1];
            array[0] = new Player.TimeRange(0, 0);
        }
        return array;
    }

    @Override
    protected double getStartDate() {
        Log.v(TAG, "getStartDate() using MtkMediaPlayer API");
        MtkMediaPlayer mediaPlayer = getMtkMediaPlayer();
        // NaN stands for an unknown start date when no player exists.
        return mediaPlayer != null ? mediaPlayer.getStartDate() : Double.NaN;
    }

    /**
     * Wraps each MTK track, reports it, then records it so later add callbacks can skip it.
     */
    private void addTracks(List<MtkMediaPlayer.Track> tracks) {
        Log.d(TAG, "addTracks(): ");
        for (MtkMediaPlayer.Track track : tracks) {
            MediaPlayerTrack t = new MtkMediaPlayerTrack(track);
            Log.d(TAG, " - " + t.toString());
            notifyTrackAdd(t);
            mNotifiedTracks.add(track);
        }
    }

    /**
     * Removals are reported by MTK index, the same value MtkMediaPlayerTrack returns from getId.
     */
    private void removeTracks(List<MtkMediaPlayer.Track> tracks) {
        Log.d(TAG, "removeTracks(): ");
        for (MtkMediaPlayer.Track track : tracks) {
            Log.d(TAG, " - index=" + track.getIndex());
            mNotifiedTracks.remove(track);
            notifyTrackRemove(track.getIndex());
        }
    }

    @Override
    public void selectTrack(final Track track) {
        Log.i(TAG, "selectTrack(track_id=" + track.getId() + ")");

        // Video tracks are refused with a log entry; audio, text and any other types are switched
        // on the UI thread.
        if (track.getType() == Track.TYPE_VIDEO) {
            Log.e(TAG, "selectTrack() NOT supported for video tracks in MtkMediaPlayer");
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The player is read again inside the runnable, since it may be gone by the
                    // time the UI thread runs it.
                    MtkMediaPlayer mediaPlayer = getMtkMediaPlayer();
                    if (mediaPlayer == null) {
                        Log.d(TAG, "Attempt to switch the track in wrong state");
                        return;
                    }

                    // getId is the MTK index for tracks reported here, which is what the MTK
                    // player expects.
                    mediaPlayer.selectTrack(track.getId());
                }
            });
        }
    }

    @Override
    public void deselectTrack(final Track track) {
        Log.i(TAG, "deselectTrack(track_id=" + track.getId() + ")");

        // Only text tracks can be deselected; any other type is refused with a log entry.
        if (track.getType() != Track.TYPE_TEXT) {
            Log.e(TAG, "deselectTrack() supported only for text tracks in MtkMediaPlayer");
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MtkMediaPlayer mediaPlayer = getMtkMediaPlayer();
                    if (mediaPlayer == null) {
                        Log.d(TAG, "Attempt to switch the track in wrong state");
                        return;
                    }

                    mediaPlayer.deselectTrack(track.getId());
                }
            });
        }
    }

    /**
     * Gives the MTK player the user agent and cookies from the backend client; cookie values are
     * never written to the log, and cookies the player sets are dropped.
     */
    private class OperaWebInterface implements MtkMediaPlayer.WebInterface {

        private String mUserAgent;
        private SonyMediaBackendClient mBackendClient;

        public OperaWebInterface(String userAgent, SonyMediaBackendClient client) {
            mUserAgent = userAgent;
            mBackendClient = client;
        }

        /** {@inheritDoc} */
        @Override
        public String getCookie(String url) {
            Log.v(TAG, "OperaWebInterface.getCookie(" + url + ")");
            // A null URL returns null without asking the backend client.
            if (url != null) {
                String cookies = mBackendClient.getCookie(url);
                Log.v(TAG, "OperaWebInterface.getCookie() returned " + (cookies == null ? "null" : "<redacted>"));
                return cookies;
            } else {
                return null;
            }
        }

        /** {@inheritDoc} */
        @Override
        public String getUserAgent() {
            Log.v(TAG, "OperaWebInterface.getUserAgent() - returned " + mUserAgent);
            return mUserAgent;
        }

        /** {@inheritDoc} */
        @Override
        public void setCookie(String url, String cookies) {
            // Cookies set by the player are ignored
            Log.v(TAG, "OperaWebInterface.setCookie(" + url + ", <redacted>) - ignored");
        }
    }

    /**
     * Adapts an MTK track to a player track whose id is the MTK index and whose kind is mapped per
     * track type; channel count and bit rate are reported as 0 and the MIME type as "".
     */
    private static class MtkMediaPlayerTrack extends MediaPlayerTrack {

        private MtkMediaPlayer.Track mMtkTrack;

        public MtkMediaPlayerTrack(MtkMediaPlayer.Track mtkTrack) {
            super(mtkTrack.getIndex(), mtkTrack.getTrackInfo(), mtkTrack.isSelected());
            mMtkTrack = mtkTrack;
        }

        private String kindString() {
            String kind = "";
            // KIND_NONE and any value not listed leave the empty string, which getLabel then
            // leaves out.
            switch (getKind()) {
                case Track.KIND_ALTERNATIVE:
                    kind = "Alternative";
                    break;

                case Track.KIND_CAPTIONS:
                    kind = "Captions";
                    break;

                case Track.KIND_DESCRIPTION:
                    kind = "Description";
                    break;

                case Track.KIND_MAIN:
                    kind = "Main";
                    break;

                case Track.KIND_MAIN_DESC:
                    kind = "Main description";
                    break;

                case Track.KIND_SIGN:
                    kind = "Sign";
                    break;

                case Track.KIND_SUBTITLES:
                    kind = "Subtitles";
                    break;

                case Track.KIND_TRANSLATION:
                    kind = "Translation";
                    break;

                case Track.KIND_COMMENTARY:
                    kind = "Commentary";
                    break;

                case Track.KIND_CHAPTERS:
                    kind = "Chapters";
                    break;

                case Track.KIND_METADATA:
                    kind = "Metadata";
                    break;
            }
            return kind;
        }

        public String typeString() {

            String type = "Unknown";

            switch (getType()) {
                case Track.TYPE_AUDIO:
                    type = "Audio";
                    break;
                case Track.TYPE_VIDEO:
                    type = "Video";
                    break;
                case Track.TYPE_TEXT:
                    type = "Text";
                    break;
            }
            return type;
        }

        @Override
        public String getLabel() {
            // Joins the type, kind and language with " - ", skipping empty parts; an audio track
            // of kind Main in "en" gives "Audio - Main - en".
            String ret = typeString();
            String kind = kindString();
            if (!kind.isEmpty()) {
                ret += " - " + kind;
            }
            String lng = getLanguage();
            if (!lng.isEmpty()) {
                ret += " - " + lng;
            }
            return ret;
        }

        @Override
        public int getId() {
            return mMtkTrack.getIndex();
        }

        // MtkMediaPlayer track kinds 1..11 map onto the same Track kinds
        private int kindFromMtkTrack(int mtkTrackKind) {
            // Any other value, 0 included, throws, so getKind, getLabel and toString throw for
            // such tracks unless a type-specific switch catches the value first.
            switch (mtkTrackKind) {
                case 1:
                    return Track.KIND_ALTERNATIVE;

                case 2:
                    return Track.KIND_CAPTIONS;

                case 3:
                    return Track.KIND_DESCRIPTION;

                case 4:
                    return Track.KIND_MAIN;

                case 5:
                    return Track.KIND_MAIN_DESC;

                case 6:
                    return Track.KIND_SIGN;

                case 7:
                    return Track.KIND_SUBTITLES;

                case 8:
                    return Track.KIND_TRANSLATION;

                case 9:
                    return Track.KIND_COMMENTARY;

                case 10:
                    return Track.KIND_CHAPTERS;

                case 11:
                    return Track.KIND_METADATA;

                default:
                    throw new RuntimeException("Unknown MtkMediaPlayer track kind");
            }
        }

        private int getKindTextTrack() {
            int kind;

            // MTK kinds 1, 4, 5 and 6 on a text track become subtitles; kind 4 here gives
            // KIND_SUBTITLES (7) instead of KIND_MAIN.
            switch (mMtkTrack.getKind()) {

                case 1:
                case 4:
                case 5:
                case 6:
                    Log.w(TAG, "MtkMediaPlayer kind = " + mMtkTrack.getKind()
                            + " translated to kind \"subtitles\"");
                    kind = Track.KIND_SUBTITLES;
                    break;

                default:
                    kind = kindFromMtkTrack(mMtkTrack.getKind());
                    break;
            }

            return kind;
        }

        private int getKindAudioTrack() {
            int kind;

            // MTK kinds 2, 6, 7, 10 and 11 are not accepted for audio and map to KIND_NONE; the
            // rest go through kindFromMtkTrack.
            switch (mMtkTrack.getKind()) {

                case 2:
                case 6:
                case 7:
                case 10:
                case 11:
                    Log.w(TAG,
                            "MtkMediaPlayer kind = " + mMtkTrack.getKind()
                                    + " not valid for audio track - translated to \"None\"");
                    kind = Track.KIND_NONE;
                    break;

                default:
                    kind = kindFromMtkTrack(mMtkTrack.getKind());
                    break;
            }

            return kind;
        }

        private int getKindVideoTrack() {
            int kind;

            // MTK kinds 3, 5, 8, 10 and 11 are not accepted for video and map to KIND_NONE; the
            // rest go through kindFromMtkTrack.
            switch (mMtkTrack.getKind()) {

                case 3:
                case 5:
                case 8:
                case 10:
                case 11:
                    Log.w(TAG,
                            "MtkMediaPlayer kind = " + mMtkTrack.getKind()
                                    + " not valid for video track - translated to \"None\"");
                    kind = Track.KIND_NONE;
                    break;

                default:
                    kind = kindFromMtkTrack(mMtkTrack.getKind());
                    break;
            }

            return kind;
        }

        @Override
        public int getKind() {
            int kind;

            // The kind depends on the track type; a type other than audio, video or text throws.
            switch(getType()) {
                case Track.TYPE_AUDIO:
                    kind = getKindAudioTrack();
                    break;
                case Track.TYPE_VIDEO:
                    kind = getKindVideoTrack();
                    break;
                case Track.TYPE_TEXT:
                    kind = getKindTextTrack();
                    break;
                default:
                    throw new RuntimeException("Unknown MtkMediaPlayer track type = " + getType());
            }

            return kind;
        }

        @Override
        public int hashCode() {
            // Uses the wrapped track's hash, in line with equals, which treats a raw MTK track
            // equal to this wrapper as equal.
            return mMtkTrack.hashCode();
        }

        @Override
        public int getChannelsCount() {
            return 0;
        }

        @Override
        public int getBitRate() {
            return 0;
        }

        @Override
        public String getMimeType() {
            return "";
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof MtkMediaPlayer.Track) ? mMtkTrack.equals(o) : super.equals(o);
        }

        @Override
        public String toString() {
            return "index=" + getId() + ", type=" + typeString() + ", isSelected=" + mMtkTrack.isSelected() + ", kind=" + kindString() + ", label=" + getLabel() + ", language=" + getLanguage();
        }
    }

    private void throwIfNotUiThread() {
        // Compares with the main looper; any other thread, including one without a looper, throws.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new RuntimeException("Not called on correct thread");
        }
    }

    @Override
    protected void onPrepared(MediaPlayer player) {
        // Earlier reports are cleared first so that preparing again starts from an empty track
        // list before the current tracks are added.
        notifyTrackRemoveAll();
        mNotifiedTracks.clear();

        MtkMediaPlayer mtkMediaPlayer = getMtkMediaPlayer();

        // The initial tracks are reported before the listener is set, so the listener's filters
        // already see them in mNotifiedTracks.
        addTracks(mtkMediaPlayer.getTracks());

        mtkMediaPlayer.setTrackListener(new MtkMediaPlayer.TrackListener() {

            @Override
            public void onTracksRemoved(List<MtkMediaPlayer.Track> deleteTracks) {
                throwIfNotUiThread();

                // Works on a copy so the caller's list is left unchanged; retainAll keeps only
                // reported tracks, so deleting A and B when A and C were reported removes only A.
                List<MtkMediaPlayer.Track> tracksToRemove = new ArrayList<MtkMediaPlayer.Track>(deleteTracks);
                tracksToRemove.retainAll(mNotifiedTracks);
                removeTracks(tracksToRemove);
            }

            @Override
            public void onTracksAdded(List<MtkMediaPlayer.Track> newTracks) {
                throwIfNotUiThread();

                // removeAll drops tracks already reported; adding A and B when A was reported adds
                // only B.
                List<MtkMediaPlayer.Track> tracksToAdd = new ArrayList<MtkMediaPlayer.Track>(newTracks);
                tracksToAdd.removeAll(mNotifiedTracks);
                addTracks(tracksToAdd);
            }
        });
    }
}
