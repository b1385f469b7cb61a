// Stand-in for the browser engine's native side (see README): a tab's settings, kept as they
// are set.
package com.opera.sdk;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(OperaContentSettings.class)
public class ShadowOperaContentSettings {
    private static final class Settings {
        boolean spatialNavigation;
        String userAgentOverride;
        int backgroundColor = Color.WHITE;
        int textColor = Color.BLACK;
        boolean windowCloseCallback;
    }

    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android "
            + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID
            + ") AppleWebKit/537.36 (KHTML, like Gecko) Safari/537.36";

    private static Settings get(long ptr) {
        return Engine.get(ptr);
    }

    @Implementation
    protected static long nativeInit(long viewPtr) {
        return Engine.add(new Settings());
    }

    @Implementation
    protected void nativeDestroy(long ptr) {
        Engine.remove(ptr);
    }

    @Implementation
    protected void nativeSetSpatialNavigationEnabled(long ptr, boolean entering) {
        Log.i(Engine.TAG, "spatial navigation " + entering);
        get(ptr).spatialNavigation = entering;
    }

    @Implementation
    protected boolean nativeGetSpatialNavigationEnabled(long ptr) {
        return get(ptr).spatialNavigation;
    }

    @Implementation
    protected void nativeSetUserAgentOverride(long ptr, String s) {
        Log.i(Engine.TAG, "user agent " + s);
        get(ptr).userAgentOverride = s;
    }

    /** The agent in use: the override, else the default one. */
    @Implementation
    protected String nativeGetUserAgentOverride(long ptr) {
        return get(ptr).userAgentOverride != null ? get(ptr).userAgentOverride : DEFAULT_USER_AGENT;
    }

    @Implementation
    protected String nativeGetDefaultUserAgent(long ptr) {
        return DEFAULT_USER_AGENT;
    }

    @Implementation
    protected int nativeGetDefaultBackgroundColor(long ptr) {
        return get(ptr).backgroundColor;
    }

    @Implementation
    protected void nativeSetDefaultBackgroundColor(long ptr, int color) {
        Log.i(Engine.TAG, "background color " + Integer.toHexString(color));
        get(ptr).backgroundColor = color;
    }

    @Implementation
    protected int nativeGetDefaultTextColor(long ptr) {
        return get(ptr).textColor;
    }

    @Implementation
    protected void nativeSetDefaultTextColor(long ptr, int color) {
        Log.i(Engine.TAG, "text color " + Integer.toHexString(color));
        get(ptr).textColor = color;
    }

    @Implementation
    protected boolean nativeGetWindowCloseCallbackEnabled(long ptr) {
        return get(ptr).windowCloseCallback;
    }

    @Implementation
    protected void nativeSetWindowCloseCallbackEnabled(long priPtr, boolean enabled) {
        Log.i(Engine.TAG, "window close callback " + enabled);
        get(priPtr).windowCloseCallback = enabled;
    }
}
