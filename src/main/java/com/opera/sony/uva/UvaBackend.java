/*
 * Loads the native media libraries once, then hands their file paths, a certificate bundle path
 * and the configuration to native code, and forwards per-window media client registration to
 * native calls. init must run on the main thread before registerMediaClient or
 * unregisterMediaClient, which throw IllegalStateException until init sets sInitialized as its
 * last step. The static sInitialized flag and sApplicationContext are shared by all three entry
 * points. A repeated init call returns early without loading libraries again or replacing the
 * context.
 */
package com.opera.sony.uva;

import android.content.Context;

import com.opera.sony.uva.media.MediaClient;
import com.opera.sony.uva.util.Log;
import com.opera.sony.uva.util.ThreadUtils;

import java.io.File;

/**
 * UVA service API.
 */
public class UvaBackend {
    private static final String TAG = "UvaBackend";

    /**
     * Configuration object for UvaBackend.
     */
    public static final class Config {
        public final Context applicationContext;
        public final int maxNumberOfUrlPlayers;
        public final int maxNumberOfMsePlayers;
        public final boolean enableTrackSupport;
        public final boolean enableMediaCodecAdaptive;
        public final boolean enableMediaCodecVsync;
        public final boolean enableMediaExtractor;

        public Config(
            Context applicationContext, int maxNumberOfUrlPlayers, int maxNumberOfMsePlayers,
            boolean enableTrackSupport,
            boolean enableMediaCodecAdaptive,
            boolean enableMediaCodecVsync,
            boolean enableMediaExtractor
        ) {
            // Stores the application-wide context rather than the one passed in, because it is
            // later held in a static field for the life of the process; a null argument throws
            // NullPointerException here.
            this.applicationContext = applicationContext.getApplicationContext();
            this.maxNumberOfUrlPlayers = maxNumberOfUrlPlayers;
            this.maxNumberOfMsePlayers = maxNumberOfMsePlayers;
            this.enableTrackSupport = enableTrackSupport;
            this.enableMediaCodecAdaptive = enableMediaCodecAdaptive;
            this.enableMediaCodecVsync = enableMediaCodecVsync;
            this.enableMediaExtractor = enableMediaExtractor;
        }

        @Override
        public String toString() {
            // Used by the log line in init, so the whole configuration shows up in one debug
            // message.
            StringBuffer sb = new StringBuffer();
            sb.append("{ applicationContext: ");
            sb.append(applicationContext.toString());
            sb.append(", maxNumberOfUrlPlayers: ");
            sb.append(maxNumberOfUrlPlayers);
            sb.append(", maxNumberOfMsePlayers: ");
            sb.append(maxNumberOfMsePlayers);
            sb.append(", enableTrackSupport: ");
            sb.append(enableTrackSupport);
            sb.append(", enableMediaCodecAdaptive: ");
            sb.append(enableMediaCodecAdaptive);
            sb.append(", enableMediaCodecVsync: ");
            sb.append(enableMediaCodecVsync);
            sb.append(", enableMediaExtractor: ");
            sb.append(enableMediaExtractor);
            sb.append(" }");
            return sb.toString();
        }
    }

    private static final String LIB_PREFIX = "lib";
    private static final String LIB_SUFFIX = ".so";

    private static final String LIB_NAME_UVA
        = "uva";
    private static final String LIB_NAME_UVA_BACKEND
        = "uvabackend";
    private static final String LIB_NAME_UVA_BROADCAST_BACKEND
        = "ooifuvabackend";
    private static final String LIB_NAME_UVA_DRM_BACKEND
        = "uvadrmbackend";

    private static final String NETVIEW_CA_BUNDLE
        = "netview/cacert.pem";

    /**
     * Returns null until init has completed.
     */
    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    private static boolean sInitialized = false;

