/*
 * Wraps a native settings object created from a content view's native counterpart, and forwards
 * each setting read or write to it through JNI using the stored native handle. The constructor
 * gets the handle from the view and the accessors pass it along. dispose releases the handle and
 * zeroes it, after which isDisposed reports true and a second dispose throws.
 */
package com.opera.sdk;

import org.chromium.base.JNINamespace;

/**
 * Puts the generated JNI bindings for the native methods below in this C++ namespace.
 */
@JNINamespace("opera::android")
final class OperaContentSettings {
    /**
     * Handle of the native settings object; zero marks a disposed instance.
     */
    private long nativePtr = 0;

    //------------------------------------------------------------------------------------------
    // Public API
    //------------------------------------------------------------------------------------------

    public void setSpatialNavigationEnabled(boolean enabled) {
        // Each accessor is a one-line forward, and no setting value is kept in a Java field, so
        // every read goes to the native side.
        nativeSetSpatialNavigationEnabled(nativePtr, enabled);
    }

    public boolean getSpatialNavigationEnabled() {
        return nativeGetSpatialNavigationEnabled(nativePtr);
    }

    public void setUserAgentOverride(String s) {
        nativeSetUserAgentOverride(nativePtr, s);
    }

    public String getUserAgentOverride() {
        return nativeGetUserAgentOverride(nativePtr);
    }

    public String getDefaultUserAgent() {
        return nativeGetDefaultUserAgent(nativePtr);
    }

    public int getDefaultBackgroundColor() {
        return nativeGetDefaultBackgroundColor(nativePtr);
    }

    public void setDefaultBackgroundColor(int color) {
        nativeSetDefaultBackgroundColor(nativePtr, color);
    }

    public int getDefaultTextColor() {
        return nativeGetDefaultTextColor(nativePtr);
    }

    public void setDefaultTextColor(int color) {
        nativeSetDefaultTextColor(nativePtr, color);
    }

    public boolean getWindowCloseCallbackEnabled() {
        return nativeGetWindowCloseCallbackEnabled(nativePtr);
    }

    public void setWindowCloseCallbackEnabled(boolean enabled) {
        nativeSetWindowCloseCallbackEnabled(nativePtr, enabled);
    }

    //------------------------------------------------------------------------------------------
    // Lifecycle
    //------------------------------------------------------------------------------------------

    public OperaContentSettings(OperaContentView view) {
        // nativeInit builds the settings from the view's native pointer, so that pointer must
        // already exist when this runs.
        nativePtr = nativeInit(view.getNativeViewPtr());
    }

    /**
     * True once dispose has run, because dispose resets the handle to zero.
     */
    public boolean isDisposed() {
        return nativePtr == 0;
    }

    public void dispose() {
        // Throwing here keeps nativeDestroy from being called twice on the same handle.
        checkNotDisposed();
        nativeDestroy(nativePtr);
        // Zeroing after the destroy call is what lets isDisposed and checkNotDisposed detect later
        // reuse.
        nativePtr = 0;
    }

    //------------------------------------------------------------------------------------------
    // Internals
    //------------------------------------------------------------------------------------------

    private void checkNotDisposed() {
        if (isDisposed()) {
            throw new IllegalStateException("OperaContentSettings disposed");
        }
    }

    //------------------------------------------------------------------------------------------
    // Native
    //------------------------------------------------------------------------------------------

    private static native long nativeInit(long viewPtr);
    /**
     * nativeInit is static because it runs before a handle exists, while each of these instance
     * methods receives the handle explicitly as ptr.
     */
    private native void nativeDestroy(long ptr);
    private native void nativeSetSpatialNavigationEnabled(long ptr, boolean enabled);
    private native boolean nativeGetSpatialNavigationEnabled(long ptr);
    private native void nativeSetUserAgentOverride(long ptr, String s);
    private native String nativeGetUserAgentOverride(long ptr);
    private native String nativeGetDefaultUserAgent(long ptr);
    private native int nativeGetDefaultBackgroundColor(long ptr);
    private native void nativeSetDefaultBackgroundColor(long ptr, int color);
    private native int nativeGetDefaultTextColor(long ptr);
    private native void nativeSetDefaultTextColor(long ptr, int color);
    private native boolean nativeGetWindowCloseCallbackEnabled(long ptr);
    private native void nativeSetWindowCloseCallbackEnabled(long ptr, boolean enabled);
}
