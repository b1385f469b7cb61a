/*
 * Brings the view and chrome callbacks together in one package-private base that takes an
 * OperaContentView: page lifecycle, SSL and auth, dialogs, windows, focus and fullscreen. Its
 * parameters differ from the public interfaces in three places. Window creation gets the context
 * as a raw long rather than an OperaWebContext. shouldCloseWindow also carries a user gesture
 * flag. Unhandled input arrives as a KeyEvent rather than any InputEvent.
 */
package com.opera.sdk;

import android.graphics.Rect;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;

import java.security.Principal;

/**
 * Receives the events of one OperaContentView. Every request gets the same default answer as
 * when no client is set: handlers are cancelled or denied and questions answered false.
 */
/* package */ abstract class OperaContentViewClient {
    public void onPageStarted(OperaContentView view, String url) {
    }

    public void onPageFinished(OperaContentView view, String url) {
    }

    public void onReceivedError(OperaContentView view, int errorCode, String description,
            String failingUrl) {
    }

    public void onUrlChanged(OperaContentView view, String url) {
    }

    public void onReceivedSslError(OperaContentView view, OperaSslErrorHandler handler,
            SslError error) {
        // Cancelling here matches DefaultViewClient, so certificate errors are refused on both
        // paths unless overridden.
        handler.cancel();
    }

    public void onReceivedHttpAuthRequest(OperaContentView view, OperaHttpAuthHandler handler,
            String host, String realm) {
        handler.cancel();
    }

    public boolean onReceivedSslClientCertificateRequest(OperaContentView view,
            SslClientCertificateCallback callback, String[] keyTypes, Principal[] principals,
            String host, int port) {
        // False means the callback is not taken by this client.
        return false;
    }

    public boolean onConsoleMessage(OperaContentView view, ConsoleMessage msg) {
        return false;
    }

    public void onRequestPersistentStorageQuotaPermission(OperaContentView view, String origin,
            long quotaRequested, OperaPersistentStorageQuotaRequestHandler handler) {
        // Deny gives the handler its one required answer. An override must call allow or deny
        // exactly once instead.
        handler.deny();
    }

    public void onRequestFocus(OperaContentView view) {
    }

    public void onVisibleRectChanged(OperaContentView view, Rect rect) {
    }

    public void onEnterFullscreen(OperaContentView view) {
    }

    public void onExitFullscreen(OperaContentView view) {
    }

    /**
     * Returns false whether or not the close came from a user gesture.
     */
    public boolean shouldCloseWindow(OperaContentView view, boolean hasUserGesture) {
        return false;
    }

    public void onCloseWindow(OperaContentView view) {
    }

    public boolean onJsAlert(OperaContentView view, String url, String message,
            OperaJsResult result) {
        return false;
    }

    public boolean onJsConfirm(OperaContentView view, String url, String message,
            OperaJsResult result) {
        return false;
    }

    public boolean onJsPrompt(OperaContentView view, String url, String message,
            String defaultValue, OperaJsPromptResult result) {
        return false;
    }

    /**
     * False lets the engine load the URL itself, as in DefaultViewClient.
     */
    public boolean shouldOverrideUrlLoading(OperaContentView view, String url) {
        return false;
    }

    public boolean shouldSuppressOnScreenKeyboard(OperaContentView view) {
        return false;
    }

    /**
     * Answers no for every URL, matching DefaultChromeClient.
     */
    public boolean shouldCreateWindow(OperaContentView view, String url) {
        return false;
    }

    /**
     * windowContext is a raw long here; it is not wrapped in an OperaWebContext.
     */
    public boolean onCreateWindow(OperaContentView view, boolean isDialog, boolean isUserGesture,
            long windowContext) {
        return false;
    }

    /**
     * Only key events reach this callback, unlike the InputEvent given to OperaViewClient.
     */
    public void onUnhandledKeyEvent(OperaContentView view, KeyEvent event) {
    }

    public void onRendererProcessGone(OperaContentView view) {
    }
}
