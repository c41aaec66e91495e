/*
 * Holds a mutable camera id string, stored at construction through setCamera_id and replaceable
 * later.
 */
package com.fenrotec.camera.event;

public class VideoStreamViewSetSize {
	private String camera_id = null;
	
	public VideoStreamViewSetSize(String c_id){
		this.setCamera_id(c_id);
	}

	public String getCamera_id() {
		return camera_id;
	}

	public void setCamera_id(String camera_id) {
		this.camera_id = camera_id;
	}
	
	
}
