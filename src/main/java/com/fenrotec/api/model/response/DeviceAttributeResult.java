package com.fenrotec.api.model.response;

import com.fenrotec.api.model.DeviceAttribute;

/**
 * The model object used for unmarshalling device attribute json object.
 */
public class DeviceAttributeResult {

    DeviceAttribute attribute;

    /**
     * Null when the response carries no attribute object.
     */
    public DeviceAttribute getAttribute() {
        return attribute;
    }

}
