/*
 * Holds the fields Gson fills from a "cameraoffline" push payload, using JSON keys that match the
 * field names.
 */
package com.fenrotec.gcm;

public class CameraOfflineMessage {

    private String camera_name;
    private String camera_id;

    public String getCameraName() {
        return this.camera_name;
    }
    public String getCameraId() {
        return this.camera_id;
    }
}
