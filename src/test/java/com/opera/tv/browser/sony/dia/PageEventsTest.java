/*
 * Raises page events from the engine side against a launched browser view and checks how the
 * activity answers. Failed loads become downloads, and HTTP auth, certificate errors and
 * client-certificate requests open dialogs. A renderer that goes away shows an alert. Answers are
 * read with Launch.engineAnswers(), which idles and then clears the log, so each endsWith check
 * sees only the latest answer.
 */
package com.opera.tv.browser.sony.dia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.security.IKeyChainAliasCallback;
import android.security.KeyChain;

import com.opera.sdk.EnginePages;
import com.opera.sdk.OperaBrowserUiView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {
    private SonyBrowserUiActivity activity;
    private OperaBrowserUiView view;

    @Before
    public void start() throws Exception {
        activity = Launch.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/"))).get();
        Launch.idle();
        view = activity.getOperaBrowserUiView();
        ShadowLog.clear();
    }

    @Test
    public void loadErrorHandsUrlToDownloadManager() {
        EnginePages.loadError(view, "http://a.example/file.bin");
        Launch.idle();
        assertEquals("http://a.example/file.bin", Tv.lastDownload(activity));
        assertEquals("Starting download: file.bin", ShadowToast.getTextOfLatestToast());

        // The toast names the last path segment, and a URL with no file name gets
        // downloadfile.bin. about:blank is not downloaded, so the last download stays the previous
        // URL.
        EnginePages.loadError(view, "http://a.example/");
        Launch.idle();
        assertEquals("Starting download: downloadfile.bin", ShadowToast.getTextOfLatestToast());
        EnginePages.loadError(view, "about:blank");
        Launch.idle();
        assertEquals("http://a.example/", Tv.lastDownload(activity));
    }

    @Test
    public void httpAuthPromptProceedsWithTypedCredentialsOrCancels() {
        EnginePages.httpAuth(view, "a.example", "R");
        assertEquals("a.example asks for a user name and password. The site says: R | [User name=] | [Password=]",
                Tv.describe(Tv.dialog()));
        // The dialog's fields take the user name and then the password, and OK passes both to the
        // engine.
        Tv.type(Tv.dialog(), "user", "secret");
        Tv.ok(Tv.dialog());
        assertTrue(Launch.engineAnswers().endsWith(": proceed(user, secret)\n"));

        EnginePages.httpAuth(view, "a.example", "R");
        Tv.cancel(Tv.dialog());
        assertTrue(Launch.engineAnswers().endsWith(": cancel\n"));
    }

    @Test
    public void sslErrorPromptProceedsOrCancels() throws Exception {
        byte[] certificate = Tv.resource("/certs/a.example.der");
        EnginePages.sslError(view, certificate, "https://a.example/");
        assertTrue(Tv.describe(Tv.dialog()).contains("Issued to: CN=a.example;"));
        Tv.ok(Tv.dialog());
        assertTrue(Launch.engineAnswers().endsWith(": proceed\n"));

        EnginePages.sslError(view, certificate, "https://a.example/");
        Tv.cancel(Tv.dialog());
        assertTrue(Launch.engineAnswers().endsWith(": cancel\n"));
    }

    @Test
    public void clientCertificateComesFromSystemKeyChainWhereThereIsOne() throws Exception {
        // The system's credential storage: its installer and its chooser and unlock screens.
        for (String action : new String[] {"android.credentials.INSTALL", "com.android.credentials.CHOOSER", "com.android.credentials.UNLOCK"}) {
            // Registers the KeyChain installer and the keychain chooser and unlock screens so the
            // package manager resolves them. With them present, the request goes to the system
            // chooser.
            ComponentName component = action.endsWith("INSTALL") ? KeyChain.createInstallIntent().getComponent()
                    : new ComponentName("com.android.keychain", action);
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, new IntentFilter(action));
        }
        assertTrue(EnginePages.clientCertificate(view, "a.example", 443));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
        assertTrue(chooser.getParcelableExtra(KeyChain.EXTRA_URI).toString().contains("a.example"));
        // Answering the chooser's callback with a null alias means no certificate was picked,
        // which the engine receives as cancel.
        IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder(KeyChain.EXTRA_RESPONSE)).alias(null);
        assertTrue(Launch.engineAnswers().endsWith(": cancel\n"));
    }

    @Test
    public void clientCertificateFallsBackToSimpleStorageThatKeepsIt() throws Exception {
        File file = File.createTempFile("client", ".p12");
        // The certificate is copied to a real file because the fallback dialog reads it by path.
        Files.write(file.toPath(), Tv.resource("/certs/client.p12"));

        // No keychain screens are registered in this test, so a fallback dialog asks for a file
        // path and password. A path that does not exist ends in cancel.
        assertTrue(EnginePages.clientCertificate(view, "c.example", 443));
        Tv.type(Tv.dialog(), "/no/such/file", "secret");
        Tv.ok(Tv.dialog());
        assertTrue(Launch.engineAnswers().endsWith(": cancel\n"));

        EnginePages.clientCertificate(view, "s.example", 443);
        assertTrue(Tv.describe(Tv.dialog()).startsWith("s.example:443 asks for a client certificate."));
        Tv.type(Tv.dialog(), file.getPath(), "secret");
        Tv.ok(Tv.dialog());
        // The answer names the certificate's subject and its key type.
        assertTrue(Launch.engineAnswers().endsWith(": CN=tv-user, RSA key\n"));

        Dialog shown = Tv.dialog();
        // A second request for the same host and port shows no new dialog and gets the kept
        // certificate again.
        EnginePages.clientCertificate(view, "s.example", 443);
        assertEquals(shown, Tv.dialog());
        assertTrue(Launch.engineAnswers().endsWith(": CN=tv-user, RSA key\n"));
    }

    @Test
    public void rendererGoneShowsAlert() {
        EnginePages.rendererGone(view);
        assertEquals(activity.getString(R.string.label_renderer_process_gone), Tv.describe(Tv.dialog()));
        // The renderer alert must leave the activity running.
        assertFalse(activity.isFinishing());
    }
}
