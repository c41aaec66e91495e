/*
 * Carries one CameraCaptureFragment.Status value in a public final field set by the constructor.
 */
package com.fenrotec.camera.event;

import com.fenrotec.camera.CameraCaptureFragment;

public class CaptureStatusUpdatedEvent {
	public final CameraCaptureFragment.Status status;
	
	public CaptureStatusUpdatedEvent(CameraCaptureFragment.Status status){
		this.status = status;
	}
}
