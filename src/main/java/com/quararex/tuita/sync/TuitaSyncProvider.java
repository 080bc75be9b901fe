/*
 * A ContentProvider that stores and serves no data. Each of its six overrides writes a warning
 * under the tag "TUITA" naming the call, then returns null, false or zero. No state is kept
 * between calls.
 */
package com.quararex.tuita.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Placeholder provider: every operation only logs and returns an empty result.
 */
public class TuitaSyncProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Log.w("TUITA", "TuitaSyncProvider.Create");
        return (false);
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.w("TUITA", "TuitaSyncProvider.query");
        // Callers of query get a null cursor for any URI, so they must check for null before
        // reading.
        return (null);
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        Log.w("TUITA", "TuitaSyncProvider.insert");
        return (null);
    }

    @Override
    public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        Log.w("TUITA", "TuitaSyncProvider.update");
        // Reports zero rows affected, and nothing is changed.
        return (0);
    }

    @Override
    public int delete(Uri url, String selection, String[] selectionArgs) {
        Log.w("TUITA", "TuitaSyncProvider.delete");
        return (0);
    }

    @Override
    public String getType(Uri url) {
        Log.w("TUITA", "TuitaSyncProvider.getType");
        // No MIME type is reported for any URI.
        return (null);
    }
}
