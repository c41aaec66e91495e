/*
 * Unmarshals an error body from the cloud into a reason, a numeric code, a type and an optional
 * array of per-field errors, with read-only getters.
 */
package com.fenrotec.api.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * The model object used for unmarshalling Perch cloud error
 */
public class RestError {

    String       reason;
    int          code;
    String       type;

    /**
     * When the JSON has no "field_errors" key, this array stays null and code stays 0.
     */
    @SerializedName("field_errors")
    RestFieldError[] fieldErrors;

    public String getReason()
    {
        return reason;
    }

    public int getCode()
    {
        return code;
    }

    public String getType()
    {
        return type;
    }

    public RestFieldError[] getFieldErrors()
    {
        return fieldErrors;
    }


}
