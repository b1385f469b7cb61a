// Stand-in for the browser engine's native side (see README): an HTTP authentication request,
// which logs its answer.
package com.opera.sdk;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(OperaHttpAuthHandler.class)
public class ShadowOperaHttpAuthHandler {
    @Implementation
    protected void nativeProceed(long nativeOperaAuthHandler, String username, String password) {
        Log.i(Engine.TAG, "HTTP auth " + nativeOperaAuthHandler + ": proceed(" + username + ", "
                + password + ")");
    }

    @Implementation
    protected void nativeCancel(long nativeOperaAuthHandler) {
        Log.i(Engine.TAG, "HTTP auth " + nativeOperaAuthHandler + ": cancel");
    }
}
