/*
 * When the instance ID token is refreshed, this service logs the event and starts
 * RegistrationIntentService to handle it.
 */
package com.fenrotec.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PerchInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Log.d("PerchInstanceIDListenerService","onTokenRefresh");
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
