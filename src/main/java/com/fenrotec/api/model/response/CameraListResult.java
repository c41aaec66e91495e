package com.fenrotec.api.model.response;

import com.fenrotec.api.model.Camera;

import java.util.ArrayList;

/**
 * The model object used for unmarshalling camera's list json object.
 */
public class CameraListResult {

    ArrayList<Camera> cameras;

    /**
     * Null, not empty, when the response has no cameras array.
     */
    public ArrayList<Camera> getCameras() {
        return cameras;
    }

}
