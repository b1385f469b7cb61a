/*
 * Runs the SDK from a plain Robolectric activity and prints each result prefixed with "* ". The
 * log stream is also routed to stdout, so the engine's logged requests appear in between. The
 * steps run in order on one activity and layout: initialize Opera and its URL filter, drive a web
 * view and its settings, handle cookies and custom root certificates, then bookmarks and history
 * through the browser content provider. The last step drives the TV Store against a LocalTvStore,
 * including its recommendation service and notifications. Main-looper work triggered by a step
 * runs only when idle() is called, so results posted as callbacks print at those points.
 */
package com.opera.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import com.android.browser.BrowserProvider;
import com.opera.sdk.DefaultTvStoreClient;
import com.opera.sdk.EnginePages;
import com.opera.sdk.LocalTvStore;
import com.opera.sdk.Opera;
import com.opera.sdk.OperaBrowserUiView;
import com.opera.sdk.OperaCookieManager;
import com.opera.sdk.OperaNetworkManager;
import com.opera.sdk.OperaTvStoreRecommendationBackgroundProvider;
import com.opera.sdk.OperaTvStoreView;
import com.opera.sdk.OperaWebSettings;
import com.opera.sdk.OperaWebView;
import com.opera.sdk.SdkHost;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK used by a caller's activity (see README): mvn -q test -Dtest=RunSdkExample
 * What the engine asks of the SDK (URL filter, bookmarks, history, TV Store events) is played as
 * the engine plays it, and the engine stand-in logs what it is asked under "engine".
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RunSdkExample {
    /**
     * Every result is printed on its own line with a "* " prefix, which keeps it apart from the
     * log lines streamed to the same output.
     */
    private static void print(String what, Object result) {
        System.out.println("* " + what + ": " + result);
    }

    private static void idle() {
        // Runs everything queued on the main looper; callbacks such as onInitialized or
        // removeSessionCookies' result fire only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Routes Robolectric's log, including the engine's "engine" lines, to stdout alongside the
        // printed results.
        ShadowLog.stream = System.out;
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);

        // Opera and its URL filter
        Opera opera = Opera.getInstance();
        opera.addListener(new Opera.OperaListener() {
            @Override
            public void onInitialized() {
                print("Opera initialized", Opera.getInstance().isInitialized());
            }

            @Override
            public void onError(Exception e) {
                print("Opera failed", e);
            }
        });
        opera.initialize(activity, SdkHost.config(activity));
        // Lets anything initialize posted to the main looper run, so the listener reports before
        // the filter is configured.
        idle();
        // The filter rewrites a.example to b.example, returns null for c.example and returns other
        // URLs unchanged. The three requests below exercise one branch each.
        opera.setOperaClient(url -> url.startsWith("http://a.example/") ? "http://b.example/"
                : url.startsWith("http://c.example/") ? null : url);
        opera.setDynamicUrlFilterEnabled(true);
        for (String url : new String[] {"http://a.example/", "http://c.example/", "http://d.example/"}) {
            EnginePages.urlRequest(url);
        }

        // A web view
        OperaWebView webView = new OperaWebView(activity);
        layout.addView(webView);
        webView.init();
        webView.loadUrl("http://a.example/");
        // The second load adds an extra request header; the first plain load gives goBack
        // something to return to.
        webView.loadUrl("http://b.example/", Collections.singletonMap("X-Example", "1"));
        print("web view URL", webView.getUrl());
        webView.goBack();
        print("after going back", webView.getUrl() + ", can go forward " + webView.canGoForward());
        webView.goForward();
        print("after going forward", webView.getUrl() + ", title " + webView.getTitle());
        webView.evaluateJavascript("document.title", result -> print("script result", result));
        webView.addJavascriptInterface(new Object(), "example");
        webView.removeJavascriptInterface("example");
        webView.reload();
        webView.stopLoading();
        webView.clearCache(true);
        webView.clearSslPreferences();
        print("certificate", webView.getCertificate());
        OperaWebSettings settings = webView.getSettings();
        print("uniform user agent", settings.generateUniformUserAgentString("TV", "Example/1.0"));
        settings.setUserAgentString("Example/1.0");
        settings.setSpatialNavigationEnabled(true);
        print("user agent", settings.getUserAgentString() + ", spatial navigation " + settings.getSpatialNavigationEnabled());
        webView.clearHistory();
        // Printed after clearHistory, so the back list emptied by that call is what shows.
        print("can go back after clearing history", webView.canGoBack());
        // Runs the evaluateJavascript callback and anything else the web view calls posted.
        idle();

        // Cookies
        OperaCookieManager cookies = OperaCookieManager.getInstance();
        // session=1 has no Max-Age and so is a session cookie, while kept=2 lasts 3600 seconds;
        // removing session cookies should therefore change what getCookie returns.
        cookies.setCookie("http://a.example/", "session=1");
        cookies.setCookie("http://a.example/", "kept=2; Max-Age=3600");
        print("cookies for a.example", cookies.getCookie("http://a.example/"));
        cookies.removeSessionCookies(removed -> print("session cookies removed", removed));
        // The removal result arrives through the callback; idling lets it run before the cookies
        // are read again.
        idle();
        print("cookies after removing session ones", cookies.getCookie("http://a.example/"));
        cookies.flushCookieStore();
        cookies.removeAllCookie();
        print("cookies after removing all", cookies.getCookie("http://a.example/"));

        // Custom root certificates
        try (InputStream in = RunSdkExample.class.getResourceAsStream("/certs/a.example.der")) {
            // The certificate is read from the test resources as DER bytes; the resource stream is
            // closed by the try block.
            OperaNetworkManager.addCustomRootCertificate(in.readAllBytes());
        }
        OperaNetworkManager.setUseCustomRootCertificates(true);
        OperaNetworkManager.clearCustomRootCertificates();

        // The engine's bookmarks and history, kept in the system browser's provider
        Robolectric.setupContentProvider(BrowserProvider.class, "browser;com.android.browser");
        OperaBrowserUiView browserView = new OperaBrowserUiView(activity);
        layout.addView(browserView);
        browserView.init();
        // Bookmark and history calls go through EnginePages as the engine's page would make them,
        // against this browser view.
        print("bookmark added", EnginePages.addBookmark(browserView, "A", "http://a.example/", -1));
        print("bookmark exists", EnginePages.bookmarkExists(browserView, "http://a.example/"));
        print("bookmarks", Arrays.deepToString(EnginePages.bookmarkList(browserView)));
        EnginePages.removeBookmark(browserView, "A", "http://a.example/");
        print("bookmarks after removal", Arrays.deepToString(EnginePages.bookmarkList(browserView)));
        EnginePages.addHistory(browserView, "A", "http://a.example/");
        EnginePages.addHistory(browserView, "B", "http://b.example/");
        print("history", Arrays.toString(EnginePages.historyList(browserView)));
        EnginePages.clearHistory(browserView);
        print("history after clearing", Arrays.toString(EnginePages.historyList(browserView)));

        // The TV Store, pointed at a store on this machine
        Robolectric.setupContentProvider(OperaTvStoreRecommendationBackgroundProvider.class,
                "com.opera.sdk.tvstore.recommendation");
        // The try block closes the local store after the TV Store part, including both
        // recommendation runs.
        try (LocalTvStore localStore = new LocalTvStore(activity)) {
            OperaTvStoreView store = new OperaTvStoreView(activity);
            store.setOperaTvStoreClient(new DefaultTvStoreClient() {
                @Override
                public void onAppClosed() {
                    print("TV Store client", "application closed");
                }

                @Override
                public void onPortalClosed() {
                    print("TV Store client", "portal closed");
                }

                @Override
                public void onUrlBlocked(String url) {
                    print("TV Store client", "blocked " + url);
                }
            });
            layout.addView(store);
            store.init();
            // Starting an app also asks the system to start the recommendation service, which
            // getNextStartedService reports further down.
            store.startApp("otvs://localhost:84/api/tvapps/runapp/1/?closeWindow=1");
            store.startPortal();
            // Each event reaches the client's matching override, so three client lines are
            // printed, the last naming the blocked URL.
            EnginePages.tvStoreEvent(store, "onAppClosed");
            EnginePages.tvStoreEvent(store, "onPortalClosed");
            EnginePages.tvStoreEvent(store, "onUrlBlocked", "http://elsewhere.example/");

            // The system runs the recommendation service that startApp asked for, once while the
            // store fails and again when it answers.
            print("service started", shadowOf(activity).getNextStartedService().getComponent().getShortClassName());
            // The first run happens while the store fails and the second after it recovers, so the
            // two printed counts show how the service handles each case.
            localStore.setFailing(true);
            updateRecommendations(activity);
            localStore.setFailing(false);
            updateRecommendations(activity);
        }
    }

    private static void updateRecommendations(Activity activity) throws Exception {
        // Runs the service once and then counts the notifications it left in the notification
        // manager.
        LocalTvStore.runRecommendationService();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        print("recommendations posted", shadowOf(manager).size());
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Each recommendation names its background through this extra; opening the URI goes
            // through the content resolver to the background provider, and the printed byte count
            // shows what it served.
            Uri background = Uri.parse(notification.extras.getString("android.backgroundImageUri"));
            try (InputStream in = activity.getContentResolver().openInputStream(background)) {
                print("recommendation", shadowOf(notification).getContentTitle() + ", background of "
                        + in.readAllBytes().length + " bytes");
            }
        }
    }
}
