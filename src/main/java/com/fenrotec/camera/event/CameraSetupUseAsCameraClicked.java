package com.fenrotec.camera.event;

/**
 * Use As Camera Button was clicked to initiate a new camera
 *
 */
public class CameraSetupUseAsCameraClicked {
}
