/*
 * Wraps one native web contents in a Chromium ContentViewCore and ContentView, places the view
 * inside a host FrameLayout, and keeps three things in step: the Android view, its compositor
 * layer and the native layer. Native code drives most of it through the @CalledByNative methods.
 * These handle placement (bounds, stacking, visibility, focus) and report page events such as SSL
 * errors, client-certificate requests, JavaScript dialogs, quota requests, console messages and
 * window creation. Events go to an optional client; with no client, most of them return false,
 * cancel or deny. Answers go back to native through static native methods, keyed by a callback id
 * or pointer, and are often posted to the UI thread. The fields nativeViewPtr and contentView
 * together mark a live instance: dispose clears them, after which every method that calls
 * ensureNotDisposed throws.
 */
package com.opera.sdk;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.lang.annotation.Annotation;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;
import org.chromium.base.ThreadUtils;
import org.chromium.content.browser.ContentView;
import org.chromium.content.browser.ContentViewClient;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.WebContentsObserver;
import org.chromium.content_public.browser.GestureStateListener;
import org.chromium.content_public.browser.JavaScriptCallback;
import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.content_public.browser.NavigationController;
import org.chromium.net.AndroidPrivateKey;
import org.chromium.net.DefaultAndroidKeyStore;
import org.chromium.ui.base.WindowAndroid;

/**
 * JNINamespace sets the C++ namespace in which the generated JNI bindings for the native methods
 * below are resolved.
 */
@JNINamespace("opera::android")
final class OperaContentView {

    /**
     * The focus listener set up in initialize calls this on every focus change of the ContentView,
     * whether focus is gained or lost. No flag is passed, so a receiver that needs the new state
     * must ask hasFocus().
     */
    public interface Callback {
        void onFocusChanged();
    }

    /**
     * Pointer to the native web contents, handed to most native calls. It is set once in
     * initialize and reset to zero by dispose; a zero value makes ensureNotDisposed throw.
     */
    private long nativeViewPtr;
    private ContentViewCore contentViewCore;
    private ContentView contentView;
    /**
     * The focus listener calls this without a null check, so both constructors need a non-null
     * callback.
     */
    private Callback focusCallback;
    /**
     * May be null. Every path that forwards to the client checks for null first and falls back to
     * a default answer.
     */
    private OperaContentViewClient client;
    private NavigationController navigationController;
    private WebContentsObserver webContentsObserver;
    /**
     * Created lazily by getSettings and disposed, then cleared, by dispose.
     */
    private OperaContentSettings settings;
    /**
     * A single instance is shared by all views. selectClientCertificate uses it to wrap the
     * client's PrivateKey into the AndroidPrivateKey form that the native callback accepts.
     */
    private static final DefaultAndroidKeyStore keyStore = new DefaultAndroidKeyStore();

    private OperaCompositorController compositorController;

    /**
     * Creates a new native web contents of the given initial size. The pointer returned by native
     * becomes nativeViewPtr through initialize.
     */
    public OperaContentView(FrameLayout host,
                               WindowAndroid window,
                               OperaCompositorController compositorController,
                               Callback focusCallback,
                               long nativeOperaContentViewManager,
                               int initialWidth,
                               int initialHeight,
                               int initialBackgroundColor) {
        // Native creates the web contents here, before any Java view exists, because initialize
        // needs its pointer to build the ContentViewCore.
        long nativeWebContents = nativeCreateWebContents(this, nativeOperaContentViewManager,
                initialWidth, initialHeight);
        initialize(host, window, compositorController, focusCallback,
                initialWidth, initialHeight, initialBackgroundColor, nativeWebContents);
    }

    /**
     * Adopts a native web contents that already exists, for example a pointer received by
     * onCreateWindow. Native first links this Java object to the manager, then the Java side is
     * built around the same pointer.
     */
    public OperaContentView(FrameLayout host,
                               WindowAndroid window,
                               OperaCompositorController compositorController,
                               Callback focusCallback,
                               long nativeOperaContentViewManager,
                               int initialWidth,
                               int initialHeight,
                               int initialBackgroundColor,
                               long nativeWebContents) {
        nativeCreateOperaContentView(this, nativeOperaContentViewManager, nativeWebContents);
        initialize(host, window, compositorController, focusCallback,
                initialWidth, initialHeight, initialBackgroundColor, nativeWebContents);
     }

