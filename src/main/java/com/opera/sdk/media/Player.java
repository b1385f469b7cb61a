/*
 * Abstract base that a concrete media player extends: subclasses carry out commands such as play,
 * pause and seekTo, and report back through the notify and setState methods, each of which
 * forwards to a native method with the pointer given at construction. Video surface work is posted
 * to the main looper through one Handler, so surface creation, removal and rect updates run there
 * in the order they were posted, while a static map lets a SurfaceHolder be traced back to its
 * Player. Surface callbacks, suspend and resume share the mActive and mHasSurface flags. A video
 * rect set before the surface is valid is kept and replayed when the surface is created. Audio
 * focus changes from the backend become ducking calls or resources-revoked notifications.
 */
package com.opera.sdk.media;

import android.media.AudioManager;
import android.media.MediaCrypto;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Provides basic infrastructure for media players integration
 */
public abstract class Player implements AudioClient {

    private static final String TAG = "media:Player";

    // Player internal states
    public static final int PLAYER_STATE_IDLE        = 0;
    public static final int PLAYER_STATE_INITIALIZED = 1;
    public static final int PLAYER_STATE_STOPPED     = 2;
    public static final int PLAYER_STATE_PLAYING     = 3;
    public static final int PLAYER_STATE_PAUSED      = 4;
    public static final int PLAYER_STATE_SEEKING     = 5;

    // Decoding error reason
    public static final int DECODING_ERROR_FORMAT_NOT_SUPPORTED = 0;
    /**
     * Reason codes passed to notifyDecodingError.
     */
    public static final int DECODING_ERROR_CONTENT_CORRUPTED    = 1;


    /**
     * Pair of start and end values returned in arrays by getBufferedTimeRanges and
     * getSeekableTimeRanges; both fields are public and mutable.
     */
    public static class TimeRange {
        public double start;
        public double end;

        public TimeRange(double start, double end) {
            this.start = start;
            this.end = end;
        }
    }

    private final MediaBackendClient mMediaBackendClient;
    /**
     * Passed as the first argument to every native method in this class; it is assigned only in
     * the constructor.
     */
    private volatile long mNativePtr;

    /**
     * Created by setupSurface and cleared by removeSurface, both inside runnables posted to
     * mHandler; suspend and resume pass it on the caller's thread instead.
     */
    private SurfaceHolder mVideoSurface;
    /**
     * Screen density factor read once at construction; setVideoRect multiplies every incoming
     * coordinate by it.
     */
    private float mDisplayDensity;

    /**
     * Bound to the main looper, so everything posted through it runs on the UI thread in post
     * order.
     */
    private Handler mHandler;

    /**
     * True between surfaceCreated and surfaceDestroyed; getVideoSurface returns null while it is
     * false even if a holder exists.
     */
    private boolean mHasSurface;
    /**
     * Last setVideoRect runnable that found the surface invalid; run once on surfaceCreated,
     * dropped on surfaceDestroyed, and cleared whenever a rect is applied directly.
     */
    private Runnable mPendingVideoRectUpdate;

    private boolean mActive;  //whether player is active (for suspend and resume)
    
    /**
     * Maps each holder created by setupSurface to its player; entries are added and removed only
     * inside runnables posted to the main looper.
     */
    private static Map<SurfaceHolder, Player> sSurfaceMap = new HashMap<>();

    /**
     * Returns null for a holder not created by setupSurface or already removed by removeSurface.
     */
    public static Player getPlayerForSurface(SurfaceHolder surfaceHolder) {
        return sSurfaceMap.get(surfaceHolder);
    }

