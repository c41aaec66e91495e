package com.fenrotec.api.model.response;

import com.fenrotec.api.model.ApplicationSessionMessage;

import java.util.ArrayList;

/**
 * The model object used for unmarshalling long polling messages json object.
 */
public class LongPollingResult {
    ArrayList<ApplicationSessionMessage> messages;

    /**
     * Null rather than empty when the response has no messages array.
     */
    public ArrayList<ApplicationSessionMessage> getMessages() {
        return messages;
    }
}
