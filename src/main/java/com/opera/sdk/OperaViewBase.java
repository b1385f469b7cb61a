/*
 * Hosts web content in an Android FrameLayout. init creates a SurfaceView, a WindowAndroid, a
 * compositor controller and a content view manager, and dispose tears them down again. The
 * compositor draws either into the internal SurfaceView's surface, which arrives through a
 * SurfaceHolder callback, or into an external Surface set by the caller. Layout computes a scale
 * from view size to the fixed content size chosen at init; the manager uses it as is, and its
 * inverse, held in transformMatrix, maps touch and motion events into content coordinates. An
 * inner adapter forwards primary-view events to the view and chrome clients, and measure passes
 * and focused-view visible-rect reports together scroll the focused area into sight or report it
 * as hidden.
 */
package com.opera.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.FrameLayout;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import org.chromium.content.browser.ContentViewStatics;
import org.chromium.ui.base.WindowAndroid;

/**
 * Base class for {@code OperaView}s.
 * <p>
 * Lifecycle of an OperaViewBase:
 *  <ul compact="true">
 *  <li>Instantiate via the constructor
 *  <li>Call init
 *  <li>Use the OperaViewBase
 *  <li>Call dispose then discard
 * </ul>
 **/
public abstract class OperaViewBase extends FrameLayout {
    /**
     * Default content size for the no-argument init, in units that init multiplies by the device
     * scale factor; with a factor of 2 the manager is created at 2560x1440.
     */
    public final static int DEFAULT_CONTENT_WIDTH = 1280;
    public final static int DEFAULT_CONTENT_HEIGHT = 720;

    /**
     * Shared by every instance. init and onResume register a view, and dispose and onPause
     * unregister it, which decides when the shared WebKit timers are suspended.
     */
    private static OperaBaseViewRegister viewRegister =
            new OperaBaseViewRegister();

    /**
     * Exists only between init and dispose; receives the surface from whichever source is active,
     * internal or external.
     */
    private OperaCompositorController compositorController;

    private WindowAndroid windowAndroid;
    private OperaContentViewManager contentViewManager;
    private OperaContentViewClientAdapter contentViewClientAdapter;
    /**
     * Kept as a field so the same callback can be removed from the holder and added again when
     * switching between internal and external surfaces.
     */
    private SurfaceHolder.Callback surfaceCallback;
    private SurfaceView surfaceView;

    private OperaViewClient viewClient;
    /**
     * Starts with a default and the setter rejects null, so forwarded chrome events never reach a
     * null client.
     */
    private OperaChromeClient chromeClient = new DefaultChromeClient();

    /**
     * Holds the reciprocal of the content scale and maps event coordinates from view pixels to
     * content pixels. Example: a 640-pixel-wide view over 1280-pixel content gives scaleX 0.5, so
     * x is multiplied by 2.
     */
    private Matrix transformMatrix;

    /**
     * Both rectangles are reused on every measure pass instead of being allocated each time.
     */
    private Rect windowVisibleFrame = new Rect();
    private Rect globalVisibleRect  = new Rect();

    /**
     * Part of this view inside the window's visible frame, in view-local coordinates, or null
     * while the whole view is visible.
     */
    private Rect visibleRect;
    /**
     * Visible rectangle of the focused content view converted to view pixels, or null when it
     * reported none.
     */
    private RectF visibleRectF;

    /**
     * Last pair passed to the chrome client, kept so that only changes are reported.
     */
    private Rect focusedAreaRect;
    private Rect focusedAreaRectF;

    public OperaViewBase(Context context, AttributeSet attrs,
            int defaultStyle) {
        super(context, attrs, defaultStyle);
        // Installing a default here means getOperaViewClient never returns null, since the setter
        // refuses null.
        setOperaViewClient(new DefaultViewClient());
        transformMatrix = new Matrix();
    }

    /**
     * Initialize the OperaViewBase.
     * Must be called after creating the OperaViewBase.
     */
    public final void init() {
        init(DEFAULT_CONTENT_WIDTH, DEFAULT_CONTENT_HEIGHT);
    }

