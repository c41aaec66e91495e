package com.fenrotec.camera.event;

/**
 * Use As Viewer Button was clicked to initiate a new camera
 *
 */
public class CameraSetupUseAsViewerClicked {
}
