package com.fenrotec.camera.event;

import com.fenrotec.api.model.Camera;

/**
 * A camera was set up by the user.
 *
 */
public class CameraSetupEvent {
    /**
     * Camera that was set up, fixed at construction and also exposed publicly.
     */
    public final Camera camera;

    public Camera getCamera() {
        return camera;
    }

    public CameraSetupEvent(Camera camera){
        this.camera = camera;
    }
}
