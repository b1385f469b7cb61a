/*
 * Serves the TV Store API over HTTPS for tests. The constructor loads a PKCS12 keystore and an
 * image from test resources, starts the JDK's HttpsServer on the loopback address at PORT using
 * that keystore, and then makes the same keystore the process default for HTTPS clients, so
 * connections from the SDK accept the server's certificate. Finally it points the app's meta-data
 * at the server. serve answers every path: the recommendations path gets the JSON, and any other
 * path gets the image bytes. setFailing and setMissing change those answers between service runs.
 */
package com.opera.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * A TV Store server on this machine for the recommendation tests and the SDK example: HTTPS on
 * localhost at the store's API port, serving two recommendations and their images. The app's
 * setting com.opera.tvstore.server names it, and this machine trusts its certificate.
 */
public final class LocalTvStore implements AutoCloseable {
    /** The port OperaTvStoreConfig gives the store's API. */
    public static final int PORT = 84;

    /**
     * Two entries, whose image and background paths are all answered by serve with the same image
     * bytes.
     */
    private static final String RECOMMENDATIONS = "["
            + "{\"name\":\"Weather\",\"description\":\"Today's weather\",\"application\":\"weather\","
            + "\"appid\":\"1\",\"image\":\"/img/weather.png\",\"background_url\":\"/bg/weather.png\"},"
            + "{\"name\":\"News\",\"description\":\"Headlines\",\"application\":\"news\","
            + "\"appid\":\"2\",\"image\":\"/img/news.png\",\"background_url\":\"/bg/news.png\"}]";

    private final HttpsServer server;
    private final byte[] image;
    /**
     * volatile because the test thread writes these flags while the server's handler thread reads
     * them.
     */
    private volatile boolean failing;
    private volatile String missing;

    public LocalTvStore(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LocalTvStore.class.getResourceAsStream("/certs/localhost.p12")) {
            keys.load(in, "secret".toCharArray());
        }
        try (InputStream in = LocalTvStore.class.getResourceAsStream("/tvstore.png")) {
            image = in.readAllBytes();
        }
        // The JDK's own SunJSSE provider is named for both the key manager factory and the server
        // context, so the server uses JSSE whatever other providers are installed.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // A single context at "/" sends every request path to serve.
        server.createContext("/", this::serve);
        server.start();

        // The client side trusts the certificates in the keystore the server presents.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        // Both the default SSLContext and the HttpsURLConnection default socket factory are
        // replaced, so clients that use either one trust this server.
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        // The server is named as "localhost:84", and the model is left null.
        setStoreSettings(context, "localhost:" + PORT, null);
    }

    /** The app's TV Store settings, as its manifest's meta-data gives them. */
    public static void setStoreSettings(Context context, String server, String model) {
        // Robolectric's shadow package manager gives the mutable package info. Each call replaces
        // the meta-data with a new Bundle, so earlier keys are dropped, and null values are stored
        // as given.
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("com.opera.tvstore.server", server);
        info.metaData.putString("com.opera.tvstore.model", model);
    }

    /** Runs the recommendation service as the system does for a start, and waits until it has updated or failed. */
    public static void runRecommendationService() throws InterruptedException {
        // The log is cleared so only this run's messages are searched.
        ShadowLog.clear();
        // Created and started as the system would, with flags 0 and start id 1.
        Robolectric.buildService(OperaTvStoreRecommendationService.class).create().startCommand(0, 1);
        // Polls every 20 ms for up to 500 rounds, about 10 seconds, until the service logs a line
        // starting "Recommendations updated" or "Unable". On timeout it simply returns and leaves
        // the failure to the caller's asserts.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("OperaTvStoreRecommendationService").stream()
                .noneMatch(item -> item.msg.startsWith("Recommendations updated") || item.msg.startsWith("Unable")); i++) {
            Thread.sleep(20);
        }
    }

    /** While failing, the recommendations request gets a server error. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The store no longer has the file at this path: its request gets a not-found answer. */
    public void setMissing(String path) {
        missing = path;
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Only the path is compared, so any query string is ignored.
        String path = exchange.getRequestURI().getPath();
        boolean recommendations = path.equals("/api/tvapps/recommendations/");
        byte[] body = recommendations ? RECOMMENDATIONS.getBytes(StandardCharsets.UTF_8) : image;
        // The missing path is checked first and gets 404 whatever the other flags say. Failing
        // affects only the recommendations path, and everything else gets 200. For example, while
        // failing, "/img/news.png" still gets 200. The body is sent with every status.
        exchange.sendResponseHeaders(path.equals(missing) ? 404 : recommendations && failing ? 500 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
