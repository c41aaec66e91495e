package com.fenrotec.api.model.request;

import com.google.gson.annotations.SerializedName;

/**
 * The model object used for attach Jsep request, used in the Google Gson library to define the content of the request
 */
public class CameraAttachRequestModel {


    @SerializedName("session")
    private String mSessionId;

    public CameraAttachRequestModel(String sessionId) {
       mSessionId = sessionId;
    }

    public CameraAttachRequestModel setSessionId(String sessionId) {
        mSessionId = sessionId;
        return this;
    }
    /**
     * Never returns null: a missing id is replaced by an empty string, and that string is stored
     * in the field.
     */
    public String getSessionId() {
        if (mSessionId == null)
            mSessionId = "";
        return mSessionId;
    }

}
