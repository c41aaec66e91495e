package com.fenrotec.api.model;

/**
 * One named attribute of a device, e.g. "switch" with the value "on" or "off".
 */
public class DeviceAttribute {

    private String value;

    public String getValue() {
        return value;
    }
}
