/*
 * Holds one Camera in a public final field, with getCamera() returning the same reference.
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

public class CameraCaptureStartedEvent {
	public final Camera camera;

	public CameraCaptureStartedEvent(Camera camera) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}
}
