/*
 * Extends the Android SslCertificate with the X509Certificate it was built from and with its
 * fingerprint. The fingerprint is the digest of the certificate's DER encoding, SHA-1 unless
 * another algorithm is named, given as raw bytes or as colon-separated hex text.
 */
package com.opera.sdk;

import android.net.http.SslCertificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class OperaSslCertificate extends SslCertificate {

    private final X509Certificate certificate;

    OperaSslCertificate(X509Certificate certificate) {
        super(certificate);
        this.certificate = certificate;
    }

    @Override
    public X509Certificate getX509Certificate() {
        return certificate;
    }

    public byte[] getFingerprint() {
        try {
            return getFingerprint("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e); // SHA-1 is mandatory for implementations
        }
    }

    public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
        try {
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
            md.update(certificate.getEncoded());
            return md.digest();
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String getFingerprintString() {
        return formatFingerprint(getFingerprint());
    }

    public String getFingerprintString(String digestAlgorithm) throws NoSuchAlgorithmException {
        return formatFingerprint(getFingerprint(digestAlgorithm));
    }

    private static String formatFingerprint(byte[] fingerprint) {
        // Each byte takes two hex digits, with a colon between bytes: 20 SHA-1 bytes need 59
        // characters, and an empty array gets capacity 0 and yields an empty string.
        StringBuilder sb = new StringBuilder(Math.max(0, fingerprint.length * 3 - 1));
        for (byte b : fingerprint) {
            if (sb.length() > 0)
                sb.append(':');
            // Masking to 0..255 turns a negative byte such as -1 into FF; the bytes 0x0A, 0xFF
            // format as 0A:FF.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
