/*
 * Maps each content URI's last path segment to a file name inside a private directory under the
 * app's files dir. openFile opens that file in the requested mode, delete removes it, and query
 * lists the directory. Insert and update are refused. The only way to add a file through the
 * provider is openFile with a write mode such as "w", which parseMode turns into create and
 * truncate.
 */
package com.opera.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Keeps the background images of the TV Store recommendations, one file per id, so the launcher
 * can read them through BACKGROUND_URI/id. A query lists the stored ids in the column "id".
 */
public class OperaTvStoreRecommendationBackgroundProvider extends ContentProvider {
    public static final Uri BACKGROUND_URI =
            Uri.parse("content://com.opera.sdk.tvstore.recommendation/background");

    /**
     * Set in onCreate; every method below resolves ids against it.
     */
    private File directory;

    @Override
    public boolean onCreate() {
        directory = new File(getContext().getFilesDir(), "recommendation_backgrounds");
        // Returns false only if the directory neither exists nor could be created, which reports
        // the provider as failed.
        return directory.isDirectory() || directory.mkdirs();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The uri, projection, selection and sort order are ignored. Every stored id comes back,
        // in the order File.list gives.
        MatrixCursor cursor = new MatrixCursor(new String[] {"id"});
        for (String id : directory.list()) {
            cursor.addRow(new Object[] {id});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // For BACKGROUND_URI/42 the file is recommendation_backgrounds/42. A missing file opened
        // in read mode throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(directory, uri.getLastPathSegment()),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns a row count: 1 when the file was removed, 0 when it was absent or could not be
        // deleted.
        return new File(directory, uri.getLastPathSegment()).delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
