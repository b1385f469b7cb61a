/*
 * Holds the parameters of one client certificate request until handle is called. It then passes
 * the key types, issuers, host and port to the KeyChain chooser as its hints. The chosen alias is
 * resolved to a certificate chain and a private key, which go to callback.proceed. No alias, a
 * failed read or a missing part leads to callback.cancel instead.
 */
package com.opera.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.util.Log;

import com.opera.sdk.SslClientCertificateCallback;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Answers a client certificate request with a certificate the user picks from the system-wide
 * credential storage (KeyChain).
 */
public class DefaultAndroidSslClientCertificateHandler {
    private static final String TAG = "DefaultAndroidSslClientCertificateHandler";

    private final SslClientCertificateCallback callback;
    private final String[] keyTypes;
    private final Principal[] issuers;
    private final String host;
    private final int port;

    public DefaultAndroidSslClientCertificateHandler(SslClientCertificateCallback callback,
            String[] keyTypes, Principal[] issuers, String host, int port) {
        this.callback = callback;
        this.keyTypes = keyTypes;
        this.issuers = issuers;
        this.host = host;
        this.port = port;
    }

    /**
     * Shows the system's certificate chooser. The callback is always answered, with the chosen
     * certificate or with cancel, so the request counts as handled.
     */
    public boolean handle(Activity activity) {
        // The application context outlives the activity, so the callback, which may run after the
        // chooser closes, does not hold the activity.
        final Context context = activity.getApplicationContext();
        // The trailing null after port passes no preselected alias to the chooser.
        KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {
            @Override
            public void alias(String alias) {
                // Runs off the main thread, where the blocking KeyChain getters are allowed.
                if (alias != null) {
                    try {
                        // Both chain and key are needed: a chain without a key, or a key without a
                        // chain, falls through to cancel.
                        X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
                        PrivateKey key = KeyChain.getPrivateKey(context, alias);
                        if (chain != null && key != null) {
                            callback.proceed(chain, key);
                            return;
                        }
                    } catch (KeyChainException | InterruptedException e) {
                        // Only the alias and the exception are logged, never the key or the chain.
                        Log.w(TAG, "Unable to read client certificate " + alias + ": " + e);
                    }
                }
                callback.cancel();
            }
        }, keyTypes, issuers, host, port, null);
        return true;
    }
}
