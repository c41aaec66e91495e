/*
 * Carries a registration id and a device id that are set once in the constructor and have no
 * getters.
 */
package com.fenrotec.api.model.request;

public class GCMRegisterModel {

    private String registration_id;
    private String device_id;

    public GCMRegisterModel(String registration_id, String device_id) {
        this.registration_id = registration_id;
        this.device_id = device_id;
    }
}
