/*
 * Holds the fields Gson fills from a "zonemotion" push payload. The JSON keys must match these
 * field names.
 */
package com.fenrotec.gcm;

public class ZoneMotionMessage {

    private String zone_name;
    private String zone_id;
    private String camera_id;

    public String getZoneId() {
        return this.zone_id;
    }
    public String getZoneName() { return this.zone_name; }
    public String getCameraId() {
        return this.camera_id;
    }

}
