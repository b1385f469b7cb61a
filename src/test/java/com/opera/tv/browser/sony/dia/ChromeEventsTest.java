/*
 * Checks how the browser's chrome client answers the engine's page events on a TV launched with a
 * view intent. Each test calls EnginePages as the engine would. It acts on any TV dialog through
 * Tv and reads the engine's answer from Launch.engineAnswers or from the "SimpleChromeClient" log.
 * start clears the log after launch, so each test sees only its own entries.
 */
package com.opera.tv.browser.sony.dia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.opera.sdk.EnginePages;
import com.opera.sdk.OperaBrowserUiView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChromeEventsTest {
    private OperaBrowserUiView view;

    @Before
    public void start() throws Exception {
        // Launches the browser for a.example and keeps its browser view, which every EnginePages
        // call below targets.
        view = Launch.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/"))).get().getOperaBrowserUiView();
        Launch.idle();
        // Clearing after idling drops the launch's own log lines, which would otherwise shift the
        // first index read and the count checked below.
        ShadowLog.clear();
    }

    @Test
    public void javaScriptDialogsAnswerTheEngine() {
        // true means the client took the alert; the dialog shows its text and pressing OK sends
        // the engine an answer ending in true.
        assertTrue(EnginePages.alert(view, "Hi"));
        assertEquals("Hi", Tv.describe(Tv.dialog()));
        Tv.ok(Tv.dialog());
        assertTrue(Launch.engineAnswers().endsWith(": true\n"));

        assertTrue(EnginePages.confirm(view, "Sure?"));
        Tv.ok(Tv.dialog());
        assertTrue(Launch.engineAnswers().endsWith(": true\n"));
        // The same confirm cancelled yields false, so the answer follows the button, not the
        // dialog type.
        EnginePages.confirm(view, "Sure?");
        Tv.cancel(Tv.dialog());
        assertTrue(Launch.engineAnswers().endsWith(": false\n"));

        assertTrue(EnginePages.prompt(view, "Your name?", "guest"));
        // A prompt shows its message and the default value in brackets. The typed text replaces
        // the default and is answered quoted. A cancelled prompt is answered with cancel, not an
        // empty string.
        assertEquals("Your name? | [guest]", Tv.describe(Tv.dialog()));
        Tv.type(Tv.dialog(), "Anna");
        Tv.ok(Tv.dialog());
        assertTrue(Launch.engineAnswers().endsWith(": \"Anna\"\n"));
        EnginePages.prompt(view, "Your name?", "");
        Tv.cancel(Tv.dialog());
        assertTrue(Launch.engineAnswers().endsWith(": cancel\n"));
    }

    @Test
    public void consoleMessagesAreTaken() {
        assertTrue(EnginePages.console(view, 3, "oops"));
        assertEquals("console ERROR: oops (page.js:1)", ShadowLog.getLogsForTag("SimpleChromeClient").get(0).msg);
    }

    @Test
    public void requestsTheAppLeavesGetDefaultAnswers() {
        // The app sets no answers for these requests, so the defaults apply: a storage quota
        // request of 1 MiB (1 << 20) is denied and the window calls report false.
        EnginePages.storageQuota(view, "http://a.example/", 1 << 20);
        assertTrue(Launch.engineAnswers().endsWith(": denied\n"));
        assertEquals("shouldCreateWindow false, onCreateWindow false", EnginePages.newWindow(view, "http://n.example/"));
        assertEquals("onNotifyClose false", EnginePages.closeWindow(view));
        EnginePages.fullscreen(view, true);
        EnginePages.fullscreen(view, false);
        EnginePages.requestFocus(view);
        // Five entries are counted from the six calls above.
        assertEquals(5, ShadowLog.getLogsForTag("SimpleChromeClient").size());
    }
}
