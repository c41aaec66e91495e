package com.fenrotec.api.model.response;

/**
 * The model object used for unmarshalling the password reset response.
 */
public class PasswordResetResult {
}
