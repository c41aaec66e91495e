/*
 * Serves one SQLite table through the ContentProvider calls, creating it from mCreateTableScript
 * the first time a call opens the database and finds no table named mPath. Every read and write
 * goes through getDatabase, and selection turns the URI into a WHERE clause through mUriMatcher.
 * Writes notify the content resolver so that cursors registered by query on a matching URI reload.
 */
package com.fenrotec.account.db.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A provider over one table of the local database. Subclasses set the table's create script,
 * path, id column, content URI and types, the helper and a matcher in onCreate: code 1 is the
 * whole table, code 2 one row by id. Any other URI is refused with mErrorMessage.
 */
public abstract class BaseContentProvider extends ContentProvider {

    /**
     * Run once per database, when sqlite_master has no table named mPath.
     */
    protected String mCreateTableScript;
    /**
     * Used both as the table name in every query, insert, delete and update, and as the name
     * looked up in sqlite_master.
     */
    protected String mPath;
    /**
     * Column compared with the numeric id at the end of an item URI.
     */
    protected String mId;
    /**
     * Base URI that insert appends the new row id to.
     */
    protected Uri mContentUri;
    protected String mContentType;
    protected String mContentItemType;
    /**
     * Prefix of the IllegalArgumentException message for a URI the matcher does not map to code 1
     * or 2.
     */
    protected String mErrorMessage;
    protected DBHelper dbHelper;
    protected UriMatcher mUriMatcher;

    private SQLiteDatabase getDatabase() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The lookup runs on every call, so a table dropped at runtime is created again on the
        // next access.
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[]{mPath}) == 0) {
            db.execSQL(mCreateTableScript);
        }
        return db;
    }

    /**
     * Adds the row's id from an item URI to the caller's selection.
     */
    private String selection(Uri uri, String selection) {
        switch (mUriMatcher.match(uri)) {
            case 1:
                return selection;
            case 2:
                // Example: for an item URI ending in 42 and a selection "a = ?", the result is mId
                // + " = 42 AND (a = ?)". The brackets keep an OR in the caller's selection from
                // escaping the id filter.
                String byId = mId + " = " + ContentUris.parseId(uri);
                return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException(mErrorMessage + " " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = getDatabase().query(mPath, projection, selection(uri, selection), selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI, so a later notifyChange on it (from insert, delete or
        // update) tells its observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case 1:
                return mContentType;
            case 2:
                return mContentItemType;
            default:
                throw new IllegalArgumentException(mErrorMessage + " " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows can only be added through the table URI; an item URI is refused because the id
        // comes from SQLite.
        if (mUriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException(mErrorMessage + " " + uri);
        }
        // insertOrThrow throws SQLException instead of returning -1, so a failed insert never
        // yields a row URI.
        long rowId = getDatabase().insertOrThrow(mPath, null, values);
        Uri rowUri = ContentUris.withAppendedId(mContentUri, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Observers are notified even when no row matched and count is 0.
        int count = getDatabase().delete(mPath, selection(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = getDatabase().update(mPath, values, selection(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
