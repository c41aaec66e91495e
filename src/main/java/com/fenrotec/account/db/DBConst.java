/*
 * Holds the column names and content URIs for two tables, user data and camera settings, each
 * served under its own provider authority. The adapters, the models and the providers'
 * create-table scripts all use these names, so renaming a column here changes the schema and every
 * read and write together.
 */
package com.fenrotec.account.db;

import android.net.Uri;

public class DBConst {
	public static final String AUTHORITY_USER_DATA = "com.samsung.mediastreaming.providers.db.userdata";
	public static final String USER_ID = "id";
	public static final String USER_TOKEN = "token";
	public static final String USER_SECRET = "secret";
	public static final String USER_RAW_RESPONSE = "raw_response";
	public static final String USER_USERNAME = "username";
	public static final String USER_PATH = "user_table";
	public static final Uri USER_CONTENT_URI = Uri.parse("content://" + AUTHORITY_USER_DATA + "/" + USER_PATH);

	public static final String AUTHORITY_CAMERA_SETTINGS = "com.samsung.mediastreaming.providers.db.camerasettings";
	public static final String CAMERA_SETTINGS_ID = "id";
	public static final String CAMERA_SETTINGS_FPS = "fps";
	public static final String CAMERA_SETTINGS_URL = "url";
	public static final String CAMERA_SETTINGS_NAME = "name";
	public static final String CAMERA_SETTINGS_RESOLUTION = "resolution";
	public static final String CAMERA_SETTINGS_ORIENTATION = "orientation";
	public static final String CAMERA_SETTINGS_TYPE = "type";
	public static final String CAMERA_SETTINGS_USERNAME = "username";
	public static final String CAMERA_SETTINGS_PATH = "camera_settings_table";
	public static final Uri CAMERA_SETTINGS_CONTENT_URI = Uri.parse("content://" + AUTHORITY_CAMERA_SETTINGS + "/" + CAMERA_SETTINGS_PATH);
}
