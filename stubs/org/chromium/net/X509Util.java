// Stand-in for the browser engine's Java part (see README): the engine's certificate parser and
// its store of custom root certificates, kept in memory.
package org.chromium.net;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Custom roots sit in an in-memory KeyStore of the default type, made empty on first use and after
 * clearing, under aliases root0, root1 and so on. setUseCustomRootCertificates only logs, so
 * nothing here checks a chain against them.
 */
public class X509Util {
    private static KeyStore sCustomRoots;

    public static X509Certificate createCertificateFromBytes(byte[] derBytes)
            throws CertificateException, KeyStoreException, NoSuchAlgorithmException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(derBytes));
    }

    public static void setUseCustomRootCertificates(boolean useCustom) throws KeyStoreException {
        Log.i("engine", "custom root certificates " + (useCustom ? "used" : "not used"));
    }

    public static void addCustomRootCertificate(byte[] certBytes)
            throws KeyStoreException, CertificateException {
        X509Certificate cert;
        try {
            cert = createCertificateFromBytes(certBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
        KeyStore roots = customRoots();
        roots.setCertificateEntry("root" + roots.size(), cert);
        Log.i("engine", "custom root certificate added: " + cert.getSubjectX500Principal().getName()
                + " (" + roots.size() + " in store)");
    }

    public static void clearCustomRootCertificates() throws KeyStoreException {
        sCustomRoots = null;
        Log.i("engine", "custom root certificates cleared (" + customRoots().size() + " in store)");
    }

    private static KeyStore customRoots() throws KeyStoreException {
        if (sCustomRoots == null) {
            sCustomRoots = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                sCustomRoots.load(null);
            } catch (Exception e) {
                throw new KeyStoreException(e);
            }
        }
        return sCustomRoots;
    }
}
