package com.opera.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.ValueCallback;

import java.util.Map;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

/**
 * View responsible for rendering HTML content.
 * 
 * <ul>
 * <li>The default size of the {@link OperaWebView} is {@code 1280x720} pixels.</li>
 * <li>All {@code public} methods must be called from the UI thread.</li>
 * </ul>
 */
@JNINamespace("opera::android")
public class OperaWebView extends OperaViewBase {

    /**
     * Holds the context only between init and onInit; onInit clears it once the content view
     * exists.
     */
    private OperaWebContext webContext;
    /**
     * Null before onInit and after onDispose, so every public method checks initialization before
     * touching it.
     */
    private OperaContentView contentView;
    private OperaContentViewClient contentViewClient;
    /**
     * Created lazily by getSettings for the current contentView and dropped in onDispose.
     */
    private OperaWebSettings webSettings;

    public OperaWebView(Context context) {
        this(context, null);
    }

    public OperaWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OperaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Creates native resources for the {@link OperaWebView}.
     * This needs to be called in order to use {@link OperaWebView}.
     * 
     * @param context Shared resources for multiple views
     */
    public final void init(OperaWebContext context) {
        init(DEFAULT_CONTENT_WIDTH, DEFAULT_CONTENT_HEIGHT, context);
    }

    /**
     * Creates native resources for the {@link OperaWebView}.
     * This needs to be called in order to use {@link OperaWebView}.
     * 
     * @param width the default width
     * @param height the default height
     * @param context Shared resources for multiple views
     */
    public final void init(int width, int height, OperaWebContext context) {
        // onInit reads this field, so it is assigned before the base init runs.
        webContext = context;
        init(width, height);
    }

    @Override
    protected void onInit() {
        // The native side is set up first, with the manager's native pointer, before any content
        // view is created.
        nativeInit(this, getOperaContentViewManager().getNativeContentViewManager());
        // A zero handle, whether because no context was given or because the context returns zero,
        // falls back to a content view without a shared web context.
        long nativeWebContext = 0;
        if (webContext != null) {
            nativeWebContext = webContext.getNativeWebContext();
        }
        if (nativeWebContext == 0) {
            contentView = getOperaContentViewManager().createEmptyView(Color.WHITE);
        } else {
            contentView = getOperaContentViewManager().createView(nativeWebContext, Color.WHITE);
        }
        // Dropped so the view keeps no reference to the shared context after creation.
        webContext = null; // Not needed anymore.
        // The content view is shown before it takes focus.
        contentView.show();
        contentView.setFocus();
    }

    @Override
    protected void onDispose() {
        // Works even if onInit never ran, since contentView is checked for null; settings are
        // dropped so a later getSettings builds them against a new content view.
        contentViewClient = null;
        if (contentView != null) {
            contentView.dispose();
            contentView = null;
        }
        webSettings = null;
    }

    /**
     * Called from native code with new bounds, which are passed through unchanged to the content
     * view.
     */
    @CalledByNative
    private void onBoundsChanged(int x, int y, int right, int bottom) {
        contentView.setBounds(x, y, right, bottom);
    }

    /**
     * Returns the URL for this WebView.
     *
     * @return The URL for this {@link OperaWebView}.
     */
    public String getUrl() {
        // Every public method follows this order: thread check, then initialization check, then
        // the call into contentView.
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        return contentView.getUrl();
    }

    /**
     * Loads the given URL.
     * 
     * @param url the URL of the resource to load
     */
    public void loadUrl(String url) {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.loadUrl(url);
    }

