/*
 * Stores the given Camera once in a public final field, which getCamera() also returns.
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

public class CameraCaptureFailedEvent {
	public final Camera camera;

	public CameraCaptureFailedEvent(Camera camera) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}
}
