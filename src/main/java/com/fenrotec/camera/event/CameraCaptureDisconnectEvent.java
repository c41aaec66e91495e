/*
 * Holds one Camera, fixed at construction and readable as a public final field or through
 * getCamera().
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

public class CameraCaptureDisconnectEvent {
	public final Camera camera;

	public CameraCaptureDisconnectEvent(Camera camera) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}
}