    /**
     * Initialize UVA backend.
     */
    public static void init(String libraryDir, String operaDir, Config config) {
        Log.d(TAG, "init()"
            + ", libraryDir=" + libraryDir
            + ", operaDir=" + operaDir
            + ", config=" + config);

        // Keeps every read and write of sInitialized on the main thread; calls from another thread
        // throw before any state is touched.
        ThreadUtils.throwIfNotOnMainThread();

        if (sInitialized) {
            return;
        }
        // Runs only on the first successful pass, after the early return.
        ThreadUtils.init();

        // System.loadLibrary takes short names and resolves each one to lib<name>.so on the app's
        // library path; these libraries are required, and a missing one throws
        // UnsatisfiedLinkError out of init.
        System.loadLibrary("uva");
        System.loadLibrary("uvabackend");
        System.loadLibrary("uvabackend");

        // Builds full file paths for native code; for example, libraryDir "libs" gives
        // "libs/libuvabackend.so" and "libs/libuvadrmbackend.so".
        String uvaBackendLibPathAndDir = libraryDir + File.separator + LIB_PREFIX + LIB_NAME_UVA_BACKEND + LIB_SUFFIX;
        String uvaDrmLibPathAndDir = libraryDir + File.separator + LIB_PREFIX + LIB_NAME_UVA_DRM_BACKEND + LIB_SUFFIX;
        // Append the broadcast backend library when it is available
        try {
            // If the library is absent this throws UnsatisfiedLinkError and the path stays a
            // single entry; otherwise it becomes a comma-separated list such as
            // "libs/libuvabackend.so,libs/libooifuvabackend.so".
            System.loadLibrary(LIB_NAME_UVA_BROADCAST_BACKEND);
            uvaBackendLibPathAndDir += "," + libraryDir + File.separator + LIB_PREFIX + LIB_NAME_UVA_BROADCAST_BACKEND
                + LIB_SUFFIX;
        } catch (UnsatisfiedLinkError e) {
            // The broadcast backend library is optional
        }

        // For example, operaDir "data" gives "data/netview/cacert.pem".
        String resLibPathAndDir = operaDir + File.separator + NETVIEW_CA_BUNDLE;

        // Initialize UVA backends (UvaBackend, UvaDrmBackend and broadcast if available)
        nativeInit(uvaBackendLibPathAndDir, uvaDrmLibPathAndDir, resLibPathAndDir, config);
        // Set only after nativeInit returns, so if it throws, the context stays unset,
        // sInitialized stays false and a later init call runs the whole sequence again.
        sApplicationContext = config.applicationContext;

        sInitialized = true;
    }

    /**
     * Registers the media client for the given window.
     */
    public static void registerMediaClient(long windowId, MediaClient mediaClient) {
        Log.d(TAG, "registerMediaClient()"
            + ", windowId=" + windowId
            + ", mediaClient=" + mediaClient);

        ThreadUtils.throwIfNotOnMainThread();

        // Registration before init fails loudly instead of reaching native code that has not been
        // set up.
        if (!sInitialized) {
            throw new IllegalStateException("UvaBackend not initialized");
        }

        // windowId selects the window whose media client is set; unregisterMediaClient uses the
        // same id to remove it.
        nativeRegisterMediaClient(windowId, mediaClient);
    }

    /**
     * Unregisters the media client of the given window.
     */
    public static void unregisterMediaClient(long windowId) {
        Log.d(TAG, "unregisterMediaClient()"
            + ", windowId=" + windowId);

        ThreadUtils.throwIfNotOnMainThread();

        if (!sInitialized) {
            throw new IllegalStateException("UvaBackend not initialized");
        }

        nativeUnregisterMediaClient(windowId);
    }

    private static Context sApplicationContext;

    private native static void nativeInit(
        String uvaBackendLibPathAndDir, String uvaDrmLibAndDir, String resLibPathAndDir,
        Config config
    );

    private native static void nativeRegisterMediaClient(
        long windowId, MediaClient mediaClient
    );

    private native static void nativeUnregisterMediaClient(
        long windowId
    );
}