    /**
     * Initialize the OperaViewBase with the given dimensions. OperaViewBase
     * will scale the initial content area to fit if the actual size of the view
     * is different.
     * <p>
     * Must be called after creating the OperaViewBase.
     *
     * @param contentWidth width of the content area, greater than zero
     * @param contentHeight height of the content area, greater than zero
     */
    public final void init(int contentWidth, int contentHeight) {
        // The global runtime must be initialized first, and a second init on the same view throws
        // because contentViewManager is already set.
        Opera.getInstance().throwIfNotInitialized();
        throwIfAlreadyInitialized();

        if (contentWidth <= 0)
            throw new IllegalArgumentException(
                    "contentWidth must be greater than zero");
        if (contentHeight <= 0)
            throw new IllegalArgumentException(
                    "contentHeight must be greater than zero");

        // surfaceCreated does nothing; the compositor receives the surface only in surfaceChanged,
        // once format and size are known, and receives null when the surface is destroyed.
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {
                compositorController.setSurface(holder.getSurface(), format,
                        width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                compositorController.setSurface(null, 0, 0, 0);
            }
        };

        surfaceView = new SurfaceView(getContext());
        // Media-overlay Z order, a transparent background and the RGBA_8888 format let the surface
        // carry per-pixel alpha.
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.setBackgroundColor(Color.TRANSPARENT);
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        surfaceView.getHolder().addCallback(surfaceCallback);

        // Index 0 places the surface behind any other children of this layout.
        addView(surfaceView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        windowAndroid = new WindowAndroid(getContext());

        compositorController = new OperaCompositorController(windowAndroid);

        contentViewClientAdapter = new OperaContentViewClientAdapter();
        // The content size is turned into physical pixels: with the default 1280x720 and a device
        // scale factor of 1.5 the manager is created at 1920x1080.
        contentViewManager = new OperaContentViewManager(this,
                contentViewClientAdapter,
                (int) (contentWidth * OperaAndroidUtil.getDeviceScaleFactor()),
                (int) (contentHeight * OperaAndroidUtil.getDeviceScaleFactor()),
                windowAndroid, compositorController);

        // If the view has not been laid out yet, its width and height are zero here; onLayout
        // recomputes the scale once the real size is known.
        updateScale((float) getWidth()
                / (float) contentViewManager.getWidth(), (float) getHeight()
                / (float) contentViewManager.getHeight());

        // The subclass hook runs after every member exists and before registration, so it may call
        // getOperaContentViewManager.
        onInit();
        viewRegister.register(this);
    }

    /**
     * Must be called before destroying the OperaViewBase.
     */
    public final void dispose() {
        // Unregistering first may suspend the shared timers if this was the last view. The
        // subclass then cleans up while the manager still exists, and only after that are the
        // manager, compositor and window destroyed. Nulling contentViewManager makes later checked
        // calls throw.
        throwIfNotInitialized();

        viewRegister.unregister(this);
        onDispose();

        contentViewManager.dispose();
        contentViewManager = null;
        contentViewClientAdapter = null;

        compositorController.destroy();
        compositorController = null;

        windowAndroid.destroy();
        windowAndroid = null;

        // The surface view is detached only if it is still a child; while an external surface is
        // active it and its callback have already been removed.
        if (surfaceView.getParent() != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
            removeView(surfaceView);
        }
    }

    public OperaViewClient getOperaViewClient() {
        return viewClient;
    }

    /**
     * Null is rejected so the adapter can call the client without checks.
     */
    public void setOperaViewClient(OperaViewClient operaViewClient) {
        throwIfNull(operaViewClient);
        viewClient = operaViewClient;
    }

    public OperaChromeClient getOperaChromeClient() {
        return chromeClient;
    }

    public void setOperaChromeClient(OperaChromeClient operaChromeClient) {
        throwIfNull(operaChromeClient);
        chromeClient = operaChromeClient;
    }

    /**
     * Requires init, because the manager is used without a check. Pausing before unregistering can
     * leave the shared timers suspended when no other view is active; onResume reverses the order
     * and restarts the timers before resuming the views.
     */
    public void onPause() {
        OperaAndroidUtil.assertOnMainThread();
        contentViewManager.pauseViews();
        viewRegister.unregister(this);
    }

    public void onResume() {
        OperaAndroidUtil.assertOnMainThread();
        viewRegister.register(this);
        contentViewManager.resumeViews();
    }

    /**
     * Allow to switch between internal and external surfaces. Passing
     * {@code null} back makes OperaView fall back to its internal surface.
     *
     * @param surface Surface.
     * @param format Format.
     * @param width Width.
     * @param height Height.
     */
    public void setExternalSurface(Surface surface, int format, int width,
            int height) {
        // The internal view is removed before the external surface is handed over. A
        // surfaceDestroyed fired by that removal therefore reaches the compositor first and cannot
        // replace the external surface.
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();

        if (surface != null) {
            if (surfaceView.getParent() != null) {
                removeView(surfaceView);
                surfaceView.getHolder().removeCallback(surfaceCallback);
            }

            Log.i("OperaViewBase", "Activating external surface " + surface);
            compositorController.setSurface(surface, format, width, height);
        } else {
            // A null surface restores the internal one only while it is detached, so repeating
            // null does nothing. The compositor is cleared first, and the re-added SurfaceView
            // supplies a new surface through surfaceChanged.
            if (surfaceView.getParent() == null) {
                Log.i("OperaViewBase", "Deactivating external surface");
                compositorController.setSurface(null, 0, 0, 0);
                surfaceView.getHolder().addCallback(surfaceCallback);

                addView(surfaceView, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /* Overrides */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Joystick-class events are returned as unhandled. Once initialized, other events are
        // rescaled in place into content coordinates before reaching the children.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) > 0) {
            return false;
        }

        if (contentViewManager != null) {
            event.transform(transformMatrix);
        }

        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Same filtering and in-place rescaling as for generic motion events.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) > 0) {
            return false;
        }

        if (contentViewManager != null) {
            event.transform(transformMatrix);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compares the view's full on-screen rectangle with the window's visible display frame.
        // When part of the view falls outside it, the visible part in local coordinates goes to
        // applyVisibleRect; otherwise null does.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean isRenderingBeyondVisibleBounds = false;

        getWindowVisibleDisplayFrame(windowVisibleFrame);

        getGlobalVisibleRect(globalVisibleRect);
        // getGlobalVisibleRect clips to what is visible, so right and bottom are reset from the
        // view size to get the full extent from the visible top-left corner.
        globalVisibleRect.right = globalVisibleRect.left + getWidth();
        globalVisibleRect.bottom = globalVisibleRect.top + getHeight();

        if (!windowVisibleFrame.contains(globalVisibleRect)) {
            isRenderingBeyondVisibleBounds = true;

            int globalLeft = globalVisibleRect.left;
            int globalTop = globalVisibleRect.top;

            // Example: a view at global (0,100) sized 800x600 with a frame ending at y 500
            // intersects to (0,100,800,500), and the offset turns that into (0,0,800,400) in local
            // coordinates.
            globalVisibleRect.intersect(windowVisibleFrame);
            globalVisibleRect.offset(-globalLeft, -globalTop);

            // The current focused area is passed back unchanged, so only the visible part is
            // updated. The visible part is a copy, because globalVisibleRect is reused each pass.
            applyVisibleRect(new Rect(globalVisibleRect), visibleRectF);
        }

        // A fully visible view passes null, which clears visibleRect.
        if (!isRenderingBeyondVisibleBounds) {
            applyVisibleRect(null, visibleRectF);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // The scale is view size over content size; a 960-pixel-wide view over 1920-pixel content
        // gives scaleX 0.5. Before init nothing is scaled.
        super.onLayout(changed, left, top, right, bottom);

        if (contentViewManager != null) {
            updateScale(
                    (float) (right - left) / getOperaContentViewManager().getWidth(),
                    (float) (bottom - top) / getOperaContentViewManager().getHeight());
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Focus requests go to the content view manager; before init or after dispose the view
        // refuses focus.
        return contentViewManager != null ? contentViewManager.requestFocus() : false;
    }

    @Override
    public void setVisibility(int visibility) {
        // Depends on surfaceView, which init creates; the surface is hidden or shown together with
        // this layout.
        surfaceView.setVisibility(visibility);
        super.setVisibility(visibility);
    }
    /* OperaViewBase - protected methods */
    protected OperaContentViewManager getOperaContentViewManager() {
        // Subclasses get the manager only while initialized; otherwise this throws.
        throwIfNotInitialized();
        return contentViewManager;
    }

    protected void throwIfNull(Object object) {
        if (object == null)
            throw new NullPointerException();
    }

    protected void throwIfNotInitialized() {
        if (contentViewManager == null)
            throw new IllegalStateException("OperaView not initialized");
    }

    protected void throwIfAlreadyInitialized() {
        if (contentViewManager != null)
            throw new IllegalStateException("OperaView already initialized");
    }

    /* OperaViewBase - abstract methods */
    protected abstract void onInit();

    protected abstract void onDispose();

    /* OperaViewBase - private methods */
    private void updateScale(float scaleX, float scaleY) {
        // The matrix gets the reciprocal scale for incoming events, while the manager gets the
        // forward scale.
        transformMatrix.reset();
        transformMatrix.setScale(1f / scaleX, 1f / scaleY);

        contentViewManager.setScale(scaleX, scaleY);
    }

    /**
     * Does nothing unless either rectangle changed. With both present, it scrolls the focused view
     * so the focused rect is centred in the visible area. Example: visible width 800, focused rect
     * left 500 and width 200 give offsetX 300 and scrollByX 200 view pixels, which scaleX 0.5
     * turns into 400 content pixels.
     */
    private void applyVisibleRect(Rect visibleRect, RectF visibleRectF) {
        if (!OperaAndroidUtil.areRectsEqual(this.visibleRect, visibleRect) ||
                !OperaAndroidUtil.areRectFsEqual(this.visibleRectF,
                        visibleRectF)) {
            this.visibleRect = visibleRect;
            this.visibleRectF = visibleRectF;

            if (this.visibleRect != null && this.visibleRectF != null) {
                float offsetX = (this.visibleRect.width() - this.visibleRectF.width()) / 2f;
                float offsetY = (this.visibleRect.height() - this.visibleRectF.height()) / 2f;

                float scrollByX = visibleRectF.left - offsetX;
                float scrollByY = visibleRectF.top - offsetY;

                // Shifts smaller than one view pixel become zero; larger ones are converted to
                // content pixels by dividing by the scale.
                if (-1f < scrollByX && scrollByX < 1f)
                    scrollByX = 0;
                else
                    scrollByX /= contentViewManager.getScaleX();

                if (-1f < scrollByY && scrollByY < 1f)
                    scrollByY = 0;
                else
                    scrollByY /= contentViewManager.getScaleY();

                // The scroll goes to the focused content view; without one, nothing scrolls and
                // the reported area is cleared.
                OperaContentView view = contentViewClientAdapter
                        .getFocusedView();

                if (view != null) {
                    boolean scrollSucceeded = view.scrollBy(Math.round(scrollByX),
                            Math.round(scrollByY));

                    Rect newFocusedRect = new Rect();

                    // The rounded rect is the focused area's position before the scroll, since
                    // visibleRectF is not updated by it.
                    this.visibleRectF.round(newFocusedRect);

                    // Report the focused area only if it stays out of sight
                    if (!scrollSucceeded && !this.visibleRect.contains(newFocusedRect)) {
                        notifyFocusedArea(this.visibleRect, newFocusedRect);
                        return;
                    }
                }
            }

            // Every other path clears the reported area: a successful scroll, a focused area still
            // in sight, a missing rectangle or no focused view.
            notifyFocusedArea(null, null);
        }
    }

    /**
     * The chrome client hears only changes; the stored pair suppresses repeated identical reports,
     * including repeated nulls.
     */
    private void notifyFocusedArea(Rect focusedAreaRect, Rect focusedAreaRectF) {
        if (!OperaAndroidUtil.areRectsEqual(this.focusedAreaRect,
                focusedAreaRect) || !OperaAndroidUtil.areRectsEqual(
                this.focusedAreaRectF, focusedAreaRectF)) {
            this.focusedAreaRect = focusedAreaRect;
            this.focusedAreaRectF = focusedAreaRectF;

            chromeClient.onFocusedAreaVisibilityChanged(this, this.focusedAreaRect,
                    this.focusedAreaRectF);
        }
    }

    /**
     * Keeps track of active OperaViewBases; the shared WebKit timers are
     * suspended while none is registered.
     */
    private final static class OperaBaseViewRegister {
        /**
         * A set, so registering the same view twice keeps one entry. Timers are suspended only
         * when a removal really happened and left the set empty, and resumed when a view is added
         * to an empty set.
         */
        private Set<OperaViewBase> viewSet = new HashSet<OperaViewBase>();

        public void unregister(OperaViewBase baseView) {
            if (viewSet.remove(baseView) && viewSet.isEmpty()) {
                ContentViewStatics.setWebKitSharedTimersSuspended(true);
            }
        }

        public void register(OperaViewBase baseView) {
            if (viewSet.isEmpty()) {
                ContentViewStatics.setWebKitSharedTimersSuspended(false);
            }
            viewSet.add(baseView);
        }
    }

    /**
     * Routes each content-view callback by identity. Events from the primary view go to the view
     * or chrome client with this OperaViewBase as source; others fall back to the
     * OperaContentViewClient defaults. Visible-rect changes are matched against the focused view
     * instead.
     */
    private final class OperaContentViewClientAdapter extends
            OperaContentViewClient implements OperaContentViewManager.Callback {
        /* OperaContentViewClient - overridden methods */
        @Override
        public void onPageStarted(OperaContentView view, String url) {
            if (view == primaryView)
                viewClient.onPageStarted(OperaViewBase.this, url);
            else
                super.onPageStarted(view, url);
        }

        @Override
        public void onPageFinished(OperaContentView view, String url) {
            if (view == primaryView)
                viewClient.onPageFinished(OperaViewBase.this, url);
            else
                super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(OperaContentView view, int errorCode,
                String description, String failingUrl) {
            // Engine error codes are converted to SDK codes before reaching the client.
            if (view == primaryView)
                viewClient.onReceivedError(OperaViewBase.this,
                        ErrorCodeConversionHelper.toSdkErrorCode(errorCode),
                        description, failingUrl);
            else
                super.onReceivedError(view, errorCode, description,
                        failingUrl);
        }

        @Override
        public void onUrlChanged(OperaContentView view, String url) {
            if (view == primaryView)
                viewClient.onUrlChanged(OperaViewBase.this, url);
            else
                super.onUrlChanged(view, url);
        }

        @Override
        public void onReceivedSslError(OperaContentView view,
                OperaSslErrorHandler handler, SslError error) {
            if (view == primaryView)
                viewClient.onReceivedSslError(OperaViewBase.this, handler,
                        error);
            else
                super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedHttpAuthRequest(OperaContentView view,
                OperaHttpAuthHandler handler, String host, String realm) {
            if (view == primaryView)
                viewClient.onReceivedHttpAuthRequest(OperaViewBase.this,
                        handler, host, realm);
            else
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public boolean onReceivedSslClientCertificateRequest(
                OperaContentView view, SslClientCertificateCallback callback,
                String[] keyTypes, Principal[] principals, String host, int port) {
            return (view == primaryView) ?
                    viewClient.onReceivedSslClientCertificateRequest(
                            OperaViewBase.this, callback, keyTypes, principals,
                            host, port)
                    : super.onReceivedSslClientCertificateRequest(view,
                            callback, keyTypes, principals, host, port);
        }

        @Override
        public boolean onConsoleMessage(OperaContentView view,
                ConsoleMessage msg) {
            // The chrome client's console hook receives only the message, not the view.
            return view == primaryView ? chromeClient.onConsoleMessage(msg)
                    : super.onConsoleMessage(view, msg);
        }

        @Override
        public void onRequestPersistentStorageQuotaPermission(
                OperaContentView view, String origin, long quotaRequested,
                OperaPersistentStorageQuotaRequestHandler handler) {
            if (view == primaryView)
                chromeClient.onRequestPersistentStorageQuotaPermission(origin,
                        quotaRequested, handler);
            else
                super.onRequestPersistentStorageQuotaPermission(view, origin,
                        quotaRequested, handler);
        }

        @Override
        public void onRequestFocus(OperaContentView view) {
            if (view == primaryView)
                chromeClient.onRequestFocus(OperaViewBase.this);
            else
                super.onRequestFocus(view);
        }

        @Override
        public void onVisibleRectChanged(OperaContentView view, Rect rect) {
            // Each edge is multiplied by the content scale and the device scale factor to get view
            // pixels; a left of 100 with scaleX 0.5 and factor 2 stays 100. The current
            // visibleRect is passed back unchanged, so only the focused part updates.
            if (view == focusedView) {
                if (rect != null) {
                    RectF rectF = new RectF(rect);

                    rectF.left *= contentViewManager.getScaleX();
                    rectF.left *= OperaAndroidUtil.getDeviceScaleFactor();

                    rectF.top *= contentViewManager.getScaleY();
                    rectF.top *= OperaAndroidUtil.getDeviceScaleFactor();

                    rectF.right *= contentViewManager.getScaleX();
                    rectF.right *= OperaAndroidUtil.getDeviceScaleFactor();

                    rectF.bottom *= contentViewManager.getScaleY();
                    rectF.bottom *= OperaAndroidUtil.getDeviceScaleFactor();

                    applyVisibleRect(visibleRect, rectF);
                } else {
                    applyVisibleRect(visibleRect, null);
                }
            } else {
                super.onVisibleRectChanged(view, rect);
            }
        }

        @Override
        public void onEnterFullscreen(OperaContentView view) {
            if (view == primaryView)
                chromeClient.enterFullscreenMode(OperaViewBase.this);
            else
                super.onEnterFullscreen(view);
        }

        @Override
        public void onExitFullscreen(OperaContentView view) {
            if (view == primaryView)
                chromeClient.exitFullscreenMode(OperaViewBase.this);
            else
                super.onExitFullscreen(view);
        }

        @Override
        public boolean shouldCloseWindow(OperaContentView view, boolean hasUserGesture) {
            return (view == primaryView) ? chromeClient.shouldCloseWindow(OperaViewBase.this) : super.shouldCloseWindow(view, hasUserGesture);
        }

        @Override
        public void onCloseWindow(OperaContentView view) {
            if (view == primaryView)
                chromeClient.onCloseWindow(OperaViewBase.this);
            else
                super.onCloseWindow(view);
        }

        @Override
        public boolean onJsAlert(OperaContentView view, String url,
                String message, OperaJsResult result) {
            return (view == primaryView) ?
                    chromeClient.onJsAlert(OperaViewBase.this, url,
                            message, result)
                    : super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(OperaContentView view, String url,
                String message, OperaJsResult result) {
            return (view == primaryView) ?
                    chromeClient.onJsConfirm(OperaViewBase.this, url,
                            message, result)
                    : super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(OperaContentView view, String url,
                String message, String defaultValue,
                OperaJsPromptResult result) {
            return (view == primaryView) ?
                    chromeClient.onJsPrompt(OperaViewBase.this, url,
                            message, defaultValue, result)
                    : super.onJsPrompt(view, url, message, defaultValue,
                            result);
        }

        @Override
        public boolean shouldOverrideUrlLoading(OperaContentView view,
                String url) {
            return (view == primaryView) ?
                    viewClient.shouldOverrideUrlLoading(OperaViewBase.this,
                            url)
                    : super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldSuppressOnScreenKeyboard(OperaContentView view) {
            return (view == primaryView) ?
                    chromeClient.shouldSuppressOnScreenKeyboard(OperaViewBase.this)
                    : super.shouldSuppressOnScreenKeyboard(view);
        }

        @Override
        public boolean shouldCreateWindow(OperaContentView view, String url) {
            return (view == primaryView) ?
                    chromeClient.shouldCreateWindow(OperaViewBase.this, url)
                    : super.shouldCreateWindow(view, url);
        }

        @Override
        public boolean onCreateWindow(OperaContentView view,
                boolean isDialog, boolean isUserGesture, long windowContext) {
            boolean result;

            if (view == primaryView) {
                // The native window context value is wrapped in an OperaWebContext before it
                // reaches the chrome client.
                OperaWebContext context = new OperaWebContext(windowContext);
                result = chromeClient.onCreateWindow(OperaViewBase.this,
                        isDialog, isUserGesture, context);
            } else {
                result = super.onCreateWindow(view, isDialog, isUserGesture,
                        windowContext);
            }

            return result;
        }

        @Override
        public void onUnhandledKeyEvent(OperaContentView view, KeyEvent event) {
            // Key events reach the view client as generic input events.
            if (view == primaryView) {
                viewClient.onUnhandledInputEvent(OperaViewBase.this, event);
            } else {
                super.onUnhandledKeyEvent(view, event);
            }
        }

        @Override
        public void onRendererProcessGone(OperaContentView view) {
            if (view == primaryView) {
                viewClient.onRendererProcessGone(OperaViewBase.this);
            } else {
                super.onRendererProcessGone(view);
            }
        }

        /* OperaContentViewManager.Callback */
        @Override
        public void onPrimaryViewChanged(OperaContentView newPrimaryView) {
            // Both manager callbacks go through updateViews, leaving the other role unchanged.
            updateViews(newPrimaryView, focusedView);
        }

        @Override
        public void onFocusedViewChanged(OperaContentView newFocusedView) {
            updateViews(primaryView, newFocusedView);
        }

        /* OperaContentViewClientAdapter - public methods */
        public OperaContentView getFocusedView() {
            return focusedView;
        }

        /* OperaContentView client attach/detach */
        private void updateViews(OperaContentView newPrimaryView,
                OperaContentView newFocusedView) {
            // Keeps this adapter attached exactly to the current primary and focused views. An
            // outgoing view is detached only if it does not also hold the other role, and an
            // incoming one is attached only if it is not already attached through that role.
            // Example: with A as both views, a focus change to B keeps A attached as primary and
            // attaches B.
            if (newPrimaryView != primaryView) {
                if (primaryView != focusedView) {
                    detachClient(primaryView);
                }
                primaryView = newPrimaryView;

                if (primaryView != focusedView) {
                    attachClient(primaryView);
                }
            }

            if (newFocusedView != focusedView) {
                if (focusedView != primaryView) {
                    detachClient(focusedView);
                }
                focusedView = newFocusedView;

                if (focusedView != primaryView) {
                    attachClient(focusedView);
                }
            }
        }

        /**
         * Null views are ignored, so either role may be empty.
         */
        private void attachClient(OperaContentView view) {
            if (view != null) {
                view.setClient(OperaContentViewClientAdapter.this);
            }
        }

        private void detachClient(OperaContentView view) {
            if (view != null) {
                view.setClient(null);
            }
        }

        /* OperaContentViewClientAdapter - private fields */
        private OperaContentView primaryView;
        private OperaContentView focusedView;
    }
}
