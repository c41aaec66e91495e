package com.fenrotec.api.model.webrtc;

import com.google.gson.annotations.SerializedName;

/**
 * A capture or viewer id with its session description, as sent to and returned by the media
 * gateway calls.
 */
public class JsepModel {

    @SerializedName("id")
    private String mId;

    @SerializedName("jsep")
    private SdpOfferModel mSdpModel;

    public String getId() {
        if (mId == null) {
            mId = "";
        }
        return mId;
    }

    public SdpOfferModel getSdpModel() {
        if (mSdpModel == null) {
            mSdpModel = new SdpOfferModel();
        }
        return mSdpModel;
    }

    public JsepModel setSdpModel(SdpOfferModel sdpModel) {
        mSdpModel = sdpModel;
        return this;
    }
}