    /**
     * Creates no surface; setupSurface must be called separately. The backend client must already
     * provide a context here, because the density is read immediately.
     */
    protected Player(MediaBackendClient mediaBackendClient, long nativePtr){
        mMediaBackendClient = mediaBackendClient;
        mNativePtr = nativePtr;

        mHandler = new Handler(Looper.getMainLooper());
        mDisplayDensity = mMediaBackendClient.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Initializes player
     */
    protected abstract void init();

    /**
     * Starts playback in the current state. Information about current state can be obtained by calling getState()
     */
    protected abstract void play();

    /**
     * Pauses playback in the current state. Information about current state can be obtained by calling getState()
     */
    protected abstract void pause();

    /**
     * Stops playback and releases all resources allocated for the player. After player is released it will not accept
     * any command.
     */
    protected abstract void release();

    /**
     * Sets playback rate
     * @param playbackRate playback rate
     */
    protected abstract void setPlaybackRate(double playbackRate);

    /**
     * Sets volume
     */
    protected abstract void setVolume(double volume);

    /**
     * Returns a buffered time ranges
     */
    protected abstract TimeRange[] getBufferedTimeRanges();

    /**
     * Returns a seekable time range
     */
    protected abstract TimeRange[] getSeekableTimeRanges();

    /**
     * Seek to the specified time (seconds). If seeking to the specified time is impossible, method has to seek to the
     * nearest reachable time.
     */
    protected abstract void seekTo(double timeInSeconds);

    /**
     * Sets media crypto used for DRM-protected content
     */
    protected abstract void setMediaCrypto(MediaCrypto crypto);

    /**
     * Returns true if player is in idle state
     */
    protected boolean isPlayerIdle() {
        // The state comes from native code on each call, so the answer reflects the native side at
        // that moment.
        if (getState() == PLAYER_STATE_IDLE) {
            // Player is in idle state
            Log.v(TAG, "player state is idle");
            return true;
        }
        return false;
    }

    protected MediaBackendClient getMediaBackendClient() {
        return mMediaBackendClient;
    }

    /**
     * Reads the surface on the UI thread and blocks the caller until that read finishes: on the
     * main thread runOnUiThread runs the task inline, so get() returns at once; on any other
     * thread the caller waits until the main looper processes the posted task. Any failure,
     * including interruption, is rethrown as a RuntimeException.
     */
    protected SurfaceHolder getVideoSurface() {
        Callable<SurfaceHolder> callable = new Callable<SurfaceHolder>() {

            @Override
            public SurfaceHolder call() throws Exception {
                return mHasSurface ? mVideoSurface : null;
            }
        };

        FutureTask<SurfaceHolder> futureTask = new FutureTask<>(callable);
        runOnUiThread(futureTask);
        try {
            return futureTask.get();
        } catch (Exception e) {
            throw new RuntimeException("Unable to obtain video surface", e);
        }
    }

    /**
     * Runs inline when already on the main looper and posts to mHandler otherwise; unlike
     * setupSurface and removeSurface, it does not defer work that is already on the UI thread.
     */
    protected void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on UI thread, run immediately
            r.run();
        }
        else {
            mHandler.post(r);
        }
    }

    /**
     * Always posts, even from the UI thread, so the holder does not exist yet when this returns.
     * The null check makes repeated calls create only one holder; registering the callback routes
     * the holder's lifecycle events to mSurfaceCallback, and the map entry lets
     * getPlayerForSurface find this player.
     */
    protected void setupSurface() {
        Log.v(TAG, "setupSurface()");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVideoSurface == null) {
                    Log.v(TAG, "setupSurface() on UI thread");

                    mVideoSurface = mMediaBackendClient.createVideoSurface();
                    mVideoSurface.addCallback(mSurfaceCallback);
                    sSurfaceMap.put(mVideoSurface, Player.this);
                }
            }
        });
    }

    /**
     * Also posted, so a removeSurface issued after setupSurface runs after it. The callback is
     * unregistered before the holder goes back to the backend, then the map entry and the field
     * are dropped; a second call finds the field null and does nothing.
     */
    protected void removeSurface() {
        Log.v(TAG, "removeSurface()");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVideoSurface != null) {
                    Log.v(TAG, "removeSurface() on UI thread");

                    mVideoSurface.removeCallback(mSurfaceCallback);
                    mMediaBackendClient.removeVideoSurface(mVideoSurface);
                    sSurfaceMap.remove(mVideoSurface);
                    mVideoSurface = null;
                }
            }
        });
    }

    /**
     * Drives the same callback as a real surface loss, on the caller's thread; the mActive guard
     * makes repeated calls without a resume do nothing. The callback ignores its holder argument,
     * so a null surface is accepted here.
     */
    public void suspend() {
        Log.d(TAG, "suspend()");
        if (mActive) {
            mSurfaceCallback.surfaceDestroyed(mVideoSurface);
        }
    }

    /**
     * Mirror of suspend: replays surfaceCreated only while the player is inactive, which marks the
     * surface present again and applies any rect queued since.
     */
    public void resume() {
        Log.d(TAG, "resume()");
        if (!mActive) {
            mSurfaceCallback.surfaceCreated(mVideoSurface);
        }
    }

    protected abstract void onSurfaceCreated();

    protected abstract void onSurfaceChanged();

    protected abstract void onSurfaceDestroyed();

    /**
     * mActive is set and cleared only here, so real surface events and suspend/resume share one
     * flag.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        // Flags are set before onSurfaceCreated so the subclass already sees getVideoSurface
        // return the holder; the delayed rect update is replayed only afterwards, once the
        // subclass has reacted to the new surface.
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.v(TAG, "onSurfaceCreated()");
            mActive = true;
            mHasSurface = true;

            onSurfaceCreated();

            if (mPendingVideoRectUpdate != null) {
                Log.v(TAG, "Precessing delayed video rect update");
                mPendingVideoRectUpdate.run();
                mPendingVideoRectUpdate = null;
            }
        }

        // Only the log uses the new size; subclasses get onSurfaceChanged without arguments.
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
            Log.v(TAG, "surfaceChanged (" + w + "x" + h + ")");
            onSurfaceChanged();
        }

        // The pending rect is discarded here, so a rect queued before a destroy is not applied on
        // the next create. mActive is cleared only after onSurfaceDestroyed returns.
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.v(TAG, "surfaceDestroyed");
            mHasSurface = false;
            mPendingVideoRectUpdate = null;
            onSurfaceDestroyed();
            mActive = false;
        }
    };

    /**
     * Forwards the code to native state tracking, which getState later reads back.
     */
    protected void setState(int state) {
        Log.d(TAG, "setState(" + state + ")");
        nativeSetState(getNativePtr(), state);
    }

    protected boolean setStateIfNotIdle(int state) {
        Log.d(TAG, "setStateIfNotIdle(" + state + ")");
        return nativeSetStateIfNotIdle(getNativePtr(), state);
    }

    protected int getState() {
        return nativeGetState (getNativePtr());
    }

    protected long getNativePtr() {
        return mNativePtr;
    }

    /**
     * The notify methods only forward to native code; none touches Java-side state or switches
     * threads, so they run on whichever thread the subclass calls them from.
     */
    protected void notifyVideoSizeChanged(int width, int height) {
        nativeNotifyVideoResized(getNativePtr(), width, height);
    }

    protected void notifyDurationChanged(double durationInSeconds) {
        nativeNotifyDurationChanged(getNativePtr(), durationInSeconds);
    }

    protected void notifySeekCompleted() {
        nativeNotifySeekCompleted(getNativePtr());
    }

    protected void notifyPlaybackEnd() {
        nativeNotifyPlaybackEnd(getNativePtr());
    }

    protected void notifyPositionChanged(double positionInSeconds) {
        nativeNotifyPositionUpdated(getNativePtr(), positionInSeconds);
    }

    protected void notifyDecodingError(int reason) {
        nativeNotifyDecodingError(getNativePtr(), reason);
    }

    protected void notifyDownloadProgress() {
        nativeNotifyDownloadProgress(getNativePtr());
    }

    protected void notifyDownloadIdle() {
        nativeNotifyDownloadIdle(getNativePtr());
    }

    protected void notifyDownloadError() {
        nativeNotifyDownloadError(getNativePtr());
    }

    protected void notifyBufferingFinished() {
        nativeNotifyBufferingFinished(getNativePtr());
    }

    protected void notifyBufferingStarted() {
        nativeNotifyBufferingStarted(getNativePtr());
    }

    /**
     * permanent separates a lasting loss (true) from a temporary one (false), as chosen in
     * onAudioFocusChange.
     */
    protected void notifyResourcesRevoked(boolean permanent) {
        nativeNotifyResourcesRevoked(getNativePtr(), permanent);
    }

    /**
     * Scaling happens on the caller's thread before posting, and the cast truncates: with density
     * 1.5 an x of 3 becomes 4 (4.5 truncated). If no holder exists when the runnable runs, the
     * update is dropped rather than queued.
     */
    protected void setVideoRect(final int x, final int y, final int width, final int height) {
        Log.v(TAG, "setVideoRect() x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);

        final int scaledX = (int)(x * mDisplayDensity);
        final int scaledY = (int)(y * mDisplayDensity);
        final int scaledWidth = (int)(width * mDisplayDensity);
        final int scaledHeight = (int)(height * mDisplayDensity);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVideoSurface != null) {
                    Log.v(TAG, "setVideoRect() on UI thread");

                    if (mVideoSurface.getSurface() != null && mVideoSurface.getSurface().isValid()) {
                        mPendingVideoRectUpdate = null;
                        setVideoRectAtUiThread(scaledX, scaledY, scaledWidth, scaledHeight);
                    } else {
                        // Invalid surface, delay video rect update until surface is created
                        Log.v(TAG, "setVideoRect(), delaying video rect update");
                        // Keeps this same runnable, replacing any earlier one, so surfaceCreated
                        // replays only the latest requested rect with its already scaled values.
                        mPendingVideoRectUpdate = this;
                    }
                }
            }
        });
    }

    /**
     * Receives pixel values already scaled by setVideoRect and runs on the UI thread; subclasses
     * may override it to position the video differently.
     */
    protected void setVideoRectAtUiThread(int x, int y, int width, int height) {
        mMediaBackendClient.setVideoSurfacePosition(mVideoSurface, x, y, width, height);
    }

    /**
     * The player itself is passed as the AudioClient, so focus changes come back through
     * onAudioFocusChange.
     */
    protected int requestAudioFocus() {
        return mMediaBackendClient.requestAudioFocus(this);
    }

    protected void abandonAudioFocus() {
        mMediaBackendClient.abandonAudioFocus(this);
    }

    protected int getAudioFocusState() {
        return mMediaBackendClient.getAudioFocusState();
    }

    protected abstract void audioFocusStopDucking();

    protected abstract void audioFocusStartDucking();

    /**
     * Gaining focus only stops ducking; it sends no notification to native code.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Focus gained, stop ducking
                audioFocusStopDucking();
                break;

            // A lasting loss is reported as a permanent revoke.
            case AudioManager.AUDIOFOCUS_LOSS:
                notifyResourcesRevoked(true);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Focus comes back, so the resources are revoked only for now.
                notifyResourcesRevoked(false);
                break;

            // Ducking is left entirely to the subclass; native code is not told.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                audioFocusStartDucking();
                break;

            default:
                Log.e(TAG, "Unexpected audio focus state:" + focusChange);
        }
    }

    /**
     * Each native method receives the handle from getNativePtr, which is the value given to the
     * constructor.
     */
    private native int nativeGetState(long nativePtr);
    private native void nativeNotifyPositionUpdated(long nativePtr, double position);
    private native void nativeNotifyPlaybackEnd(long nativePtr);
    private native void nativeNotifySeekCompleted(long nativePtr);
    private native void nativeNotifyVideoResized(long nativePtr, int width, int height);
    private native void nativeNotifyDecodingError(long nativePtr, int reason);
    private native void nativeNotifyDownloadIdle(long nativePtr);
    private native void nativeNotifyDownloadProgress(long nativePtr);
    private native void nativeNotifyDownloadError(long nativePtr);
    private native void nativeNotifyBufferingFinished(long nativePtr);
    private native void nativeNotifyBufferingStarted(long nativePtr);
    private native void nativeNotifyResourcesRevoked(long nativePtr, boolean permanent);
    private native void nativeNotifyDurationChanged(long nativePtr, double durationInSeconds);
    private native void nativeSetState(long nativePtr, int state);
    private native boolean nativeSetStateIfNotIdle(long nativePtr, int state);
}
