package com.opera.sdk.media;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @brief Player class implementation based on URL source.
 * 
 */
public class UrlPlayer extends Player {

private static final String TAG = "media:UrlPlayer";

private static final String COOKIE_HEADER = "Cookie";
private static final String USER_AGENT_HEADER = "User-Agent";

private boolean mPrepared;
// Whether playback was requested
private boolean mPlaying;
private volatile boolean mError;
private float mVolume;
// Set by seekTo() in milliseconds, -1 when no seek is pending.
private int mRequestedPosition;
// Media duration in seconds
private volatile double mDuration;
/**
 * Audio track id to select once the player is prepared, -1 otherwise.
 */
private int mPendingAudioSelectId = -1;
private MediaPlayer mMediaPlayer;
private MediaPlayerListener mMediaPlayerListener;
private volatile int mVideoWidth;
private volatile int mVideoHeight;
private volatile int mBufferedPercent;
private Rect mLastVideoRect;
private Timer mMediaPollingTimer;
private static final int MEDIA_POLLING_INTERVAL = 500;

private final String mUrl;
private final String mCookies;
private final String mUserAgent;

/**
 * Synchronized buffered time ranges. Buffered time ranges vector can be
 * accessed from different threads: native thread by
 * Player.getBufferedTimeRanges() and the UI thread by
 * onBufferedTimeRangeUpdate(). So, the synchronization is required.
 */
private Player.TimeRange[] mBufferedTimeRanges;
/**
 * @brief Is the playback completed.
 */
private boolean mCompleted;

/**
 * @brief Constructor.
 * 
 * @param client is MediaBackendClient.
 * 
 * @param ptr is Player C++ pointer.
 * 
 * @param url is the player's URL.
 */
protected UrlPlayer(MediaBackendClient client, long ptr, String url,
    String cookies, String userAgent) {
    super(client, ptr);
    Log.v(TAG, "UrlPlayer(), url=" + url + " cookies="
        + (cookies == null ? "null" : "[hidden]")
        + " userAgent=" + userAgent);
    mUrl = url;
    mCookies = cookies;
    mUserAgent = userAgent;
    mCompleted = false;
    // One range is kept for the player's lifetime and updated in place. This also keeps the array
    // a stable lock object.
    mBufferedTimeRanges = new Player.TimeRange[1];
    mBufferedTimeRanges[0] = new Player.TimeRange(0.0, 0.0);
}

@Override
protected void init() {
    Log.v(TAG, "init()");
    mPrepared = false;
    mPlaying = false;
    mError = false;
    mVolume = 1.0f;
    mRequestedPosition = -1;
    mDuration = 0;
    // -1 marks an unknown size. The aspect fit is skipped while both dimensions are 0 or less.
    mVideoWidth = -1;
    mVideoHeight = -1;
    mBufferedPercent = 0;
    mLastVideoRect = new Rect();
    setState(PLAYER_STATE_INITIALIZED);
    setupSurface();
}

@Override
protected void release() {
    Log.v(TAG, "release() prepared=" + mPrepared + " playing=" + mPlaying);
    setState(PLAYER_STATE_IDLE);

    // Release media player and underlying resources at UI thread
    runOnUiThread(new Runnable() {

        @Override
        public void run() {
            Log.v(TAG, "release() on UI thread prepared=" + mPrepared
                + " playing=" + mPlaying);
            releaseMediaPlayer();
            // Forces the state back to idle in case a callback or queued runnable changed it between
            // the synchronous setState(PLAYER_STATE_IDLE) and this runnable.
            if (getState() != PLAYER_STATE_IDLE) {
                Log.e(TAG, "player state is not idle at the end of release");
                setState(PLAYER_STATE_IDLE);
            }
        }
    });
    // Audio focus and the surface are released on the calling thread right away. The player itself
    // is released later on the UI thread.
    abandonAudioFocus();
    removeSurface();
}

protected boolean isPlayerError() {
    return mError;
}

@Override
protected void onSurfaceCreated() {
    Log.v(TAG, "onSurfaceCreated()");
    // A MediaPlayer is only created once a surface exists, and never for an idle player.
    if (!this.isPlayerIdle()) {
        createAndSetupMediaPlayer();
    }
}

@Override
protected void onSurfaceChanged() {
    Log.v(TAG, "onSurfaceChanged()");
}

@Override
protected void onSurfaceDestroyed() {
    Log.v(TAG, "onSurfaceDestroyed()");
    if (mMediaPlayer != null) {
        // Keeps the position so that the player re-created in onSurfaceCreated() seeks back to it
        // from onPrepared().
        mRequestedPosition = mMediaPlayer.getCurrentPosition();
    }
    releaseMediaPlayer();
    mVideoWidth = -1;
    mVideoHeight = -1;
    mBufferedPercent = 0;
}

/**
 * @brief Pause the player after abandoning the audio focus
 */
private void internalPauseMediaPlayer() {
    abandonAudioFocus();
    mMediaPlayer.pause();
}

/**
 * @brief Start internal player after acquiring the audio focus
 * 
 * If no audio focus, it can't play
 */
private void internalStartMediaPlayer() {
    int audioFocusState = requestAudioFocus();
    // Playback also starts while ducking, and setVolume() halves the level in that state. Without
    // focus, mPlaying stays true but nothing plays.
    if (audioFocusState == AudioManager.AUDIOFOCUS_GAIN
        || audioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
        mMediaPlayer.start();
    } else {
        Log.d(TAG, "No audio focus, can't play");
    }
}

@Override
protected void play() {
    Log.v(TAG, "play()");
    runOnUiThread(new Runnable() {

        @Override
        public void run() {
            Log.v(TAG, "play() on UI thread");
            if (setStateIfNotIdle(PLAYER_STATE_PLAYING)) {
                if (mMediaPlayer != null && mPrepared) {
                    if (!mMediaPlayer.isPlaying()) {
                        Log.d(TAG, "play(), start player");
                        startPlaybackPositionPolling();
                        internalStartMediaPlayer();
                    }
                }
                // Recorded even when the player is not yet prepared. onPrepared() or
                // onSeekComplete() then starts playback.
                mPlaying = true;
            }
        }
    });
}

@Override
protected void pause() {
    Log.v(TAG, "pause()");
    runOnUiThread(new Runnable() {

        @Override
        public void run() {
            Log.v(TAG, "pause() on UI thread");
            if (setStateIfNotIdle(PLAYER_STATE_PAUSED)) {
                stopPlaybackPositionPolling();
                if (mMediaPlayer != null && mPrepared) {
                    if (mMediaPlayer.isPlaying()) {
                        Log.d(TAG, "pause(), pause player");
                        mMediaPlayer.pause();
                    }
                }
                mPlaying = false;
            }
        }
    });
}

@Override
protected void seekTo(final double position) {
    Log.v(TAG, "seekTo(), position=" + position);
    runOnUiThread(new Runnable() {

        @Override
        public void run() {
            Log.v(TAG, "seekTo() on UI thread");
            // Converts seconds to whole milliseconds, truncated: 12.3456 becomes 12345. It is
            // stored before the state check, so a seek requested before prepare is carried out
            // from onPrepared().
            mRequestedPosition = (int) (position * 1000.0);
            if (setStateIfNotIdle(PLAYER_STATE_SEEKING)) {
                doSeek();
            }
        }
    });
}

protected void doSeek() {
    // If prepared, do the seek immediately.
    if (mMediaPlayer != null && mPrepared) {
        final int duration = mMediaPlayer.getDuration();
        // No seek is issued when the player is already at the target. The listener is called
        // directly, so the state still returns to playing or paused and the pending position is
        // cleared.
        if (mRequestedPosition == mMediaPlayer.getCurrentPosition()) {
            Log.d(TAG, "doSeek() already at " + mRequestedPosition);
            mMediaPlayerListener.onSeekComplete(mMediaPlayer);
        } else if (!isInfinityDuration(duration)
            && mRequestedPosition >= duration) {
            Log.d(TAG, "doSeek() seek past end=" + duration);
            // We're seeking past the end of the video. Complete the seek, and
            // complete playback.
            if (mMediaPlayer.isPlaying()) {
                Log.d(TAG, "doSeek(), mMediaPlayer.pause()");
                mMediaPlayer.pause();
            }
            notifyPositionChanged(duration / 1000.0);
            notifySeekCompleted();
            mMediaPlayerListener.onCompletion(mMediaPlayer);
        } else {
            Log.d(TAG, "doSeek(), seek player to " + mRequestedPosition);
            final double time = mMediaPlayer.getCurrentPosition() / 1000.0;
            // Notify position change before really seeking.
            notifyPositionChanged(time);
            mMediaPlayer.seekTo(mRequestedPosition);
        }
    }
}

@Override
protected void setVolume(final double volume) {
    Log.v(TAG, "setVolume(), volume=" + volume);
    runOnUiThread(new Runnable() {

        @Override
        public void run() {
            Log.v(TAG, "setVolume() on UI thread");
            mVolume = (float) volume;

            if (mMediaPlayer != null && mPrepared) {
                Log.v(TAG, "setVolume(), call on player");
                if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK == getMediaBackendClient()
                    .getAudioFocusState()) {
                    // Ducking halves each channel, e.g. a volume of 0.8 is applied as 0.4.
                    mMediaPlayer.setVolume(mVolume * 0.5f, mVolume * 0.5f);
                } else {
                    mMediaPlayer.setVolume(mVolume, mVolume);
                }
            }
        }
    });
}

