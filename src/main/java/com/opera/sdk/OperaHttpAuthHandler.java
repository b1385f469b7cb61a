/*
 * Carries one HTTP authentication challenge from native code to the embedder, who answers it once
 * with proceed or cancel on the main thread. Native code builds it through create and calls
 * handlerDestroyed when its side goes away. Answering and that call both zero nativeHandler, so
 * any later answer is ignored.
 */
package com.opera.sdk;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

@JNINamespace("opera::android")
public class OperaHttpAuthHandler {
    private final boolean firstAttempt;
    private long nativeHandler;

    public void proceed(String username, String password) {
        OperaAndroidUtil.assertOnMainThread();
        if (nativeHandler != 0) {
            nativeProceed(nativeHandler, username, password);
            // Cleared right after answering, so a second proceed or cancel does nothing.
            nativeHandler = 0;
        }
    }

    public void cancel() {
        OperaAndroidUtil.assertOnMainThread();
        if (nativeHandler != 0) {
            nativeCancel(nativeHandler);
            nativeHandler = 0;
        }
    }

    public boolean isFirstAttempt() {
        OperaAndroidUtil.assertOnMainThread();
        return firstAttempt;
    }

    @CalledByNative
    private static OperaHttpAuthHandler create(long nativeOperaAuthHandler, boolean firstAttempt) {
        return new OperaHttpAuthHandler(nativeOperaAuthHandler, firstAttempt);
    }

    private OperaHttpAuthHandler(long nativeOperaHttpAuthHandler, boolean firstAttempt) {
        nativeHandler = nativeOperaHttpAuthHandler;
        this.firstAttempt = firstAttempt;
    }

    @CalledByNative
    private void handlerDestroyed() {
        nativeHandler = 0;
    }

    private native void nativeProceed(long nativeOperaAuthHandler, String username, String password);
    private native void nativeCancel(long nativeOperaAuthHandler);
}
