/*
 * Gson model holding three string ids read from the JSON keys id, session and handle, with
 * chainable setters and getters that turn null into an empty string.
 */
package com.fenrotec.api.model.webrtc;

import com.google.gson.annotations.SerializedName;

public class JanusSessionModel {

    @SerializedName("id")
    private String mSessionId;

    @SerializedName("session")
    private String mJanusSessionId;

    @SerializedName("handle")
    private String mJanusSessionHandle;

    public JanusSessionModel() {
    }

    public String getSessionId() {
        // The empty string is written back to the field, so calling a getter changes what Gson
        // would serialize for this object.
        if (mSessionId == null) {
            mSessionId = "";
        }
        return mSessionId;
    }

    public JanusSessionModel setSessionId(String sessionId) {
        mSessionId = sessionId;
        return this;
    }

    public String getJanusSessionId() {
        // Same lazy default as getSessionId; a JSON reply lacking the session key reads as an
        // empty id.
        if (mJanusSessionId == null) {
            mJanusSessionId = "";
        }
        return mJanusSessionId;
    }

    public JanusSessionModel setJanusSessionId(String janusSessionId) {
        mJanusSessionId = janusSessionId;
        return this;
    }

    public String getJanusSessionHandle() {
        if (mJanusSessionHandle == null) {
            mJanusSessionHandle = "";
        }
        return mJanusSessionHandle;
    }

    public JanusSessionModel setJanusSessionHandle(String janusSessionHandle) {
        mJanusSessionHandle = janusSessionHandle;
        return this;
    }
}
