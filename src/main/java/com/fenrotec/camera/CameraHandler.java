/*
 * Supplies a session id to API calls that need one. A stored application session is reused when
 * present, unexpired and non-empty; otherwise long polling is stopped, a new session is requested
 * with the given authorization header, stored in the account handler and posted on the bus, the
 * callback gets its id, and the long polling service is restarted unless it is already running. A
 * failed request is forwarded to the callback, and a 401 also raises an authentication event.
 */
package com.fenrotec.camera;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenrotec.api.PerchService;
import com.fenrotec.api.model.ApplicationSession;
import com.fenrotec.api.model.response.LongPollingSessionResult;
import com.fenrotec.common.event.AuthenticationExceptionEvent;
import com.fenrotec.common.poll.LongPollingService;
import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The CameraHandler manages interactions with the API.
 */
@Singleton public class CameraHandler extends com.fenrotec.api.handler.CameraHandler {

    private static final String TAG = CameraHandler.class.getCanonicalName();

    /**
     * Filled by CameraHandler$$InjectAdapter.injectMembers; the method below goes through the base
     * class's getBus() and fenroTecService() instead.
     */
    @Inject
    PerchService perchService;

    @Inject
    Bus bus;

    /**
     * Hands a valid session id to the callback, creating a new session and
     * starting long polling when there is none.
     */
    @Override
    protected void performSessionRequiredCall(final String authorizationHeader, final Callback<String> callback) {
        Log.d(TAG, "performSessionRequiredCall");
        ApplicationSession applicationSession = getAccountHandler().getApplicationSession();
        // Four cases force a new session: no session, an expired one, a null id, or an id of
        // length 0; a session that has not expired but whose id has length 0 still takes this
        // branch.
        if (applicationSession == null || applicationSession.hasSessionExpired() || applicationSession.getSessionId() == null || applicationSession.getSessionId()
                .length() == 0) {
            Log.d(TAG, "performSessionRequiredCall postSession");
            // stop any running long polling
            Intent killIntent = new Intent(getContext(), LongPollingService.class);
            getContext().stopService(killIntent);

            fenroTecService().postSession(authorizationHeader, new Callback<LongPollingSessionResult>() {
                @Override
                public void success(LongPollingSessionResult longPollingSessionResult, Response response) {
                    Log.d(TAG, "performSessionRequiredCall start service" + longPollingSessionResult.getSession().getSessionId());
                    // Store it in the account handler for later usage
                    getAccountHandler().setApplicationSession(longPollingSessionResult.getSession());
                    getBus().post(longPollingSessionResult);

                    callback.success(longPollingSessionResult.getSession().getSessionId(), response);


                    // The return below leaves only this success method, after the callback has
                    // already been told; it just skips starting a second service.
                    ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    // Integer.MAX_VALUE lists every running service.
                    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                        if (LongPollingService.class.getName().equals(service.service.getClassName())) {
                            // service already running , don't start another one
                            Log.d(TAG, "startLongPollingService - long poll already running");
                            return;
                        }
                    }
                    // Kick off new poll

                    Log.d(TAG, "startLongPollingService - startService");
                    Intent intent = new Intent(getContext(), LongPollingService.class);
                    // The header comes from the account handler, not from the authorizationHeader
                    // argument.
                    intent.putExtra("authorizationHeader", getAccountHandler().getAuthorizationHeader());
                    getContext().startService(intent);
                }

                @Override
                public void failure(RetrofitError error) {
                    System.out.println(error);
                    Response response = error.getResponse();
                    // Every failure reaches the callback; getResponse gives null when no HTTP
                    // reply arrived, so only a real 401 posts the event.
                    callback.failure(error);
                    // Notify application that the account is no longer valid
                    if (response != null && response.getStatus() == 401) {
                        getBus().post(new AuthenticationExceptionEvent());
                    }
                }
            });
        }
        else {
            Log.d(TAG, "performSessionRequiredCall session OK " + applicationSession.getSessionId());
            // No request was made, so the callback gets a null Response.
            callback.success(applicationSession.getSessionId(), null);
        }
    }
}
