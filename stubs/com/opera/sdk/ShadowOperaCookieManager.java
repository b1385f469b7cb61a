// Stand-in for the browser engine's native side (see README): the cookie store, kept in memory
// by the JDK's CookieManager. Cookies without an expiry are session cookies.
package com.opera.sdk;

import android.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(OperaCookieManager.class)
public class ShadowOperaCookieManager {
    private static final CookieManager sCookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /** The name=value pairs of the site's cookies whose path the URL is in. */
    @Implementation
    protected static String nativeGetCookie(String url) {
        URI uri = URI.create(url);
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        List<String> cookies = new ArrayList<>();
        for (HttpCookie cookie : sCookies.getCookieStore().get(uri)) {
            if (cookie.getPath() == null || path.startsWith(cookie.getPath())) {
                cookies.add(cookie.getName() + "=" + cookie.getValue());
            }
        }
        return String.join("; ", cookies);
    }

    @Implementation
    protected static void nativeSetCookie(String url, String value) {
        Log.i(Engine.TAG, "cookie set for " + url);
        try {
            sCookies.put(URI.create(url),
                    Collections.singletonMap("Set-Cookie", Collections.singletonList(value)));
        } catch (IOException e) {
            Log.w(Engine.TAG, "cookie refused: " + e);
        }
    }

    @Implementation
    protected static void nativeRemoveAllCookie() {
        sCookies.getCookieStore().removeAll();
        Log.i(Engine.TAG, "all cookies removed");
    }

    @Implementation
    protected static void nativeRemoveSessionCookies(
            @ClassName("com.opera.sdk.OperaCookieManager$CookieCallback") Object callback) {
        boolean removed = false;
        for (HttpCookie cookie : new ArrayList<>(sCookies.getCookieStore().getCookies())) {
            if (cookie.getMaxAge() == -1) {
                removed |= sCookies.getCookieStore().remove(null, cookie);
            }
        }
        Log.i(Engine.TAG, "session cookies removed");
        if (callback != null) {
            Engine.callStatic(OperaCookieManager.class, "invokeBooleanCookieCallback", callback, removed);
        }
    }

    @Implementation
    protected static void nativeFlushCookieStore() {
        Log.i(Engine.TAG, "cookies flushed (" + sCookies.getCookieStore().getCookies().size() + " kept)");
    }
}
