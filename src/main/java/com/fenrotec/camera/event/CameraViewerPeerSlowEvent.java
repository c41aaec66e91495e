/*
 * Wraps one Camera, fixed at construction and readable as a field or through getCamera().
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

public class CameraViewerPeerSlowEvent {
	public final Camera camera;

	public CameraViewerPeerSlowEvent(Camera camera) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}
}
