package com.fenrotec.camera.event;

/**
 * Switched camera direction
 *
 */

public class CameraDirectionSwitchedEvent {
}
