/*
 * Wraps a content view delegate and passes each call straight through to it, returning its result,
 * except the key dispatch and key-up hooks, which answer true without reaching the wrapped
 * delegate. The wrapped delegate is fixed at construction.
 */
package com.opera.sdk;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.chromium.content.browser.ContentViewCore;

final class InternalAccessDelegateProxy implements ContentViewCore.InternalAccessDelegate {
    /**
     * Set once by the constructor and read by every forwarding method.
     */
    private final ContentViewCore.InternalAccessDelegate delegate;

    public InternalAccessDelegateProxy(ContentViewCore.InternalAccessDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return delegate.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean super_dispatchKeyEventPreIme(KeyEvent event) {
        return delegate.super_dispatchKeyEventPreIme(event);
    }

    /**
     * Reports the key event as handled without calling the wrapped delegate, so its own key
     * dispatch is not run through this proxy; super_onKeyUp below does the same.
     */
    @Override
    public boolean super_dispatchKeyEvent(KeyEvent event) {
        return true;
    }

    @Override
    public boolean super_onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean super_onGenericMotionEvent(MotionEvent event) {
        return delegate.super_onGenericMotionEvent(event);
    }

    @Override
    public void super_onConfigurationChanged(Configuration newConfig) {
        delegate.super_onConfigurationChanged(newConfig);
    }

    @Override
    public void onScrollChanged(int lPix, int tPix, int oldlPix, int oldtPix) {
        delegate.onScrollChanged(lPix, tPix, oldlPix, oldtPix);
    }

    @Override
    public boolean awakenScrollBars() {
        return delegate.awakenScrollBars();
    }

    @Override
    public boolean super_awakenScrollBars(int startDelay, boolean invalidate) {
        return delegate.super_awakenScrollBars(startDelay, invalidate);
    }
}
