/*
 * The page lifecycle and input callbacks are empty. The SSL error and HTTP auth handlers are
 * cancelled at once, and the boolean questions answer false. A subclass that overrides one of the
 * handler methods takes over answering that handler.
 */
package com.opera.sdk;

import android.net.http.SslError;
import android.view.InputEvent;

import java.security.Principal;

/**
 * OperaViewClient that gives every request its default answer: SSL errors and authentication
 * requests are cancelled, client certificate requests and URL loads are left to the engine.
 * Subclass it to handle only some of them.
 */
public class DefaultViewClient implements OperaViewClient {
    @Override
    public void onPageStarted(OperaViewBase view, String url) {
    }

    @Override
    public void onPageFinished(OperaViewBase view, String url) {
    }

    @Override
    public void onReceivedError(OperaViewBase view, int errorCode, String description,
            String failingUrl) {
    }

    @Override
    public void onUrlChanged(OperaViewBase view, String url) {
    }

    @Override
    public void onReceivedSslError(OperaViewBase view, OperaSslErrorHandler handler,
            SslError error) {
        // Without an override, every certificate error ends in cancel and never in proceeding.
        handler.cancel();
    }

    @Override
    public void onReceivedHttpAuthRequest(OperaViewBase view, OperaHttpAuthHandler handler,
            String host, String realm) {
        // Cancel sends no credentials for this host and realm.
        handler.cancel();
    }

    @Override
    public boolean onReceivedSslClientCertificateRequest(OperaViewBase view,
            SslClientCertificateCallback callback, String[] keyTypes, Principal[] issuers,
            String host, int port) {
        // False means this client does not keep the callback.
        // DefaultAndroidSslClientCertificateHandler.handle shows the true case, where the callback
        // is always answered later.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(OperaViewBase view, String url) {
        // False lets the engine load the URL itself.
        return false;
    }

    @Override
    public void onUnhandledInputEvent(OperaViewBase view, InputEvent event) {
    }

    @Override
    public void onRendererProcessGone(OperaViewBase view) {
    }
}
