/*
 * Tests OperaTvStoreView and OperaTvStoreConfig. With no store settings, the view's init logs the
 * default server and model and starts the recommendation service. startApp turns an otvs URL into
 * https before loading it, startPortal loads the server URL, and an ftp URL is refused. Engine
 * events reach the client, which here records only the two events it overrides. The config test
 * shows how server and model settings are normalized, how URLs are built from them, and the
 * fallback values used when the settings are refused.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TvStoreTest {
    private static List<String> engineLog() {
        List<String> log = new ArrayList<>();
        // Lines starting with "timers" are dropped so the comparison sees only the store's own
        // messages.
        ShadowLog.getLogsForTag("engine").stream().filter(item -> !item.msg.startsWith("timers"))
                .forEach(item -> log.add(item.msg));
        return log;
    }

    @Test
    public void storeViewOpensAppsAndPortalAndTellsClientOfEvents() {
        Activity activity = SdkHost.start();
        OperaTvStoreView store = new OperaTvStoreView(activity);
        final List<String> events = new ArrayList<>();
        store.setOperaTvStoreClient(new DefaultTvStoreClient() {
            @Override
            public void onAppClosed() {
                events.add("app closed");
            }

            @Override
            public void onUrlBlocked(String url) {
                events.add("blocked " + url);
            }
        });
        activity.setContentView(store);
        ShadowLog.clear();
        store.init();
        // The otvs scheme is loaded as https with the same host and path.
        store.startApp("otvs://apps.example/run/1");
        store.startPortal();
        assertEquals(List.of("TV Store https://store.example/ for Model/Vendor-TestingDevice",
                "TV Store application: https://apps.example/run/1", "load https://apps.example/run/1",
                "TV Store portal: https://store.example/", "load https://store.example/"), engineLog());
        // init started the recommendation service from the activity.
        assertEquals(OperaTvStoreRecommendationService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertThrows(RuntimeException.class, () -> store.startApp("ftp://apps.example/"));

        EnginePages.tvStoreEvent(store, "onAppClosed");
        // The client does not override onPortalClosed, so this event adds nothing to the list.
        EnginePages.tvStoreEvent(store, "onPortalClosed");
        EnginePages.tvStoreEvent(store, "onUrlBlocked", "http://elsewhere.example/");
        assertEquals(List.of("app closed", "blocked http://elsewhere.example/"), events);
    }

    @Test
    public void configNormalizesServerAndModelAndBuildsUrls() {
        LocalTvStore.setStoreSettings(RuntimeEnvironment.getApplication(), "https://store.local:8080/", "Acme-TV1");
        OperaTvStoreConfig config = OperaTvStoreConfig.create(RuntimeEnvironment.getApplication());
        assertEquals("https://store.local:8080/", config.getServerUrl());
        assertEquals("Model/Vendor-Acme-TV1", config.getModel());
        // The apps URL keeps the host but uses port 84 and the "/api/tvapps" prefix, then appends
        // the path and the query as given.
        assertEquals("https://store.local:84/api/tvapps/list/?a=1", config.buildAppsUrl("/list/", "?a=1"));
        // A path starting with "//" is resolved against the server URL with the slashes collapsed,
        // while an absolute URL is returned unchanged.
        assertEquals("https://store.local:8080/img/a.png", config.buildUrl("//img/a.png"));
        assertEquals("http://cdn.example/a.png", config.buildUrl("http://cdn.example/a.png"));

        // Each call replaces all meta-data. Here the server with a path falls back to
        // store.example, and the model "Acme" falls back to TestingDevice.
        LocalTvStore.setStoreSettings(RuntimeEnvironment.getApplication(), "store.local/path", "Acme");
        config = OperaTvStoreConfig.create(RuntimeEnvironment.getApplication());
        assertEquals("store.example", config.getServer());
        assertEquals("Model/Vendor-TestingDevice", config.getModel());
    }
}
