/*
 * Wraps a single Camera set by the constructor, exposed both directly as a field and by getter.
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

public class CameraCapturePeerSlowEvent {
	public final Camera camera;

	public CameraCapturePeerSlowEvent(Camera camera) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}
}
