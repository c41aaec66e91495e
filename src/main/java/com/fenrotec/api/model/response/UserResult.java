package com.fenrotec.api.model.response;

import com.fenrotec.api.model.User;

/**
 * The model object used for unmarshalling user json object.
 */
public class UserResult {

    User user;

    /**
     * Null when the response has no user object.
     */
    public User getUser() {
        return user;
    }

}
