/*
 * Sets up the user data provider the same way as the camera settings one, filling the inherited
 * fields in onCreate with this table's schema, URI, MIME types and URI matcher.
 */
package com.fenrotec.account.db.provider;

import android.content.UriMatcher;

import com.fenrotec.R;
import com.fenrotec.account.db.DBConst;

public class UserDataContentProvider extends BaseContentProvider {

	@Override
    public boolean onCreate() {
		// The id column is an integer autoincrement primary key, so SQLite gives each new row an
		// id larger than any it has used before.
		mCreateTableScript = "create table " + DBConst.USER_PATH +
                " ( " + 
                DBConst.USER_ID + " integer" + " primary key autoincrement" + ", " +
				DBConst.USER_TOKEN + " text" + ", " +
				DBConst.USER_SECRET + " text" + ", " +
				DBConst.USER_RAW_RESPONSE + " text" + ", " +
                DBConst.USER_USERNAME + " text" +
                " );";
		mPath = DBConst.USER_PATH;
		mId = DBConst.USER_ID;
		mContentUri = DBConst.USER_CONTENT_URI;
		
		mContentType = "vnd.android.cursor.dir/vnd." + DBConst.AUTHORITY_USER_DATA + "." + mPath;
		mContentItemType = "vnd.android.cursor.item/vnd." + DBConst.AUTHORITY_USER_DATA + "." + mPath;
		dbHelper = new DBHelper(getContext());

		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Code 1 is the whole table, and code 2 is a single row such as user_table/3.
		mUriMatcher.addURI(DBConst.AUTHORITY_USER_DATA, mPath, 1);
		mUriMatcher.addURI(DBConst.AUTHORITY_USER_DATA, mPath + "/#", 2);
		mErrorMessage = getContext().getResources().getString(R.string.content_providers_illegal_uri_error_message);
		return true;
	}
}