@Override
protected void setPlaybackRate(double rate) {
    // Playback rate changes are not applied by this player.
    Log.v(TAG, "setPlaybackRate() rate=" + rate);
}

@Override
protected Player.TimeRange[] getSeekableTimeRanges() {
    Log.v(TAG, "getSeekableTimeRanges()");
    double duration = getDuration();
    TimeRange[] range = null;
    // No seekable range is reported until a finite, positive duration is known.
    if (duration <= 0 || duration == Double.POSITIVE_INFINITY) {
        Log.v(TAG, "getSeekableTimeRanges(), returning null");
    } else {
        range = new Player.TimeRange[1];
        range[0] = new Player.TimeRange(0.0, duration);
        Log.v(TAG, "getSeekableTimeRanges(), returning (" + range[0].start
            + ", " + range[0].end + ")");
    }
    return range;
}

@Override
protected Player.TimeRange[] getBufferedTimeRanges() {
    Log.v(TAG, "getBufferedTimeRanges(), mPrepared=" + mPrepared
        + " mBufferedPercent=" + mBufferedPercent);

    // A copy is returned, taken under the lock; setBufferedTimeRange() changes the kept range in
    // place.
    synchronized (mBufferedTimeRanges) {
        return new Player.TimeRange[] { new Player.TimeRange(mBufferedTimeRanges[0].start,
            mBufferedTimeRanges[0].end) };
    }
}

