/*
 * Holds one camera's stream settings as strings, together with the username they belong to.
 * Setters return the same instance so calls can chain, getters turn null into an empty string, and
 * the two conversion methods map each field to its matching DBConst column. Default values can
 * also be loaded from string resources through create(Resources).
 */
package com.fenrotec.account.db.model;

import android.content.ContentValues;
import android.content.res.Resources;

import com.fenrotec.R;
import com.fenrotec.account.db.DBConst;

public class CameraSettings implements BaseModel<CameraSettings> {

	/**
	 * Kept as text to match the id column, which is the table's text primary key.
	 */
	private String id;
	private String fps;
	private String url;
	private String name;
	private String resolution;
	private String orientation;
	private String type;
	private String username;

	public String getId() {
		// The getters return an empty string for unset fields, so callers never see null.
		// convertToCV still writes the raw null.
		return id == null ? "" : id;
	}

	public CameraSettings setId(String id) {
		// Each setter returns this, so calls chain, e.g. new
		// CameraSettings().setId(a).setUsername(b).
		this.id = id;
		return this;
	}

	public String getUsername() {
		return username == null ? "" : username;
	}

	public CameraSettings setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getName() {
		return name == null ? "" : name;
	}

	public CameraSettings setName(String name) {
		this.name = name;
		return this;
	}

	public String getResolution() {
		return resolution == null ? "" : resolution;
	}

	public CameraSettings setResolution(String resolution) {
		this.resolution = resolution;
		return this;
	}

	public String getFps() {
		return fps == null ? "" : fps;
	}

	public CameraSettings setFps(String fps) {
		this.fps = fps;
		return this;
	}

	public String getType() {
		return type == null ? "" : type;
	}

	public CameraSettings setType(String type) {
		this.type = type;
		return this;
	}

	public String getUrl() {
		return url == null ? "" : url;
	}

	public CameraSettings setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getOrientation() {
		return orientation == null ? "" : orientation;
	}

	public CameraSettings setOrientation(String orientation) {
		this.orientation = orientation;
		return this;
	}

	@Override
    public ContentValues convertToCV(){
		ContentValues contentValues = new ContentValues();
		// All eight fields are written, nulls included, so an update built from these values also
		// sets unset columns to null.
		contentValues.put(DBConst.CAMERA_SETTINGS_USERNAME, username);
		contentValues.put(DBConst.CAMERA_SETTINGS_FPS, fps);
		contentValues.put(DBConst.CAMERA_SETTINGS_ID, id);
		contentValues.put(DBConst.CAMERA_SETTINGS_NAME, name);
		contentValues.put(DBConst.CAMERA_SETTINGS_RESOLUTION, resolution);
		contentValues.put(DBConst.CAMERA_SETTINGS_TYPE, type);
		contentValues.put(DBConst.CAMERA_SETTINGS_URL, url);
		contentValues.put(DBConst.CAMERA_SETTINGS_ORIENTATION, orientation);
		return contentValues;
	}

	@Override
    public CameraSettings create(ContentValues data){
		// Every field is overwritten, and a key missing from data leaves that field null.
		this.id = data.getAsString(DBConst.CAMERA_SETTINGS_ID);
		this.username = data.getAsString(DBConst.CAMERA_SETTINGS_USERNAME);
		this.name = data.getAsString(DBConst.CAMERA_SETTINGS_NAME);
		this.resolution = data.getAsString(DBConst.CAMERA_SETTINGS_RESOLUTION);
		this.fps = data.getAsString(DBConst.CAMERA_SETTINGS_FPS);
		this.type = data.getAsString(DBConst.CAMERA_SETTINGS_TYPE);
		this.url = data.getAsString(DBConst.CAMERA_SETTINGS_URL);
		this.orientation = data.getAsString(DBConst.CAMERA_SETTINGS_ORIENTATION);
		return this;
	}

	// Fills the settings with the default values from resources
	public CameraSettings create(Resources resources){
        // Only six fields come from resources. id and username keep whatever they already held, so
        // they must be set on their own.
        this.name = resources.getString(R.string.pref_camera_name_default);
        this.resolution = resources.getString(R.string.pref_resolution_default);
        this.fps = resources.getString(R.string.pref_fps_default);
        this.type = resources.getString(R.string.pref_camera_type_default);
        this.url = resources.getString(R.string.pref_url_default);
        this.orientation = resources.getString(R.string.pref_camera_orientation_default);
		return this;
	}


}
