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
}
