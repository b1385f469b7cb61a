/*
 * Holds static state shared by the host and native code. init stores the native library directory
 * and setMediaBackendClient stores the client; native callers read both back through getLibraryDir
 * and getMediaBackendClient. The surface suspend and resume calls look up the Player bound to a
 * SurfaceHolder and do nothing when there is none.
 */
package com.opera.sdk.media;

import android.content.Context;
import android.view.SurfaceHolder;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

/**
 * Entry point of the media backend. The host application registers its MediaBackendClient here;
 * the engine creates the players and DRM sessions and takes the registered client from here to
 * give to each player.
 */
@JNINamespace("opera::android")
public final class MediaBackend {
    private static final String TAG = "media:MediaBackend";

    /**
     * Null until init is called.
     */
    private static String sLibraryDir;
    private static MediaBackendClient sMediaBackendClient;
    /**
     * Kept after the client is cleared, for the parts that need a context while paused.
     */
    private static Context sApplicationContext;

    private MediaBackend() {}

    /**
     * @param libraryDir directory of the application's native libraries
     */
    public static void init(String libraryDir) {
        Log.i(TAG, "init(), libraryDir=" + libraryDir);
        sLibraryDir = libraryDir;
    }

    @CalledByNative
    public static String getLibraryDir() {
        return sLibraryDir;
    }

    /**
     * Null unregisters the current client.
     */
    public static void setMediaBackendClient(MediaBackendClient client) {
        Log.i(TAG, "setMediaBackendClient(), client=" + client);
        sMediaBackendClient = client;
        if (client != null) {
            // Keeping the application context rather than the client's own context keeps an
            // activity out of this static field.
            sApplicationContext = client.getContext().getApplicationContext();
        }
    }

    /**
     * The client the engine gives to the players it creates; null while none is registered.
     */
    @CalledByNative
    public static MediaBackendClient getMediaBackendClient() {
        return sMediaBackendClient;
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    /**
     * Suspends the player showing its video on the given surface, if any.
     */
    public static void suspendBackendForSurface(SurfaceHolder holder) {
        // A surface with no player gives null, and the call does nothing.
        Player player = Player.getPlayerForSurface(holder);
        if (player != null) {
            player.suspend();
        }
    }

    public static void resumeBackendForSurface(SurfaceHolder holder) {
        // Same lookup as suspend; resume is skipped when no player owns the surface.
        Player player = Player.getPlayerForSurface(holder);
        if (player != null) {
            player.resume();
        }
    }
}
