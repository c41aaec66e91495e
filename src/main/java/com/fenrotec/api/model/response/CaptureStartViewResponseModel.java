package com.fenrotec.api.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * Gets the viewer id back from the capture start view response.
 */
public class CaptureStartViewResponseModel {

    @SerializedName("uuid")
    private String mViewerId;

    /**
     * The uuid key maps here; a missing one reads as an empty string, never null.
     */
    public String getViewerId() {
        if (mViewerId == null)
            mViewerId = "";
        return mViewerId;
    }

    public CaptureStartViewResponseModel setViewerId(String viewerId) {
        mViewerId = viewerId;
        return this;
    }
}
