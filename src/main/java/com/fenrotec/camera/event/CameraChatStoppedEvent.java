/*
 * Holds one Camera in a final field set by the constructor, and getCamera() returns that same
 * reference.
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

/**
 * Camera Chat Stopped for peer
 *
 */
public class CameraChatStoppedEvent {
	public final Camera camera;

	public CameraChatStoppedEvent(Camera camera) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}
}
