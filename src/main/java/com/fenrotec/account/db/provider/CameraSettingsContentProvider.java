/*
 * Sets up a provider for the camera settings table by filling, in onCreate, the fields it inherits
 * from BaseContentProvider: the create-table script, the path, the id column, the content URI, the
 * MIME types, the database helper and the URI matcher.
 */
package com.fenrotec.account.db.provider;

import android.content.UriMatcher;

import com.fenrotec.R;
import com.fenrotec.account.db.DBConst;

public class CameraSettingsContentProvider extends BaseContentProvider {

	@Override
    public boolean onCreate() {
		// The id column is a text primary key, so the database generates no ids. Each row's id
		// comes from the model.
		mCreateTableScript = "create table " + DBConst.CAMERA_SETTINGS_PATH + 
                " ( " + 
                DBConst.CAMERA_SETTINGS_ID + " text" + " primary key" + ", " +
                DBConst.CAMERA_SETTINGS_FPS + " text" + ", " +
                DBConst.CAMERA_SETTINGS_URL + " text" + ", " +
                DBConst.CAMERA_SETTINGS_NAME + " text" + ", " +
                DBConst.CAMERA_SETTINGS_RESOLUTION + " text" + ", " +
				DBConst.CAMERA_SETTINGS_ORIENTATION + " text" + ", " +
                DBConst.CAMERA_SETTINGS_TYPE + " text" + ", " +
				DBConst.CAMERA_SETTINGS_USERNAME + " text" +
                " );";
		mPath = DBConst.CAMERA_SETTINGS_PATH;
		mId = DBConst.CAMERA_SETTINGS_ID;
		mContentUri = DBConst.CAMERA_SETTINGS_CONTENT_URI;

		// The dir type describes a set of rows and the item type a single row. Both end in the
		// authority and the table path.
		mContentType = "vnd.android.cursor.dir/vnd." + DBConst.AUTHORITY_CAMERA_SETTINGS + "." + mPath;
		mContentItemType = "vnd.android.cursor.item/vnd." + DBConst.AUTHORITY_CAMERA_SETTINGS + "." + mPath;
		dbHelper = new DBHelper(getContext());

		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Code 1 matches the whole table. Code 2 matches the path plus a numeric segment, e.g.
		// camera_settings_table/5.
		mUriMatcher.addURI(DBConst.AUTHORITY_CAMERA_SETTINGS, mPath, 1);
		mUriMatcher.addURI(DBConst.AUTHORITY_CAMERA_SETTINGS, mPath + "/#", 2);
		mErrorMessage = getContext().getResources().getString(R.string.content_providers_illegal_uri_error_message);
		return true;
	}
}
