/*
 * Keeps one Camera from the constructor in a final field that getCamera() also exposes.
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

public class CameraChatStartedEvent {
	public final Camera camera;

	public CameraChatStartedEvent(Camera camera) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}
}
