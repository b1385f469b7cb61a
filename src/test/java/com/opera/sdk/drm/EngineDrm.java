/*
 * Acts as the engine toward DRM backends for tests. create builds a backend with a fresh instance
 * number, and the other calls invoke backend methods by name through Engine.call and unbox the int
 * results. Answers never come back as return values. They arrive in the "engine" log, from which
 * lastKeyMessageSession recovers the session number the engine must echo in addKey and
 * cancelKeyRequest.
 */
package com.opera.sdk.drm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.opera.sdk.Engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowLog;

/**
 * Plays the engine's part for the DRM tests and the start command: creates DRM backends as the
 * engine does for a key system, and makes the engine's requests of them. Their answers reach the
 * engine log (ShadowDrmBackend).
 */
public final class EngineDrm {
    /**
     * Starts at 0x7000 and grows by one per create for the life of the JVM, so every backend,
     * across all tests, gets a distinct instance number.
     */
    private static long sNextInstance = 0x7000;

    private EngineDrm() {}

    public static String[] supportedKeySystems() {
        return DrmBackend.getSupportedIds();
    }

    /** A backend for the key system, null where there is none. */
    public static Object create(String keySystem) {
        // DrmBackend.create receives the number before the increment, so the first backend is
        // 0x7000 and the second 0x7001.
        return DrmBackend.create(sNextInstance++, keySystem);
    }

    public static int generateKeyRequest(Object backend, byte[] initData) {
        // The cast keeps the array a single argument of the call.
        return (Integer) Engine.call(backend, "generateKeyRequest", (Object) initData);
    }

    public static int addKey(Object backend, byte[] key, byte[] keyId, int requestId) {
        return (Integer) Engine.call(backend, "addKey", key, keyId, requestId);
    }

    public static int cancelKeyRequest(Object backend, int requestId) {
        return (Integer) Engine.call(backend, "cancelKeyRequest", requestId);
    }

    public static int sendDrmMessage(Object backend, String type, String message, String id) {
        return (Integer) Engine.call(backend, "sendDRMMessage", type, message, id);
    }

    /** The session of the key message the engine heard last; the engine answers with it. */
    public static int lastKeyMessageSession() {
        // Idles first so a key message still queued on the main looper is counted.
        shadowOf(Looper.getMainLooper()).idle();
        int session = -1;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
            // Matches the session in a line such as "key message 3: ..."; every match overwrites
            // the last, so the latest message wins, and -1 means none was logged.
            Matcher m = Pattern.compile("key message (\\d+):").matcher(item.msg);
            if (m.find()) {
                session = Integer.parseInt(m.group(1));
            }
        }
        return session;
    }

    public static void release(Object backend) {
        Engine.call(backend, "release");
    }
}
