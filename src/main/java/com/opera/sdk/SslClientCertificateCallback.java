package com.opera.sdk;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Callback used to select a client certificate
 */
public interface SslClientCertificateCallback {

    /**
     * Continues with the selected certificate chain and its private key.
     */
    void proceed(X509Certificate[] certificateChain, PrivateKey privateKey);

    /**
     * Cancel.
     */
    void cancel();
}
