/*
 * Keeps the Java side of a native view manager. It owns the OperaContentView objects placed in one
 * content FrameLayout, tracks which view is primary and which has focus, and reports either change
 * through Callback. Views are made from Java or, via the @CalledByNative methods, from native
 * code; both paths end in registerView. Coordinates from native code are multiplied by
 * scaleX/scaleY before they reach the optional virtual cursor or input injector. Every public
 * method except the cursor and injector setters throws once dispose has zeroed nativePointer.
 */
package com.opera.sdk;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;
import org.chromium.ui.base.WindowAndroid;

@JNINamespace("opera::android")
final class OperaContentViewManager {

    public interface Callback {
        public void onPrimaryViewChanged(OperaContentView primaryView);
        public void onFocusedViewChanged(OperaContentView focusedView);
    }

    private Callback callback;
    private FrameLayout containerLayout;
    private FrameLayout contentLayout;
    private WindowAndroid windowAndroid;
    private OperaCompositorController compositorController;
    /**
     * Registered views in creation order; getAvailableViews hands native code their pointers in
     * this same order, and the list becomes null after dispose.
     */
    private ArrayList<OperaContentView> views;
    private long nativePointer;
    /**
     * Null while no view holds the role; registerView fills it with the first view registered
     * while it is null.
     */
    private OperaContentView primaryView;
    private OperaContentView focusedView;
    private OperaContentView.Callback contentViewCallback;
    private OperaVirtualCursor virtualCursor;
    private OperaInputEventInjector inputEventInjector;
    /**
     * Factors from native view coordinates to screen coordinates, 1.0 until setScale; registerView
     * copies them into every new view.
     */
    private float scaleX;
    private float scaleY;

    public OperaContentViewManager(FrameLayout containerLayout, Callback callback, int width, int height,
            WindowAndroid windowAndroid, OperaCompositorController compositorController) {
        // Native init runs first, so nativePointer is non-zero from here on and checkNotDisposed
        // passes for the rest of the object's life until dispose.
        this.nativePointer = nativeInit(this);
        this.containerLayout = containerLayout;
        this.callback = callback;
        this.windowAndroid = windowAndroid;
        this.compositorController = compositorController;
        // Its layout params keep the width and height passed here, which getWidth and getHeight
        // later report.
        contentLayout = new FrameLayout(this.containerLayout.getContext());
        containerLayout.addView(contentLayout, width, height);

        // One instance is shared by all views, so a focus report from any of them makes the
        // manager rescan every view.
        contentViewCallback = new OperaContentView.Callback() {
            @Override
            public void onFocusChanged() {
                updateFocusedView();
            }
        };

        views = new ArrayList<OperaContentView>();

        scaleX = 1.0f;
        scaleY = 1.0f;
    }

    /** Disposes all views and releases the native manager.
     */
    public void dispose() {
        checkNotDisposed();

        // The index never advances, so the loop ends only if each view's dispose takes it out of
        // views, as removeView does.
        while (!views.isEmpty())
            views.get(0).dispose();
        views = null;

        containerLayout.removeView(contentLayout);
        contentLayout = null;
        compositorController = null;
        windowAndroid = null;
        callback = null;
        containerLayout = null;

        // Native release comes after the Java references are dropped; zeroing nativePointer then
        // makes every later checked call throw.
        nativeDispose(nativePointer);
        nativePointer = 0;
    }

    public OperaContentView createEmptyView(int backgroundColor) {
        checkNotDisposed();
        OperaContentView view = new OperaContentView(contentLayout, windowAndroid, compositorController,
                contentViewCallback, nativePointer, getWidth(), getHeight(), backgroundColor);
        registerView(view);
        return view;
    }

    public OperaContentView createView(long webContents, int backgroundColor) {
        checkNotDisposed();
        OperaContentView view = new OperaContentView(contentLayout, windowAndroid, compositorController,
                contentViewCallback, nativePointer, getWidth(), getHeight(), backgroundColor, webContents);
        registerView(view);
        return view;
    }

    public void pauseViews() {
        checkNotDisposed();
        for (OperaContentView view : views) {
            view.pause();
        }
    }

    public void resumeViews() {
        checkNotDisposed();
        for (OperaContentView view : views) {
            view.resume();
        }
    }

    private void registerView(OperaContentView view) {
        // Scale is set before the view joins the list, so a view created after setScale still
        // matches the others.
        view.setScale(scaleX, scaleY);
        views.add(view);
        nativeViewCreated(nativePointer, view.getNativeViewPtr());
        // Only a view registered while no primary exists becomes primary automatically; later
        // views become primary only through setPrimaryView.
        if (primaryView == null)
            setPrimaryView(view.getNativeViewPtr());
    }

    @CalledByNative
    private void setPrimaryView(long viewPtr) {
        checkNotDisposed();

        // A zero pointer, or one matching no registered view, leaves newPrimary null and so clears
        // the primary role.
        OperaContentView newPrimary = null;
        if (viewPtr != 0) {
            for (OperaContentView view : views) {
                if (view.getNativeViewPtr() == viewPtr) {
                    newPrimary = view;
                    break;
                }
            }
        }

        if (newPrimary != primaryView) {
            primaryView = newPrimary;
            callback.onPrimaryViewChanged(primaryView);
        }
    }

