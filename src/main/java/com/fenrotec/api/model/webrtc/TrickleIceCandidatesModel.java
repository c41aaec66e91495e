/*
 * Gson model collecting ICE candidates into one list serialized under the key candidate.
 */
package com.fenrotec.api.model.webrtc;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TrickleIceCandidatesModel {

    @SerializedName("candidate")
    private ArrayList<CandidatesModel> mCandidates;

    public TrickleIceCandidatesModel() {
    }

    public void addCandidate(CandidatesModel candidate) {
        // The list is made on the first add, so a model with no candidates keeps a null field.
        if (mCandidates == null) {
            mCandidates = new ArrayList<>();
        }
        mCandidates.add(candidate);
    }
}
