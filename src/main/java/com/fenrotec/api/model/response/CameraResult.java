package com.fenrotec.api.model.response;

import com.fenrotec.api.model.Camera;
import com.google.gson.annotations.SerializedName;

/**
 * The model object used for unmarshalling user camera json object.
 */
public class CameraResult {

    @SerializedName("camera")
    private Camera mCamera;

    /**
     * There is no fallback here: this is null when the response lacks a camera object.
     */
    public Camera getCamera() {
        return mCamera;
    }
}