    /**
     * Loads the given URL with the specified additional HTTP headers.
     *
     * @param url the URL of the resource to load
     * @param additionalHttpHeaders the additional headers to be used in the HTTP request for this
     *            URL, specified as a map from name to value.
     */
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.loadUrlWithHeaders(url, additionalHttpHeaders);
    }

    /**
     * Reloads current URL. Must be called in the UI thread.
     */
    public void reload() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.reload();
    }

    /**
     * <p>Stops loading the current web page. Must be called in the UI thread.</p>
     */
    public void stopLoading() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.stopLoading();
    }

    /**
     * Checks if there's a back or forward history item in the specified navigation depth. Must be
     * called in the UI thread.
     * 
     * @param steps the navigation depth
     */
    public boolean canGoBackOrForward(int steps) {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        // Negative steps go back and positive steps go forward, as canGoBack passes -1 and
        // canGoForward passes 1.
        return contentView.canMoveInHistory(steps);
    }

    /**
     * Returns whether the web page has a back history item. Must be called in the UI thread.
     */
    public boolean canGoBack() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        return contentView.canMoveInHistory(-1);
    }

    /**
     * Returns whether the web page has a forward history item. Must be called in the UI thread.
     */
    public boolean canGoForward() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        return contentView.canMoveInHistory(1);
    }

    /**
     * Goes to the history item at the specified navigation depth. Must be called in the UI thread.
     *
     * @param steps The navigation depth
     */
    public void goBackOrForward(int steps) {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        // Uses the same sign convention as canGoBackOrForward: -1 is one step back.
        contentView.moveInHistory(steps);
    }

    /**
     * Goes back in the history of the WebView. Must be called in the UI
     * thread.
     */
    public void goBack() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.moveInHistory(-1);
    }

    /**
     * Goes forward in the history of the Opera web view. Must be called in the UI
     * thread.
     */
    public void goForward() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.moveInHistory(1);
    }

    /**
     * Clears the internal back/forward list. Must be called in the UI thread.
     */
    public void clearHistory() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.clearHistory();
    }

    /**
     * Evaluates JavaScript in the context of the currently displayed page.
     *
     * @param script the JavaScript to execute.
     * @param resultCallback A callback to be invoked with the result of the execution.
     */
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.evaluateJavaScript(script, resultCallback);
    }

    /**
     * Injects the supplied Java object into the JavaScript context of this WebView, using the
     * supplied name.
     * 
     * @param object the Java object to inject into the WebView's JavaScript context
     * @param name the name used to expose the object in Javascript
     */
    public void addJavascriptInterface(Object object, String name) {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.addJavascriptInterface(object, name);
    }

    /**
     * Removes a Javascript interface previously added with {@link #addJavascriptInterface}.
     * 
     * @param interfaceName The interface name to remove.
     */
    public void removeJavascriptInterface(String interfaceName) {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.removeJavascriptInterface(interfaceName);
    }
    
    /**
     * Tells this {@link OperaWebView} to clear its resource cache.
     *
     * @param includeDiskFiles whether disk files are cleared as well
     */
    public void clearCache(boolean includeDiskFiles) {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.clearCache(includeDiskFiles);
    }

    /**
     * Clears the SSL certificate preferences.
     */
    public void clearSslPreferences() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        contentView.clearSslPreferences();
    }

    /**
     * Returns the SSL certificate for the main top-level page.
     *
     * @return the SSL certificate for the main top-level page
     */
    public OperaSslCertificate getCertificate() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        return contentView.getCertificate();
    }

    /**
     * Returns the certificate chain.
     *
     * @return The certificate chain for the SSL connection.
     */
    public OperaSslCertificate[] getCertificateChain() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        return contentView.getCertificateChain();
    }

    /**
     * Gets the {@link OperaWebSettings} object used to control the settings for this
     * WebView.
     *
     * @return a {@link OperaWebSettings} object that can be used to control this WebView's
     *         settings
     */
    public OperaWebSettings getSettings() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        // Built once and cached; the same instance is returned until onDispose clears it.
        if (webSettings == null) {
          webSettings = new OperaWebSettings(contentView);
        }
        return webSettings;
    }

    /**
     * Returns the title of the current page.
     *
     * @return The title of the current page
     */
    public String getTitle() {
        OperaAndroidUtil.assertOnMainThread();
        throwIfNotInitialized();
        return contentView.getTitle();
    }

    private static native void nativeInit(OperaWebView webview, long contentViewManagerPtr); 
}
