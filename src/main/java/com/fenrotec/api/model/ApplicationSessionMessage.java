/*
 * Named message with a free-form argument map, filled from JSON "name" and "args" by Gson.
 */
package com.fenrotec.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ApplicationSessionMessage {

    @SerializedName("name")
    private String mName;
    @SerializedName("args")
    private Map<String,Object> args;

    public ApplicationSessionMessage() {

    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the value's toString, or null when there is no map, the key is absent or it maps to
     * null; getArg does the same without converting.
     */
    public String getStringArg(String key) {
        if (args != null) {
            Object value = args.get(key);
            if (value != null) {
                return value.toString();
            }
        }
        return null;
    }

    public Object getArg(String key) {
        if (args != null) {
            Object value = args.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