    /**
     * Teardown runs from the outside in: compositor layer, then the view in the host, then the
     * observer, settings and core, and finally the native web contents. A second call throws,
     * because ensureNotDisposed sees the cleared state.
     */
    @CalledByNative
    public void dispose() {
        ensureNotDisposed();
        // The layer is detached while contentViewCore is still alive, since the compositor takes
        // the core as its key.
        compositorController.detachLayer(contentViewCore);
        ((FrameLayout) contentView.getParent()).removeView(contentView);
        webContentsObserver.detachFromWebContents();
        webContentsObserver = null;
        if (settings != null) {
            settings.dispose();
            settings = null;
        }
        // contentViewCore itself is not nulled. ensureNotDisposed checks contentView and
        // nativeViewPtr instead, so a nulled contentView is enough to block later calls.
        contentViewCore.destroy();
        contentView = null;
        // The native web contents is released with the old pointer; zeroing the field afterwards
        // marks the instance as disposed.
        nativeDisposeWebContents(nativeViewPtr);
        nativeViewPtr = 0;
    }

    /**
     * Returns the client's decision on whether the window may close; with no client, the close is
     * refused by returning false.
     */
    @CalledByNative
    private boolean onNotifyClose(boolean hasUserGesture) {
        return client != null ? client.shouldCloseWindow(this, hasUserGesture) : false;
    }

    @CalledByNative
    private void onClose() {
        if (client != null) {
            client.onCloseWindow(this);
        }
    }

    /**
     * Can be called at any time, even after dispose, and null is allowed. Events that arrive while
     * no client is set fall back to their default handling.
     */
    public final void setClient(OperaContentViewClient client) {
        this.client = client;
    }

    /**
     * Position is stored in the FrameLayout margins, and getX and getY read it back from there.
     * For example, setBounds(10, 20, 300, 400) sets leftMargin 10 and topMargin 20, lays the view
     * out at (10, 20, 310, 420), and sends the same rectangle to the native layer.
     */
    @CalledByNative
    public void setBounds(int x, int y, int width, int height) {
        ensureNotDisposed();
        // The cast holds only while the view is a child of a FrameLayout; initialize adds it to
        // the host before its first setBounds call.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = width;
        layoutParams.height = height;
        contentView.setLayoutParams(layoutParams);
        // The view is laid out at once, so its frame matches the new bounds without waiting for
        // the next layout pass.
        contentView.layout(x, y, x + width, y + height);
        // The core is told the new backing size in pixels, so rendering uses the new size as well
        // as the view frame.
        contentViewCore.onPhysicalBackingSizeChanged(width, height);
        nativeUpdateLayerBounds(contentViewCore.getNativeContentViewCore(), x, y, width, height);
    }

    /**
     * Both factors go to the native layer unchanged; nothing on the Java side is resized.
     */
    public void setScale(float posScale, float negScale) {
        ensureNotDisposed();
        nativeUpdateLayerScale(contentViewCore.getNativeContentViewCore(), posScale, negScale);
    }

    /**
     * The last caret rectangle the core reported. The scroll listener reuses it, because an offset
     * change carries no caret rectangle of its own.
     */
    private Rect caretBounds;
    /**
     * The two pending flags make sure a scrollBy call reaches the client as a single caret
     * notification, sent only after both the caret change and the offset change have arrived, in
     * either order. Caret first: scrollByPending becomes false while scrollOffsetPending is still
     * true, so nothing is sent; the offset change then clears its own flag, finds the other
     * already clear, and sends. Offset first: the same happens with the roles swapped.
     */
    private boolean scrollByPending;
    private boolean scrollOffsetPending;

    /**
     * Returns false and changes nothing when the core reports that these deltas would not scroll.
     * This keeps the pending flags from being set for events that will never arrive.
     */
    public boolean scrollBy(int deltaX, int deltaY) {
        ensureNotDisposed();
        if (contentViewCore.willScrollIfScrollBy(deltaX, deltaY)) {
            // Any running fling is cancelled first, so it does not add its own offset changes to
            // those expected from this scroll.
            contentViewCore.cancelFling(0L);
            scrollByPending = true;
            scrollOffsetPending = true;
            contentViewCore.scrollBy(deltaX, deltaY);
            return true;
        }
        return false;
    }

