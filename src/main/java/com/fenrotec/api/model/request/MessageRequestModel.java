package com.fenrotec.api.model.request;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event for POST /1/message, with its arguments as key/value pairs.
 */
public class MessageRequestModel {

    @SerializedName("name")
    private String mName;

    @SerializedName("args")
    private Map<String, Object> mArgs = new LinkedHashMap<>();

    public MessageRequestModel(String name) {
        this.mName = name;
    }

    public MessageRequestModel addArg(String key, Object value) {
        mArgs.put(key, value);
        return this;
    }
}