/**
 * Set the buffered time range using start time and end time
 * 
 * @param start start of the range in seconds
 * @param end end of the range in seconds
 */
protected void setBufferedTimeRange(double start, double end) {
    synchronized (mBufferedTimeRanges) {
        mBufferedTimeRanges[0].start = start;
        mBufferedTimeRanges[0].end = end;
    }
}

@Override
protected void setVideoRectAtUiThread(int x, int y, int w, int h) {
    Log.d(TAG, "setVideoRectAtUiThread x=" + x + " y=" + y + " w=" + w + " h="
        + h + " videoWidth=" + mVideoWidth + "  videoHeight=" + mVideoHeight);

    if (mVideoWidth > 0 || mVideoHeight > 0) {
        // Calculate aspect ratio to scale correctly
        int ww = (int) ((float) mVideoWidth * h / mVideoHeight);
        int hh = (int) ((float) mVideoHeight * w / mVideoWidth);
        if (ww > w) { // fit to get max size
            ww = (int) ((float) mVideoWidth * hh / mVideoHeight);
        } else if (hh > h) {
            hh = (int) ((float) mVideoHeight * ww / mVideoWidth);
        }
        // Center the video
        x += (w - ww) / 2;
        y += (h - hh) / 2;
        w = ww;
        h = hh;
    }
    // save the new coordinates
    mLastVideoRect.set(x, y, w, h);
    super.setVideoRectAtUiThread(x, y, w, h);
}

/**
 * @brief Get media duration.
 * 
 * @return media duration in seconds.
 */
protected double getDuration() {
    return mDuration;
}

/**
 * @brief Get media video width.
 * 
 * @return media video width.
 */
protected int getVideoWidth() {
    return mVideoWidth;
}

/**
 * Hook called at the end of MediaPlayerListener.onPrepared() after all setup
 * 
 * Default implementation fetches MediaPlayer.TrackInfo.
 */
