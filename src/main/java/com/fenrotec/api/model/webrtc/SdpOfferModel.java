/*
 * Gson model of an SDP message with its type and sdp text; both getters store and return an empty
 * string when the field is null, and setters return this for chaining.
 */
package com.fenrotec.api.model.webrtc;

import com.google.gson.annotations.SerializedName;

public class SdpOfferModel {
    @SerializedName("type")
    private String mType;
    @SerializedName("sdp")
    private String mSdp;

    public SdpOfferModel() {
    }

    public String getSdp() {
        if (null == mSdp) {
            mSdp = new String();
        }
        return mSdp;
    }

    public SdpOfferModel setSdp(String sdp) {
        this.mSdp = sdp;
        return this;
    }

    public String getType() {
        if (null == mType) {
            mType = "";
        }
        return mType;
    }

    public SdpOfferModel setType(String type) {
        this.mType = type;
        return this;
    }
}
