/*
 * Gives process-wide access to the native cookie store through one lazily created instance,
 * available only after Opera is initialized. Getting, setting, removing all and flushing go
 * straight to native methods. removeSessionCookies wraps the caller's ValueCallback in a
 * CookieCallback bound to the calling thread's Looper, and native code answers later through
 * invokeBooleanCookieCallback, which posts the result back to that thread.
 */
package com.opera.sdk;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

/**
 * This manager provides access to the cookie store.
 * It supports getting, setting, and removing cookies.
 */
@JNINamespace("opera::android")
public final class OperaCookieManager {

    private static OperaCookieManager instance = null;

    private OperaCookieManager() {}

    /**
     * Synchronized so threads racing on first use still share one instance.
     */
    public static synchronized OperaCookieManager getInstance() {
        Opera.getInstance().throwIfNotInitialized();
        if (instance == null)
            instance = new OperaCookieManager();
        return instance;
    }

    public String getCookie(String url) {
        String cookie = nativeGetCookie(url);
        // Blank or whitespace-only results come back as null, so callers test only one no-cookie
        // case.
        if (cookie == null || cookie.trim().isEmpty())
            return null;
        return cookie;
    }

    public void setCookie(String url, String value) {
        nativeSetCookie(url, value);
    }

    public void removeAllCookie() {
        nativeRemoveAllCookie();
    }

    public void removeSessionCookies(final ValueCallback<Boolean> callback) {
        try {
            // A null callback reaches native code as null.
            nativeRemoveSessionCookies(CookieCallback.convert(callback));
        } catch (final IllegalStateException e) {
            throw new IllegalStateException(
                    "removeSessionCookies must be called on a thread with a running Looper.");
        }
    }

    public void flushCookieStore() {
        nativeFlushCookieStore();
    }

    @CalledByNative
    private static void invokeBooleanCookieCallback(CookieCallback<Boolean> callback,
                                                    final boolean value) {
        callback.deliver(value);
    }

    private static native String nativeGetCookie(String url);
    private static native void nativeSetCookie(String url, String value);
    private static native void nativeRemoveAllCookie();
    private static native void nativeRemoveSessionCookies(CookieCallback<Boolean> callback);
    private static native void nativeFlushCookieStore();

    private static class CookieCallback<T> {
        ValueCallback<T> callback;
        /**
         * Tied to the Looper of the thread that built it, which is where deliver runs the
         * callback.
         */
        Handler handler;

        public CookieCallback(ValueCallback<T> callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        public static <T> CookieCallback<T> convert(final ValueCallback<T> callback) {
            if (callback == null) {
                return null;
            }

            // Ensure the callback is delivered on the thread it was originally called from.
            if (Looper.myLooper() == null) {
                throw new IllegalStateException(
                        "CookieCallback.convert should be called on a thread with a running Looper.");
            }

            // new Handler() attaches to the current thread's Looper, which the check above
            // guarantees exists.
            return new CookieCallback<T>(callback, new Handler());
        }

        public void deliver(final T value) {
            // Posting, not calling directly, moves the value to the caller's thread whatever
            // thread native code answers on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(value);
                }
            });
        }
    }
}
