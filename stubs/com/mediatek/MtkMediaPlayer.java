// Stand-in for the MediaTek TV player (see README): a MediaPlayer whose web interface gives it
// the cookies and user agent of each stream, and which reports the stream's tracks.
package com.mediatek;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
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

    private static final int KIND_MAIN = 4;

    private WebInterface mWebInterface;
    private TrackListener mTrackListener;
    private Uri mUri;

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

    /** The tracks MediaPlayer finds, the first of each type selected, all of kind main. */
    public List<Track> getTracks() {
        List<Track> tracks = new ArrayList<>();
        List<Integer> selectedTypes = new ArrayList<>();
        TrackInfo[] infos = getTrackInfo();
        for (int i = 0; i < infos.length; i++) {
            int type = infos[i].getTrackType();
            tracks.add(new Track(i, infos[i], KIND_MAIN, !selectedTypes.contains(type)));
            selectedTypes.add(type);
        }
        return tracks;
    }
}
