/*
 * Viewer id and SDP offer, read from JSON "id" and "jsep" by Gson; the setters return this so
 * calls can be chained.
 */
package com.fenrotec.api.model;

import com.fenrotec.api.model.webrtc.SdpOfferModel;
import com.google.gson.annotations.SerializedName;

public class Viewer {
    @SerializedName("id")
    private String mViewerId;
    @SerializedName("jsep")
    private SdpOfferModel mSdp;

    public String getViewerId() {
        // Replaces a null id with an empty one on first read, as getSdp does with a new
        // SdpOfferModel, so neither getter returns null.
        if (null == mViewerId) {
            mViewerId = "";
        }
        return mViewerId;
    }

    public Viewer setViewerId(String viewerId) {
        mViewerId = viewerId;
        return this;
    }

    public SdpOfferModel getSdp() {
        if (null == mSdp) {
            mSdp = new SdpOfferModel();
        }
        return mSdp;
    }

    public Viewer setSdp(SdpOfferModel sdp) {
        this.mSdp = sdp;
        return this;
    }
}
