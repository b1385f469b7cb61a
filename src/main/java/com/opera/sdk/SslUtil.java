/*
 * Converts SSL data between forms: it encodes an X509 certificate chain to byte arrays, decodes
 * X.500 principal names from bytes, maps numeric error codes to android SslError objects, and
 * builds OperaSslCertificate objects from bytes. The methods are static and share no state. The
 * chain and principal conversions log a failure and rethrow it, while certificate creation logs a
 * failure and returns null.
 */
package com.opera.sdk;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Log;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.chromium.net.X509Util;

/**
 * Utils around SSL code : certificate conversions, etc.
 */
class SslUtil {
    
    public static byte[][] getEncodedCertificateChain(
        X509Certificate[] certificateChain) throws CertificateEncodingException {
        // The result has one entry per chain element, in the same order; an empty chain gives an
        // empty outer array.
        byte[][] encodedCerts = new byte[certificateChain.length][];
        try {
            for (int i = 0; i < certificateChain.length; i++) {
                encodedCerts[i] = certificateChain[i].getEncoded();
            }
        } catch (CertificateEncodingException e) {
            // The failure is logged and then rethrown, so the caller still sees it; entries
            // already encoded are discarded with the array.
            Log.e("SslUtil", "Could not retrieve encoded certificate chain: " + e);
            throw e;
        }
        return encodedCerts;
    }

    public static Principal[] decodePrincipals(byte[][] bytes) {
        Principal[] principals = null;
        // An empty input returns null, not an empty array; otherwise each entry is parsed as an
        // encoded X.500 distinguished name.
        if (bytes.length > 0) {
            principals = new X500Principal[bytes.length];
            try {
                for (int i = 0; i < bytes.length; i++) {
                    principals[i] = new X500Principal(bytes[i]);
                }
            } catch (IllegalArgumentException e) {
                Log.e("SslUtil", "Exception while decoding principals list: " + e);
                throw e;
            }
        }
        return principals;
    }

    public static SslError createSslError(int error, SslCertificate cert, String url) {
        // Only -202, -201 and -200 get specific types, e.g. -201 becomes SSL_DATE_INVALID; any
        // other code, including 0, falls to SSL_INVALID.
        switch (error) {
            case -202:
                return new SslError(SslError.SSL_UNTRUSTED, cert, url);
            case -201:
                return new SslError(SslError.SSL_DATE_INVALID, cert, url);
            case -200:
                return new SslError(SslError.SSL_IDMISMATCH, cert, url);
            default:
                return new SslError(SslError.SSL_INVALID, cert, url);
        }
    }

    public static OperaSslCertificate createOperaCertificate(byte[] bytes) {
        OperaSslCertificate cert = null;
        // Null bytes, or bytes that fail to parse, yield null rather than an exception, so callers
        // must check the result.
        if (bytes != null) {
            try {
                X509Certificate certificate = X509Util.createCertificateFromBytes(bytes);
                cert = new OperaSslCertificate(certificate);
            } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
                Log.w("SslUtil", "Could not read certificate: " + e);
            }
        }
        return cert;
    }
}
