/*
 * In onHandleIntent it fetches a push token for the configured sender, pairs it with the device's
 * ANDROID_ID and the account's authorization header, and sends all three to the registration
 * endpoint through GcmHandler. The outcome arrives later in a Retrofit callback and is only
 * logged, so a failed registration leaves no trace beyond the log.
 */
package com.fenrotec.gcm;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.handler.GcmHandler;
import com.fenrotec.common.Config;
import com.fenrotec.common.base.BaseIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Gets this install's push token and registers it with the API for this device, so push alerts
 * reach it. Started when the token is refreshed.
 */
public class RegistrationIntentService extends BaseIntentService {

    private static final String TAG = "RegistrationIntentService";

    @Inject GcmHandler gcmHandler;
    @Inject AccountHandler accountHandler;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getToken works over the network and throws IOException when no token can be had;
            // then nothing is sent to the API and only a log line is written.
            String token = InstanceID.getInstance(this).getToken(Config.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // The call is asynchronous, so onHandleIntent returns before the result is known;
            // neither failure case is retried here.
            gcmHandler.postGcmRegister(accountHandler.getAuthorizationHeader(), token, deviceId, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    Log.d(TAG, "gcm register success");
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d(TAG, "gcm register failed " + error);
                }
            });
        } catch (IOException e) {
            Log.d(TAG, "no push token " + e);
        }
    }
}
