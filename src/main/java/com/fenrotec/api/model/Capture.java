package com.fenrotec.api.model;

import com.fenrotec.api.model.webrtc.JsepModel;
import com.google.gson.annotations.SerializedName;

/**
 * The answer to a capture offer: the capture (or stream) id and the gateway's SDP answer.
 */
public class Capture {

    @SerializedName("capture")
    private JsepModel mJsepModel;

    public JsepModel getJsepModel() {
        if (mJsepModel == null) {
            mJsepModel = new JsepModel();
        }
        return mJsepModel;
    }
}
