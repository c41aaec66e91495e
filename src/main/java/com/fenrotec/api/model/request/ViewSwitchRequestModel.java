/*
 * Pairs a stream id with a camera id for a view switch request. Both values are set in the
 * constructor and can be read or replaced later.
 */
package com.fenrotec.api.model.request;

public class ViewSwitchRequestModel {
    private String stream_id;
    private String camera_id;

    /**
     * The constructor sets both fields through the setters, so any check later added to a setter
     * also covers construction.
     */
    public ViewSwitchRequestModel(String stream_id, String camera_id) {
        setStreamId(stream_id);
        setCameraId(camera_id);
    }

    public String getStreamId() {
        return stream_id;
    }

    public void setStreamId(String streamId) {
        stream_id = streamId;
    }

    public String getCameraId() {
        return camera_id;
    }

    public void setCameraId(String cameraId) {
        camera_id = cameraId;
    }
}
