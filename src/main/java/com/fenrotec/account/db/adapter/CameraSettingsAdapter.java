/*
 * Reads and writes camera settings rows through the camera settings content URI, keyed by
 * username. insertOrUpdate calls get to learn whether that username already has a row, then
 * inserts or updates, converting models with CameraSettings.
 */
package com.fenrotec.account.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenrotec.account.db.DBConst;
import com.fenrotec.account.db.model.CameraSettings;

import java.util.ArrayList;

public class CameraSettingsAdapter extends BaseAdapter<CameraSettings> {

    public CameraSettingsAdapter(Context context) {
        super(context);
    }

    @Override
	public void deleteAll() {
		mContentResolver.delete(DBConst.CAMERA_SETTINGS_CONTENT_URI, "", null);
	}

	public void update(CameraSettings data) {
	}

    @Override
    public ArrayList<CameraSettings> getAll() {
        ArrayList<CameraSettings> cameraSettingsList = new ArrayList<CameraSettings>();
        Cursor cursor = mContentResolver.query(DBConst.CAMERA_SETTINGS_CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            ContentValues contentValues = convertCursorToContentValue(cursor);
            if (contentValues != null) {
                // Each row needs a fresh instance because create fills the receiver and returns
                // it.
                cameraSettingsList.add(new CameraSettings().create(contentValues));
            }
        }
        cursor.close();
        return cameraSettingsList;
    }

	@Override
	public CameraSettings get(String value) {
		CameraSettings result = null;
		Cursor cursor = mContentResolver.query(DBConst.CAMERA_SETTINGS_CONTENT_URI,
				null, DBConst.CAMERA_SETTINGS_USERNAME + " = ? ", new String[]{value}, null);
		if (cursor.moveToFirst()) {
			ContentValues contentValues = convertCursorToContentValue(cursor);
			if (contentValues != null) {
				result = new CameraSettings().create(contentValues);
			}
		}
		cursor.close();
		return result;
	}

    public void insertOrUpdate(CameraSettings cameraSettings) {
        // getUsername turns a null username into an empty string, so in that case the lookup
        // searches for rows whose username is empty.
        CameraSettings cameraSettingsInDataBase = get(cameraSettings.getUsername());
        if (cameraSettingsInDataBase == null) {
            mContentResolver.insert(DBConst.CAMERA_SETTINGS_CONTENT_URI, cameraSettings.convertToCV());
        } else {
            // The update selects by username, so every row with that username gets all of the new
            // values, the id column included.
            mContentResolver.update(DBConst.CAMERA_SETTINGS_CONTENT_URI, cameraSettings.convertToCV(), DBConst.CAMERA_SETTINGS_USERNAME + " = ? ", new String[]{String.valueOf(cameraSettingsInDataBase.getUsername())});
        }
    }
}
