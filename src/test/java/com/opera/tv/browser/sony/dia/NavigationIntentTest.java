/*
 * Sends navigation and zoom intents to a running activity as new intents, then checks what the
 * engine logs or the view's zoom factor. Every test starts on one page opened by a VIEW intent.
 * send() clears the log first, so its result holds only that intent's lines, and an empty string
 * means nothing happened.
 */
package com.opera.tv.browser.sony.dia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NavigationIntentTest {
    private ActivityController<SonyBrowserUiActivity> controller;

    @Before
    public void start() throws Exception {
        controller = Launch.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/")));
        Launch.idle();
    }

    private String send(Intent intent) {
        ShadowLog.clear();
        controller.newIntent(intent);
        Launch.idle();
        return Launch.engineLog();
    }

    private static Intent opera(String action) {
        // Builds the browser's own actions by their short names, such as BACK or ZOOM_IN.
        return new Intent("opera.intent.action." + action);
    }

    private double zoom() {
        return controller.get().getOperaBrowserUiView().getZoomFactor();
    }

    @Test
    public void intentsNavigateTabsAndHistory() {
        assertTrue(send(opera("NAVIGATE_URL").setData(Uri.parse("http://b.example/"))).contains("new tab: http://b.example/"));
        assertTrue(send(opera("NAVIGATE_URL_CURRENT_TAB").setData(Uri.parse("http://c.example/"))).contains("current tab: http://c.example/"));
        // After a new tab and a load in it, the history holds two pages. BACK, FORWARD and
        // steps=-1 move between them, and RELOAD and STOP act on the page last reached.
        assertTrue(send(opera("BACK")).contains("history -1 to http://b.example/"));
        assertTrue(send(opera("FORWARD")).contains("history +1 to http://c.example/"));
        assertTrue(send(opera("NAVIGATE_HISTORY").putExtra("steps", -1)).contains("history -1 to http://b.example/"));
        assertTrue(send(opera("RELOAD")).contains("reload http://b.example/"));
        assertTrue(send(opera("STOP")).contains("stop http://b.example/"));
    }

    @Test
    public void zoomStepsByTheSetStep() {
        send(opera("SET_ZOOM_STEP").putExtra("zoomStep", 0.5));
        send(opera("ZOOM_IN"));
        assertEquals(1.5, zoom(), 1e-9);
        send(opera("ZOOM_OUT"));
        assertEquals(1.0, zoom(), 1e-9);
    }

    @Test
    public void zoomStepAndZoomAreClamped() {
        send(opera("SET_ZOOM_STEP").putExtra("zoomStep", 9.0));
        send(opera("ZOOM_IN"));
        // A step of 9.0 is taken as 2.0, which moves the zoom from 1.0 to 3.0; the next ZOOM_IN
        // then reaches 5.0.
        assertEquals(3.0, zoom(), 1e-9);
        send(opera("ZOOM_IN"));
        assertEquals(5.0, zoom(), 1e-9);
        send(opera("SET_ZOOM_STEP").setData(Uri.parse("0.01")));
        send(opera("ZOOM_OUT"));
        // The step can come from the data as text, and 0.01 is taken as 0.1, so 5.0 becomes 4.9.
        assertEquals(4.9, zoom(), 1e-9);
        send(opera("SET_ZOOM_STEP").putExtra("zoomStep", 1.0));
        send(opera("SET_ZOOM_STEP"));
        send(opera("ZOOM_OUT"));
        // A SET_ZOOM_STEP with no value replaces the 1.0 just set and leaves a step of 0.1, so 4.9
        // becomes 4.8.
        assertEquals(4.8, zoom(), 1e-9);
    }

    @Test
    public void historyStepsComeFromDataAndZeroStepsDoNothing() {
        send(opera("NAVIGATE_URL_CURRENT_TAB").setData(Uri.parse("http://b.example/")));
        assertTrue(send(opera("NAVIGATE_HISTORY").setData(Uri.parse("-1"))).contains("history -1 to http://a.example/"));
        // Zero steps, and a data value that is not a number, are expected to log nothing.
        assertEquals("", send(opera("NAVIGATE_HISTORY").putExtra("steps", 0)));
        assertEquals("", send(opera("NAVIGATE_HISTORY").setData(Uri.parse("back"))));
    }

    @Test
    public void viewIntentOpensNewTabUnlessToldToUseCurrentOne() {
        assertTrue(send(new Intent(Intent.ACTION_VIEW, Uri.parse("http://b.example/"))).contains("new tab: http://b.example/"));
        assertTrue(send(opera("NAVIGATE_URL").setData(Uri.parse("http://c.example/")).putExtra("openInNewTab", false))
                .contains("current tab: http://c.example/"));
        // A launcher intent reaching the running activity must not navigate.
        assertEquals("", send(new Intent(Intent.ACTION_MAIN)));
    }
}
