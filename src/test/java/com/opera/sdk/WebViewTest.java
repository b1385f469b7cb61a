/*
 * Tests OperaWebView through its public API and through engine calls made by name. Setup creates
 * and initializes a view in a fresh activity, then clears the log so log indices count from each
 * test's first action. The tests cover loads and history moves, settings and the user agent,
 * engine bounds and external surfaces, the content view manager after its tab is disposed, and
 * refusal of use before init and after dispose.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private OperaWebView webView;

    @Before
    public void start() {
        Activity activity = SdkHost.start();
        webView = new OperaWebView(activity);
        activity.setContentView(webView);
        webView.init();
        ShadowLog.clear();
    }

    @Test
    public void webViewLoadsAndMovesInHistory() {
        webView.loadUrl("http://a.example/");
        webView.loadUrl("http://b.example/", Collections.singletonMap("X-Test", "1"));
        assertEquals("http://b.example/", webView.getUrl());
        // Index 1 is the second load, logged with its header map.
        assertTrue(ShadowLog.getLogsForTag("engine").get(1).msg.endsWith("with headers {X-Test=1}"));
        assertTrue(webView.canGoBack());
        assertFalse(webView.canGoForward());
        webView.goBack();
        assertEquals("http://a.example/", webView.getUrl());
        assertTrue(webView.canGoForward());
        webView.goForward();
        // The title reported for this page equals its URL.
        assertEquals("http://b.example/", webView.getTitle());
        assertTrue(webView.canGoBackOrForward(-1));
        webView.clearHistory();
        assertFalse(webView.canGoBack());

        List<String> results = new ArrayList<>();
        webView.evaluateJavascript("document.title", results::add);
        SdkHost.idle();
        // The script's result reaches the callback only after the looper is idled, and it arrives
        // as the string "null".
        assertEquals(List.of("null"), results);
        assertNull(webView.getCertificate());
    }

    @Test
    public void settingsAreKeptAndUserAgentIsExtended() throws Exception {
        OperaWebSettings settings = webView.getSettings();
        String defaultAgent = settings.getUserAgentString();
        // generateUniformUserAgentString inserts "; TV" right after "Build/<id>" and appends "
        // Example/1.0". For example, "...Build/X)..." becomes "...Build/X; TV)... Example/1.0".
        assertEquals(defaultAgent.replace(" Build/" + Build.ID, " Build/" + Build.ID + "; TV") + " Example/1.0",
                settings.generateUniformUserAgentString("TV", "Example/1.0"));
        settings.setUserAgentString("Agent/1");
        assertEquals("Agent/1", settings.getUserAgentString());
        settings.setSpatialNavigationEnabled(true);
        settings.setDefaultBackgroundColor(Color.BLACK);
        settings.setWindowCloseCallbackEnabled(true);
        assertTrue(settings.getSpatialNavigationEnabled());
        assertEquals(Color.BLACK, settings.getDefaultBackgroundColor());
        assertTrue(settings.getWindowCloseCallbackEnabled());
        // Cache mode 0 is refused with a RuntimeException, while the settings above are kept.
        assertThrows(RuntimeException.class, () -> settings.setCacheMode(0));
    }

    @Test
    public void engineBoundsAndSurfacesReachTheirViews() {
        Engine.call(webView, "onBoundsChanged", 10, 20, 300, 200);
        // The page is the first child of the view's second child. It gets left 10, top 20, width
        // 300 and height 200, so the last two engine values are a size rather than an edge.
        View page = ((ViewGroup) webView.getChildAt(1)).getChildAt(0);
        assertEquals(List.of(10, 20, 300, 200), List.of(page.getLeft(), page.getTop(), page.getWidth(), page.getHeight()));

        webView.setExternalSurface(new Surface(new SurfaceTexture(0)), PixelFormat.RGBA_8888, 1920, 1080);
        assertEquals("compositor surface 1920x1080 format " + PixelFormat.RGBA_8888,
                ShadowLog.getLogsForTag("engine").get(0).msg);
        Surface surface = new Surface(new SurfaceTexture(0));
        // A new surface logs a line even at the same size, as index 1. The size change on the same
        // surface below logs index 2.
        webView.setExternalSurface(surface, PixelFormat.RGBA_8888, 1920, 1080);
        webView.setExternalSurface(surface, PixelFormat.RGBA_8888, 1280, 720);
        assertEquals("compositor surface 1280x720 format " + PixelFormat.RGBA_8888,
                ShadowLog.getLogsForTag("engine").get(2).msg);
    }

    @Test
    public void enginePageRequestsFollowThePagesThatAreLeft() {
        Object manager = Engine.call(webView, "getOperaContentViewManager");
        Engine.call(manager, "showVirtualCursor");
        Engine.call(manager, "hideVirtualCursor");

        Engine.call(Engine.currentTab((OperaContentViewManager) manager), "dispose");
        // With its tab disposed, the manager reports 0 as the primary view until addEmptyView
        // gives it a new one.
        assertEquals(0L, Engine.call(manager, "getPrimaryView"));
        Object next = Engine.call(manager, "addEmptyView", Color.WHITE);
        assertEquals(next, Engine.call(manager, "getPrimaryView"));
    }

    @Test
    public void webViewRefusesUseBeforeInitAndAfterDispose() {
        OperaWebView other = new OperaWebView(webView.getContext());
        // A view that was never initialized refuses loads. After dispose, settings fetched earlier
        // are refused as well.
        assertThrows(IllegalStateException.class, () -> other.loadUrl("http://a.example/"));
        OperaWebSettings settings = webView.getSettings();
        webView.dispose();
        assertThrows(IllegalStateException.class, webView::getUrl);
        assertThrows(IllegalStateException.class, settings::getUserAgentString);
    }
}
