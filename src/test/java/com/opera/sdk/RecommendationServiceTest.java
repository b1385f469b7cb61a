/*
 * Runs OperaTvStoreRecommendationService against a LocalTvStore. The first test checks that a
 * failed fetch posts nothing, that a good fetch posts one notification per recommendation, with
 * the first titled "Weather", and that each background URI opens to the image served by the store.
 * It also checks that a later update, with one image missing, withdraws that recommendation. The
 * second test checks that a boot broadcast starts the service and that a connectivity broadcast
 * with no active network does not.
 */
package com.opera.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemClock;

// The local store is the JDK's HTTPS server, whose handshake fails with Conscrypt's providers.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RecommendationServiceTest {
    /**
     * The Robolectric application serves as the context for the store settings, system services
     * and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serviceFetchesRecommendationsAndPostsThemWithBackgrounds() throws Exception {
        // Registered so the background URIs that the notifications carry can be opened through the
        // content resolver.
        Robolectric.setupContentProvider(OperaTvStoreRecommendationBackgroundProvider.class,
                "com.opera.sdk.tvstore.recommendation");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try (LocalTvStore store = new LocalTvStore(app)) {
            store.setFailing(true);
            // The recommendations request gets a 500, and no notification is posted.
            LocalTvStore.runRecommendationService();
            assertEquals(0, shadowOf(notifications).size());

            store.setFailing(false);
            LocalTvStore.runRecommendationService();
            // Two notifications, one per entry in the store's JSON.
            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            assertEquals(2, posted.size());
            byte[] image = LocalTvStore.class.getResourceAsStream("/tvstore.png").readAllBytes();
            for (Notification notification : posted) {
                // Every background URI must open to the same bytes as the image resource, because
                // the store serves that image for every non-API path.
                Uri background = Uri.parse(notification.extras.getString("android.backgroundImageUri"));
                try (InputStream in = app.getContentResolver().openInputStream(background)) {
                    assertArrayEquals(image, in.readAllBytes());
                }
            }
            assertEquals("Weather", shadowOf(posted.get(0)).getContentTitle());

            // The next update, twelve hours on, has no News and withdraws it.
            store.setMissing("/img/news.png");
            // The clock is moved forward before the next run. Each run waits on the service's own
            // log line rather than on the clock.
            ShadowSystemClock.advanceBy(Duration.ofHours(12));
            LocalTvStore.runRecommendationService();
            // The News image now gets a 404, and only the Weather notification is left.
            assertEquals(1, shadowOf(notifications).size());
        }
    }

    @Test
    public void bootAndConnectivityStartTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receivers.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(OperaTvStoreRecommendationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With no active network, the connectivity broadcast below must not start the service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedService removes each start it returns, so null means this broadcast
        // started nothing new.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
