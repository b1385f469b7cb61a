/*
 * Hosts the Opera browser engine and its media playback in an Android activity, with the subclass
 * supplying the UI once the engine is ready. Startup is a chain: onCreate starts FileSystem
 * initialization; its completion callback initializes MediaBackend, applies the intent's media
 * settings and locates the video plane; initOpera then starts Opera or joins one already running,
 * and onOperaInitialized runs only if the activity is still alive. MediaBackendClientImpl and its
 * Sony subclass tie the media backend to this activity: they place video SurfaceViews in the
 * shared video plane, share system audio focus among clients, and route cookies to Opera's cookie
 * store. Lifecycle callbacks register the client with MediaBackend while the activity is resumed
 * and suspend or resume every player surface on stop and start.
 */
package com.opera.tv.browser.sony.dia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.opera.sdk.Opera;
import com.opera.sdk.OperaCookieManager;
import com.opera.sdk.OperaViewBase;
import com.opera.sdk.media.AudioClient;
import com.opera.sdk.media.MediaBackend;
import com.opera.sdk.media.MediaBackendClient;
import com.opera.sdk.media.Player;
import com.opera.sdk.media.sony.SonyExtensionHandler;
import com.opera.sdk.media.sony.SonyMediaBackendClient;
import com.opera.tv.browser.sony.dia.res.FileSystem;
import com.opera.tv.browser.sony.dia.ui.AlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

abstract class OperaActivity extends Activity {
    private static final String TAG = OperaActivity.class.getSimpleName();

    /**
     * Intent extra holding extra engine command-line arguments as one space-separated string, in
     * which double quotes group words.
     */
    private static final String COMMAND_LINE_ARGS_KEY = "args";
    private static final String[] DEFAULT_COMMAND_LINE_ARGS = {
            "--enable-overlay-scrollbar" };
    /**
     * The extra keys below are read as string extras, so values must be sent as text such as
     * "true" or "500".
     */
    public static final String SINGLE_PROCESS_KEY = "single-process";
    public static final String AUDIO_TRACK_DELAY_TIME = "audio-track-delay-time";
    public static final String ENABLE_TRACKS_SUPPORT = "enable-tracks-support";
    public static final String CONTENT_WIDTH = "content-width";
    public static final String CONTENT_HEIGHT = "content-height";

    public static final int DEFAULT_AUDIO_TRACK_DELAY_MS = 250;
    public static final boolean ENABLE_TRACKS_SUPPORT_DEFAULT = true;


    // Progress dialog
    private ProgressDialog mProgressDialog;

    // Media
    private SonyMediaBackendClientImpl mMediaBackendClient;
    private FrameLayout mVideoPlane;

    // File system
    private FileSystem mFileSystem;

    public static String[] getSupportedExtras() {
        return new String[] {
                COMMAND_LINE_ARGS_KEY,
                AUDIO_TRACK_DELAY_TIME,
                SINGLE_PROCESS_KEY,
                ENABLE_TRACKS_SUPPORT,
                CONTENT_WIDTH,
                CONTENT_HEIGHT
        };
    }

    /**
     * Concatenates the arrays, with ar1's elements first; a null side yields the other array
     * itself, uncopied, and two nulls yield null. Example: {"a"} and {"b","c"} give a new
     * 3-element array {"a","b","c"}.
     */
    private static <T> T[] joinArrays(T[] ar1, T[] ar2) {
        T[] result = null;
        if (ar1 == null) {
            result = ar2;
        } else if (ar2 == null) {
            result = ar1;
        } else {
            result = Arrays.copyOf(ar1, ar1.length + ar2.length);
            System.arraycopy(ar2, 0, result, ar1.length, ar2.length);
        }
        return result;
    }

    /**
     * Returns null when the intent or the extra is missing, which joinArrays treats as no extra
     * arguments.
     */
    private static String[] getCommandLineArgsFromIntent(Intent intent) {
        String[] param = null;
        if (intent != null) {
            String rawParams = intent.getStringExtra(COMMAND_LINE_ARGS_KEY);
            if (rawParams != null) {
                // Matches a space only when an even number of quotes follows it up to the end,
                // i.e. a space outside any quoted part. Example: --a "x y" --b splits into --a, "x
                // y" and --b, and the loop below strips the quotes to leave x y as one argument.
                String regex = " (?=([^\"]*\"[^\"]*\")*[^\"]*$)";
                param = rawParams.split(regex);
                for (int i=0; i<param.length; ++i) {
                    param[i] = param[i].replaceAll("\"", "");
                }
            }
        }
        return param;
    }

