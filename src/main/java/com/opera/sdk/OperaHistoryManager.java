/*
 * Mirrors browsing history into the Android browser content provider for native code. Each visit
 * reported through addHistoryItem either raises the visit count of the rows with the same title
 * and URL or inserts a new row. clearHistory deletes every row, and getHistoryItems copies title,
 * URL and date of all rows into HistoryItem objects whose fields native code reads directly. The
 * native counterpart is created lazily by getNativeHistoryManager and forgotten when native code
 * calls dispose.
 */
package com.opera.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import org.chromium.base.AccessedByNative;
import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

@JNINamespace("opera::android")
final class OperaHistoryManager {

    private long nativeHistoryManager;
    private Context context;

    /**
     * URI for the Browser Provider.
     */
    public final static Uri historyUri = Uri.parse("content://com.android.browser/history");

    public OperaHistoryManager(Context context) {
        this.context = context;
    }

    @CalledByNative
    private void addHistoryItem(String title, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        // Milliseconds since the epoch, refreshed on every visit, so an updated row also gets the
        // latest date.
        values.put("date", new Date().getTime());

        Cursor c = context.getContentResolver().query(
                historyUri, new String [] { "date", "visits" },
                "title=? AND url=?",
                new String [] { title, url }, null);
        // No cursor means the provider is unavailable, and there is nowhere to keep the visit.
        if (c == null)
            return;

        // Only the first matching row's count is read; with visits at 3 the update writes 4, and
        // it applies to every row with this title and URL.
        if (c.getCount() > 0) {
            c.moveToFirst();
            final int visitsColumnIndex = c.getColumnIndex("visits");
            values.put("visits", c.getInt(visitsColumnIndex) + 1);
            context.getContentResolver().update(historyUri, values, "title=? AND url=?", new String [] { title, url });
        } else {
            values.put("visits", 1);
            context.getContentResolver().insert(historyUri, values);
        }

        c.close();
    }

    @CalledByNative
    private void clearHistory() {
        context.getContentResolver().delete(historyUri, null, null);
    }

    class HistoryItem {
        @AccessedByNative
        private String title;

        @AccessedByNative
        private String url;

        @AccessedByNative
        private long date;

        private HistoryItem() {}
    }

    @CalledByNative
    HistoryItem[] getHistoryItems() {
        // Stays null, not an empty array, when the provider has no rows.
        HistoryItem [] items = null;

        Cursor c = context.getContentResolver().query(
                historyUri, new String [] { "title", "url", "date" },
                null, null, null);

        int cnt = c.getCount();
        if (cnt > 0) {
            items = new HistoryItem[cnt];
            // No sort order is given, so rows arrive in the provider's default order.
            for (int i = 0; i < cnt; i++) {
                c.moveToPosition(i);
                items[i] = new HistoryItem();
                items[i].title = c.getString(c.getColumnIndex("title"));
                items[i].url = c.getString(c.getColumnIndex("url"));
                items[i].date = c.getLong(c.getColumnIndex("date"));
            }
        }
        c.close();

        return items;
    }

    @CalledByNative
    private void dispose() {
        // Only forgets the pointer; the next getNativeHistoryManager call creates a fresh native
        // manager.
        nativeHistoryManager = 0;
    }
    public long getNativeHistoryManager() {
        // Native creation waits until someone first asks for the pointer.
        if (nativeHistoryManager == 0) {
            nativeHistoryManager = nativeInitHistoryManager(this);
        }
        return nativeHistoryManager;
    }

    private native static long nativeInitHistoryManager(OperaHistoryManager manager);

}
