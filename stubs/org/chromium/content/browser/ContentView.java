// Stand-in for the browser engine's Java part (see README): the Android view of a page. Key
// events go to its ContentViewCore, as in the engine.
package org.chromium.content.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Only dispatchKeyEvent goes to the ContentViewCore here. Touch, motion, key-up and configuration
 * events get plain FrameLayout handling, whereas the engine's ContentView also passes them to its
 * core.
 */
public class ContentView extends FrameLayout implements ContentViewCore.InternalAccessDelegate {
    private final ContentViewCore mContentViewCore;

    public static ContentView newInstance(Context context, ContentViewCore contentViewCore) {
        return new ContentView(context, contentViewCore);
    }

    protected ContentView(Context context, ContentViewCore contentViewCore) {
        super(context);
        mContentViewCore = contentViewCore;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mContentViewCore.dispatchKeyEvent(event);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean super_dispatchKeyEventPreIme(KeyEvent event) {
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean super_dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean super_onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean super_onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void super_onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onScrollChanged(int lPix, int tPix, int oldlPix, int oldtPix) {
        super.onScrollChanged(lPix, tPix, oldlPix, oldtPix);
    }

    @Override
    public boolean awakenScrollBars() {
        return super.awakenScrollBars();
    }

    @Override
    public boolean super_awakenScrollBars(int startDelay, boolean invalidate) {
        return super.awakenScrollBars(startDelay, invalidate);
    }
}
