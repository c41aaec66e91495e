/*
 * Holds a mutable camera id string. The constructor stores it through setCamera_id, and it can be
 * replaced later.
 */
package com.fenrotec.camera.event;

public class CameraStartRecordingRequest {
	private String camera_id;

	public CameraStartRecordingRequest(String start_camera_id) {
		this.setCamera_id(start_camera_id);
	}

	public String getCamera_id() {
		return camera_id;
	}

	public void setCamera_id(String camera_id) {
		this.camera_id = camera_id;
	}
}
