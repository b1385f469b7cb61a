// Stand-in for the browser engine's Java part (see README): told of a page's scroll changes.
package org.chromium.content_public.browser;

public abstract class GestureStateListener {
    public void onScrollOffsetOrExtentChanged(int scrollOffsetY, int scrollExtentY) {
    }
}
