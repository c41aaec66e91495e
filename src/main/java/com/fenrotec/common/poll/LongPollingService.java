/*
 * Keeps a long-polling loop running against the PerchService session API while the service is
 * alive, and passes each received session message on to the Otto bus. A start request is queued to
 * a ServiceHandler on a background HandlerThread. That handler either reuses the stored
 * application session or creates one through postSession. From there, poll sends one request at a
 * time and starts the next from its own callback, refreshing the auth token first when the
 * AccountHandler says it is due. Failures go through restartPolling, which chooses a delayed
 * retry, a new session or a stop based on the error kind, the HTTP status and the count of
 * consecutive failures. onDestroy clears continuePolling so that chained polls and pending retries
 * end, then asks the server to stop the session when the network is up.
 */
package com.fenrotec.common.poll;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import com.fenrotec.api.PerchService;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.handler.LogHandler;
import com.fenrotec.api.model.ApplicationSession;
import com.fenrotec.api.model.ApplicationSessionMessage;
import com.fenrotec.api.model.PerchAuthToken;
import com.fenrotec.api.model.response.AuthResult;
import com.fenrotec.api.model.response.LongPollingResult;
import com.fenrotec.api.model.response.LongPollingSessionResult;
import com.fenrotec.common.PerchApplication;
import com.fenrotec.common.base.BaseService;
import com.fenrotec.common.event.AuthenticationExceptionEvent;
import com.fenrotec.common.event.LongPollingSessionState;
import com.fenrotec.common.event.NetworkConnectionChange;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class LongPollingService extends BaseService {
    private static final String TAG = LongPollingService.class.getCanonicalName();
    /**
     * Message names that may wake the device when the screen is off. They are matched with
     * String.equals, so case must match exactly.
     */
    public static final String[] WAKE_MESSAGES = new String[]{"startcapture","stopcapture","startchat"};
    /**
     * The four injected fields are assigned by LongPollingService$$InjectAdapter.injectMembers,
     * which then injects BaseService's members as well.
     */
    @Inject
    PerchService perchService;
    @Inject
    Bus bus;
    @Inject
    AccountHandler accountHandler;
    @Inject
    LogHandler logHandler;
    /**
     * Read lazily from Settings.Secure.ANDROID_ID on the first poll, then reused for every later
     * poll by this instance.
     */
    private String androidId;
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    /**
     * Cleared when the service is destroyed. poll reads it, so retries that were already posted
     * do nothing after it is cleared.
     */
    private boolean continuePolling = true;
    /**
     * Set while a poll loop runs, so a later start does not begin a second one.
     */
    private volatile boolean polling = false;
    /**
     * Consecutive poll failures. restartPolling increments it and each successful poll resets it
     * to 0, so retry delays grow only across an unbroken run of errors.
     */
    private int longPollingFails = 0;
    /**
     * Starts as true, so the device counts as connected until a NetworkConnectionChange event says
     * otherwise.
     */
    private boolean networkConnectivity = true;
    /**
     * Latest start id from onStartCommand, passed to stopSelf. It stays -1 until the first start.
     */
    private int startId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,System.identityHashCode(this)+" onCreate");
        continuePolling = true;
        // A fresh background thread is created for each service instance; start requests are
        // serialized on its looper.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_FLAG_REDELIVERY is set when the system redelivers the intent after the process was
        // killed. This redelivery is requested by returning START_REDELIVER_INTENT below.
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            Log.d(TAG,"onStartCommand Service coming from crash restart");
            logHandler.logMessage("longpoll",null,"action","start","reason","coming from crash restart");
        }
        else {
            Log.d(TAG,"onStartCommand Service NOT coming from crash restart");
            logHandler.logMessage("longpollonstart",null,"action","start","reason","not coming from crash restart");
        }
        Log.d(LongPollingService.class.getSimpleName(),System.identityHashCode(this)+" onStartCommand");
        // The work is queued rather than run here, so onStartCommand returns at once.
        // handleMessage ignores arg1 and uses the startId field instead.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        this.startId = startId;
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy - continuePolling = false");
        // Cleared first so that any retry already posted, and any success callback still in
        // flight, sees it and stops chaining polls.
        continuePolling = false;
        ((PerchApplication)getApplication()).showToast(this, "long poll service done", 0);

        //only post last session stop message when there is connectivity
        if (networkConnectivity) {
            String sessionId = null;
            if (accountHandler != null) {
                sessionId = accountHandler.getApplicationSessionId();
            }
            // The stop request is sent only when a non-empty session id is stored; otherwise there
            // is nothing on the server to end.
            if (sessionId != null && sessionId.length() > 0) {
                String authorization = accountHandler.getAuthorizationHeader();
                if (authorization == null || authorization.length() == 0) {
                    Log.d(TAG, "post Session no authorization header");
                    logRemotely("LongPollingService - onDestroy - no authorization");
                    accountHandler.setApplicationSession(null);
                    return;
                }
                else {
                    // Fire-and-forget: the callbacks only log, and the local session is cleared
                    // right after, without waiting for the server's answer.
                    perchService.postSessionStop(authorization, sessionId, new Callback<Response>() {
                        @Override
                        public void success(Response pollingResult, Response response) {
                            Log.d("LongPollingService", response.toString());
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            System.out.println(retrofitError);
                        }
                    });
                    accountHandler.setApplicationSession(null);
                }
            }
            else {
                Log.d("LongPollingService", "onDestroy - no session id");
            }

        }
        else {
            Log.d("LongPollingService", "onDestroy - no network so not calling stop");
        }
        super.onDestroy();
    }

    /**
     * Handles start requests on a background thread: reuses an existing session or creates a new one.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the HandlerThread. Each start request passes through here, but only the
            // first one reaches a poll loop while polling is set.
            String authorization = accountHandler.getAuthorizationHeader();
            Log.d(TAG, "Post for new session with authorization header present: " + (authorization != null));
            if (authorization == null || authorization.length() == 0) {
                Log.d(TAG,"handleMessage auth null stopself");
                // With no authorization the service stops itself and never sets polling, so a
                // later start with credentials can still begin a loop.
                stopSelf(startId);
            }
            else if (polling) {
                Log.d(TAG, "handleMessage poll loop already running");
            }
            else {
                // Set before the branch so that another queued start cannot begin a second loop.
                // postSession, poll and restartPolling clear it on the paths that end the loop.
                polling = true;
                // A stored session id is reused directly; if the server no longer knows it, the
                // 404 branch in restartPolling creates a new session.
                if (accountHandler != null && accountHandler.getApplicationSessionId() != null) {
                    Log.d(TAG, "Session exists reuse " + accountHandler.getApplicationSessionId());
                    poll();
                }
                else {
                    Log.d(TAG, "Session doesn't exists cant reuse ");
                    postSession();
                }
            }
        }
    }

    private void postSession() {
        // Creates a server session and starts the poll loop on success. On a missing header or a
        // failed request it only clears polling, so the next start request can try again.
        String authorization = accountHandler.getAuthorizationHeader();
        if (authorization == null || authorization.length() == 0) {
            Log.d(TAG, "post Session no authorization header");
            logRemotely("LongPollingService - postSession - no authorization");
            polling = false;
        }
        else {
            perchService.postSession(authorization, new Callback<LongPollingSessionResult>() {
                @Override
                public void success(LongPollingSessionResult pollingResult, Response response) {
                    Log.d(TAG, "LongPollingService - postSession - success " + pollingResult.getSession().getSessionId());
                    // The session is stored before poll runs, because poll reads the session id
                    // back from accountHandler.
                    accountHandler.setApplicationSession(pollingResult.getSession());
                    bus.post(pollingResult);
                    bus.post(new LongPollingSessionState(true));
                    poll();
                    logHandler.logMessage("longpoll",null,"result","success","session_id",pollingResult.getSession().getSessionId());
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d(TAG, "LongPollingService - postSession - failure" + retrofitError.getMessage());
                    Response r = retrofitError.getResponse();
                    // A 401 while creating the session is reported on the bus, and no retry is
                    // scheduled here.
                    if(r != null && r.getStatus() == 401) {
                        bus.post(new AuthenticationExceptionEvent());
                    }
                    polling = false;
                    logHandler.logMessage("longpoll",null,"result","failed","message",retrofitError.getMessage());
                }
            });
        }
    }


    private void poll() {
        // This guard ends every chain: direct recursion from the callbacks, retries scheduled by
        // restartPolling and the token-refresh callbacks all come back here.
        if (!continuePolling) return;
        String authorization = accountHandler.getAuthorizationHeader();
        if (authorization == null || authorization.length() == 0) {
            Log.d(TAG, "poll no authorization header");
            logRemotely("LongPollingService - poll - no authorization");
            // Without credentials the session is cleared and the service stops, ending the loop.
            accountHandler.setApplicationSession(null);
            polling = false;
            stopSelf(startId);
        } else {
            PerchApplication app = (PerchApplication) getApplication();
            if (accountHandler != null && accountHandler.getApplicationSessionId() != null) {
                String sessionId = accountHandler.getApplicationSessionId();
                if(androidId == null){
                    androidId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                }
                Log.d(TAG,System.identityHashCode(this)+"long poll "+sessionId);
                app.showToast(this,"long poll "+sessionId,0);
                // Each call has at most one request in flight from this chain; the next poll is
                // issued only from this request's success or failure path.
                perchService.postSessionPoll(authorization, accountHandler.getApplicationSessionId(),androidId, new Callback<LongPollingResult>() {
                    @Override
                    public void success(final LongPollingResult pollingResult, Response response) {
                        bus.post(new LongPollingSessionState(true));
                        // A successful response ends any run of errors, so the next failure delays
                        // only 5 s again.
                        longPollingFails = 0;

                        // A null message list counts as an empty one.
                        final ArrayList<ApplicationSessionMessage> messages = pollingResult.getMessages() != null?pollingResult.getMessages():new ArrayList<ApplicationSessionMessage>();
                        int count = messages.size();
                        logHandler.logMessage("longpoll",null,"session_id",accountHandler.getApplicationSessionId(),"result","success","count",count);

                        //need to figure out if we should do the wake lock trick
                        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                        boolean wokeup = false;

                        for (ApplicationSessionMessage message : messages) {
                            // Waking is needed only when the screen is off and at least one
                            // message is a wake message; the first match is enough, so the loop
                            // breaks.
                            if(!pm.isScreenOn() && Arrays.asList(LongPollingService.WAKE_MESSAGES).contains(message.getName())) {
                                Log.d(TAG, "WAKE UP because of " + message.getName());
                                wokeup = true;
                                break;
                            }
                        }

                        if(wokeup){
                            //do some wake lock and keyguard management
                            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. The
                            // lock is released by the 45000 ms runnable below.
                            wl.acquire();
                            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                            final KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("TAG");
                            // A lock that asks for a PIN, pattern or password stays on.
                            if (!keyguardManager.isKeyguardSecure()) keyguardLock.disableKeyguard();
                            // This handler is bound to the looper of the thread running this
                            // callback, which both delayed runnables use.
                            Handler handler = new Handler();
                            //allow one second for wake lock to work
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // All messages of this response are posted after the 1000 ms
                                    // delay. Meanwhile the next poll is already started below, so
                                    // later responses can be delivered before these.
                                    for (ApplicationSessionMessage message : messages) {
                                        Log.d(TAG,"Posting message");
                                        bus.post(message);
                                    }
                                }
                            },1000);

                            //keep wake lock for 45 seconds
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG,"Releasing wakelock");
                                    wl.release();
                                    keyguardLock.reenableKeyguard();
                                }
                            },45000);
                        }
                        else {
                            for (ApplicationSessionMessage message : messages) {
                                Log.d(TAG,"Posting message immediately");
                                bus.post(message);
                            }
                        }

                        // Marks the stored session as active after every successful poll.
                        ApplicationSession appSession = accountHandler.getApplicationSession();
                        if(appSession != null) {
                            appSession.touchApplicationSession();
                        }

                        // continuePolling is checked again because onDestroy may have run while
                        // this request was in flight.
                        if(continuePolling) {
                            //if yes refresh the tokens
                            if (accountHandler.isTimeToRefreshToken()) {
                                Log.d(TAG, "accountHandler.isTimeToRefreshToken() TRUE");
                                logHandler.logMessage("refreshtoken",null,"last_refreshed",accountHandler.getLastTokenRefresh() != null?accountHandler.getLastTokenRefresh().toGMTString():"");
                                // Either callback of the refresh calls poll, so a failed refresh
                                // does not end the loop. touchAuthToken runs on failure before the
                                // next poll.
                                accountHandler.refreshToken(new Callback<AuthResult>() {
                                    @Override
                                    public void failure(RetrofitError error) {
                                        accountHandler.touchAuthToken();
                                        logHandler.logMessage("refreshtokenfailed",null,"message", error.getLocalizedMessage());
                                        poll();
                                    }

                                    @Override
                                    public void success(AuthResult authResult, Response response) {
                                        // The new token is built from the refresh result and
                                        // stored before poll, so the next request reads the new
                                        // authorization header.
                                        PerchAuthToken token = new PerchAuthToken(authResult.getTokenType(), authResult.getAccessToken(), authResult.getRefreshToken(), authResult.getExpiresIn());
                                        Log.d(TAG, "accountHandler.refreshToken. New token received");
                                        accountHandler.setAuthToken(token);
                                        logHandler.logMessage("refreshtokensucess",null,"expires_in", token.getExpiresIn(),"last_refreshed",accountHandler.getLastTokenRefresh() != null?accountHandler.getLastTokenRefresh().toGMTString():"");
                                        poll();
                                    }
                                });
                            } else {//if no try and poll again
                                Log.d(TAG, "accountHandler.isTimeToRefreshToken() FALSE");
                                poll();
                            }
                        }
                        else {
                            Log.d(TAG, "no more polling - continuepolling false");
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.d(TAG, "LongPolling - poll - " + accountHandler.getApplicationSessionId() + "- failure (" + retrofitError.getLocalizedMessage() + ")");
                        logHandler.logMessage("longpollfailed",null,"session_id",accountHandler.getApplicationSessionId(),"message",retrofitError.getLocalizedMessage());
                        // All poll failures go through restartPolling; polling stays set unless
                        // that method gives up.
                        restartPolling(retrofitError);
                    }
                });
            } else {
                Log.d(TAG, "poll - stopself - no session info");
                polling = false;
                stopSelf(startId);
            }
        }
    }

    private void restartPolling(RetrofitError retrofitError){
        // Counted first, so the delays below use the new count. For example, a first failure gives
        // 1 * 5000 = 5 s and a second gives 10 s.
        longPollingFails++;
        Response r = retrofitError.getResponse();
        Log.d(TAG, "Error (" + longPollingFails + ") " + retrofitError.toString());
        PerchApplication app = (PerchApplication) getApplication();
        app.showToast(this,"long poll failure ("+retrofitError.toString()+" )",0);
        // Network errors are checked first, so they always retry with a linear delay, even after
        // more than 3 failures, with no upper bound.
        if (retrofitError.getKind() == RetrofitError.Kind.NETWORK){
            Log.d(TAG, "retrofit.RetrofitError.Kind.NETWORK");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, longPollingFails * 5000);
        }
        else if(r != null && r.getStatus() == 401 && longPollingFails < 3) {
            // A 401 is retried on the first two consecutive failures, at 5 s and then 10 s.
            Log.d(TAG,"response != null && response.getStatus() == 401 longpollsfails < 3");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, longPollingFails * 5000);
        }
        else if(r != null && r.getStatus() == 401) {
            // On the third consecutive 401 (longPollingFails == 3) the loop ends: polling is
            // cleared and listeners are told authentication failed.
            Log.d(TAG,"response != null && response.getStatus() == 401");
            polling = false;
            bus.post(new AuthenticationExceptionEvent());
        }
        else if(r != null && r.getStatus() == 404) {
            // 404 creates a new session at once, with no delay; postSession then starts poll again
            // on success.
            Log.d(TAG,"response != null && response.getStatus() == 404");
            postSession();
        }
        else if (longPollingFails > 3) {
            // From the fourth failure on, once none of the cases above match, the session is
            // reported as down and retries happen at a fixed 30 s.
            bus.post(new LongPollingSessionState(false));
            Log.d(TAG, "Lots of long polling errors - start to backoff checks");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, 30000);
        }
        else if (!networkConnectivity){
            // Only reached with 3 or fewer failures, so this delay is at most 15 s.
            Log.d(TAG, "No network - retry in 5");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, longPollingFails * 5000);
        }
        else if (continuePolling) {
            // Any remaining error retries after 5 s while polling continues. If continuePolling is
            // false, no retry is scheduled.
            Log.d(TAG, "continuePolling - try in 5");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, 5000);
        }
    }

    @Subscribe
    public void onNetworkConnectionChange(NetworkConnectionChange event) {
        Log.d("LongPollingService",System.identityHashCode(this)+" onNetworkConnectionChange networkConnectivity -> "+!event.isNoConnectivity());
        // Used only by restartPolling and onDestroy; changing it does not interrupt a request
        // already in flight.
        networkConnectivity = !event.isNoConnectivity();
        logHandler.logMessage("longpollingconnectionchange",null,"networkConnectivity",!event.isNoConnectivity(),"has_wifi",!event.isHasWifi());
    }

    //caution blocking call
    private static String getResponseBodyAsString(Response response) {
        // Reads the body line by line and joins the lines without separators, removing every
        // double quote and brace. For example, {"error":"x"} becomes error:x. An IOException is
        // logged and an empty string is returned.
        if (response == null) return "";
        String buffer = "";
        TypedInput body = response.getBody();
        StringBuilder out = new StringBuilder();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(body.in()));
            String line;
            while ((line = reader.readLine()) != null) {
                line= line.replaceAll("\"","");
                line = line.replaceAll("\\}","");
                line = line.replaceAll("\\{","");
                out.append(line);
            }
            buffer = out.toString();
        } catch (IOException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
        return buffer;
    }
}
