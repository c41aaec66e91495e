/*
 * Tracks a server session: its id (read from JSON "id" by Gson), the time of the last poll, and
 * the pending and expired-session flags. touchApplicationSession records a poll, and
 * hasSessionExpired checks the time since then against a 35-second limit.
 */
package com.fenrotec.api.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ApplicationSession {

    private static final String TAG = ApplicationSession.class.getCanonicalName();

    @SerializedName("id")
    private String mSessionId;
    private Date lastPoll;
    private boolean fromExpiredSession = false;
    private boolean pending = false;

    public void touchApplicationSession() {this.lastPoll = new Date();}

    public String getSessionId() {
        // A null id is replaced with an empty string and kept, so callers never get null.
        if (null == mSessionId) {
            mSessionId = "";
        }
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
        // Receiving an id ends the pending state.
        this.pending = false;
    }

    /**
     * A session that was never polled never expires. The limit is strict: a poll 35000 ms ago is
     * still live, and one 35001 ms ago has expired.
     */
    public boolean hasSessionExpired() {
        Date now = new Date();

        if (null != lastPoll) {
            Log.d(TAG, "session = " + getSessionId() + " hasSessionExpired " + (now.getTime() - lastPoll.getTime()) / 1000);
        }

        // if it's been longer than 35 seconds it's expired
        return (null != lastPoll) && ((now.getTime() - lastPoll.getTime()) > (35*1000));
    }

    public boolean isFromExpiredSession() {
        return fromExpiredSession;
    }

    public void setFromExpiredSession(boolean fromExpiredSession) {
        this.fromExpiredSession = fromExpiredSession;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
