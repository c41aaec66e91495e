/*
 * Stores user records, each a username plus the parts of an access token, through the user data
 * content URI. get finds a record by username, and insertOrUpdate uses that result to choose
 * between inserting a new row and rewriting the stored one.
 */
package com.fenrotec.account.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenrotec.account.db.DBConst;
import com.fenrotec.account.db.model.UserData;

import java.util.ArrayList;

public class UserDataAdapter extends BaseAdapter<UserData> {

    public UserDataAdapter(Context context) {
        super(context);
    }

    @Override
	public void deleteAll() {
		mContentResolver.delete(DBConst.USER_CONTENT_URI, "", null);
	}

    @Override
    public ArrayList<UserData> getAll() {
        ArrayList<UserData> userDataList = new ArrayList<UserData>();
        Cursor cursor = mContentResolver.query(DBConst.USER_CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            ContentValues contentValues = convertCursorToContentValue(cursor);
            if (contentValues != null) {
                // Each row gets its own UserData because create fills the receiver and returns it.
                userDataList.add(new UserData().create(contentValues));
            }
        }
        cursor.close();
        return userDataList;
    }

	@Override
	public UserData get(String value) {
        UserData result = null;
		Cursor cursor = mContentResolver.query(DBConst.USER_CONTENT_URI,
				null, DBConst.USER_USERNAME + " = ? ", new String[]{value}, null);
		if (cursor.moveToFirst()) {
			ContentValues contentValues = convertCursorToContentValue(cursor);
            if (contentValues != null) {
                // The cursor is closed here because this early return skips the close call below.
                cursor.close();
                return new UserData().create(contentValues);
            }
		}
        cursor.close();
        return result;
	}

    public void insertOrUpdate(UserData userData) {
        UserData userDataInDataBase = get(userData.getUsername());
        if (userDataInDataBase == null) {
            mContentResolver.insert(DBConst.USER_CONTENT_URI, userData.convertToCV());
        } else {
            // The update targets the stored row's integer id. For example, a match with id 3 gives
            // the selection "id = ?" with argument "3", so only that row changes. convertToCV
            // omits id, so the row keeps it.
            mContentResolver.update(DBConst.USER_CONTENT_URI, userData.convertToCV(), DBConst.USER_ID + " = ? ", new String[]{String.valueOf(userDataInDataBase.getId())});
        }
    }
}