protected void onPrepared(MediaPlayer mp) {
    // With track support off, a pending audio selection is neither applied nor cleared.
    if (!getMediaBackendClient().getTracksSupportEnabled()) {
        Log.d(TAG, "Tracks support disabled - do not fetch track info");
        return;
    }
    // Applying a pending selection skips re-reporting the track list. Tracks are only listed on a
    // prepare with nothing pending.
    if (mPendingAudioSelectId >= 0) {
        mMediaPlayer.selectTrack(mPendingAudioSelectId);
        mPendingAudioSelectId = -1;
    } else {
        notifyTrackRemoveAll();
        notifyTracks(mMediaPlayer.getTrackInfo());
    }
}

@TargetApi(Build.VERSION_CODES.KITKAT)
private void notifyTracks(TrackInfo tracks[]) {
    // Only the first audio and the first video track are reported as
    // selected.
    boolean selected;
    boolean selectedAudio = false;
    boolean selectedVideo = false;
    // The array index becomes the track id, which is the id later passed to
    // MediaPlayer.selectTrack().
    for (int i = 0; i < tracks.length; i++) {
        selected = false;
        TrackInfo t = tracks[i];
        switch (t.getTrackType()) {
        case TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
            selected = !selectedAudio;
            selectedAudio = true;
            break;
        case TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
            selected = !selectedVideo;
            selectedVideo = true;
            break;
        case TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN:
        case TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
        case TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
            selected = false;
            break;
        }
        Log.v(TAG, "notifyTracks(), track[" + i + "], type:" + t.getTrackType());
        Log.v(TAG, "notifyTracks(), track[" + i + "], language:"
            + t.getLanguage());
        // getFormat() exists only from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            && t.getFormat() != null) {
            Log.v(TAG,
                "notifyTracks(), track[" + i + "], mime:"
                    + t.getFormat().getString(MediaFormat.KEY_MIME));
        }
        notifyTrackAdd(new MediaPlayerTrack(i, tracks[i], selected));
    }
}

/**
 * @brief Get media video height.
 * 
 * @return media video height.
 */
protected int getVideoHeight() {
    return mVideoHeight;
}

protected MediaPlayer getMediaPlayer() {
    return mMediaPlayer;
}

@Override
protected void setMediaCrypto(MediaCrypto mediaCrypto) {
    // Not used by this player.
}

/**
 * @brief Create MediaPlayer instance.
 * 
 * @return MediaPlayer instance.
 */
protected MediaPlayer createMediaPlayer() {
    return new MediaPlayer();
}

/**
 * @brief Setup MediaPlayer data source.
 * 
 * On API level 14 and higher set custom HTTP headers for media player requests
 * like cookies and user agent.
 * 
 * @param url content link
 * 
 * @param cookies content cookies
 * 
 * @param userAgent user agent
 * 
 * @throws IllegalArgumentException if the URL in the path or the headers are
 * invalid
 */

protected void setupMediaPlayerDataSource(String url, String cookies,
    String userAgent) throws IllegalArgumentException, SecurityException,
    IllegalStateException, IOException {
    Log.v(TAG, "setupMediaPlayerDataSource()");
    // Below API level 14, the cookies and user agent are not sent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        Map<String, String> headers = new HashMap<String, String>();
        // A URL without cookies is requested without the header.
        if (cookies != null) {
            headers.put(COOKIE_HEADER, cookies);
        }
        headers.put(USER_AGENT_HEADER, userAgent);
        mMediaPlayer.setDataSource(getMediaBackendClient().getContext()
            .getApplicationContext(), Uri.parse(url), headers);
    } else {
        mMediaPlayer.setDataSource(url);
    }
}

/**
 * @brief Setup MediaPlayer listeners
 */
protected void setupMediaPlayerListeners() {
    Log.v(TAG, "setupMediaPlayerListeners()");
    mMediaPlayerListener = new MediaPlayerListener();
    mMediaPlayer.setOnBufferingUpdateListener(mMediaPlayerListener);
    mMediaPlayer.setOnCompletionListener(mMediaPlayerListener);
    mMediaPlayer.setOnVideoSizeChangedListener(mMediaPlayerListener);
    mMediaPlayer.setOnSeekCompleteListener(mMediaPlayerListener);
    mMediaPlayer.setOnErrorListener(mMediaPlayerListener);
    mMediaPlayer.setOnInfoListener(mMediaPlayerListener);
    mMediaPlayer.setOnPreparedListener(mMediaPlayerListener);
}

