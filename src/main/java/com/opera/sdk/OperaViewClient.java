/*
 * Callbacks that OperaViewBase's adapter forwards from its primary content view: page start and
 * finish, load errors, URL changes, SSL and HTTP-auth challenges, client certificate requests,
 * navigation override, unhandled input and renderer loss. Each one receives the OperaViewBase as
 * its source.
 */
package com.opera.sdk;

import android.net.http.SslError;
import android.view.InputEvent;

import java.security.Principal;

public interface OperaViewClient {
    public void onPageStarted(OperaViewBase view, String url);

    public void onPageFinished(OperaViewBase view, String url);

    /**
     * errorCode arrives already converted to an SDK error code.
     */
    public void onReceivedError(OperaViewBase view, int errorCode,
            String description, String failingUrl);

    public void onUrlChanged(OperaViewBase view, String url);

    public void onReceivedSslError(OperaViewBase view,
            OperaSslErrorHandler handler, SslError error);

    public void onReceivedHttpAuthRequest(OperaViewBase view,
            OperaHttpAuthHandler handler, String host, String realm);

    /**
     * The return value is passed back unchanged as the adapter's result for the request.
     */
    public boolean onReceivedSslClientCertificateRequest(
            OperaViewBase view, SslClientCertificateCallback callback,
            String[] keyTypes, Principal[] issuers, String host, int port);

    public boolean shouldOverrideUrlLoading(OperaViewBase view, String url);

    public void onUnhandledInputEvent(OperaViewBase view,
            InputEvent event);

    public void onRendererProcessGone(OperaViewBase view);
}
