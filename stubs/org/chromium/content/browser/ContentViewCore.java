// Stand-in for the browser engine's Java part (see README): the engine's side of a content view.
// It renders nothing, so there is never anything to scroll.
package org.chromium.content.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.annotation.Annotation;

import org.chromium.content_public.browser.GestureStateListener;
import org.chromium.content_public.browser.WebContents;
import org.chromium.ui.base.WindowAndroid;

public class ContentViewCore {
    public interface InternalAccessDelegate {
        boolean drawChild(Canvas canvas, View child, long drawingTime);

        boolean super_dispatchKeyEventPreIme(KeyEvent event);

        boolean super_dispatchKeyEvent(KeyEvent event);

        boolean super_onKeyUp(int keyCode, KeyEvent event);

        boolean super_onGenericMotionEvent(MotionEvent event);

        void super_onConfigurationChanged(Configuration newConfig);

        void onScrollChanged(int lPix, int tPix, int oldlPix, int oldtPix);

        boolean awakenScrollBars();

        boolean super_awakenScrollBars(int startDelay, boolean invalidate);
    }

    private ContentViewClient mContentViewClient = new ContentViewClient();
    private InternalAccessDelegate mDelegate;
    private WebContents mWebContents;
    private long mNativeContentViewCore;

    public ContentViewCore(Context context) {
    }

    public void setShouldScrollFocusedEditableNodeIntoView(boolean shouldScroll) {
    }

    public void setContentViewClient(ContentViewClient client) {
        mContentViewClient = client;
    }

    public void initialize(ViewGroup containerView, InternalAccessDelegate delegate,
            long nativeWebContents, WindowAndroid window) {
        mDelegate = delegate;
        // The web contents pointer doubles as the content view core pointer here, whereas Chromium
        // creates a separate native object for the content view core during initialization.
        mNativeContentViewCore = nativeWebContents;
        mWebContents = new WebContents();
    }

    /**
     * The listener is dropped, so it is never told of scroll changes, whereas Chromium keeps it
     * and reports scroll offsets to it.
     */
    public void addGestureStateListener(GestureStateListener listener) {
    }

    public WebContents getWebContents() {
        return mWebContents;
    }

    public long getNativeContentViewCore() {
        return mNativeContentViewCore;
    }

    public void onPhysicalBackingSizeChanged(int width, int height) {
    }

    public boolean willScrollIfScrollBy(int deltaX, int deltaY) {
        return false;
    }

    public void cancelFling(long timeMs) {
    }

    public void scrollBy(int deltaX, int deltaY) {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void destroy() {
        mNativeContentViewCore = 0;
    }

    public void addPossiblyUnsafeJavascriptInterface(Object object, String name,
            Class<? extends Annotation> requiredAnnotation) {
        // This only logs, and the object is never exposed to a page, unlike Chromium, which
        // injects it into the page under the given name.
        Log.i("engine", "JavaScript interface added: " + name);
    }

    public void removeJavascriptInterface(String name) {
        Log.i("engine", "JavaScript interface removed: " + name);
    }

    /** Keys the embedder does not take go to the page. */
    boolean dispatchKeyEvent(KeyEvent event) {
        if (mContentViewClient.shouldOverrideKeyEvent(event)) {
            return mDelegate.super_dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i("engine", "key " + KeyEvent.keyCodeToString(event.getKeyCode()));
        }
        // Every key the client does not take is reported as handled, though no page ever sees it;
        // only key-down events are logged.
        return true;
    }
}
