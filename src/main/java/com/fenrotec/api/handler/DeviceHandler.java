/*
 * Forwards device queries and commands to the service. Each call gets the account's current
 * authorization header, and the caller's callback is handed through unchanged; no session step is
 * run first.
 */
package com.fenrotec.api.handler;

import android.content.Context;

import com.fenrotec.api.PerchService;
import com.fenrotec.api.model.response.DeviceAttributeResult;
import com.fenrotec.api.model.response.DeviceListResult;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.client.Response;

@Singleton
public class DeviceHandler {
    private static final String TAG = DeviceHandler.class.getCanonicalName();

    /**
     * Stays null until setContext is called; no method in this class reads it.
     */
    private Context context;
    @Inject
    PerchService perchService;
    @Inject
    Bus bus;
    @Inject
    AccountHandler accountHandler;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void getDevices(Callback<DeviceListResult> response) {
        perchService.getDevices(accountHandler.getAuthorizationHeader(), response);
    }

    public void getCameraDevices(String camera_id, Callback<DeviceListResult> response) {
        perchService.getCameraDevices(accountHandler.getAuthorizationHeader(), camera_id, response);
    }

    /**
     * The command string is sent as given together with the device id, and the callback receives
     * the raw Response.
     */
    public void postCameraDeviceCommand(String device_id, String command, Callback<Response> response) {
        perchService.postDeviceCommand(accountHandler.getAuthorizationHeader(), device_id, command, response);
    }

    /**
     * Fetches one named attribute of a device into a DeviceAttributeResult.
     */
    public void getDeviceAttribute(String device_id, String name, Callback<DeviceAttributeResult> response) {
        perchService.getDeviceAttribute(accountHandler.getAuthorizationHeader(), device_id, name, response);
    }
}
