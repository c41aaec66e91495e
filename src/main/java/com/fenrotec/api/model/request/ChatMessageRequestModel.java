package com.fenrotec.api.model.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /1/chat/{message}: the camera and the stream the chat is about.
 */
public class ChatMessageRequestModel {

    @SerializedName("stream_id")
    private String mStreamId;

    @SerializedName("camera_id")
    private String mCameraId;

    public ChatMessageRequestModel setStreamId(String streamId) {
        mStreamId = streamId;
        return this;
    }

    public ChatMessageRequestModel setCameraId(String cameraId) {
        mCameraId = cameraId;
        return this;
    }
}