/**
 * @brief Create and setup MediaPlayer.
 */
protected void createAndSetupMediaPlayer() {
    Log.v(TAG, "createAndSetupMediaPlayer()");
    mMediaPlayer = createMediaPlayer();
    mMediaPlayer.setScreenOnWhilePlaying(true);

    try {
        // Set media player data source.
        setupMediaPlayerDataSource(mUrl, mCookies, mUserAgent);
        // Setup media player listeners.
        setupMediaPlayerListeners();
        mMediaPlayer.setDisplay(getVideoSurface());
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // If the media player looping was enabled disable it for a time of the
        // player lifetime
        if (mMediaPlayer.isLooping()) {
            Log.v(TAG, "createAndSetupMediaPlayer(), setLooping(false) on player");
            mMediaPlayer.setLooping(false);
        }

        // Preparation is asynchronous; mPrepared stays false until onPrepared().
        mMediaPlayer.prepareAsync();

        // Do not notify buffering started if this is a restart after
        // completion
        if (!mCompleted) {
            notifyBufferingStarted();
        } else {
            Log.d(TAG, "createAndSetupMediaPlayer(), completed");
        }
    } catch (Exception e) {
        mError = true;
        Log.e(TAG, "", e);
        releaseMediaPlayer();
        notifyDownloadError();
    }
}

/**
 * @brief Release MediaPlayer listeners
 */
protected void releaseMediaPlayerListeners() {
    Log.v(TAG, "releaseMediaPlayerListeners()");
    // Listeners are absent when setup failed before setupMediaPlayerListeners(), so clearing is
    // skipped in that case.
    if (mMediaPlayerListener != null) {
        mMediaPlayer.setOnBufferingUpdateListener(null);
        mMediaPlayer.setOnCompletionListener(null);
        mMediaPlayer.setOnVideoSizeChangedListener(null);
        mMediaPlayer.setOnSeekCompleteListener(null);
        mMediaPlayer.setOnErrorListener(null);
        mMediaPlayer.setOnInfoListener(null);
        mMediaPlayer.setOnPreparedListener(null);
        mMediaPlayerListener = null;
    }
}

/**
 * @brief Release MediaPlayer.
 */
private void releaseMediaPlayer() {
    Log.v(TAG, "releaseMediaPlayer()");
    stopPlaybackPositionPolling();
    if (mMediaPlayer != null) {
        releaseMediaPlayerListeners();
        // stop() is only called on a prepared player, while reset() and release() always run.
        if (mPrepared) {
            Log.v(TAG, "releaseMediaPlayer(), stop() player");
            mMediaPlayer.stop();
            mPrepared = false;
        }
        Log.v(TAG, "releaseMediaPlayer(), reset player");
        mMediaPlayer.reset();
        Log.v(TAG, "releaseMediaPlayer(), release player");
        mMediaPlayer.release();
        mMediaPlayer = null;
        mMediaPlayerListener = null;
    }
}

/**
 * @brief Start media polling timer.
 */
private void startPlaybackPositionPolling() {
    Log.v(TAG, "startPlaybackPositionPolling()");
    // At most one timer runs, so a second start is ignored. Its thread only posts work to the UI
    // thread, first after 500 ms and then every 500 ms.
    if (mMediaPollingTimer == null) {
        Log.v(TAG, "startPlaybackPositionPolling(), start timer");
        mMediaPollingTimer = new Timer();
        mMediaPollingTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onBufferedTimeRangeUpdate();
                        updatePosition();
                    }
                });
            }
        }, MEDIA_POLLING_INTERVAL, MEDIA_POLLING_INTERVAL);
    }
}

/**
 * Update buffered time range
 */
protected void onBufferedTimeRangeUpdate() {
    double start = 0.0;
    double end = 0.0;
    double duration = getDuration();

    // valid duration is needed for buffered time range to make sense
    if (duration > 0 && duration < Double.POSITIVE_INFINITY) {
        // The buffered end is the percentage of the duration, e.g. 40 percent of 120 s gives 48 s.
        // The range always starts at 0.
        end = mBufferedPercent * duration / 100.0;
    }

    Log.v(TAG, "onBufferedTimeRangeUpdate(), (" + start + ", " + end + ")");
    setBufferedTimeRange(start, end);
}

