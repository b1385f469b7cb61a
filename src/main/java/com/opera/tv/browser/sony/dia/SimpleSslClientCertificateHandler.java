/*
 * After the first successful load, the key and chain are kept in the instance, so later calls
 * answer callback.proceed at once without a dialog. Otherwise a two-input dialog asks for a file
 * path and a password. Confirming loads the PKCS#12 file and then proceeds or cancels, and
 * cancelling the dialog cancels the request. The host and port appear only in the dialog message;
 * the stored certificate is not tied to them.
 */
package com.opera.tv.browser.sony.dia;

import android.content.Context;
import android.text.InputType;
import android.util.Log;

import com.opera.sdk.SslClientCertificateCallback;
import com.opera.tv.browser.sony.dia.ui.PromptDialog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

/**
 * Simple credential storage for one server, used where the system-wide one is missing: the user
 * gives a PKCS#12 file and its password once, and the certificate is kept for the server's later
 * requests.
 */
public class SimpleSslClientCertificateHandler {
    private static final String TAG = "SimpleSslClientCertificateHandler";

    /**
     * Both are set by load. mKey being non-null means mChain is set too, since the chain is
     * assigned first.
     */
    private X509Certificate[] mChain;
    private PrivateKey mKey;

    public void handle(final Context context, final SslClientCertificateCallback callback, final String host, final int port) {
        // The key alone decides whether a certificate is stored; see the rule on the fields.
        if (mKey != null) {
            callback.proceed(mChain, mKey);
            return;
        }

        PromptDialog certificateDialog = new PromptDialog(context, 2) {
            @Override
            public void onConfirm(String[] values) {
                if (load(values[0], values[1])) {
                    callback.proceed(mChain, mKey);
                } else {
                    callback.cancel();
                }
            }

            @Override
            public void onCancel() {
                callback.cancel();
            }
        };

        String message = context.getString(R.string.label_client_certificate);
        // For example, host example.com and port 443 turn ${HOST} into example.com:443.
        message = message.replace("${HOST}", host + ":" + port);
        certificateDialog.setMessage(message);
        certificateDialog.setInputHint(0, R.string.label_certificate_file);
        certificateDialog.setInputHint(1, R.string.label_password);
        // Only the second input, the password, is masked; the file path stays plain text.
        certificateDialog.setInputType(1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        certificateDialog.show();
    }

    /**
     * Takes the first key entry of the file. A missing file, a wrong password or a file without a
     * key leaves nothing stored.
     */
    private boolean load(String path, String password) {
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // A wrong password makes load throw, and the catch below turns that into false.
            keyStore.load(in, password.toCharArray());
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    // Copying into an X509Certificate[] lets the chain go to proceed. A non-X.509
                    // entry throws ArrayStoreException, which is also caught below.
                    mChain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
                    // The same password opens both the file and the key entry.
                    mKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                    return true;
                }
            }
            Log.w(TAG, "No key in " + path);
        } catch (Exception e) {
            Log.w(TAG, "Unable to read client certificate " + path + ": " + e);
        }
        return false;
    }
}
