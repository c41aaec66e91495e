/*
 * Carries one Camera in a public final field and has no getter.
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

public class CameraUpdatedEvent {
	public final Camera camera;
	
	public CameraUpdatedEvent(Camera camera){
		this.camera = camera;
	}
}
