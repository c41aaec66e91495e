/*
 * Base for typed adapters that read and write one model type through the app's ContentResolver.
 * Subclasses query a content URI and turn each cursor row into a model by way of
 * convertCursorToContentValue.
 */
package com.fenrotec.account.db.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;

public abstract class BaseAdapter<T> {

    public BaseAdapter(Context context) {
        mContentResolver =  context.getContentResolver();
        LOG_TAG = this.getClass().getName();
    }

    protected ContentResolver mContentResolver;
    protected String LOG_TAG;

    public abstract T get(String item);

    public abstract void deleteAll();

    public abstract ArrayList<T> getAll();

    /**
     * Copies only the cursor's current row, so the caller must move the cursor onto a row first.
     * It returns null for a null or empty cursor.
     */
    protected ContentValues convertCursorToContentValue(Cursor cursor) {
        ContentValues contentValues = null;
        if (cursor != null && cursor.getCount() != 0) {
            contentValues = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
        }
        return contentValues;
    }
}
