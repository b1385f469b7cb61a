/*
 * Checks that OperaNetworkManager's static root-certificate calls reach the engine, using the
 * "engine" log tag as the record. One valid DER certificate is added, custom roots are switched
 * on, an unparsable certificate is refused, and the store is cleared. The log must then hold
 * exactly three lines, in call order, with the store counts.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    @Test
    public void customRootCertificatesReachEngineTrustStore() throws Exception {
        SdkHost.start();
        byte[] certificate;
        try (InputStream in = NetworkManagerTest.class.getResourceAsStream("/certs/a.example.der")) {
            certificate = in.readAllBytes();
        }
        // Cleared so only the messages from these calls are compared.
        ShadowLog.clear();
        OperaNetworkManager.addCustomRootCertificate(certificate);
        OperaNetworkManager.setUseCustomRootCertificates(true);
        // Two bytes are not a certificate, so parsing throws CertificateException and nothing
        // reaches the engine. The expected log therefore has no entry for it.
        assertThrows(CertificateException.class, () -> OperaNetworkManager.addCustomRootCertificate(new byte[] {1, 2}));
        OperaNetworkManager.clearCustomRootCertificates();
        List<String> log = new ArrayList<>();
        ShadowLog.getLogsForTag("engine").forEach(item -> log.add(item.msg));
        // The count goes to 1 after the add and is 0 after clearing.
        assertEquals(List.of("custom root certificate added: CN=a.example (1 in store)",
                "custom root certificates used", "custom root certificates cleared (0 in store)"), log);
    }
}
