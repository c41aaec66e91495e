package com.fenrotec.api.model.response;

import com.fenrotec.api.model.Device;

import java.util.ArrayList;

/**
 * The model object used for unmarshalling devices list json object.
 */
public class DeviceListResult {

    ArrayList<Device> devices;

    /**
     * Null, not an empty list, when devices is absent.
     */
    public ArrayList<Device> getDevices() {
        return devices;
    }

}
