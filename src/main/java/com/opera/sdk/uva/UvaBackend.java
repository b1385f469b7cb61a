/*
 * Starts the native media backend from Java and passes media client registrations to it. init
 * builds the library and certificate paths from the two directories and calls nativeInit once,
 * guarded by a static flag. registerMediaClient and unregisterMediaClient forward to native code
 * only after that has happened. All three entry points must run on the main thread, which is also
 * what keeps the unsynchronized flag consistent.
 */
package com.opera.sdk.uva;

import android.content.Context;

import com.opera.sdk.uva.media.MediaClient;
import com.opera.sdk.uva.util.Log;
import com.opera.sdk.uva.util.ThreadUtils;

import java.io.File;

import org.chromium.base.annotations.JNINamespace;

@JNINamespace("uvabackend")
public class UvaBackend {
    /**
     * Set only by init, after nativeInit returns; until then register and unregister calls are
     * dropped without any error.
     */
    private static boolean initialized = false;

    public static final class Config {
        public final Context applicationContext;
        public final int maxNumberOfActivePlayers;
        public final boolean enableMediaCodecAdaptive;
        public final boolean enableMediaCodecVsync;


        public Config(Context context, int maxNumberOfActivePlayers, boolean enableMediaCodecAdaptive, boolean enableMediaCodecVsync) {
            // Keeps the application context rather than the one passed in, so a config does not
            // hold on to a shorter-lived caller context.
            this.applicationContext = context.getApplicationContext();
            this.maxNumberOfActivePlayers = maxNumberOfActivePlayers;
            this.enableMediaCodecAdaptive = enableMediaCodecAdaptive;
            this.enableMediaCodecVsync = enableMediaCodecVsync;
        }

        @Override
        public String toString() {
            return new StringBuffer()
                    .append("{ applicationContext: ").append(applicationContext.toString())
                    .append(", maxNumberOfActivePlayers: ").append(maxNumberOfActivePlayers)
                    .append(", enableMediaCodecAdaptive: ").append(enableMediaCodecAdaptive)
                    .append(", enableMediaCodecVsync: ").append(enableMediaCodecVsync)
                    .append(" }")
                    .toString();
        }
    }

    /**
     * Only the first call does any work; later calls are ignored even if they pass other paths or
     * another config. Example: a libraryPath of /x/lib gives /x/lib/libopera.so for the first two
     * native arguments and /x/lib/libooifuvabackend.so for the third.
     */
    public static void init(String libraryPath, String operaPath, Config config) {
        Log.debug("UvaBackend", "init(), libraryDir=" + libraryPath + ", operaDir=" + operaPath + ", config=" + config);
        ThreadUtils.throwIfNotOnMainThread();
        if (!initialized) {
            ThreadUtils.init();
            nativeInit(
                    libraryPath + File.separator + "libopera.so",
                    libraryPath + File.separator + "libopera.so",
                    libraryPath + File.separator + "libooifuvabackend.so",
                    operaPath + File.separator + "netview/cacert.pem", config);
            initialized = true;
        }
    }

    /**
     * The clientPtr is logged as a window id. If init has not run yet, the registration is dropped
     * silently, so callers must initialize first.
     */
    public static void registerMediaClient(long clientPtr, MediaClient mediaClient) {
        Log.debug("UvaBackend", "registerMediaClient(), windowId=" + clientPtr + ", mediaClient=" + mediaClient);
        ThreadUtils.throwIfNotOnMainThread();
        if (initialized) {
            nativeRegisterMediaClient(clientPtr, mediaClient);
        }
    }

    public static void unregisterMediaClient(long clientPtr) {
        Log.debug("UvaBackend", "unregisterMediaClient(), windowId=" + clientPtr);
        ThreadUtils.throwIfNotOnMainThread();
        if (initialized) {
            nativeUnregisterMediaClient(clientPtr);
        }
    }

    private static native void nativeInit(String jsCoreLibPath, String mediaLibPath, String backendLibPath, String cacertPath, Config config);

    private static native void nativeRegisterMediaClient(long clientPtr, MediaClient mediaClient);

    private static native void nativeUnregisterMediaClient(long clientPtr);
}
