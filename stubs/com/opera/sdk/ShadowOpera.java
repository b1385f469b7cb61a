// Stand-in for the browser engine's native side (see README): Opera's natives.
package com.opera.sdk;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(Opera.class)
public class ShadowOpera {
    @Implementation
    protected static void nativeInit(Opera opera, String operaHome, String operaDir) {
        Log.i(Engine.TAG, "initialized: home " + operaHome + ", profile " + operaDir);
    }

    @Implementation
    protected static void nativeSetDynamicUrlFilterEnabled(boolean enabled) {
        Log.i(Engine.TAG, "URL filter " + (enabled ? "enabled" : "disabled"));
    }

    @Implementation
    protected static void nativeDynamicUrlFilterAllow(long requestId) {
        Log.i(Engine.TAG, "URL request " + requestId + ": allow");
    }

    @Implementation
    protected static void nativeDynamicUrlFilterDeny(long requestId) {
        Log.i(Engine.TAG, "URL request " + requestId + ": deny");
    }

    @Implementation
    protected static void nativeDynamicUrlFilterRedirect(long requestId, String newUrl) {
        Log.i(Engine.TAG, "URL request " + requestId + ": redirect to " + newUrl);
    }
}
