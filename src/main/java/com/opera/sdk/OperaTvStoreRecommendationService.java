/*
 * Keeps Android TV recommendation notifications current by running as an IntentService that
 * reschedules itself. Each start pushes a wake-up alarm 15 minutes ahead, and the queued work does
 * a real update only if the last successful one is at least 12 hours old. An update downloads a
 * JSON list from the store server and builds a Recommendation per entry, which also downloads its
 * icon. It then stores each distinct background image in the background content provider under a
 * key derived from its URL and deletes provider entries not used by this run. Finally it posts one
 * notification per recommendation and cancels any left over from a larger previous run.
 */
package com.opera.sdk;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class OperaTvStoreRecommendationService extends IntentService {
    private static final String LOG_TAG = "OperaTvStoreRecommendationService";

    /**
     * The same explicit intent backs both startService and the alarm's PendingIntent. With request
     * code 0 and FLAG_UPDATE_CURRENT it maps to one PendingIntent, so each AlarmManager.set
     * replaces the pending alarm instead of adding another.
     */
    private static Intent createServiceIntent(Context context) {
        return new Intent(context, OperaTvStoreRecommendationService.class);
    }

    /**
     * Must be called on the main thread. startService runs onStartCommand, which re-arms the alarm
     * and queues onHandleIntent on the worker thread.
     */
    public static void ensureRecommendationsActive(Context context) {
        OperaAndroidUtil.assertOnMainThread();
        context.startService(createServiceIntent(context));
    }

    /**
     * Zero means no successful update in this process yet, or the last one failed. Either way the
     * next handled intent updates at once.
     */
    private static long lastUpdateTime;

    /**
     * How many recommendations the last successful update posted, so an update with fewer can
     * cancel the rest. Like lastUpdateTime, it lasts only as long as the process.
     */
    private static int lastRecommendationCount;

    public OperaTvStoreRecommendationService() {
        super(LOG_TAG);
    }

    /**
     * Runs on every start, including those fired by the alarm itself, so the service wakes about
     * every 15 minutes (15 * 60 * 1000 = 900000 ms). The 12-hour check in onHandleIntent limits
     * how often those wake-ups do real work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent pendingIntent = PendingIntent.getService(
                this, 0, createServiceIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15 * 60 * 1000, pendingIntent);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only API levels above KITKAT get updates. The alarm was already re-armed in
        // onStartCommand, so the service keeps waking up here anyway.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Log.e(LOG_TAG, "TV Store recommendations not supported." +
                    " Minimum required platform version is Android 4.4 KitKat");
            return;
        }

        long now = System.currentTimeMillis();
        // 12 * 60 * 60 * 1000 = 43200000 ms. If the last success was at time T, a start at T+11h
        // returns here and a start at T+13h updates.
        if (lastUpdateTime != 0 && now < lastUpdateTime + 12 * 60 * 60 * 1000) {
            Log.i(LOG_TAG, "Recommendations are up-to-date, bailing out");
            return;
        }

        Log.i(LOG_TAG, "Updating recommendations");

        // Loaded lazily on the worker thread and kept for the life of this service instance. A
        // zero icon id is retried on the next handled intent.
        if (config == null) config = OperaTvStoreConfig.create(this);
        if (iconResId == 0) iconResId = loadIconResource();

        try {
            // Any exception from here on aborts the whole update. Backgrounds are stored before
            // the notifications are posted so the URIs they carry already point at stored data.
            Vector<Recommendation> recommendations = fetchRecommendations();
            fetchBackgrounds(recommendations);
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            for (Recommendation recommendation : recommendations) {
                Notification notification = recommendation.buildNotification(this);
                // The notification id is the recommendation's index. Indices run 0, 1, 2… over the
                // entries that parsed, so the next run's notifications replace these in place.
                notificationManager.notify(recommendation.getIndex(), notification);
            }
            // The previous run's notifications past this run's last index are stale.
            for (int index = recommendations.size(); index < lastRecommendationCount; ++index)
                notificationManager.cancel(index);
            // For example, if the last run posted 5 and this one posts 3, ids 3 and 4 were
            // cancelled just above.
            lastRecommendationCount = recommendations.size();

            lastUpdateTime = System.currentTimeMillis();
            long updateDuration = (lastUpdateTime - now);
            Log.i(LOG_TAG,
                  "Recommendations updated successfully, operation took " +
                  String.format(Locale.US, "%.1f s", updateDuration / 1000f));
        } catch (Exception e) {
            // Notifications from earlier runs and lastRecommendationCount stay as they were.
            // Resetting lastUpdateTime makes the next start, for example the next alarm, retry
            // without waiting 12 hours.
            Log.e(LOG_TAG, "Unable to update recommendations", e);
            lastUpdateTime = 0;
        }
    }

    /**
     * Sends the system http.agent with the configured model appended as the user agent. Any status
     * other than 200 throws, which fails the whole update, and the client is closed in every case.
     */
    private Vector<Recommendation> fetchRecommendations() throws IOException, JSONException {
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(
                System.getProperty("http.agent") + " " + config.getModel(), this);
        try {
            HttpUriRequest httpRequest = new HttpGet(config.buildAppsUrl("recommendations", null));
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK)
                throw new HttpResponseException(statusCode, "Unexpected server response");

            return parseRecommendations(EntityUtils.toString(httpResponse.getEntity()));
        } finally {
            httpClient.close();
        }
    }

    /**
     * A body that is not a JSON array throws and fails the update. A bad entry, such as a missing
     * field or a failed icon download, is logged and skipped. Because the index is result.size(),
     * indices stay consecutive: if entry 1 of entries 0–2 fails, entries 0 and 2 get indices 0 and
     * 1.
     */
    private Vector<Recommendation> parseRecommendations(String recommendations) throws JSONException {
        JSONArray array = new JSONArray(recommendations);

        Vector<Recommendation> result = new Vector<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            try {
                result.add(new Recommendation(result.size(), array.getJSONObject(i)));
            } catch (JSONException|IOException e) {
                Log.e(LOG_TAG, "Failed to load recommendation " + i + ": " + e);
            }
        }

        return result;
    }

    /**
     * Resource id of the icon declared for this service component, used as every notification's
     * small icon. Zero means not loaded or not found.
     */
    private int iconResId;

    private int loadIconResource() {
        try {
            ServiceInfo serviceInfo = getPackageManager().getServiceInfo(
                    new ComponentName(this, OperaTvStoreRecommendationService.class), 0);
            return serviceInfo.getIconResource();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "No icon found for TV Store recommendation service;" +
                    " recommendations will not work!", e);
            return 0;
        }
    }

    /**
     * The set drops duplicate URLs, so a background shared by several recommendations is
     * downloaded once. Every URL, fetched or not, ends up in the list that protects its provider
     * entry from deletion.
     */
    private void fetchBackgrounds(Vector<Recommendation> backgrounds) {
        HashSet<String> backgroundUrls = new HashSet<>();
        for (Recommendation b : backgrounds)
            backgroundUrls.add(b.getBackgroundUrl());
        ArrayList<Uri> fetchedBackgrounds = new ArrayList<>();
        for (String backgroundUrl : backgroundUrls) {
            try {
                Log.i(LOG_TAG, "Fetching background resource: " + backgroundUrl);
                fetchedBackgrounds.add(downloadBackground(backgroundUrl));
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to fetch background resource: " + backgroundUrl, e);
                // A copy stored earlier stays, as the new notification still points at it.
                fetchedBackgrounds.add(buildBackgroundUri(backgroundUrl));
            }
        }
        deleteStaleBackgrounds(fetchedBackgrounds);
    }

    /**
     * Copies the remote resource into the provider entry for its URL in 4096-byte chunks until
     * read returns 0 or -1. Both streams are closed even when reading or writing throws.
     */
    private Uri downloadBackground(String backgroundUrl) throws IOException {
        InputStream container = null;
        OutputStream dataSink = null;
        try {
            container = new URL(backgroundUrl).openConnection().getInputStream();
            Uri uri = buildBackgroundUri(backgroundUrl);
            int byteCount;
            byte[] buffer = new byte[0x1000];
            dataSink = getContentResolver().openOutputStream(uri);
            while ((byteCount = container.read(buffer)) > 0)
                dataSink.write(buffer, 0, byteCount);
            dataSink.flush();
            return uri;
        } finally {
            if (container != null)
                container.close();
            if (dataSink != null)
                dataSink.close();
        }
    }

    /**
     * Rebuilds each stored entry's URI from its id column and compares it with the URIs kept by
     * this run. Deletions wait until the cursor is closed so the rows are not removed while being
     * iterated.
     */
    private void deleteStaleBackgrounds(ArrayList<Uri> validResources) {
        ArrayList<Uri> deletedResources = new ArrayList<>();
        Cursor cursor = getContentResolver().query(
                OperaTvStoreRecommendationBackgroundProvider.BACKGROUND_URI, null, null, null,
                null);
        // On an empty cursor isAfterLast is already true, so the loop does not run.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            Uri resourceUri = OperaTvStoreRecommendationBackgroundProvider.BACKGROUND_URI
                    .buildUpon().appendPath(id).build();
            if (!validResources.contains(resourceUri))
                deletedResources.add(resourceUri);
            cursor.moveToNext();
        }
        cursor.close();
        for (Uri resourceUri : deletedResources)
            getContentResolver().delete(resourceUri, null, null);
    }

    /**
     * Derives the provider key from the URL's UTF-8 bytes in URL-safe Base64, so the same URL
     * always yields the same URI. downloadBackground, the fetch-failure fallback,
     * deleteStaleBackgrounds and buildNotification all rely on this to agree.
     */
    private Uri buildBackgroundUri(String backgroundUrl) {
        String id = Base64.encodeToString(backgroundUrl.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE);
        return OperaTvStoreRecommendationBackgroundProvider.BACKGROUND_URI.buildUpon()
                .appendPath(id).build();
    }

    /**
     * Inner class, so it reads the outer service's config and iconResId. Its constructor performs
     * a network download on the calling thread.
     */
    private class Recommendation {
        private int index;
        private String description;
        private String application;
        private String appId;
        private String imageUrl;
        private String title;
        private String backgroundUrl;
        private Bitmap largeIcon;
        /**
         * Fixed opaque ARGB accent colour applied to every notification.
         */
        private int accentColor = 0xFFCC0F16;

        /**
         * description, application, appid, image and name are required, and getString throws
         * JSONException when one is missing. Only background_url is optional. The icon is then
         * fetched from the image URL resolved by config and decoded into a Bitmap.
         */
        public Recommendation(int index, JSONObject json) throws IOException, JSONException {
            this.index = index;
            description = json.getString("description");
            application = json.getString("application");
            appId = json.getString("appid");
            imageUrl = json.getString("image");
            title = json.getString("name");
            // A missing or empty background_url becomes null.
            backgroundUrl = optStringOrNull(json, "background_url");

            InputStream imageStream = null;
            try {
                imageStream = new URL(config.buildUrl(imageUrl)).openConnection().getInputStream();
                largeIcon = BitmapFactory.decodeStream(imageStream);
            } finally {
                if (imageStream != null) imageStream.close();
            }
        }

        public int getIndex() {
            return index;
        }

        public String getBackgroundUrl() {
            return config.buildUrl(backgroundUrl);
        }

        private Uri buildLaunchUri() {
            return Uri.parse(config.buildAppsUrl("runapp/" + appId, "?closeWindow=1")
                                 .replaceFirst("https:", "otvs:"));
        }

        /**
         * Each recommendation gets request code 0, but the launch intents differ in their data
         * URI, so they resolve to separate PendingIntents. The android.backgroundImageUri extra
         * points the launcher at the background stored for this recommendation.
         */
        public Notification buildNotification(Context context) {
            Intent launchApp = new Intent(Intent.ACTION_VIEW, buildLaunchUri());
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(launchApp);
            PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // Same URL-to-URI mapping that fetchBackgrounds used to store the image.
            Uri bitmapFileUri =
                    OperaTvStoreRecommendationService.this.buildBackgroundUri(getBackgroundUrl());
            Bundle extras = new Bundle();
            extras.putString("android.backgroundImageUri", bitmapFileUri.toString());

            Notification.Builder builder = new Notification.Builder(context)
                    .setContentInfo(title)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setColor(accentColor)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setLocalOnly(true)
                    .setOngoing(true)
                    .setCategory(Notification.CATEGORY_RECOMMENDATION)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(iconResId)
                    .setContentIntent(resultPendingIntent)
                    .setExtras(extras);

            return new Notification.BigPictureStyle(builder).build();
        }

        private String optStringOrNull(JSONObject json, String name) {
            try {
                String s = json.getString(name);
                return !s.isEmpty() ? s : null;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Matches any action whose string ends with the boot-completed action.
     */
    public static class BootupReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith(Intent.ACTION_BOOT_COMPLETED)) {
                Log.i(LOG_TAG, "Boot process completed, scheduling recommendations update");
                ensureRecommendationsActive(context);
            }
        }
    }

    /**
     * Reacts to any broadcast received while a network is connected. Repeated starts are cheap
     * because onHandleIntent skips the update within 12 hours of the last success.
     */
    public static class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                Log.i(LOG_TAG, "Network connectivity available, scheduling recommendations update");
                ensureRecommendationsActive(context);
            }
        }
    }

    /**
     * Created on the first handled intent and reused by the Recommendation objects.
     */
    private OperaTvStoreConfig config;
}