    /**
     * Only string extras are read; a missing extra or text that does not parse as an int, such as
     * "abc", yields defaultValue, the latter with a warning.
     */
    protected static int getIntFromIntent(Intent intent, final String name, final int defaultValue) {
        int result = defaultValue;
        if (intent != null) {
            String str = intent.getStringExtra(name);
            if (str != null) {
                try {
                    result = Integer.parseInt(str);
                } catch (Exception e) {
                    Log.w(OperaActivity.class.getSimpleName(), "Invalid value for " + name + ", defaulting to " + defaultValue);
                }
            }
        }
        return result;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so any other present
     * text, e.g. "yes" or "1", yields false even when defaultValue is true.
     */
    protected static boolean getBooleanFromIntent(Intent intent, final String name, final boolean defaultValue) {
        boolean result = defaultValue;
        if (intent != null) {
            String str = intent.getStringExtra(name);
            if (str != null) {
                result = Boolean.parseBoolean(str);
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMediaBackendClient = new SonyMediaBackendClientImpl();
        mFileSystem = new FileSystem();
        // The rest of startup runs from mFileSystemInitCallback, which uses mMediaBackendClient,
        // so the client must exist before this call.
        mFileSystem.init(this, mFileSystemInitCallback);
    }

    @Override
    public void onDestroy() {
        // Clearing the client makes the null checks in onNewIntent, onStart and onStop skip any
        // media work after destruction.
        mMediaBackendClient = null;
        mFileSystem.abort();
        mFileSystem = null;
        dismissProgressDialog();

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (mMediaBackendClient != null) {
            // Re-applies the media settings from the new intent before setIntent, so a relaunch
            // can change them; extras missing from the new intent revert to the defaults.
            mMediaBackendClient.setAudioTrackDelayTimeMs(
                    getIntFromIntent(intent, AUDIO_TRACK_DELAY_TIME, DEFAULT_AUDIO_TRACK_DELAY_MS));
            mMediaBackendClient.setTracksSupportEnabled(
                    getBooleanFromIntent(intent, ENABLE_TRACKS_SUPPORT, ENABLE_TRACKS_SUPPORT_DEFAULT));
        }

        // Later getIntent calls, e.g. from mOperaConfig or the subclass, see this intent.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mMediaBackendClient != null) {
            // Before the file system finishes, mVideoPlane is null and the client skips this.
            mMediaBackendClient.resumeAllPlayers();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMediaBackendClient != null) {
            mMediaBackendClient.suspendAllPlayers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The client is registered with MediaBackend only between onResume and onPause; onPause
        // clears it.
        MediaBackend.setMediaBackendClient(mMediaBackendClient);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The cookie manager is used only after the engine has initialized.
        if (Opera.getInstance().isInitialized()) {
            // Make sure cookies are flushed to storage before we leave.
            OperaCookieManager.getInstance().flushCookieStore();
        }
        MediaBackend.setMediaBackendClient(null);
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        // Volume, search and mute keys are left to Android;
        // gamepad buttons are remapped to navigation keys.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                Log.d(TAG, "KeyEvent to be handled by Android");
                // Returning false without calling super leaves the event unconsumed by the
                // activity, so the system handles it.
                return false;
            case KeyEvent.KEYCODE_BUTTON_A:
                event = changeKeyEventCode(event, KeyEvent.KEYCODE_DPAD_CENTER);
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                event = changeKeyEventCode(event, KeyEvent.KEYCODE_BACK);
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                event = changeKeyEventCode(event, KeyEvent.KEYCODE_DEL);
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                event = changeKeyEventCode(event, KeyEvent.KEYCODE_SPACE);
                break;
            case KeyEvent.KEYCODE_BUTTON_MODE:
                event = changeKeyEventCode(event, KeyEvent.KEYCODE_MENU);
                break;
            default:
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds a copy that keeps the original timing, action, repeat count, meta state, device, scan
     * code, flags and source, changing only the key code, so down/up pairs and repeats stay
     * consistent after remapping.
     */
    private KeyEvent changeKeyEventCode(KeyEvent event, int code) {
        return new KeyEvent(event.getDownTime(), event.getEventTime(),
                        event.getAction(), code,
                        event.getRepeatCount(), event.getMetaState(),
                        event.getDeviceId(), event.getScanCode(),
                        event.getFlags(), event.getSource());
    }

    /**
     * Implements the media backend's callbacks: video surfaces live as SurfaceView children of
     * mVideoPlane and are looked up by holder identity, and system audio focus is shared by every
     * registered AudioClient.
     */
    private class MediaBackendClientImpl implements AudioManager.OnAudioFocusChangeListener, MediaBackendClient {
        /**
         * Clients currently wanting audio; being a set, a client that requests twice is stored
         * once and one abandon removes it.
         */
        private Set<AudioClient> mAudioClients = new HashSet<AudioClient>();
        /**
         * Last focus state known here; starts as AUDIOFOCUS_LOSS, which also means no system focus
         * request is outstanding.
         */
        private int mAudioFocusState = AudioManager.AUDIOFOCUS_LOSS;
        private int mAudioDelayMs;
        private boolean mTracksEnabled;

        public int getAudioDelayTimeMs() {
            return mAudioDelayMs;
        }

        public boolean getTracksSupportEnabled() {
            return mTracksEnabled;
        }

        @Override
        public Context getContext() {
            return OperaActivity.this;
        }

        @Override
        public SurfaceHolder createVideoSurface() {
            // Keeping the screen on while any video surface exists stops the display sleeping
            // during playback.
            final SurfaceView videoSurface = new SurfaceView(OperaActivity.this);
            videoSurface.setKeepScreenOn(true);
            // mVideoPlane is assigned when file system initialization completes, so surfaces are
            // expected only after that.
            mVideoPlane.addView(videoSurface);
            return videoSurface.getHolder();
        }

        @Override
        public void setVideoSurfacePosition(SurfaceHolder holder, final int x, final int y, final int width, final int height) {
            final SurfaceView view = getViewForHolder(holder);
            if (view != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                view.setLayoutParams(params);
                view.setX(x);
                view.setY(y);
            }
        }

        @Override
        public void removeVideoSurface(SurfaceHolder holder) {
            SurfaceView view = getViewForHolder(holder);
            if (view != null) {
                mVideoPlane.removeView(view);
            }
        }

        public void setAudioTrackDelayTimeMs(final int audioDelayMs) {
            mAudioDelayMs = audioDelayMs;
        }

        public void setTracksSupportEnabled(final boolean tracksEnabled) {
            mTracksEnabled = tracksEnabled;
        }

        /**
         * The system is asked for focus only while the state is AUDIOFOCUS_LOSS; any other stored
         * state, including a transient loss, is returned without a new request. On a grant the
         * other clients are told of the gain, while the requester learns it from the return value;
         * on a refusal the state stays AUDIOFOCUS_LOSS and that is returned.
         */
        public int requestAudioFocus(AudioClient client) {
            mAudioClients.add(client);
            if (mAudioFocusState == AudioManager.AUDIOFOCUS_LOSS) {
                final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Request focus for the music stream
                final int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mAudioFocusState = AudioManager.AUDIOFOCUS_GAIN;
                    for (AudioClient c : mAudioClients) {
                        if (c != client) {
                            c.onAudioFocusChange(mAudioFocusState);
                        }
                    }
                }
            }
            return mAudioFocusState;
        }

        /**
         * System focus is given up only when the last client leaves and focus is held in some
         * form; the state then returns to AUDIOFOCUS_LOSS so the next request asks again.
         */
        public void abandonAudioFocus(AudioClient client) {
            mAudioClients.remove(client);
            if (mAudioClients.isEmpty() && mAudioFocusState != AudioManager.AUDIOFOCUS_LOSS) {
                final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                audioManager.abandonAudioFocus(this);
                mAudioFocusState = AudioManager.AUDIOFOCUS_LOSS;
            }
        }

        public int getAudioFocusState() {
            return mAudioFocusState;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.v(OperaActivity.class.getSimpleName(), "onAudioFocusChange " + focusChange);
            // Stores the raw change code, e.g. a transient loss, which requestAudioFocus then
            // returns without re-requesting until it becomes AUDIOFOCUS_LOSS.
            mAudioFocusState = focusChange;
            for (AudioClient c : mAudioClients) {
                c.onAudioFocusChange(focusChange);
            }
        }

        /**
         * Linear scan comparing holders by identity; every child of the video plane is cast to
         * SurfaceView, so the plane must hold only surfaces made by createVideoSurface.
         */
        private SurfaceView getViewForHolder(SurfaceHolder holder) {
            final int count = mVideoPlane.getChildCount();
            for (int i=0; i<count; ++i) {
                SurfaceView v = (SurfaceView)mVideoPlane.getChildAt(i);
                if (v.getHolder() == holder) {
                    return v;
                }
            }
            return null;
        }
    }

    private class SonyMediaBackendClientImpl
            extends MediaBackendClientImpl
            implements SonyMediaBackendClient {

        /**
         * Logs each call; getProperty builds its return value from the property name.
         */
        private SonyExtensionHandler mExtensionHandler = new SonyExtensionHandler() {

            @Override
            public String getProperty(Player player, String name) {
                Log.i(MediaBackendClientImpl.class.getSimpleName(),
                        "mExtensionHandler.getProperty(), name=" + name);
                return "valueOf(" + name + ")";
            }

            @Override
            public void setDataAttribute(Player player, String name, String value) {
                Log.i(MediaBackendClientImpl.class.getSimpleName(),
                        "mExtensionHandler.setDataAttribute(), name=" + name + " value=" + value);
            }
        };

        @Override
        public SonyExtensionHandler getExtensionHandler() {
            return mExtensionHandler;
        }

        @Override
        public String getCookie(String url) {
            // Media requests share the engine's cookie store through OperaCookieManager.
            return OperaCookieManager.getInstance().getCookie(url);
        }

        @Override
        public void setCookie(String url, String value) {
            OperaCookieManager.getInstance().setCookie(url, value);
        }

        /**
         * Suspends the backend of every surface in the video plane; onStop calls this and onStart
         * calls resumeAllPlayers to undo it.
         */
        public void suspendAllPlayers() {
            if (mVideoPlane != null) {
                final int count = mVideoPlane.getChildCount();
                for (int i=0; i<count; ++i) {
                    final SurfaceView v = (SurfaceView)mVideoPlane.getChildAt(i);
                    MediaBackend.suspendBackendForSurface(v.getHolder());
                }
            }
        }

        public void resumeAllPlayers() {
            if (mVideoPlane != null) {
                final int count = mVideoPlane.getChildCount();
                for (int i=0; i<count; ++i) {
                    final SurfaceView v = (SurfaceView)mVideoPlane.getChildAt(i);
                    MediaBackend.resumeBackendForSurface(v.getHolder());
                }
            }
        }
    }

    /**
     * The first call creates an indeterminate dialog that cannot be cancelled, titled with the
     * activity title; later calls only replace the message. A missing activity icon is skipped
     * silently.
     */
    protected void showProgressDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, getTitle(), msg, true, false);
            try {
                Drawable icon = getPackageManager().getActivityIcon(getComponentName());
                mProgressDialog.setIcon(icon);
            } catch (PackageManager.NameNotFoundException e) {}
        } else {
            mProgressDialog.setMessage(msg);
        }
    }
    protected void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the field lets the next showProgressDialog create a new dialog.
            mProgressDialog = null;
        }
    }

    /**
     * Closing the dialog finishes the activity, so the error ends this session.
     */
    protected void showFatalErrorDialog(String msg) {
        final AlertDialog alertDialog = new AlertDialog(this) {
            public void onClose() {
                OperaActivity.this.finish();
            }
        };
        alertDialog.setMessage(msg);
        alertDialog.show();
    }

    protected void pauseIfNotNull(OperaViewBase operaView) {
        if (operaView != null) {
            operaView.onPause();
        }
    }
    protected void resumeIfNotNull(OperaViewBase operaView) {
        if (operaView != null) {
            operaView.onResume();
        }
    }

    /**
     * Opera initialization can complete after the activity is gone, so onOperaInitialized runs
     * only for a live activity. isDestroyed exists only from API 17, so older devices check
     * isFinishing alone.
     */
    private void notifyOperaInitialized() {

        boolean destroyed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            destroyed = isDestroyed();
        }
        // Check if we can call on Opera initialized.
        if (!isFinishing() && !destroyed) {
            onOperaInitialized();
        }
    }

    /**
     * Handles three engine states: already initialized notifies at once, initializing adds the
     * listener to wait for onInitialized, and otherwise adds the listener before initialize so
     * completion is not missed.
     */
    private void initOpera() {
        final Opera opera = Opera.getInstance();
        if (opera.isInitialized()) {
            notifyOperaInitialized();
        } else if (opera.isInitializing()) {
            opera.addListener(mOperaListener);
        } else {
            opera.addListener(mOperaListener);
            opera.initialize(getApplicationContext(), mOperaConfig);
        }
    }

    // Opera listener
    private final Opera.OperaListener mOperaListener = new Opera.OperaListener() {
        @Override
        public void onInitialized() {
            notifyOperaInitialized();
        }

        @Override
        public void onError(Exception ex) {
            // An initialization failure shows the fatal dialog, which finishes the activity when
            // closed.
            showFatalErrorDialog("Unable to initialize Opera:\n" + ex);
        }
    };

    // Opera config
    private final Opera.OperaConfig mOperaConfig = new Opera.OperaConfig() {

        @Override
        public String getOperaHome() {
            // Read during opera.initialize, which initOpera calls only after the file system has
            // completed, so these paths are ready by then.
            return mFileSystem.getOperaHome();
        }

        @Override
        public String getOperaDir() {
            return mFileSystem.getOperaDir();
        }

        @Override
        public String[] getCommandLineArgs() {
            // Defaults come first, followed by any arguments from the current intent's args extra.
            return joinArrays(DEFAULT_COMMAND_LINE_ARGS, getCommandLineArgsFromIntent(getIntent()));
        }

        @Override
        public boolean isSingleProcess() {
            // Defaults to false when the extra is absent.
            return getBooleanFromIntent(getIntent(), SINGLE_PROCESS_KEY, false);
        }
    };

    // File system init callback
    private final FileSystem.InitCallback mFileSystemInitCallback = new FileSystem.InitCallback() {
        @Override
        public void onComplete() {
            dismissProgressDialog();

            // MediaBackend.init must see the file system's library directory before the engine and
            // its players start below.
            MediaBackend.init(mFileSystem.getLibraryDir());
            mMediaBackendClient.setAudioTrackDelayTimeMs(
                    getIntFromIntent(getIntent(), AUDIO_TRACK_DELAY_TIME, DEFAULT_AUDIO_TRACK_DELAY_MS));
            mMediaBackendClient.setTracksSupportEnabled(
                    getBooleanFromIntent(getIntent(), ENABLE_TRACKS_SUPPORT, ENABLE_TRACKS_SUPPORT_DEFAULT));

            // Relies on the subclass having set a content view that contains R.id.video_plane.
            mVideoPlane = (FrameLayout) findViewById(R.id.video_plane);

            // Engine startup begins only after the file system is ready, because mOperaConfig
            // reads its directories.
            initOpera();
        }

        @Override
        public void onProgressUpdate(String msg) {
            showProgressDialog(msg);
        }

        @Override
        public void onError(Exception ex) {
            dismissProgressDialog();
            // A file system failure is fatal: the activity finishes when the dialog closes.
            showFatalErrorDialog("Unable to initialize file system:\n" + ex);
        }

        @Override
        public void onAbort() {
            dismissProgressDialog();
        }
    };

    protected FileSystem getFileSystem() {
        return mFileSystem;
    }

    // To be implemented by subclasses
    protected abstract void onOperaInitialized();
}
