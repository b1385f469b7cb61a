/*
 * Builds a single-pointer MotionEvent stamped with the current uptime and marks it as coming from
 * a mouse. It then routes the event by action to the view's generic-motion or touch dispatch, and
 * recycles it afterwards.
 */
package com.opera.sdk;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

/**
 * Feeds motion events that come from outside the touch screen, such as the virtual cursor, into a
 * view as if a mouse made them.
 */
/* package */ final class OperaInputEventInjector {
    /**
     * Every injected event is dispatched to this view.
     */
    private final View view;

    public OperaInputEventInjector(View view) {
        this.view = view;
    }

    /**
     * Hover and scroll actions are generic motion events; the others are touch events.
     */
    public void injectMotionEvent(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0, so every injected event
        // looks like a fresh gesture with no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_MOUSE);
        // getActionMasked drops the pointer index bits. For example, ACTION_HOVER_MOVE goes to
        // generic motion, while ACTION_DOWN or ACTION_UP falls through to the touch path.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_SCROLL:
                view.dispatchGenericMotionEvent(event);
                break;
            default:
                view.dispatchTouchEvent(event);
                break;
        }
        // Returns the obtained event to the pool once whichever dispatch ran has returned.
        event.recycle();
    }
}
