/*
 * Checks that bookmark and history requests made of an OperaBrowserUiView end up in the system
 * browser's content provider. Setup registers BrowserProvider, starts Opera through SdkHost, and
 * initializes a view placed in the activity. The tests then drive the view's managers through
 * EnginePages. The bookmark test covers adding, refusing a repeat URL, removal that needs the
 * exact title, and a zero limit. The history test shows that a repeat visit adds no row, that
 * clearing empties the table, and that a visit made with no provider registered is dropped
 * quietly.
 */
package com.opera.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.android.browser.BrowserProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class BrowserDataTest {
    private Activity activity;
    private OperaBrowserUiView view;

    @Before
    public void start() {
        // Registered before the view exists, so the provider answers under both authorities, which
        // are separated by the semicolon, by the time the view and its managers start.
        Robolectric.setupContentProvider(BrowserProvider.class, "browser;com.android.browser");
        activity = SdkHost.start();
        view = new OperaBrowserUiView(activity);
        activity.setContentView(view);
        // The view is initialized only after it is set as the activity's content, the same order
        // the other view tests use.
        view.init();
    }

    /**
     * Counts a provider table straight through the content resolver rather than through the SDK,
     * so the asserts see what is actually stored. The try block closes the cursor.
     */
    private int rows(String table) {
        try (Cursor cursor = activity.getContentResolver().query(
                Uri.parse("content://com.android.browser/" + table), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void bookmarksAreKeptInSystemBrowser() {
        // An empty store reports null, not an empty array.
        assertNull(EnginePages.bookmarkList(view));
        // A limit of -1 lets the add through. A second add of the same URL returns false even
        // under a new title, so bookmarks are unique by URL.
        assertTrue(EnginePages.addBookmark(view, "A", "http://a.example/", -1));
        assertFalse(EnginePages.addBookmark(view, "A again", "http://a.example/", -1));
        assertTrue(EnginePages.bookmarkExists(view, "http://a.example/"));
        assertArrayEquals(new String[][] {{"A", "http://a.example/"}}, EnginePages.bookmarkList(view));
        // Removal needs both the title and the URL to match, so a wrong title leaves the bookmark
        // in place.
        EnginePages.removeBookmark(view, "other title", "http://a.example/");
        assertTrue(EnginePages.bookmarkExists(view, "http://a.example/"));
        EnginePages.removeBookmark(view, "A", "http://a.example/");
        assertFalse(EnginePages.bookmarkExists(view, "http://a.example/"));
        // A limit of 0 refuses the add even when the store is empty, and nothing is stored, as the
        // null list below shows.
        assertFalse(EnginePages.addBookmark(view, "B", "http://b.example/", 0));
        assertNull(EnginePages.bookmarkList(view));
    }

    @Test
    public void historyIsKeptInSystemBrowser() {
        EnginePages.addHistory(view, "A", "http://a.example/");
        // The repeated visit is not stored again: the list has two items and the provider has two
        // rows.
        EnginePages.addHistory(view, "A", "http://a.example/");
        EnginePages.addHistory(view, "B", "http://b.example/");
        assertArrayEquals(new String[] {"A http://a.example/", "B http://b.example/"}, EnginePages.historyList(view));
        assertTrue(rows("history") == 2);
        EnginePages.clearHistory(view);
        assertNull(EnginePages.historyList(view));
        assertTrue(rows("history") == 0);

        // A visit while the provider is gone is dropped.
        ShadowContentResolver.registerProviderInternal("com.android.browser", null);
        // Nothing is asserted here. The test passes as long as this call returns without throwing
        // after the provider has been unregistered.
        EnginePages.addHistory(view, "C", "http://c.example/");
    }
}