    /**
     * The order of the steps matters. nativeViewPtr is set first because the key-event override
     * and contentViewCore.initialize use it. The observer and the navigation controller need the
     * core to be initialized, since both take its web contents. addView has to come before
     * setBounds, whose cast depends on the layout params the FrameLayout assigns. The layer is
     * attached last, once bounds are known.
     */
    private void initialize(FrameLayout host,
                            WindowAndroid window,
                            OperaCompositorController compositorController,
                            Callback focusCallback,
                            int initialWidth,
                            int initialHeight,
                            int initialBackgroundColor,
                            long nativeWebContents) {
        nativeViewPtr = nativeWebContents;

        this.compositorController = compositorController;
        this.focusCallback = focusCallback;

        contentViewCore = new ContentViewCore(host.getContext());
        // Turns off the core's own scrolling of a focused editable node into view. Caret
        // rectangles still reach the client through notifyCaretBoundsChanged.
        contentViewCore.setShouldScrollFocusedEditableNodeIntoView(false);
        contentViewCore.setContentViewClient(new ContentViewClient() {
            @Override
            public boolean shouldOverrideKeyEvent(KeyEvent event) {
                // Native decides whether to override the key event. The event action is passed as
                // the type, modifiers are passed as 0, and the event time is passed in
                // milliseconds.
                return nativeShouldOverrideKeyEvent(nativeViewPtr, event, event.getAction(), 0,
                    event.getEventTime(), event.getKeyCode(), event.isSystem(), event.getUnicodeChar());
            }

            @Override
            public boolean shouldSuppressOnScreenKeyboard() {
                // With no client, the decision falls back to the default behaviour of
                // ContentViewClient.
                return client != null ? client.shouldSuppressOnScreenKeyboard(OperaContentView.this)
                        : super.shouldSuppressOnScreenKeyboard();
            }

            @Override
            public void onCaretBoundsChanged(Rect r) {
                // The rectangle is stored in every case, so a later offset change can report it.
                caretBounds = r;
                if (scrollByPending) {
                    scrollByPending = false;
                    if (!scrollOffsetPending) {
                        notifyCaretBoundsChanged(caretBounds);
                    }
                } else {
                    // With no scrollBy pending, each caret change is forwarded straight away.
                    notifyCaretBoundsChanged(caretBounds);
                }
            }
        });
        contentView = ContentView.newInstance(host.getContext(), contentViewCore);
        contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Called for both gain and loss of focus; the hasFocus value is dropped here.
                OperaContentView.this.focusCallback.onFocusChanged();
            }
        });

        // The core binds to the native web contents through nativeViewPtr and to the given window.
        // This has to happen before getWebContents is used below.
        contentViewCore.initialize(contentView, new InternalAccessDelegateProxy(contentView),
                nativeViewPtr, window);

        contentViewCore.addGestureStateListener(new GestureStateListener() {
                @Override
                public void onScrollOffsetOrExtentChanged(int scrollOffsetY, int scrollExtentY) {
                    if (scrollOffsetPending) {
                        scrollOffsetPending = false;
                        if (!scrollByPending) {
                            notifyCaretBoundsChanged(caretBounds);
                        }
                    } else {
                        // An offset change that does not come from scrollBy, such as a user fling,
                        // produces two client calls: first null, then the stored caret rectangle.
                        notifyCaretBoundsChanged(null);
                        notifyCaretBoundsChanged(caretBounds);
                    }
                }
            });

        // Turns web contents events into client calls. Each one is dropped when no client is set.
        webContentsObserver = new WebContentsObserver(contentViewCore.getWebContents()) {
            @Override
            public void didStartLoading(String url) {
                if (client != null) {
                    client.onPageStarted(OperaContentView.this, url);
                }
            }

            @Override
            public void didStopLoading(String url) {
                if (client != null) {
                    client.onPageFinished(OperaContentView.this, url);
                }
            }

            @Override
            public void didFailLoad(boolean isProvisionalLoad,
                                    boolean isMainFrame,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {
                if (client != null) {
                    client.onReceivedError(OperaContentView.this, errorCode, description, failingUrl);
                }
            }

            @Override
            public void navigationEntryCommitted() {
                if (client != null) {
                    // The URL is read from the web contents at commit time and does not come from
                    // the event.
                    client.onUrlChanged(OperaContentView.this, getUrl());
                }
            }

            @Override
            public void renderProcessGone(boolean wasOomProtected) {
                if (client != null) {
                    client.onRendererProcessGone(OperaContentView.this);
                }
            }
        };

        // Cached once and used for loading, history and SSL preferences. It stays tied to this web
        // contents for the life of the view.
        navigationController = contentViewCore.getWebContents().getNavigationController();

        // The initial background colour goes to the native layer before the view is shown or
        // sized.
        nativeUpdateLayerBackgroundColor(contentViewCore.getNativeContentViewCore(),
                initialBackgroundColor);

        host.addView(contentView);

        // Places the view at the host's origin with the initial size, which also sizes the core
        // and the native layer.
        setBounds(0, 0, initialWidth, initialHeight);
        this.compositorController.attachLayer(contentViewCore);
    }

    @CalledByNative
    private int getX() {
        ensureNotDisposed();
        // Reads back the left margin that setBounds stored, not the view's laid-out left edge.
        return ((FrameLayout.LayoutParams) contentView.getLayoutParams()).leftMargin;
    }

    @CalledByNative
    private int getY() {
        ensureNotDisposed();
        return ((FrameLayout.LayoutParams) contentView.getLayoutParams()).topMargin;
    }

    @CalledByNative
    private int getWidth() {
        ensureNotDisposed();
        // Returns the layout-param width that setBounds set, in pixels.
        return ((FrameLayout.LayoutParams) contentView.getLayoutParams()).width;
    }

    @CalledByNative
    private int getHeight() {
        ensureNotDisposed();
        return ((FrameLayout.LayoutParams) contentView.getLayoutParams()).height;
    }

    /**
     * bringToFront moves the view to the last child index, where it draws on top of the other
     * children; the compositor layer is then restacked to match.
     */
    @CalledByNative
    private void stackAtTop() {
        ensureNotDisposed();
        contentView.bringToFront();
        contentView.requestLayout();
        contentView.invalidate();
        compositorController.stackLayerAtTop(contentViewCore);
    }

    @CalledByNative
    private void stackAtBottom() {
        ensureNotDisposed();
        // Removing the view and adding it again at index 0 makes it the first child, drawn beneath
        // the others.
        FrameLayout parent = (FrameLayout) contentView.getParent();
        parent.removeView(contentView);
        parent.addView(contentView, 0);
        contentView.requestLayout();
        contentView.invalidate();
        compositorController.stackLayerAtBottom(contentViewCore);
    }

    /**
     * The other view's index is read after this view has been removed, which accounts for the
     * shift. With children [A, B, C], A.stackAbove(C) first leaves [B, C], where C is at 1, so A
     * goes to 2, giving [B, C, A]. Both views must share the same parent for the index to be
     * meaningful.
     */
    @CalledByNative
    private void stackAbove(OperaContentView view) {
        ensureNotDisposed();
        FrameLayout parent = (FrameLayout) contentView.getParent();
        parent.removeView(contentView);
        parent.addView(contentView, view.getIndexInParent() + 1);
        contentView.requestLayout();
        contentView.invalidate();
        compositorController.stackLayerAbove(contentViewCore, view.contentViewCore);
    }

    @CalledByNative
    private void stackBelow(OperaContentView view) {
        ensureNotDisposed();
        FrameLayout parent = (FrameLayout) contentView.getParent();
        parent.removeView(contentView);
        // Inserting at the other view's index puts this view just before it. With [A, B, C],
        // C.stackBelow(A) leaves [A, B], where A is at 0, giving [C, A, B].
        parent.addView(contentView, view.getIndexInParent());
        contentView.requestLayout();
        contentView.invalidate();
        compositorController.stackLayerBelow(contentViewCore, view.contentViewCore);
    }

    private int getIndexInParent() {
        // Throws if the other view has been disposed, because stackAbove and stackBelow call this
        // on the view they are given.
        ensureNotDisposed();
        FrameLayout parent = (FrameLayout) contentView.getParent();
        return parent.indexOfChild(contentView);
    }

    // Focus

    @CalledByNative
    public void setFocus() {
        ensureNotDisposed();
        contentView.requestFocus();
    }

    @CalledByNative
    public void clearFocus() {
        ensureNotDisposed();
        contentView.clearFocus();
    }

    @CalledByNative
    public boolean hasFocus() {
        ensureNotDisposed();
        // isFocused is true only when the ContentView itself holds focus, not when one of its
        // descendants does.
        return contentView.isFocused();
    }

    // Visibility

    @CalledByNative
    public boolean isVisible() {
        ensureNotDisposed();
        // Only VISIBLE counts; INVISIBLE, which hide sets, and GONE both return false.
        return contentView.getVisibility() == View.VISIBLE;
    }

    @CalledByNative
    public void show() {
        ensureNotDisposed();
        // The view, the core and the native layer are all updated together so they stay in step.
        contentView.setVisibility(View.VISIBLE);
        contentViewCore.onShow();
        nativeUpdateLayerVisibility(contentViewCore.getNativeContentViewCore(), true);
    }

    @CalledByNative
    public void hide() {
        ensureNotDisposed();
        // INVISIBLE keeps the view's place in the layout, so getX and getWidth are unchanged while
        // it is hidden.
        contentView.setVisibility(View.INVISIBLE);
        contentViewCore.onHide();
        nativeUpdateLayerVisibility(contentViewCore.getNativeContentViewCore(), false);
    }

    // History

    public String getTitle() {
        ensureNotDisposed();
        return contentViewCore.getWebContents().getTitle();
    }

    public String getUrl() {
        ensureNotDisposed();
        return contentViewCore.getWebContents().getUrl();
    }

    @CalledByNative
    public void loadUrl(String url) {
        ensureNotDisposed();
        // The URL goes through native fixup before loading; both load methods pass an empty second
        // argument.
        String fixedUrl = nativeFixupUrl(url, "");
        LoadUrlParams params = new LoadUrlParams(fixedUrl);
        // loadUrlWithHeaders uses the same user-agent override option, so both load paths behave
        // alike.
        params.setOverrideUserAgent(2);
        navigationController.loadUrl(params);
    }

    public void loadUrlWithHeaders(String url, Map<String, String> headers) {
        ensureNotDisposed();
        String fixedUrl = nativeFixupUrl(url, "");
        LoadUrlParams params = new LoadUrlParams(fixedUrl);
        params.setOverrideUserAgent(2);
        // The header map is attached to this one load only.
        params.setExtraHeaders(headers);
        navigationController.loadUrl(params);
    }

    @CalledByNative
    public void reload() {
        ensureNotDisposed();
        navigationController.reload(false);
    }

    @CalledByNative
    public void stopLoading() {
        ensureNotDisposed();
        contentViewCore.getWebContents().stop();
    }

    @CalledByNative
    public boolean canMoveInHistory(int offset) {
        ensureNotDisposed();
        return navigationController.canGoToOffset(offset);
    }

    @CalledByNative
    public void moveInHistory(int offset) {
        ensureNotDisposed();
        navigationController.goToOffset(offset);
    }

    public void clearHistory() {
        ensureNotDisposed();
        navigationController.clearHistory();
    }

    // Cache

    public void clearCache(boolean includeDiskFiles) {
        ensureNotDisposed();
        // The native call takes no view pointer, so nothing passed here limits the clearing to
        // this view.
        nativeClearCache(includeDiskFiles);
    }

    // Settings

    public OperaContentSettings getSettings() {
        // Returns the same settings object on every call until dispose releases it.
        ensureNotDisposed();
        if (settings == null) {
            settings = new OperaContentSettings(this);
        }
        return settings;
    }

    // Javascript

    public void evaluateJavaScript(String script, ValueCallback<String> callback) {
        ensureNotDisposed();
        // A null callback means the script runs but its result is not delivered anywhere.
        JavaScriptCallback jsCallback = null;
        if (callback != null) {
            jsCallback = new JavaScriptCallback() {
                @Override
                public void handleJavaScriptResult(String jsonResult) {
                    // The result arrives as a JSON-encoded string and is passed on unchanged.
                    callback.onReceiveValue(jsonResult);
                }
            };
        }
        contentViewCore.getWebContents().evaluateJavaScript(script, jsCallback);
    }

    // Javascript interface

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void addJavascriptInterface(Object object, String name) {
        ensureNotDisposed();
        Class<? extends Annotation> requiredAnnotation = null;
        // JavascriptInterface only exists from Jelly Bean MR1. Below that level no annotation
        // class is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            requiredAnnotation = JavascriptInterface.class;
        }
        // When set, the annotation class is passed as the marker that exposed methods must carry.
        contentViewCore.addPossiblyUnsafeJavascriptInterface(object, name, requiredAnnotation);
    }

    public void removeJavascriptInterface(String interfaceName) {
        ensureNotDisposed();
        contentViewCore.removeJavascriptInterface(interfaceName);
    }

    // SSL interface

    public void clearSslPreferences() {
        ensureNotDisposed();
        navigationController.clearSslPreferences();
    }

    /**
     * The DER bytes from native are turned into a certificate object by SslUtil.
     */
    public OperaSslCertificate getCertificate() {
        return SslUtil.createOperaCertificate(
                nativeGetCertificate(nativeViewPtr));
    }

    public OperaSslCertificate[] getCertificateChain() {
        // A null chain from native leads to a null result. Otherwise there is one converted entry
        // per DER array, in native order.
        byte[][] chain = nativeGetCertificateChain(nativeViewPtr);
        OperaSslCertificate[] certificateChain = null;
        if (chain != null) {
            certificateChain = new OperaSslCertificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                certificateChain[i] = SslUtil.createOperaCertificate(chain[i]);
            }
        }
        return certificateChain;
    }

    // Lifecycle

    public void pause() {
        ensureNotDisposed();
        // Native is paused first and the core hidden after; resume does the reverse, resuming
        // native and then showing the core.
        nativePause(contentViewCore.getNativeContentViewCore());
        contentViewCore.onHide();
    }

    public void resume() {
        ensureNotDisposed();
        nativeResume(contentViewCore.getNativeContentViewCore());
        contentViewCore.onShow();
    }

    // Callbacks from native

    @CalledByNative
    private void allowCertificateError(final int certError,
                                       byte[] derBytes,
                                       String url,
                                       final long callbackId) {
        // The handler posts its answer to the UI thread, so the client may call proceed or cancel
        // from any thread.
        OperaSslErrorHandler handler = new OperaSslErrorHandler() {
            @Override
            public void proceed() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeRunAllowSslErrorCallback(
                                nativeViewPtr, callbackId, true);
                    }
                });
            }

            @Override
            public void cancel() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeRunAllowSslErrorCallback(
                                nativeViewPtr, callbackId, false);
                    }
                });
            }
        };

        // The error is handed to the client only when a client exists and SslUtil can build a
        // certificate from the DER bytes. In every other case the request is cancelled at once, so
        // native always gets an answer.
        boolean handled = false;
        if (client != null) {
            OperaSslCertificate cert = SslUtil.createOperaCertificate(derBytes);
            if (cert != null) {
                SslError sslError = SslUtil.createSslError(certError, cert, url);
                client.onReceivedSslError(this, handler, sslError);
                handled = true;
            }
        }

        if (!handled) {
            handler.cancel();
        }
    }

    @CalledByNative
    protected boolean selectClientCertificate(final long callbackId,
                                              String[] keyTypes,
                                              byte[][] encodedPrincipals,
                                              String host,
                                              int port) {
        ensureNotDisposed();
        // Must run on the main thread. Returning false with no client tells native that no
        // callback will come from Java.
        OperaAndroidUtil.assertOnMainThread();
        if (client == null) return false;
        Principal[] principals = SslUtil.decodePrincipals(encodedPrincipals);
        SslClientCertificateCallback callback = new SslClientCertificateCallback() {
            @Override
            public void proceed(X509Certificate[] chain, PrivateKey key) {
                // Bad arguments throw on the caller's thread before anything is posted, so native
                // receives no answer for that call.
                if (key == null || chain == null || chain.length == 0) {
                    throw new IllegalArgumentException(
                        "Illegal arguments passed to SslClientCertificateCallback.proceed()");
                }

                final byte[][] encodedChain;
                try {
                    encodedChain = SslUtil.getEncodedCertificateChain(chain);
                } catch (CertificateEncodingException ex) {
                    throw new IllegalArgumentException(
                        "Unencodable certificate passed to SslClientCertificateCallback.proceed()",
                        ex);
                }

                // The key is wrapped by the shared key store on the calling thread; only the
                // native call is posted.
                final AndroidPrivateKey privateKey = keyStore.createKey(key);

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeRunCertificateSelectCallback(nativeViewPtr,
                                                           callbackId,
                                                           encodedChain,
                                                           privateKey);

                    }
                });
            }

            @Override
            public void cancel() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling sends a null chain and a null key for the same callback id.
                        nativeRunCertificateSelectCallback(nativeViewPtr,
                                                           callbackId,
                                                           null,
                                                           null);

                    }
                });
            }
        };

        return client.onReceivedSslClientCertificateRequest(this, callback, keyTypes, principals, host, port);
    }

    protected long getNativeViewPtr() {
        return nativeViewPtr;
    }

    private void ensureNotDisposed() {
        // Either condition alone counts as disposed: dispose nulls contentView before it zeroes
        // nativeViewPtr.
        if (contentView == null || nativeViewPtr == 0) {
            throw new IllegalStateException("OperaContentView disposed");
        }
    }

    @CalledByNative
    private void requestPersistentStorageQuota(String url,
                                               long newQuota,
                                               final long pendingCallbackPtr) {
        // With a client, the request becomes a one-shot handler; with no client, it is denied at
        // once.
        if (client != null) {
            client.onRequestPersistentStorageQuotaPermission(this, url, newQuota,
                    new OperaPersistentStorageQuotaRequestHandler() {
                // Holds the pending native callback pointer; zero means an answer has already been
                // given.
                private long callbackPtr = pendingCallbackPtr;

                private void checkNotCalled() {
                    if (callbackPtr == 0) {
                        throw new IllegalStateException(
                            "This instance of " +
                            "OperaPersistentStorageQuotaRequestHandler has been called already");
                    }
                }

                @Override
                public void allow() {
                    checkNotCalled();
                    respondToQuotaRequest(callbackPtr, true);
                    // Cleared after answering, so a second allow or deny throws from
                    // checkNotCalled.
                    callbackPtr = 0;
                }

                @Override
                public void deny() {
                    checkNotCalled();
                    respondToQuotaRequest(callbackPtr, false);
                    callbackPtr = 0;
                }
            });
        } else {
            respondToQuotaRequest(pendingCallbackPtr, false);
        }
    }

    /**
     * The values are captured by the Runnable and the native callback runs on the UI thread, which
     * lets handlers answer from any thread.
     */
    private void respondToQuotaRequest(final long callbackPtr, final boolean allow) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeRunRequestQuotaPermissionCallback(callbackPtr, allow);
            }
        });
    }

    @CalledByNative
    private boolean onConsoleMessage(int level,
                                     String message,
                                     int lineNumber,
                                     String sourceId) {
        ConsoleMessage.MessageLevel ml = toMessageLevel(level);
        // Returns the client's result, or false with no client. The native level is mapped first.
        return client == null ? false
                : client.onConsoleMessage(this, new ConsoleMessage(
                message, sourceId, lineNumber, ml));
    }

    private static ConsoleMessage.MessageLevel toMessageLevel(int level) {
        // DEBUG is the fallback. Any value outside 0 to 3, such as 4 or -1, logs a warning and
        // keeps it.
        ConsoleMessage.MessageLevel ml = ConsoleMessage.MessageLevel.DEBUG;
        switch (level) {
            case 0:  // TIP:
                ml = ConsoleMessage.MessageLevel.TIP;
                break;
            case 1: // LOG:
                ml = ConsoleMessage.MessageLevel.LOG;
                break;
            case 2: // WARNING:
                ml = ConsoleMessage.MessageLevel.WARNING;
                break;
            case 3: // ERROR:
                ml = ConsoleMessage.MessageLevel.ERROR;
                break;
            default:
                Log.w("OperaContentView", "Unknown message level, defaulting to DEBUG");
        }
        return ml;
    }

    // Http auth request

    @CalledByNative
    private void onReceivedHttpAuthRequest(OperaHttpAuthHandler authHandler,
                                           String host,
                                           String realm) {
        // With no client, the request is cancelled so native is not left waiting.
        if (client != null) {
            client.onReceivedHttpAuthRequest(this, authHandler, host, realm);
        } else {
            authHandler.cancel();
        }
    }


    @CalledByNative
    private void onRequestFocus() {
        if (client != null) {
            client.onRequestFocus(this);
        }
    }

    @CalledByNative
    private void enterFullscreenMode() {
        if (client != null) {
            client.onEnterFullscreen(this);
        }
    }

    @CalledByNative
    private void exitFullscreenMode() {
        if (client != null) {
            client.onExitFullscreen(this);
        }
    }

    @CalledByNative
    private boolean onJavaScriptConfirm(String url, String message, final long callbackId) {
        // With no client this returns false. The URL handed to the client comes from getUrl(), so
        // it is the current page URL, and it throws if the view has been disposed.
        return client == null ? false
                : client.onJsConfirm(this, getUrl(), message, new OperaJsResult() {
            @Override
            public void confirm() {
                // Must be called on the main thread. Confirm sends true and cancel sends false for
                // the same callback id.
                OperaAndroidUtil.assertOnMainThread();
                nativeRunJavaScriptConfirmOrAlertCallback(true, callbackId);
            }

            @Override
            public void cancel() {
                OperaAndroidUtil.assertOnMainThread();
                nativeRunJavaScriptConfirmOrAlertCallback(false, callbackId);
            }
        });
    }

    @CalledByNative
    private boolean onJavaScriptAlert(String url, String message, final long callbackId) {
        // Alerts use the same confirm-or-alert native callback as confirms, again with the current
        // page URL from getUrl.
        return client == null ? false
                : client.onJsAlert(this, getUrl(), message, new OperaJsResult() {
            @Override
            public void confirm() {
                OperaAndroidUtil.assertOnMainThread();
                nativeRunJavaScriptConfirmOrAlertCallback(true, callbackId);
            }
            @Override
            public void cancel() {
                OperaAndroidUtil.assertOnMainThread();
                nativeRunJavaScriptConfirmOrAlertCallback(false, callbackId);
            }
        });
    }

    @CalledByNative
    private boolean onJavaScriptPrompt(String url,
                                       String message,
                                       String defaultValue,
                                       final long callbackId) {
        // The prompt's URL also comes from getUrl, so this throws if the view has been disposed.
        return client == null ? false
                : client.onJsPrompt(this, getUrl(), message, defaultValue, new OperaJsPromptResult() {
            @Override
            public void confirm(String promptResult) {
                OperaAndroidUtil.assertOnMainThread();
                nativeRunJavaScriptPromptCallback(true, promptResult, callbackId);
            }

            @Override
            public void cancel() {
                OperaAndroidUtil.assertOnMainThread();
                // Cancelling sends false together with an empty string for the prompt result.
                nativeRunJavaScriptPromptCallback(false, "", callbackId);
            }
        });
    }

    @CalledByNative
    private boolean shouldOverrideUrlLoading(String url) {
        // With no client, the load is not overridden.
        return client == null ? false : client.shouldOverrideUrlLoading(this, url);
    }

    @CalledByNative
    private boolean shouldCreateWindow(String url) {
        return client == null ? false : client.shouldCreateWindow(this, url);
    }

    @CalledByNative
    private boolean onCreateWindow(boolean isDialog, boolean isUserGesture, long webContentsPtr) {
        // The pointer to the new native web contents is passed to the client; with no client, the
        // method returns false.
        return client == null ? false : client.onCreateWindow(this, isDialog, isUserGesture, webContentsPtr);
    }

    /**
     * r may be null, since the scroll listener sends null before the stored caret rectangle.
     */
    private void notifyCaretBoundsChanged(Rect r) {
        if (client != null) {
            client.onVisibleRectChanged(this, r);
        }
    }

    @CalledByNative
    private void handleKeyboardEvent(KeyEvent event) {
        // Forwards key events that were not handled elsewhere; they are dropped when there is no
        // client.
        if (client != null) {
            client.onUnhandledKeyEvent(this, event);
        }
    }

    // Ssl client certificate select callback

    private static native void nativeRunCertificateSelectCallback(
            long webContentsPtr,
            long callbackId,
            byte[][] certChain,
            AndroidPrivateKey key);

    // Ssl error allow callback

    private static native void nativeRunAllowSslErrorCallback(long webContentsPtr,
                                                              long callbackId,
                                                              boolean proceed);

    // Ssl certificate

    private static native byte[] nativeGetCertificate(long webContentsPtr);
    private static native byte[][] nativeGetCertificateChain(long webContentsPtr);

    // Lifecycle

    private static native void nativePause(long nativeContentViewCore);
    private static native void nativeResume(long nativeContentViewCore);

    // Persistent storage quota

    private static native void nativeRunRequestQuotaPermissionCallback(long callbackPtr,
                                                                       boolean allow);

    // Javascript callbacks

    private static native void nativeRunJavaScriptConfirmOrAlertCallback(
        boolean result, long callbackId);
    private static native void nativeRunJavaScriptPromptCallback(
        boolean result, String promptResult, long callbackId);

    // Cache

    private static native void nativeClearCache(boolean includeDiskFiles);

    /**
     * Links this Java object to the native web contents it adopts, for the second constructor.
     */
    private static native void nativeCreateOperaContentView(
        OperaContentView self,
        long nativeOperaContentViewManager, long nativeWebContents);

    /**
     * Returns the new native web contents pointer, which initialize stores as nativeViewPtr.
     */
    private static native long nativeCreateWebContents(
        OperaContentView self,
        long nativeOperaContentViewManager,
        int initialWidth, int initialHeight);

    private static native void nativeUpdateLayerBounds(
            long nativeContentViewCore,
            int x, int y, int width, int height);
    private static native void nativeUpdateLayerVisibility(
            long nativeContentViewCore, boolean value);
    private static native void nativeUpdateLayerBackgroundColor(
            long nativeContentViewCore, int color);
    private static native void nativeUpdateLayerScale(
            long nativeContentViewCore, float posScale, float negScale);
    /**
     * Takes the pointer that dispose passes before it zeroes the field.
     */
    private static native void nativeDisposeWebContents(long nativeWebContents);

    // keyboard listener
    private static native boolean nativeShouldOverrideKeyEvent(long nativeWebContents,
                                                               KeyEvent event,
                                                               int eventType,
                                                               int modifiers,
                                                               long timestampMs,
                                                               int keyCode,
                                                               boolean isSystemKey,
                                                               int unicodeChar);

    /**
     * Both callers pass an empty string as the second argument.
     */
    private static native String nativeFixupUrl(String url, String extraHeaders);
}
