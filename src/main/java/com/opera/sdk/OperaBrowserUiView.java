package com.opera.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

/**
 * OperaBrowserUiView is a special view class that enables Virtual Cursor functionality.
 */
@JNINamespace("opera::android")
public final class OperaBrowserUiView extends OperaViewBase {

    /**
     * Default URL loaded to new tabs.
     */
    public static final String DEFAULT_START_URL = "about:blank";

    /**
     * Reference to the native side BrowserUi object.
     */
    private long nativeBrowserUiView;

    /**
     * URL to load to a new tab. Will use DEFAULT_START_URL if not set explicitly.
     */
    private String startUrl = DEFAULT_START_URL;

    /**
     * BrowserUi object that takes over input control to implement Virtual Cursor behavior.
     */
    private OperaVirtualCursor virtualCursor;

    /**
     * InputEventInjector object handling external event input, e.g. from gamepad.
     */
    private OperaInputEventInjector inputEventInjector;

    /**
     * BrowserUiClient to handle UI-related content view requests.
     */
    private OperaBrowserUiClient browserUiClient;

    private OperaBookmarkManager bookmarkManager;
    private OperaHistoryManager historyManager;


    public OperaBrowserUiView(Context context) {
        this(context, null);
    }

    public OperaBrowserUiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OperaBrowserUiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        browserUiClient = new DefaultBrowserUiClient();
    }

    /**
     * Sets the URL loaded into a new tab on initialization. Must be called before initialization.
     * @param url to start new tab with
     */
    public void setStartUrl(String url) {
        throwIfAlreadyInitialized();
        this.startUrl = url;
    }


    /**
     * Shows Virtual Cursor control rendered on top of the rendered page.
     */
    public void showVirtualCursor() {
        throwIfNotInitialized();
        virtualCursor.show();
    }

    /**
     * Hides Virtual Cursor control rendered on top of the rendered page.
     */
    public void hideVirtualCursor() {
        throwIfNotInitialized();
        virtualCursor.hide();
    }

    /**
     * Returns a value indicating if the Virtual Cursor control is visible.
     */
    public boolean isVirtualCursorVisible() {
        throwIfNotInitialized();
        return virtualCursor.isVisible();
    }

    /**
     * Ignores generic motion events coming from joysticks.
     *
     * For other events the Virtual Cursor position is updated and native side is notified
     * about the cursor movement.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        boolean result;
        // Joystick events are not consumed here and do not move the cursor.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) > 0) {
            result = false;
        } else {
            if (virtualCursor != null) {
                // The cursor is moved only when the position changed. Coordinates are truncated to
                // int, so 10.7 becomes 10.
                if (event.getX() != virtualCursor.getX() || event.getY() != virtualCursor.getY()) {
                    virtualCursor.setPosition((int) event.getX(), (int) event.getY());
                }
            }
            result = super.dispatchGenericMotionEvent(event);
            // 0 before onInit and after onDispose, so events then are not forwarded to native code.
            if (nativeBrowserUiView != 0) {
                nativeNotifyCursorMoved(nativeBrowserUiView, (int) event.getX(), (int) event.getY());
            }
        }
        return result;
    }

    /**
     * Initializes Browser UI. Opera engine needs to be fully initialized by the moment when this
     * callback is triggered.
     */
    @Override
    protected void onInit() {
        // The native peer is created first, because it needs the content view manager's native
        // handle. Cursor and injector are then registered with that manager.
        nativeBrowserUiView = nativeInit(this, getOperaContentViewManager().getNativeContentViewManager(), startUrl);
        virtualCursor = new OperaVirtualCursor(this);
        getOperaContentViewManager().setVirtualCursor(virtualCursor);
        inputEventInjector = new OperaInputEventInjector(this);
        getOperaContentViewManager().setInputEventInjector(inputEventInjector);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDispose() {
        // Teardown runs in reverse order of onInit: unregister from the manager first, dispose the
        // cursor, and free the native peer last.
        getOperaContentViewManager().setInputEventInjector(null);
        getOperaContentViewManager().setVirtualCursor(null);
        virtualCursor.dispose();
        virtualCursor = null;
        nativeDispose(nativeBrowserUiView);
        nativeBrowserUiView = 0;
    }

    /**
     * Loads a URL in the current tab.
     *
     * @param url The desired url.
     */
    public void loadUrlInCurrentTab(String url) {
        throwIfNotInitialized();
        nativeLoadUrlInCurrentTab(nativeBrowserUiView, url);
    }

    /**
     * Loads a URL in a new tab.
     *
     * @param url The desired url.
     */
    public void loadUrlInNewTab(String url) {
        throwIfNotInitialized();
        nativeLoadUrlInNewTab(nativeBrowserUiView, url);
    }

    /**
     * Sets OperaBrowserUiClient for UI callbacks.
     * @param browserUiClient to be used for callbacks.
     */
    public void setBrowserUiClient(OperaBrowserUiClient browserUiClient) {
        // A default client is installed in the constructor, and null is rejected here, so
        // browserUiClient is never null.
        throwIfNull(browserUiClient);
        this.browserUiClient = browserUiClient;
    }

    /**
     * Moves the current tab by given number of steps (back or forward).
     *
     * @param steps positive value moves forward; negative values move back.
     */
    public void goBackOrForward(int steps) {
        throwIfNotInitialized();
        nativeGoBackOrForward(nativeBrowserUiView, steps);
    }

    /**
     * Reloads current tab.
     */
    public void reload() {
        throwIfNotInitialized();
        nativeReload(nativeBrowserUiView);
    }

    /**
     * Stops current tab loading.
     */
    public void stop() {
        throwIfNotInitialized();
        nativeStop(nativeBrowserUiView);
    }

    /**
     * Returns current zoom level.
     *
     * @return active zoom level from 0.25 to 5.0;
     */
    public double getZoomFactor() {
        throwIfNotInitialized();
        return nativeGetZoomFactor(nativeBrowserUiView);
    }

    /**
     * Sets zoom level.
     *
     * @param zoomRatio zoom ratio, clamped from 0.25 to 5.0.
     */
    public void zoom(double zoomRatio) {
        throwIfNotInitialized();
        // Clamps to [0.25, 5.0]: 7.0 becomes 5.0 and 0.1 becomes 0.25.
        nativeZoom(nativeBrowserUiView, Math.max(0.25, Math.min(zoomRatio, 5.0)));
    }

    /**
     * Called by native code when the browser UI exits; forwards to the client.
     */
    @CalledByNative
    private void onExit(){
        throwIfNotInitialized();
        browserUiClient.onExit();
    }

    /**
     * Lazily creates the bookmark manager and returns its native handle.
     * @return native handle, or 0 on failure.
     */
    @CalledByNative
    private long getNativeBookmarkManager() {
        // The first call creates the manager and reads all bookmarks once. If that fails, for
        // example because the provider returns no cursor, 0 is returned and the manager is dropped,
        // so the next call tries again.
        long nativeBookmarkManager = 0;
        try {
            if (bookmarkManager == null) {
                bookmarkManager = new OperaBookmarkManager(getContext());
                // The result is discarded. The call only checks that bookmarks can be read before
                // a native peer is created.
                bookmarkManager.getWebsites();
            }
            nativeBookmarkManager = bookmarkManager.getNativeBookmarkManager();
        } catch (Exception e) {
            bookmarkManager = null;
        }
        return nativeBookmarkManager;
    }

    @CalledByNative
    private long getNativeHistoryManager() {
        // Same pattern as the bookmark manager: the read is tried on first creation, and 0 is
        // returned, and the manager dropped, on any exception.
        long nativeHistoryManager = 0;
        try {
            if (historyManager == null) {
                historyManager = new OperaHistoryManager(getContext());
                historyManager.getHistoryItems();
            }
            nativeHistoryManager = historyManager.getNativeHistoryManager();
        } catch (Exception e) {
            historyManager = null;
        }
        return nativeHistoryManager;
    }

    private static native void nativeNotifyCursorMoved(long nativePtr, int x, int y);

    private static native long nativeInit(OperaBrowserUiView browserUiView, long nativeContentViewManager, String startUrl);

    private native void nativeDispose(long nativePtr);

    private native void nativeLoadUrlInCurrentTab(long nativePtr, String url);
    private native void nativeLoadUrlInNewTab(long nativePtr,String url);

    private native void nativeGoBackOrForward(long nativePtr, int steps);
    private native void nativeReload(long nativePtr);
    private native void nativeStop(long nativePtr);

    private native double nativeGetZoomFactor(long nativePtr);
    private native void nativeZoom(long nativePtr, double zoomFactor);
}
