// Stand-in for the browser engine's native side (see README): the web contents of a tab.
package com.opera.sdk;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.chromium.net.AndroidPrivateKey;
import org.chromium.net.X509Util;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(OperaContentView.class)
public class ShadowOperaContentView {
    /** The manager of each view, which the engine tells when the view goes. */
    private static final Map<Long, OperaContentViewManager> sManagers = new HashMap<>();

    @Implementation
    protected static long nativeCreateWebContents(OperaContentView self,
            long nativeOperaContentViewManager, int initialWidth, int initialHeight) {
        long pointer = Engine.add(self);
        sManagers.put(pointer, Engine.<OperaContentViewManager>get(nativeOperaContentViewManager));
        return pointer;
    }

    @Implementation
    protected static void nativeCreateOperaContentView(OperaContentView self,
            long nativeOperaContentViewManager, long nativeWebContents) {
        Engine.put(nativeWebContents, self);
        sManagers.put(nativeWebContents, Engine.<OperaContentViewManager>get(nativeOperaContentViewManager));
    }

    @Implementation
    protected static void nativeDisposeWebContents(long nativeWebContents) {
        Engine.call(sManagers.remove(nativeWebContents), "removeView",
                Engine.<OperaContentView>get(nativeWebContents));
        Engine.remove(nativeWebContents);
    }

    @Implementation
    protected static void nativePause(long nativeContentViewCore) {
        Log.i(Engine.TAG, "tab paused");
    }

    @Implementation
    protected static void nativeResume(long nativeContentViewCore) {
        Log.i(Engine.TAG, "tab resumed");
    }

    @Implementation
    protected static void nativeRunAllowSslErrorCallback(long webContentsPtr, long callbackId,
            boolean proceed) {
        Log.i(Engine.TAG, "SSL error " + callbackId + ": " + (proceed ? "proceed" : "cancel"));
    }

    @Implementation
    protected static void nativeRunCertificateSelectCallback(long webContentsPtr, long callbackId,
            byte[][] certChain, AndroidPrivateKey key) throws Exception {
        Log.i(Engine.TAG, "client certificate " + callbackId + ": " + (certChain == null ? "cancel"
                : X509Util.createCertificateFromBytes(certChain[0]).getSubjectX500Principal().getName()
                        + ", " + key));
    }

    @Implementation
    protected static void nativeRunJavaScriptConfirmOrAlertCallback(boolean result,
            long callbackId) {
        Log.i(Engine.TAG, "JavaScript dialog " + callbackId + ": " + result);
    }

    @Implementation
    protected static void nativeRunJavaScriptPromptCallback(boolean result, String promptResult,
            long callbackId) {
        Log.i(Engine.TAG, "JavaScript prompt " + callbackId + ": "
                + (result ? "\"" + promptResult + "\"" : "cancel"));
    }

    @Implementation
    protected static void nativeRunRequestQuotaPermissionCallback(long callbackPtr, boolean allow) {
        Log.i(Engine.TAG, "storage quota " + callbackPtr + ": " + (allow ? "allowed" : "denied"));
    }

    @Implementation
    protected static void nativeClearCache(boolean includeDiskFiles) {
        Log.i(Engine.TAG, "cache cleared" + (includeDiskFiles ? " with disk files" : ""));
    }

    /** A URL without a scheme is taken as an http: one. */
    @Implementation
    protected static String nativeFixupUrl(String url, String extraHeaders) {
        return Uri.parse(url).getScheme() != null ? url : "http://" + url;
    }
}
