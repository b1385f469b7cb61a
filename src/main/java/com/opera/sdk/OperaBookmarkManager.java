package com.opera.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;

/**
 * Native-JAVA bookmarks adapter.
 */
@JNINamespace("opera::android")
/* package */ final class OperaBookmarkManager {
    /**
     * 0 means no native peer exists yet. getNativeBookmarkManager creates one on demand.
     */
    private long nativeBookmarkManager;
    private Context context;

    public OperaBookmarkManager(Context context) {
        this.context = context;
    }

    /**
     * Adds new website with the specified title and url to the bookmarks.
     * If an entry already exists or the bookmark count limit was reached,
     * this method will do nothing.
     *
     * @param title Website title.
     * @param url Website url.
     * @param limit Bookmark count limit. Negative value will disable the limit.
     * @return Returns true if website was added to bookmarks.
     */
    @CalledByNative
    /* package */ boolean addWebsite(String title, String url, int limit) {
        boolean succeeded;

        // The limit is checked before the duplicate check. Either one failing means nothing is
        // inserted.
        if (isWithinLimit(limit) && !bookmarkExists(url)) {
            insertBookmark(title, url);
            succeeded = true;
        } else {
            succeeded = false;
        }

        return succeeded;
    }



    /**
     * Returns true if bookmark entry with the input url exists.
     * @param bookmarkUrl URL address to test for existence.
     * @return Returns true if bookmark already exists for this URL.
     */

    @CalledByNative
    private boolean bookmarkExists(String bookmarkUrl) {
        boolean exist = false;
        // Exact URL match through a bound argument. A null cursor counts as "not found".
        Cursor cursor = queryBookmarkByUrl(bookmarkUrl);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exist = true;
            }
            cursor.close();
        }
        return exist;
    }

    private Cursor queryBookmarkByUrl(String url) {
        Uri bookmarksUri = Uri.parse("content://com.android.browser/bookmarks");
        String[] projection = { Browser.BookmarkColumns.URL };
        String selection = Browser.BookmarkColumns.URL + "=?";
        String[] selectionArgs = { url };
        Cursor cursor = context.getContentResolver().query(bookmarksUri, projection, selection, selectionArgs, null);
        return cursor;
    }

    private void insertBookmark(String title, String url) {
        ContentValues values = buildBookmarkValues(title, url);
        context.getContentResolver().insert(Browser.BOOKMARKS_URI, values);
    }

    private ContentValues buildBookmarkValues(String title, String url) {
        ContentValues values = new ContentValues();
        values.put(Browser.BookmarkColumns.TITLE, title);
        values.put(Browser.BookmarkColumns.URL, url);
        values.put(Browser.BookmarkColumns.BOOKMARK, 1);
        return values;
    }

    private boolean isWithinLimit(int limit) {
        // A negative limit disables the check. With limit 5 and 5 bookmarks stored, this is false;
        // with limit 0 nothing can ever be added.
        return !(limit >= 0 && getBookmarkCount() >= limit);
    }

    private int getBookmarkCount() {
        // Unlike bookmarkExists, this does not guard against a null cursor.
        Cursor cursor = Browser.getAllBookmarks(context.getContentResolver());
        int bookmarkCount = cursor.getCount();
        cursor.close();
        return bookmarkCount;
    }

    /**
     * Removes entry with the specified title and url from bookmarks.
     *
     * @param title Website title.
     * @param url Website url.
     */
    @CalledByNative
    /* package */ void removeWebsite(String title, String url) {
        // Deletes only bookmark rows matching both url and title. Matching on url alone leaves the
        // row in place.
        context.getContentResolver().delete(Browser.BOOKMARKS_URI, "bookmark=1 AND url=? AND title=?", new String[] { url, title });
    }

    /**
     * Fetches all bookmarks that are not folders.
     * @return 2D String array of bookmark title and url, or null if there are none.
     */
    @CalledByNative
    /* package */ String[][] getWebsites() {
        // A null cursor makes queryWebsites throw NullPointerException, so this method never
        // returns on that path.
        Cursor cursor = queryWebsites();
        String[][] result = readWebsites(cursor);
        cursor.close();
        return result;
    }

    private Cursor queryWebsites() {

        Uri bookmarksUri = Uri.parse("content://com.android.browser/bookmarks");
        String[] projection = {
                Browser.BookmarkColumns.TITLE,
                Browser.BookmarkColumns.URL
        };
        String selection = "folder=0"; // excludes folders
        Cursor cursor = context.getContentResolver().query(bookmarksUri, projection, selection, null, null);
        requireCursor(cursor);
        return cursor;
    }

    private void requireCursor(Cursor cursor) {
        if (cursor == null) {
            throw new NullPointerException();
        }
    }

    private String[][] readWebsites(Cursor cursor) {
        String[][] websites;
        int count = cursor.getCount();
        // No bookmarks gives null, not an empty array. Native callers must handle null.
        if (count <= 0) {
            websites = null;
        } else {
            websites = new String[count][2];
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                String title = cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.TITLE));
                String url = cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.URL));
                websites[i][0] = title;
                websites[i][1] = url;
            }
        }
        return websites;
    }

    @CalledByNative
    private void dispose() {
        // Clearing the handle means a later getNativeBookmarkManager call creates a new native
        // peer.
        nativeBookmarkManager = 0;
    }

    public long getNativeBookmarkManager() {
        if (nativeBookmarkManager == 0) {
            nativeBookmarkManager = nativeInitBookmarkManager(this);
        }

        return nativeBookmarkManager;
    }

    private static native long nativeInitBookmarkManager(OperaBookmarkManager bookmarkManager);
}
