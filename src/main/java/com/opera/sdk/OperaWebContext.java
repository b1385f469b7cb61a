/*
 * Wraps a native handle and can only be created inside the package. Outside code can hold it and
 * pass it on, but cannot read the handle.
 */
package com.opera.sdk;

/**
 * Shared resources for the views of one browsing context, such as the window a page opens. Pass
 * it to {@link OperaWebView#init(OperaWebContext)}.
 */
public final class OperaWebContext {
    private final long nativeWebContext;

    /* package */ OperaWebContext(long nativeWebContext) {
        this.nativeWebContext = nativeWebContext;
    }

    /* package */ long getNativeWebContext() {
        return nativeWebContext;
    }
}
