package com.fenrotec.api.model.response;

import com.fenrotec.api.model.ApplicationSession;

/**
 * The model object used for unmarshalling long polling session json object.
 */
public class LongPollingSessionResult {
    ApplicationSession session;

    /**
     * Null when the response has no session object.
     */
    public ApplicationSession getSession() {
        return session;
    }
}
