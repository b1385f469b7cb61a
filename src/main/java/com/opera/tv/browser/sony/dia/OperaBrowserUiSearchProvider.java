/*
 * Supplies a single web-search suggestion row to system search for two authorities, which differ
 * only in the label text and banner image shown. query() maps the URI to those resources, then
 * adds a row only while a network connection is active. The row's intent data is a fixed search
 * URL with the typed text appended. The provider stores nothing, so every write operation throws.
 */
package com.opera.tv.browser.sony.dia;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

public final class OperaBrowserUiSearchProvider extends ContentProvider {
    /**
     * Prefix to which the URI-encoded query text is appended to form the suggestion's intent data.
     */
    public static final String DEFAULT_SEARCH_URL = "http://www.google.com/search?q=";

    private static final String TAG = "OperaBrowserUiSearchProvider";

    private static final int WEBSEARCH = 1;
    private static final int WEBSEARCH_INTERNETBROWSER = 2;

    /**
     * Both authorities use the standard suggestion query path; any other URI yields NO_MATCH, and
     * query() then throws.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("com.opera.tv.browser.sony.dia.websearch",
                SearchManager.SUGGEST_URI_PATH_QUERY,
                WEBSEARCH);
        URI_MATCHER.addURI("com.opera.tv.browser.sony.dia.websearch_internetbrowser",
                SearchManager.SUGGEST_URI_PATH_QUERY,
                WEBSEARCH_INTERNETBROWSER);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * True only when there is an active network and it reports being connected; a null active
     * network counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // selectionArgs must be non-null with the typed text at index 0, since it is read here
        // before any other check.
        Log.d(TAG, "query uri:" + uri + " arg:" + selectionArgs[0]);
        int searchLabel, banner;
        switch ( URI_MATCHER.match( uri ) ) {
            case WEBSEARCH:
                searchLabel = R.string.search_label;
                banner = R.drawable.banner_browserui;
                break;
            case WEBSEARCH_INTERNETBROWSER:
                searchLabel = R.string.search_label_sonybrowserui;
                banner = R.drawable.banner_sonybrowserui;
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        // The capacity is 1 because at most one row is ever added; when offline, the cursor is
        // returned with these columns but no rows.
        MatrixCursor cursor = new MatrixCursor(new String[] {
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA
            }, 1);

        if ( isNetworkAvailable() ) {
            Log.i(TAG, "Network is available: providing search suggestion");

            final MatrixCursor.RowBuilder newRow = cursor.newRow();
            newRow.add(SearchManager.SUGGEST_COLUMN_TEXT_1, selectionArgs[0]);
            newRow.add(SearchManager.SUGGEST_COLUMN_TEXT_2,
                    getContext().getText(searchLabel));
            // The banner is stored as the drawable resource id, not as image data.
            newRow.add(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, banner);
            // For the typed text "cat videos", Uri.encode yields "cat%20videos", which is appended
            // directly after the q= parameter.
            newRow.add(SearchManager.SUGGEST_COLUMN_INTENT_DATA, DEFAULT_SEARCH_URL + Uri.encode(selectionArgs[0]));
        } else {
            Log.i(TAG, "Network is unavailable: search suggestion disabled");
        }

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String selection, String[] selectionArg) {
        throw new UnsupportedOperationException();
    }
}
