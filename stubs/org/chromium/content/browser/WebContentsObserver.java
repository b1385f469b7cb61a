// Stand-in for the browser engine's Java part (see README): receives a page's load events.
package org.chromium.content.browser;

import org.chromium.content_public.browser.WebContents;

public abstract class WebContentsObserver {
    private WebContents mWebContents;

    public WebContentsObserver(WebContents webContents) {
        mWebContents = webContents;
        webContents.addObserver(this);
    }

    public void didStartLoading(String url) {
    }

    public void didStopLoading(String url) {
    }

    public void didFailLoad(boolean isProvisionalLoad, boolean isMainFrame, int errorCode,
            String description, String failingUrl) {
    }

    public void navigationEntryCommitted() {
    }

    public void renderProcessGone(boolean wasOomProtected) {
    }

    public void detachFromWebContents() {
        if (mWebContents != null) {
            mWebContents.removeObserver(this);
            mWebContents = null;
        }
    }
}
