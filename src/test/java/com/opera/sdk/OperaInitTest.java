/*
 * Tests Opera's process-wide initialization with the singleton reset before each test. initialize
 * returns while still initializing, and listeners hear onInitialized only once the main looper is
 * idled, by which time isInitialized is true. Null arguments, a config without a home, a repeated
 * initialize and addListener after initialization are all refused. The last test checks how the
 * dynamic URL filter answers engine requests before and after a client is set.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OperaInitTest {
    private Activity activity;

    @Before
    public void freshOpera() throws Exception {
        // Opera is a process-wide singleton; each test starts it as a new process would.
        java.lang.reflect.Field instance = Opera.class.getDeclaredField("instance");
        java.lang.reflect.Field initialized = Opera.class.getDeclaredField("initialized");
        instance.setAccessible(true);
        initialized.setAccessible(true);
        // The fields are static, so the target object is null.
        instance.set(null, null);
        initialized.set(null, false);
        // setup drives the activity to its resumed state before any test uses it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initializeTellsListenersOnce() {
        final List<String> events = new ArrayList<>();
        Opera opera = Opera.getInstance();
        opera.addListener(new Opera.OperaListener() {
            @Override
            public void onInitialized() {
                // isInitialized is read inside the callback to show the state is already set
                // before listeners run.
                events.add("initialized " + Opera.getInstance().isInitialized());
            }

            @Override
            public void onError(Exception e) {
                events.add("error " + e);
            }
        });
        opera.initialize(activity, SdkHost.config(activity));
        // initialize returns before the work is done. The listener only fires in the idle call
        // that follows.
        assertTrue(opera.isInitializing());
        SdkHost.idle();
        assertEquals(List.of("initialized true"), events);
        // The engine logs a line starting "initialized: home " once it has started.
        assertTrue(ShadowLog.getLogsForTag("engine").stream().anyMatch(item -> item.msg.startsWith("initialized: home ")));
    }

    @Test
    public void initializeRefusesBadArgumentsAndRepeats() {
        Opera opera = Opera.getInstance();
        assertThrows(IllegalArgumentException.class, () -> opera.initialize(null, SdkHost.config(activity)));
        assertThrows(IllegalArgumentException.class, () -> opera.initialize(activity, null));
        Opera.OperaConfig noHome = new Opera.OperaConfig() {
            public String getOperaHome() { return null; }
            public String getOperaDir() { return "dir"; }
            public String[] getCommandLineArgs() { return null; }
            public boolean isSingleProcess() { return false; }
        };
        // A null home is refused with a RuntimeException, and Opera is still not initialized
        // afterwards, as the next assert shows.
        assertThrows(RuntimeException.class, () -> opera.initialize(activity, noHome));
        assertThrows(IllegalStateException.class, opera::throwIfNotInitialized);

        opera.initialize(activity, SdkHost.config(activity));
        // A second initialize is refused while the first is still pending, and again once it has
        // finished.
        assertThrows(IllegalStateException.class, () -> opera.initialize(activity, SdkHost.config(activity)));
        SdkHost.idle();
        assertThrows(IllegalStateException.class, () -> opera.initialize(activity, SdkHost.config(activity)));
        // addListener is refused with IllegalStateException here, after initialization.
        assertThrows(IllegalStateException.class, () -> opera.addListener(null));
    }

    @Test
    public void urlFilterAnswersEachRequestAsTheClientDecides() {
        Opera opera = Opera.getInstance();
        opera.initialize(activity, SdkHost.config(activity));
        SdkHost.idle();
        opera.setDynamicUrlFilterEnabled(true);
        ShadowLog.clear();
        // With no client set yet, the request is denied, which is the first expected answer.
        EnginePages.urlRequest("http://a.example/");
        // Returning another URL redirects the request, returning null denies it, and returning the
        // same URL allows it. So a.example is redirected to b.example, c.example is denied, and
        // d.example is allowed.
        opera.setOperaClient(url -> url.startsWith("http://a.example/") ? "http://b.example/"
                : url.startsWith("http://c.example/") ? null : url);
        EnginePages.urlRequest("http://a.example/");
        EnginePages.urlRequest("http://c.example/");
        EnginePages.urlRequest("http://d.example/");
        List<String> answers = new ArrayList<>();
        // Strips the "URL request <id>: " prefix because the id comes from EnginePages' running
        // counter.
        ShadowLog.getLogsForTag("engine").forEach(item -> answers.add(item.msg.replaceFirst("URL request \\d+: ", "")));
        assertEquals(List.of("deny", "redirect to http://b.example/", "deny", "allow"), answers);
    }
}
