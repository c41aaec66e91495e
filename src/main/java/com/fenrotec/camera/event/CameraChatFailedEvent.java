/*
 * Holds a Camera and a message string, both final and set once at construction, each with a public
 * field and a matching getter.
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

public class CameraChatFailedEvent {
	public final Camera camera;
	public final String message;

	public CameraChatFailedEvent(Camera camera, String message) {
		this.camera = camera;
		this.message = message;
	}

	public Camera getCamera() {
		return camera;
	}

	public String getMessage() {
		return message;
	}
}
