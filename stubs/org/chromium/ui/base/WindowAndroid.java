// Stand-in for the browser engine's Java part (see README): the engine's window.
package org.chromium.ui.base;

import android.content.Context;

/**
 * Fakes native pointers with a counter, unlike Chromium, which backs them with a real native
 * window.
 */
public class WindowAndroid {
    private static long sNextPointer = 1;

    private long mNativePointer = sNextPointer++;

    public WindowAndroid(Context context) {
    }

    public long getNativePointer() {
        return mNativePointer;
    }

    public void destroy() {
        mNativePointer = 0;
    }
}
