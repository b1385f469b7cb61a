// Stand-in for the MediaTek TV player (see README): a MediaPlayer that opens each stream with the
// cookies and user agent its web interface gives for it, and reports the stream's tracks, which
// the broadcast sets with setStreamTracks().
package com.mediatek;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MtkMediaPlayer extends MediaPlayer {
    public enum PlayerType {
        MTK_STREAM_PLAYER
    }

    public interface WebInterface {
        String getCookie(String url);

        String getUserAgent();

        void setCookie(String url, String cookies);
    }

    public interface TrackListener {
        void onTracksAdded(List<Track> tracks);

        void onTracksRemoved(List<Track> tracks);
    }

    public static class TimeRange {
        public final long start;
        public final long end;

        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /** A track of the stream; kind is 1 to 11, as in the HTML track kinds. */
    public static class Track {
        private final int mIndex;
        private final TrackInfo mTrackInfo;
        private final int mKind;
        private final boolean mSelected;

        public Track(int index, TrackInfo trackInfo, int kind, boolean selected) {
            mIndex = index;
            mTrackInfo = trackInfo;
            mKind = kind;
            mSelected = selected;
        }

        public int getIndex() {
            return mIndex;
        }

        public TrackInfo getTrackInfo() {
            return mTrackInfo;
        }

        public int getKind() {
            return mKind;
        }

        public boolean isSelected() {
            return mSelected;
        }
    }

    private WebInterface mWebInterface;
    private TrackListener mTrackListener;
    private Uri mUri;
    private List<Track> mTracks = new ArrayList<>();

    public void setPlayerType(PlayerType type) {
        Log.i("mtk", "player type " + type);
    }

    public void setWebInterface(WebInterface webInterface) {
        mWebInterface = webInterface;
    }

    public void setTrackListener(TrackListener listener) {
        mTrackListener = listener;
    }

    /** The stream is opened with the cookies and user agent the web interface gives for it. */
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException {
        super.setDataSource(context, uri, headers);
        mUri = uri;
    }

    @Override
    public void prepareAsync() {
        if (mWebInterface != null) {
            Log.i("mtk", "open " + mUri + " cookie=" + mWebInterface.getCookie(mUri.toString())
                    + " user agent=" + mWebInterface.getUserAgent());
        }
        super.prepareAsync();
    }

    public TimeRange[] getBufferedTimeRange() {
        return new TimeRange[] {new TimeRange(0, getDuration())};
    }

    public TimeRange[] getSeekableTimeRange() {
        return new TimeRange[] {new TimeRange(0, getDuration())};
    }

    /** A stream that is not live has no start date. */
    public double getStartDate() {
        return Double.NaN;
    }

    public List<Track> getTracks() {
        return new ArrayList<>(mTracks);
    }

    /** The stream's tracks change; the track listener hears what was removed and added. */
    public void setStreamTracks(List<Track> tracks) {
        final List<Track> removed = new ArrayList<>(mTracks);
        removed.removeAll(tracks);
        final List<Track> added = new ArrayList<>(tracks);
        added.removeAll(mTracks);
        mTracks = new ArrayList<>(tracks);
        if (mTrackListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mTrackListener.onTracksRemoved(removed);
                    mTrackListener.onTracksAdded(added);
                }
            });
        }
    }

    @Override
    public void selectTrack(int index) {
        Log.i("mtk", "select track " + index);
    }

    @Override
    public void deselectTrack(int index) {
        Log.i("mtk", "deselect track " + index);
    }
}
