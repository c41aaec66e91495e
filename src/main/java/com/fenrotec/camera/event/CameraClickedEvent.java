/*
 * Carries one Camera in a public final field with no getter, so readers use the field directly.
 */
package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

/**
 * Camera item clicked
 *
 */
public class CameraClickedEvent {
    public final Camera camera;

    public CameraClickedEvent(Camera camera){
        this.camera = camera;
    }
}
