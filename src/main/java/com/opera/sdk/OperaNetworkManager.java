package com.opera.sdk;

import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import org.chromium.net.X509Util;

/**
 * Class used for modifying the system trust store used to
 * validate certificates for SSL and network security.
 */
public final class OperaNetworkManager {

    /**
     * Static-only holder; never instantiated.
     */
    private OperaNetworkManager() {}

    /**
     * Sets whether the custom root certificates installed through
     * OperaNetworkManager are used.
     * @param useCustom  whether to use the custom root certificates
     */
    public static void setUseCustomRootCertificates(boolean useCustom) throws KeyStoreException {
        // Each entry point throws if Opera is not initialized, before X509Util is touched.
        Opera.getInstance().throwIfNotInitialized();
        X509Util.setUseCustomRootCertificates(useCustom);
    }

    /**
     * Adds a given DER-encoded certificate to the trust store. If you wish to add
     * PEM encoded certificates, they must be stripped of their header and footer
     * and decoded before being passed to this method.
     * @param certBytes DER-encoded certificate
     */
    public static void addCustomRootCertificate(byte[] certBytes)
            throws KeyStoreException, CertificateException {
        Opera.getInstance().throwIfNotInitialized();
        // Bytes must already be DER. PEM text has to be stripped and base64-decoded by the caller
        // first.
        X509Util.addCustomRootCertificate(certBytes);
    }

    /**
     * Clear all of the user added root CA certificates.
     */
    public static void clearCustomRootCertificates() throws KeyStoreException {
        Opera.getInstance().throwIfNotInitialized();
        // Only the user-added roots are cleared. Whether they are consulted is still governed by
        // setUseCustomRootCertificates.
        X509Util.clearCustomRootCertificates();
    }

}
