/*
 * Checks, through Tv.search, the app's search suggestion provider. Each of its two authorities
 * answers one web search row for the query, no row comes back while the network is off, and any
 * other authority is refused with an IllegalArgumentException.
 */
package com.opera.tv.browser.sony.dia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest {
    @Test
    public void eachAuthorityAnswersOneWebSearchRow() {
        // A row is the query, the title, the icon's resource id and the search URL, in that order;
        // the query's space becomes %20 in the URL.
        assertEquals(Collections.singletonList("tv shows | Search the web | " + R.drawable.banner_browserui
                        + " | http://www.google.com/search?q=tv%20shows"),
                Tv.search("websearch", "tv shows"));
        assertEquals(Collections.singletonList("tv shows | Search with the TV Browser | " + R.drawable.banner_sonybrowserui
                        + " | http://www.google.com/search?q=tv%20shows"),
                Tv.search("websearch_internetbrowser", "tv shows"));
    }

    @Test
    public void offlineGivesNoRow() {
        // With no active network, the query that gives one row above gives an empty list.
        Tv.setOnline(RuntimeEnvironment.getApplication(), false);
        assertEquals(Arrays.asList(), Tv.search("websearch", "tv shows"));
    }

    @Test
    public void unknownUriIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> Tv.search("other", "tv shows"));
    }
}