/**
 * @brief Update player current position
 */
private void updatePosition() {
    if (mMediaPlayer != null) {
        int duration = mMediaPlayer.getDuration();
        // Reaching the end only logs here; completion is left to onCompletion().
        if (!isInfinityDuration(duration)
            && mMediaPlayer.getCurrentPosition() >= duration) {
            Log.w(TAG,
                "current position reached end of stream, waiting for onCompletion");
        }
        final double position = mMediaPlayer.getCurrentPosition() / 1000.0;
        Log.v(TAG, "updatePosition(), position=" + position);
        notifyPositionChanged(position);
    }
}

/**
 * @brief Stop media polling timer.
 */
private void stopPlaybackPositionPolling() {
    Log.v(TAG, "stopPlaybackPositionPolling()");
    if (mMediaPollingTimer != null) {
        Log.v(TAG, "stopPlaybackPositionPolling(), shutdown timer");
        mMediaPollingTimer.cancel();
        mMediaPollingTimer.purge();
        mMediaPollingTimer = null;
    }
}

/**
 * mPlaying is cleared, so the onPrepared() this triggers selects the pending track but does not
 * resume playback. mPrepared is cleared until then, so nothing uses the preparing player.
 */
private void stopAndTriggerPreparedStateAsync() {
    Log.d(TAG, "Stopping playback to trigger Prepared state");
    stopPlaybackPositionPolling();
    mMediaPlayer.stop();
    mPlaying = false;
    mPrepared = false;
    setState(PLAYER_STATE_STOPPED);
    // Re-trigger onPrepared() so that the pending track selection is applied
    Log.d(TAG, "Call MediaPlayer.prepareAsync()");
    mMediaPlayer.prepareAsync();
}

private void selectAudioTrack(final Track t) {
    Log.v(TAG,
        "selectAudioTrack(), id="
            + (t == null ? "null" : Integer.valueOf(t.getId())));
    if (mPrepared) {
        if (mPlaying) {
            // The pending id is stored after prepareAsync() is called. This still works because
            // onPrepared() arrives later as a separate UI-thread callback, where the id is applied
            // and cleared.
            stopAndTriggerPreparedStateAsync();
            // Wait for onPrepared() to call MediaPlayer.selectTrack()
            mPendingAudioSelectId = t.getId();
        } else {
            mMediaPlayer.selectTrack(t.getId());
        }
    } else {
        // Wait for onPrepared() to call MediaPlayer.selectTrack()
        mPendingAudioSelectId = t.getId();
    }
}

public void selectTrack(final Track t) {
    Log.v(TAG,
        "selectTrack(), id="
            + (t == null ? "null" : Integer.valueOf(t.getId())));
    if (!getMediaBackendClient().getTracksSupportEnabled()) {
        Log.d(TAG, "Tracks support disabled - select track ignored");
        return;
    }
    // Switch tracks on the UI thread
    Log.i(TAG, "selectTrack(track_id=" + t.getId() + ")");
    runOnUiThread(new Runnable() {

        @Override
        public void run() {
            Log.v(TAG, "selectTrack() on UI thread");
            if (isPlayerIdle()) {
                return;
            }
            if (mMediaPlayer == null || !mPrepared) {
                Log.d(TAG, "Attempt to switch the track in wrong state");
                return;
            }
            // Only audio and text tracks change the selection. Video is only logged, and other
            // types are ignored.
            switch (t.getType()) {
            case Track.TYPE_AUDIO:
                selectAudioTrack(t);
                break;
            case Track.TYPE_VIDEO:
                Log.e(TAG, "MediaPlayer does not support changing video tracks");
                break;
            case Track.TYPE_TEXT:
                Log.v(TAG,
                    "selectTrack(), select text track: "
                        + (t == null ? "null" : Integer.valueOf(t.getId())));
                mMediaPlayer.selectTrack(t.getId());
                break;
            default:
                break;
            }
        }
    });
}

