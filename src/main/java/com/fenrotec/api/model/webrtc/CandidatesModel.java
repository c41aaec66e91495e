/*
 * Gson model of one ICE candidate, mapping the JSON keys sdpMLineIndex, sdpMid and candidate;
 * setters return the object for chaining and getters never return null.
 */
package com.fenrotec.api.model.webrtc;

import com.google.gson.annotations.SerializedName;

public class CandidatesModel {
    @SerializedName("sdpMLineIndex")
    private Integer mSdpMLineIndex;
    @SerializedName("sdpMid")
    private String  mSdpMid;
    @SerializedName("candidate")
    private String  mCandidate;

    public CandidatesModel() {
    }

    public Integer getSdpMLineIndex() {
        // A missing index reads as 0, and that 0 is stored in the field, so a later serialization
        // includes it.
        if (mSdpMLineIndex == null) {
            mSdpMLineIndex = 0;
        }
        return mSdpMLineIndex;
    }

    public CandidatesModel setSdpMLineIndex(Integer sdpMLineIndex) {
        this.mSdpMLineIndex = sdpMLineIndex;
        return this;
    }

    public String getSdpMid() {
        // Stores an empty string in place of null, as getCandidate does; passing null to a setter
        // brings the default back on the next get.
        if (mSdpMid == null) {
            mSdpMid = new String();
        }
        return mSdpMid;
    }

    public CandidatesModel setSdpMid(final String sdpMid) {
        this.mSdpMid = sdpMid;
        return this;
    }

    public String getCandidate() {
        if (mCandidate == null) {
            mCandidate = new String();
        }
        return mCandidate;
    }

    public CandidatesModel setCandidate(final String candidate) {
        this.mCandidate = candidate;
        return this;
    }
}
