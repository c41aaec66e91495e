/*
 * Registers a push registration id and a device id with the service, wrapping both in one request
 * body.
 */
package com.fenrotec.api.handler;

import android.content.Context;

import com.fenrotec.api.PerchService;
import com.fenrotec.api.model.request.GCMRegisterModel;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.client.Response;

@Singleton
public class GcmHandler {
    private static final String TAG = GcmHandler.class.getCanonicalName();

    @Inject
    PerchService perchService;
    @Inject
    Bus bus;

    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Unlike the other handlers, this one takes the authorization header as a parameter instead of
     * reading it from an account handler, so the caller must supply it.
     */
    public void postGcmRegister(String authorization, String registration_id, String device_id, Callback<Response> response) {
        perchService.gcmRegister(authorization, new GCMRegisterModel(registration_id, device_id), response);
    }
}
