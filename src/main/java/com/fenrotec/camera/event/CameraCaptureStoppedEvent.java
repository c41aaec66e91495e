/*
 * Carries a Camera fixed at construction, readable through the final field or getCamera().
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

public class CameraCaptureStoppedEvent {
	public final Camera camera;

	public CameraCaptureStoppedEvent(Camera camera) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}
}
