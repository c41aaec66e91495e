/*
 * Bundles a Camera, a device id and a command string, all final and set at construction. The
 * getters mirror the public fields, and getDeviceId reads the device_id field.
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

public class DeviceActionTakenEvent {
	public final Camera camera;
	public final String device_id;
	public final String command;

	public DeviceActionTakenEvent(Camera camera, String deviceId, String command) {
        this.camera = camera;
        this.device_id = deviceId;
		this.command = command;
    }

	public Camera getCamera() {
		return camera;
	}

	public String getDeviceId() {
		return device_id;
	}

	public String getCommand() {
		return command;
	}
}