public void deselectTrack(final Track t) {
    Log.v(TAG,
        "deselectTrack(), id="
            + (t == null ? "null" : Integer.valueOf(t.getId())));
    if (!getMediaBackendClient().getTracksSupportEnabled()) {
        Log.d(TAG, "Tracks support disabled - deselect track ignored");
        return;
    }
    // Switch tracks on the UI thread
    Log.i(TAG, "deselectTrack(track_id=" + t.getId() + ")");
    runOnUiThread(new Runnable() {

        @Override
        public void run() {
            Log.v(TAG, "deselectTrack() on UI thread");
            if (isPlayerIdle()) {
                return;
            }
            if (mMediaPlayer == null || !mPrepared) {
                Log.d(TAG, "Attempt to switch the track in wrong state");
                return;
            }
            int type = t.getType();
            if (type == Track.TYPE_TEXT) {
                Log.v(TAG,
                    "deselectTrack(), deselect text track: "
                        + (t == null ? "null" : Integer.valueOf(t.getId())));
                mMediaPlayer.deselectTrack(t.getId());
            } else {
                Log.d(TAG,
                    "deselectTrack(), A/V track unselect operation is not supported");
            }
        }
    });
}

private static boolean isInfinityDuration(int duration) {
    // Durations of 0 or less and Integer.MAX_VALUE are treated as unbounded. This disables the
    // end-of-stream checks in doSeek() and updatePosition().
    return duration <= 0 || duration == Integer.MAX_VALUE;
}

private native void nativeNotifyTrackAdd(long nativePlayer, Track t);

protected void notifyTrackAdd(Track t) {
    nativeNotifyTrackAdd(this.getNativePtr(), t);
}

private native void nativeNotifyTrackRemove(long nativePlayer, int track_id);

protected void notifyTrackRemove(int track_id) {
    nativeNotifyTrackRemove(this.getNativePtr(), track_id);
}

private native void nativeNotifyTrackRemoveAll(long nativePlayer);

protected void notifyTrackRemoveAll() {
    nativeNotifyTrackRemoveAll(this.getNativePtr());
}

@Override
protected void audioFocusStartDucking() {
    // Re-apply the volume so ducking is taken into account
    setVolume(mVolume);
}

@Override
protected void audioFocusStopDucking() {
    // Re-apply the volume so ducking is taken into account
    setVolume(mVolume);
}

/**
 * Listener for MediaPlayer events.
 */