    @CalledByNative
    private long getPrimaryView() {
        checkNotDisposed();
        return primaryView != null ? primaryView.getNativeViewPtr() : 0;
    }

    private void updateFocusedView() {
        OperaContentView newFocused = null;
        // Checks every view rather than only the one that reported, and treats two focused views
        // at once as a broken state.
        for (OperaContentView view : views) {
            if (view.hasFocus()) {
                if (newFocused != null)
                    throw new IllegalStateException("More than one view focused at a time");
                newFocused = view;
            }
        }

        if (newFocused != focusedView) {
            focusedView = newFocused;
            callback.onFocusedViewChanged(focusedView);
        }
    }

    @CalledByNative
    private long addEmptyView(int backgroundColor) {
        return createEmptyView(backgroundColor).getNativeViewPtr();
    }

    @CalledByNative
    private long addView(long nativeWebContents, int backgroundColor) {
        return createView(nativeWebContents, backgroundColor).getNativeViewPtr();
    }

    @CalledByNative
    private void removeView(OperaContentView view) {
        if (!views.remove(view))
            throw new IllegalArgumentException("Unknown OperaContentView passed");
        // A removed view gives up its roles, so the next registered view can become primary.
        if (view == primaryView)
            setPrimaryView(0);
        // The removed view is no longer scanned, so the rescan always differs from it and the
        // callback hears of the new focused view or of null.
        if (view == focusedView)
            updateFocusedView();
    }

    @CalledByNative
    private long[] getAvailableViews() {
        long[] ret = new long[views.size()];

        for (int i = 0; i < views.size(); ++i)
            ret[i] = views.get(i).getNativeViewPtr();

        return ret;
    }

    private void checkNotDisposed() {
        if (nativePointer == 0)
            throw new IllegalStateException("OperaContentViewManager disposed");
    }

    @CalledByNative
    public int getWidth() {
        checkNotDisposed();
        // Both size getters read the layout params set when contentLayout was added in the
        // constructor.
        return contentLayout.getLayoutParams().width;
    }

    @CalledByNative
    public int getHeight() {
        checkNotDisposed();
        return contentLayout.getLayoutParams().height;
    }

    @CalledByNative
    public boolean requestFocus() {
        checkNotDisposed();
        // Focus always goes to the primary view; false means there is none to focus.
        if (primaryView != null) {
            primaryView.setFocus();
            return true;
        }
        return false;
    }

    public void setScale(float x, float y) {
        checkNotDisposed();
        if (scaleX != x || scaleY != y) {
            scaleX = x;
            scaleY = y;

            for (OperaContentView view : views)
                view.setScale(scaleX, scaleY);
        }
    }

    public float getScaleX() {
        checkNotDisposed();
        return scaleX;
    }

    public float getScaleY() {
        checkNotDisposed();
        return scaleY;
    }

    public void setVirtualCursor(OperaVirtualCursor cursor) {
        virtualCursor = cursor;
    }

    @CalledByNative
    private void setVirtualCursorPosition(int x, int y) {
        if (virtualCursor != null) {
            // Native code works unscaled: with scaleX 2, x = 100 puts the cursor at 200. The hover
            // event gets the raw x and y because injectMotionEvent scales them itself.
            virtualCursor.setPosition((int)(x * scaleX), (int)(y * scaleY));
            injectMotionEvent(MotionEvent.ACTION_HOVER_MOVE, x, y);
        }
    }

    @CalledByNative
    private int getVirtualCursorX() {
        // Divides back to native coordinates, so a cursor at 200 with scaleX 2 reads as 100; the
        // int cast drops any fraction.
        return virtualCursor != null ? (int)(virtualCursor.getX() / scaleX) : 0;
    }

    @CalledByNative
    private int getVirtualCursorY() {
        return virtualCursor != null ? (int)(virtualCursor.getY() / scaleY) : 0;
    }

    @CalledByNative
    private void showVirtualCursor() {
        // Unlock the cursor, then show it. A view without a cursor has nothing to show.
        if (virtualCursor != null) {
            virtualCursor.unlock();
            virtualCursor.show();
        }
    }

    @CalledByNative
    private void hideVirtualCursor() {
        // Unlock the cursor, hide it, then lock it again.
        if (virtualCursor != null) {
            virtualCursor.unlock();
            virtualCursor.hide();
            virtualCursor.lock();
        }
    }

    public void setInputEventInjector(OperaInputEventInjector injector) {
        inputEventInjector = injector;
    }

    @CalledByNative
    private boolean injectMotionEvent(int action, int x, int y) {
        if (inputEventInjector != null) {
            // True only means the event was handed to the injector; false tells native code that
            // no injector is set.
            inputEventInjector.injectMotionEvent(action, (int)(x * scaleX), (int)(y * scaleY));
            return true;
        }
        return false;
    }

    protected long getNativeContentViewManager() {
        return nativePointer;
    }

    private native static long nativeInit(OperaContentViewManager viewManager);
    private native void nativeDispose(long nativeViewManager);
    private native void nativeViewCreated(long nativeViewManager, long nativeWebContents);
}
