package com.fenrotec.camera.event;

/**
 * Add Camera was clicked to initiate a new camera
 *
 */
public class CamaraListAddCameraClicked {
}