protected class MediaPlayerListener implements
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnVideoSizeChangedListener {

    /**
     * MediaPlayer.OnVideoSizeChangedListener implementation
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged(), width=" + width + ", height="
            + height);
        mVideoWidth = width;
        mVideoHeight = height;
        // Re-fits the last saved area to the new video size.
        setVideoRectAtUiThread(mLastVideoRect.left, mLastVideoRect.top,
            mLastVideoRect.right, mLastVideoRect.bottom);
        notifyVideoSizeChanged(width, height);
    }

    /**
     * MediaPlayer.OnPreparedListner implementation: called at the end of
     * MediaPlayer.prepareAsync() at "main thread" (the thread where the
     * MediaPlayer instance was created).
     */
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        Log.v(TAG, "onPrepared(), completed=" + mCompleted);

        if (isPlayerIdle()) {
            return;
        }

        mPrepared = true;

        int duration = mMediaPlayer.getDuration();
        // Converts milliseconds to seconds, e.g. 95000 becomes 95.0. A duration of 0 or less, or
        // Integer.MAX_VALUE, becomes positive infinity.
        mDuration = !isInfinityDuration(duration) ? (double) duration / 1000.0
            : Double.POSITIVE_INFINITY;
        mVideoWidth = mMediaPlayer.getVideoWidth();
        mVideoHeight = mMediaPlayer.getVideoHeight();

        Log.v(TAG, "onPrepared(), duration=" + mDuration + " width="
            + mVideoWidth + " height=" + mVideoHeight);

        // The subclass hook runs before the seek or start below, so a pending audio track is
        // selected before playback continues.
        UrlPlayer.this.onPrepared(mMediaPlayer);

        // A prepare after completion consumes mCompleted instead of repeating the size, duration
        // and buffering notifications.
        if (!mCompleted) {
            notifyVideoSizeChanged(mVideoWidth, mVideoHeight);
            notifyDurationChanged(mDuration);
            notifyBufferingFinished();
        } else {
            mCompleted = false;
        }
        // A pending seek takes priority here. onSeekComplete() then resumes playback if mPlaying
        // is set.
        if (mRequestedPosition != -1) {
            // Seek was requested before video was prepared,
            // do it now.
            doSeek();
        } else if (mPlaying) {
            // No seek was requested.
            if (!mMediaPlayer.isPlaying()) {
                // Because onSeekComplete will not get the chance to start
                // the player, do it from here.
                startPlaybackPositionPolling();
                Log.v(TAG, "onPrepared(), start player");
                internalStartMediaPlayer();
            }
        }
        // Apply the stored volume to the (possibly re-created) player.
        mMediaPlayer.setVolume(mVolume, mVolume);
    }

    /**
     * MediaPlayer.OnSeekCompleteListener implementation
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        int position = mMediaPlayer.getCurrentPosition();
        Log.v(TAG, "onSeekComplete(), position=" + position + " mPlaying="
            + mPlaying + " isPlaying=" + mMediaPlayer.isPlaying());
        // After a seek, the state follows the requested playback, not MediaPlayer.isPlaying().
        if (setStateIfNotIdle(mPlaying ? PLAYER_STATE_PLAYING : PLAYER_STATE_PAUSED)) {
            if (mRequestedPosition != -1) {
                if (mPlaying && !mMediaPlayer.isPlaying()) {
                    Log.d(TAG, "resuming playback after seek, position="
                        + mMediaPlayer.getCurrentPosition());
                    startPlaybackPositionPolling();
                    internalStartMediaPlayer();
                    Log.d(TAG, "resumed playback after seek, position="
                        + mMediaPlayer.getCurrentPosition());
                }
                mRequestedPosition = -1;
            }
            updatePosition();
            notifySeekCompleted();
        }
    }

    /**
     * MediaPlayer.OnCompletionListener implementation
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "onCompletion() " + getDuration());
        // The finished player is released and a fresh one is prepared without starting, so a later
        // play() starts the new player. mCompleted suppresses the buffering, size and duration
        // notifications for that restart.
        if (setStateIfNotIdle(PLAYER_STATE_STOPPED)) {
            // Don't do buffering started and finished on the restart below.
            mCompleted = true;
            mRequestedPosition = -1;
            mPlaying = false;
            // Make sure that reported position is always equal to duration here
            // and don't rely on MediaPlayer, otherwise it may report position
            // smaller than duration here.
            double dur = getDuration();
            if (!Double.isInfinite(dur)) {
                notifyPositionChanged(dur);
            }
            releaseMediaPlayer();
            // Re-prepare player, but without startPlaybackPositionPolling,
            // until someone *actually* calls a method play().
            createAndSetupMediaPlayer();
            notifyPlaybackEnd();
        }
    }

    /**
     * MediaPlayer.OnErrorListener implementation
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The field is volatile, so isPlayerError() sees the change from other threads.
        mError = true;
        Log.e(TAG, "onError() what=" + what + " extra=" + extra);
        stopPlaybackPositionPolling();
        releaseMediaPlayer();
        // Server death or an I/O extra maps to a download error. An unsupported extra maps to an
        // unsupported format, and anything else to corrupted content.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
            || extra == MediaPlayer.MEDIA_ERROR_IO) {
            notifyDownloadError();
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            notifyDecodingError(DECODING_ERROR_FORMAT_NOT_SUPPORTED);
        } else {
            notifyDecodingError(DECODING_ERROR_CONTENT_CORRUPTED);
        }
        // Returning true so onCompletion() doesn't get called as well
        return true;
    }

    /**
     * MediaPlayer.OnBufferingUpdateListener implementation
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.v(TAG, "onBufferingUpdate(), percent=" + percent);
        // Only changed percentages are reported, and 100 means the download is idle.
        if (mBufferedPercent != percent) {
            mBufferedPercent = percent;
            if (percent == 100) {
                notifyDownloadIdle();
            } else {
                notifyDownloadProgress();
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onInfo() what=" + what + " extra=" + extra);
        // Info codes other than buffering start and end return false.
        boolean ret = true;
        switch (what) {
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            notifyBufferingStarted();
            break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            notifyBufferingFinished();
            break;
        default:
            ret = false;
        }
        return ret;
    }
}

}
