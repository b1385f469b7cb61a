/*
 * Drives the process-wide OperaCookieManager once Opera has started. The first test shows that
 * cookies are matched by site, that getCookie joins them as "name=value" pairs with "; " in the
 * order they were set and drops attributes such as Max-Age, and that session-cookie removal
 * answers through a callback delivered on the main looper. The second test shows that the same
 * call made on a thread without a Looper fails at once.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookieManagerTest {
    @Test
    public void cookiesAreKeptPerSiteAndSessionOnesGoOnRemoval() {
        SdkHost.start();
        OperaCookieManager cookies = OperaCookieManager.getInstance();
        // The manager is a singleton that outlives each test, so the test starts from an empty
        // store.
        cookies.removeAllCookie();
        cookies.setCookie("http://a.example/", "session=1");
        cookies.setCookie("http://a.example/", "kept=2; Max-Age=3600");
        // A page path under the same site gets that site's cookies, while another host gets null.
        assertEquals("session=1; kept=2", cookies.getCookie("http://a.example/page"));
        assertNull(cookies.getCookie("http://b.example/"));

        List<Boolean> removed = new ArrayList<>();
        // The answer comes back asynchronously and only reaches the list once SdkHost.idle runs
        // the main looper. With one session cookie present, that answer is true.
        cookies.removeSessionCookies(removed::add);
        SdkHost.idle();
        assertEquals(List.of(true), removed);
        assertEquals("kept=2", cookies.getCookie("http://a.example/"));
        cookies.flushCookieStore();
        cookies.removeAllCookie();
        assertNull(cookies.getCookie("http://a.example/"));
    }

    @Test
    public void sessionCookieRemovalWantsLooperForItsAnswer() throws Exception {
        SdkHost.start();
        OperaCookieManager cookies = OperaCookieManager.getInstance();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // A plain Thread has no Looper. The exception is caught inside it and kept in the
        // AtomicReference because an exception thrown in another thread would not fail the test,
        // and join makes the stored value visible here.
        Thread thread = new Thread(() -> {
            try {
                cookies.removeSessionCookies(value -> { });
            } catch (IllegalStateException e) {
                failure.set(e);
            }
        });
        thread.start();
        thread.join();
        // If nothing was thrown, failure.get() is null and getMessage throws a
        // NullPointerException, which still fails the test.
        assertEquals("removeSessionCookies must be called on a thread with a running Looper.",
                failure.get().getMessage());
    }
}
