// Stand-in for the browser engine's native side (see README): the web contents of a tab.
package com.opera.sdk;

import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OperaContentView.class)
public class ShadowOperaContentView {
    @Implementation
    protected static long nativeCreateWebContents(OperaContentView self,
            long nativeOperaContentViewManager, int initialWidth, int initialHeight) {
        return Engine.add(self);
    }

    @Implementation
    protected static void nativeCreateOperaContentView(OperaContentView self,
            long nativeOperaContentViewManager, long nativeWebContents) {
        Engine.put(nativeWebContents, self);
    }

    @Implementation
    protected static void nativeDisposeWebContents(long nativeWebContents) {
        Engine.remove(nativeWebContents);
    }

    /** A URL without a scheme is taken as an http: one. */
    @Implementation
    protected static String nativeFixupUrl(String url, String extraHeaders) {
        return Uri.parse(url).getScheme() != null ? url : "http://" + url;
    }
}
