// Stand-in for the browser engine's Java part (see README): a page. It runs no script and fetches
// nothing; it tells its observers what the engine tells them about a navigation.
package org.chromium.content_public.browser;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content.browser.WebContentsObserver;

public class WebContents {
    private final NavigationController mNavigationController = new NavigationController(this);
    private final List<WebContentsObserver> mObservers = new ArrayList<>();

    public NavigationController getNavigationController() {
        return mNavigationController;
    }

    /** No page is fetched, so there is no title but the URL. */
    public String getTitle() {
        return getUrl();
    }

    public String getUrl() {
        return mNavigationController.getUrl();
    }

    public void stop() {
        Log.i("engine", "stop " + getUrl());
    }

    public void evaluateJavaScript(String script, final JavaScriptCallback callback) {
        Log.i("engine", "evaluate JavaScript: " + script);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The callback always gets the JSON text "null", whatever the script, whereas
                    // Chromium passes the script's result as JSON.
                    callback.handleJavaScriptResult("null");
                }
            });
        }
    }

    public void addObserver(WebContentsObserver observer) {
        mObservers.add(observer);
    }

    public void removeObserver(WebContentsObserver observer) {
        mObservers.remove(observer);
    }

    /** As in the engine, the page's observers hear of the navigation after the request returns. */
    void navigate(final String url) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (WebContentsObserver observer : new ArrayList<>(mObservers)) {
                    observer.didStartLoading(url);
                    observer.navigationEntryCommitted();
                    observer.didStopLoading(url);
                }
            }
        });
    }
}
