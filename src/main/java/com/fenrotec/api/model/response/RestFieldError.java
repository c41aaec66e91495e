package com.fenrotec.api.model.response;

/**
 * The model object used for field errors object within the error object produced by the perch cloud
 */
public class RestFieldError {

    /**
     * Any of these stays null when the error object omits that key.
     */
    String reason;
    String msg;
    String field;

    public String getReason()
    {
        return reason;
    }

    public String getMsg()
    {
        return msg;
    }

    public String getField()
    {
        return field;
    }
}
