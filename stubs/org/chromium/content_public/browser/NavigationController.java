// Stand-in for the browser engine's Java part (see README): a page's history, kept as a plain
// list of URLs. Nothing is fetched: each navigation is reported to the page's observers as the
// engine reports it.
package org.chromium.content_public.browser;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries hold only URLs, with no titles or page state. reload ignores checkForRepost, and
 * clearSslPreferences only logs, whereas the engine checks for a repost and forgets remembered SSL
 * decisions.
 */
public class NavigationController {
    private final WebContents mWebContents;
    private final List<String> mEntries = new ArrayList<>();
    private int mIndex = -1;

    NavigationController(WebContents webContents) {
        mWebContents = webContents;
    }

    public void loadUrl(LoadUrlParams params) {
        Log.i("engine", "load " + params.getUrl()
                + (params.getExtraHeaders() != null ? " with headers " + params.getExtraHeaders() : ""));
        mEntries.subList(mIndex + 1, mEntries.size()).clear();
        mEntries.add(params.getUrl());
        mIndex++;
        mWebContents.navigate(params.getUrl());
    }

    public void reload(boolean checkForRepost) {
        Log.i("engine", "reload " + getUrl());
        if (mIndex >= 0) {
            mWebContents.navigate(getUrl());
        }
    }

    public boolean canGoToOffset(int offset) {
        return mIndex + offset >= 0 && mIndex + offset < mEntries.size();
    }

    public void goToOffset(int offset) {
        if (canGoToOffset(offset)) {
            mIndex += offset;
            Log.i("engine", "history " + (offset > 0 ? "+" : "") + offset + " to " + getUrl());
            mWebContents.navigate(getUrl());
        }
    }

    public void clearHistory() {
        Log.i("engine", "history cleared");
        if (mIndex >= 0) {
            String current = getUrl();
            mEntries.clear();
            mEntries.add(current);
            mIndex = 0;
        }
    }

    public void clearSslPreferences() {
        Log.i("engine", "SSL preferences cleared");
    }

    String getUrl() {
        return mIndex >= 0 ? mEntries.get(mIndex) : "";
    }
}
