/*
 * Base for the app's activities: each builds a Dagger child graph on top of the application graph,
 * injects itself, and keeps an Otto bus listener registered only between onResume and onPause. The
 * listener starts the long-polling service when connectivity returns or a new session arrives, and
 * turns camera and chat events into analytics calls. Static flags shared by every activity track
 * whether the app went to the background: onStop sets the flag and stops long polling when window
 * focus was lost, and the next onStart clears it and restarts polling, with both steps skipped
 * while a CameraCaptureActivity is capturing. onPause stores the class name as the last activity.
 */
package com.fenrotec.common.base;

import android.app.ActivityManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.fenrotec.R;
import com.fenrotec.account.onboarding.SplashActivity;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.model.ApplicationSession;
import com.fenrotec.api.model.response.LongPollingSessionResult;
import com.fenrotec.camera.CameraCaptureActivity;
import com.fenrotec.camera.event.CameraCaptureDisconnectEvent;
import com.fenrotec.camera.event.CameraCaptureFailedEvent;
import com.fenrotec.camera.event.CameraCapturePeerSlowEvent;
import com.fenrotec.camera.event.CameraCaptureStartedEvent;
import com.fenrotec.camera.event.CameraCaptureStoppedEvent;
import com.fenrotec.camera.event.CameraChatFailedEvent;
import com.fenrotec.camera.event.CameraChatStartedEvent;
import com.fenrotec.camera.event.CameraChatStoppedEvent;
import com.fenrotec.camera.event.CameraSetupEvent;
import com.fenrotec.camera.event.CameraViewerPeerSlowEvent;
import com.fenrotec.camera.event.DeviceActionTakenEvent;
import com.fenrotec.common.ActivityModule;
import com.fenrotec.common.BusRegistrar;
import com.fenrotec.common.MainActivity;
import com.fenrotec.common.PerchApplication;
import com.fenrotec.common.analytics.Analytics;
import com.fenrotec.common.event.LongPollingSessionState;
import com.fenrotec.common.event.NetworkConnectionChange;
import com.fenrotec.common.event.NetworkUpLongPollingAlive;
import com.fenrotec.common.logging.RemoteLogTask;
import com.fenrotec.common.poll.LongPollingService;
import com.fenrotec.common.utils.Devices;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class BaseActivity extends FragmentActivity {

    /**
     * Uses BaseActivity's own name, so subclasses log under this tag rather than their own.
     */
    protected static final String TAG = BaseActivity.class.getName();
    /**
     * These flags are static, so they are shared by every instance of every subclass and carry
     * app-wide state from one activity's callbacks to another's.
     */
    public static boolean isAppWentToBg = false;
    public static boolean isWindowFocused = true;
    public static boolean isMenuOpened = false;
    /**
     * Set when back is pressed in any activity other than MainActivity and consumed by
     * onWindowFocusChanged, so focus lost while leaving through back does not count as going to
     * the background.
     */
    public static boolean isBackPressed = false;

    /**
     * Built in onCreate; inject() relies on it, so it works only after onCreate has run and before
     * onDestroy clears it.
     */
    private ObjectGraph activityGraph;
    @Inject
    Bus bus;

    @Inject
    BusRegistrar busRegistrar;

    @Inject protected AccountHandler accountHandler;


    @Inject Analytics analytics;

    PerchApplication application;


    protected Object busEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, where fragments restored from a saved state
        // inject themselves through this activity, and before onResume registers the listener.
        PerchApplication application = ((PerchApplication) getApplication());
        // getModules() is called here, before super.onCreate, so subclass overrides must not
        // depend on anything set up later in onCreate.
        activityGraph = application.getApplicationGraph().plus(getModules().toArray());
        activityGraph.inject(this);
        super.onCreate(savedInstanceState);
        System.out.println("onCreate");
        // Created after injection because the handlers use bus, accountHandler and analytics; the
        // anonymous class keeps a reference to this activity.
        busEventListener = new Object() {
            @Subscribe
            public void onNetworkConnectionChange(NetworkConnectionChange event) {
                if (!event.isNoConnectivity()) {
                    Log.d(TAG, "onNetworkConnectionChange - connectivity - start longpolling");
                    // Returns false when the service is already running; in that case a
                    // still-valid session leads to NetworkUpLongPollingAlive being posted instead
                    // of starting a second service.
                    boolean started = startLongPollingService();
                    if(!started) {
                        ApplicationSession applicationSession = accountHandler.getApplicationSession();
                        // A missing or expired session posts nothing, leaving the restart to the
                        // session handling.
                        if(applicationSession != null && !applicationSession.hasSessionExpired()) {
                            Log.d(TAG, "onNetworkConnectionChange - no connectivity - post NetworkUpLongPollingAlive");
                            bus.post(new NetworkUpLongPollingAlive());
                        }
                        else {
                            Log.d(TAG, "onNetworkConnectionChange - no connectivity - do nothing. let the normal long polling session stuff restart things");
                        }
                    }
                    else {
                        Log.d(TAG, "onNetworkConnectionChange - no connectivity - do nothing");
                    }


                } else {
                    Log.d(TAG, "onNetworkConnectionChange - no connectivity - do nothing");
                }
            }

            @Subscribe
            public void onLongPollingSessionResult(LongPollingSessionResult session) {
                // A result without a session is ignored. When the service is already running, the
                // session-taking start returns without delivering the new session id.
                ApplicationSession applicationSession = session.getSession();
                if (applicationSession != null) {
                    logRemotely("onLongPollingSessionResult" + applicationSession.getSessionId());
                    startLongPollingService(applicationSession);
                }

            }


            // Each camera handler builds a fresh property map from the event's camera and sends it
            // under a fixed event name; those names and keys are what analytics records, so
            // changing them changes the tracked data.
            @Subscribe
            public void onCameraSetupEvent(CameraSetupEvent event) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("camera_name", event.getCamera().getName());
                properties.put("audio_on", event.getCamera().getAudioOn());
                properties.put("camera_id", event.getCamera().getId());
                // BaseActivity.this is passed because a plain this here would be the anonymous
                // listener, not a Context.
                analytics.trackEvent(BaseActivity.this, "camera_setup",
                        properties
                );

            }

            @Subscribe
            public void onCameraChatFailedEvent(CameraChatFailedEvent event) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("camera_name", event.getCamera().getName());
                properties.put("message", event.getMessage());

                analytics.trackEvent(BaseActivity.this, "chat_failed",
                        properties
                );

            }
            @Subscribe
            public void onCameraChatStoppedEvent(CameraChatStoppedEvent event) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("camera_name", event.getCamera().getName());
                properties.put("camera_id", event.getCamera().getId());
                analytics.trackEvent(BaseActivity.this, "chat_stopped",
                        properties
                );

            }
            @Subscribe
            public void onCameraChatStartedEvent(CameraChatStartedEvent event) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("camera_name", event.getCamera().getName());
                properties.put("camera_id", event.getCamera().getId());
                analytics.trackEvent(BaseActivity.this, "chat_started",
                        properties
                );

            }
            @Subscribe
            public void onCameraCapturePeerSlowEvent(CameraCapturePeerSlowEvent event) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("camera_name", event.getCamera().getName());
                properties.put("camera_id", event.getCamera().getId());
                analytics.trackEvent(BaseActivity.this, "capture_peer_slow",
                        properties
                );

            }
            @Subscribe
            public void onCameraViewerPeerSlowEvent(CameraViewerPeerSlowEvent event) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("camera_name", event.getCamera().getName());
                properties.put("camera_id", event.getCamera().getId());
                analytics.trackEvent(BaseActivity.this, "viewer_peer_slow",
                        properties
                );

            }
            @Subscribe
            public void onDeviceActionTakenEvent(DeviceActionTakenEvent event) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("camera_name", event.getCamera().getName());
                properties.put("camera_id", event.getCamera().getId());
                // The device action event adds the acting device id and the command to the usual
                // camera name and id.
                properties.put("device_id", event.getDeviceId());
                properties.put("command", event.getCommand());
                analytics.trackEvent(BaseActivity.this, "device_action",
                        properties
                );

            }
            @Subscribe
            public void onCameraCaptureStartedEvent(CameraCaptureStartedEvent event) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("camera_name", event.getCamera().getName());
                properties.put("camera_id", event.getCamera().getId());
                analytics.trackEvent(BaseActivity.this, "capture_started",
                        properties
                );

            }
            @Subscribe
            public void onCameraCaptureStoppedEvent(CameraCaptureStoppedEvent event) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("camera_name", event.getCamera().getName());
                properties.put("camera_id", event.getCamera().getId());
                analytics.trackEvent(BaseActivity.this, "capture_stopped",
                        properties
                );

            }
            @Subscribe
            public void onCameraCaptureFailedEvent(CameraCaptureFailedEvent event) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("camera_name", event.getCamera().getName());
                properties.put("camera_id", event.getCamera().getId());
                analytics.trackEvent(BaseActivity.this, "capture_failed",
                        properties
                );

            }
            @Subscribe
            public void onCameraCaptureDisconnectedEvent(CameraCaptureDisconnectEvent event) {
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("camera_name", event.getCamera().getName());
                properties.put("camera_id", event.getCamera().getId());
                analytics.trackEvent(BaseActivity.this, "capture_disconnected",
                        properties
                );

            }




        };

    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume");
        // Both the activity (for subclass @Subscribe methods) and the listener are registered, and
        // onPause unregisters both, so a paused activity receives no events.
        busRegistrar.register(this);
        busRegistrar.register(busEventListener);
    }

    @Override
    protected void onPause() {
        busRegistrar.unregister(this);
        busRegistrar.unregister(busEventListener);
        System.out.println("onPause");
        // commit writes synchronously, so the last-activity name is stored before onPause returns,
        // even if the process is killed soon after.
        SharedPreferences prefs = getSharedPreferences("X", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SplashActivity.SP_LAST_ACTIVITY, getClass().getName());
        editor.commit();
        System.out.println("lastActivity SP_LAST_ACTIVITY " + getClass().getName());
        super.onPause();
    }

    @Override protected void onDestroy() {
        System.out.println("onDestroy");
        // Drops references so the graph and the listener, which points back at this activity, no
        // longer keep it reachable; the listener was already unregistered in onPause.
        activityGraph = null;
        busEventListener = null;
        accountHandler = null;
        application = null;
        super.onDestroy();
    }


    /**
     * Unchecked cast: the caller's declared type decides T, and a mismatched view fails with
     * ClassCastException at the assignment.
     */
    public <T extends View> T findById(int resId) {
        return (T) findViewById(resId);
    }



    protected List<Object> getModules() {
        // Subclasses override this to add modules to their graph; the list's elements are passed
        // to plus() in onCreate.
        return Arrays.<Object>asList(new ActivityModule(this));
    }

    public void inject(Object object) {
        // Lets fragments and other objects inject from this activity's graph; it needs onCreate to
        // have built the graph first.
        activityGraph.inject(object);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart isAppWentToBg "+ isAppWentToBg);
        // Runs before super.onStart, so long polling restarts before the activity becomes visible.
        applicationWillEnterForeground();
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Acts only when a previous onStop marked the app as backgrounded. The flag is cleared first
     * so a later onStart does not restart again; a capturing CameraCaptureActivity never had
     * polling stopped, so it is left alone.
     */
    private void applicationWillEnterForeground() {
        Log.d(TAG, "applicationWillEnterForeground isAppWentToBg "+ isAppWentToBg);
        if(isAppWentToBg) {
            isAppWentToBg = false;
            if(this instanceof CameraCaptureActivity && ((CameraCaptureActivity) this).isCapturing()) {

            }
            else {
                startLongPollingService();
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop ");
        applicationdidenterbackground();
    }

    public void postToBus(Object event) {
        // Posts on the injected bus for code that holds the activity but has no bus of its own.
        bus.post(event);
    }

    /**
     * Counts as going to the background only when the window had lost focus at the time of onStop.
     * Because isWindowFocused is static, any activity of the app that gains focus sets it back to
     * true, so an onStop after another activity took focus does not stop polling. While a
     * CameraCaptureActivity is capturing, polling keeps running.
     */
    public void applicationdidenterbackground() {
        if(!isWindowFocused){
            isAppWentToBg = true;
            if(this instanceof CameraCaptureActivity && ((CameraCaptureActivity) this).isCapturing()) {

            }
            else {
                Log.d(TAG, "applicationdidenterbackground - stopLongPollingService");
                stopLongPollingService();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // MainActivity is excluded, so pressing back there, which leaves the app, still counts as
        // backgrounding when its focus is lost.
        if(!(this instanceof MainActivity)) isBackPressed = true;
        Log.d(TAG, "onBackPressed "+ isBackPressed + getLocalClassName());
        FragmentManager fragmentManager = getFragmentManager();
        // Pops only while more than one entry remains, so the last fragment stays; with one or no
        // entries the default back handling runs.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // Focus lost right after a back press is recorded as still focused and the back flag is
        // cleared. Example: back from a settings activity sets isBackPressed, the focus loss that
        // follows leaves isWindowFocused true, and that activity's onStop does not stop polling.
        isWindowFocused = hasFocus;
        if(isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * Integer.MAX_VALUE lists all running services.
     */
    public void startLongPollingService(ApplicationSession session) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // A class-name match among the running services means polling is already active, and
            // the method returns without starting it again.
            if (LongPollingService.class.getName().equals(service.service.getClassName())) {
                Log.d(TAG, "startLongPollingService with session - long poll already running");
                return;
            }
        }
        Log.d(TAG, "startLongPollingService - with session - startService");
        Intent intent = new Intent(this, LongPollingService.class);
        // Sends the authorization header together with the session id; the no-argument variant
        // sends only the header.
        intent.putExtra("authorizationHeader", accountHandler.getAuthorizationHeader());
        intent.putExtra("sessionId", session.getSessionId());
        startService(intent);
    }

    /**
     * return true if successfully started
     * return false if the service is already running
     */
    public boolean startLongPollingService() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Log.d(TAG, "checking existing services " + service.service.getClassName());
            if (LongPollingService.class.getName().equals(service.service.getClassName())) {
                Log.d(TAG, "startLongPollingService - long poll already running");
                return false;
            }
        }
        Log.d(TAG, "startLongPollingService - startService");
        Intent intent = new Intent(this, LongPollingService.class);

        intent.putExtra("authorizationHeader", accountHandler.getAuthorizationHeader());
        startService(intent);
        return true;
    }

    public void stopLongPollingService() {
        Log.d(TAG, "stopLongPollingService");
        // Subscribers are told polling has ended before the service is asked to stop.
        bus.post(new LongPollingSessionState(false));
        Intent intent = new Intent(this, LongPollingService.class);
        stopService(intent);
    }

    /**
     * Same remote line as Utils.logRemotely without the app version; an empty or absent custom
     * name falls back to the device name.
     */
    protected void logRemotely(String message) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean developerLogRemote = sharedPreferences.getBoolean("developer_log_remote", true);
        if(developerLogRemote) {
            String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String customDeviceName = sharedPreferences.getString("custom_device_name", null);
            if (customDeviceName == null || customDeviceName.length() == 0) {
                customDeviceName = Devices.getDeviceName();
            }
            String fullMessage = "\u001B[33m" + customDeviceName + "\u001B[0m"
                    + " " + "\u001B[32m" + androidID + "\u001B[0m"
                    + " " + message;
            new RemoteLogTask().execute(fullMessage);
        }
    }

    protected void addActionBarLogo() {
        // Requires a window with an action bar; getActionBar() is used without a null check.
        getActionBar().setDisplayShowCustomEnabled(true);

        final LayoutInflater inflater = LayoutInflater.from(this);
        final View header = inflater.inflate(R.layout.actionbar_layout, null);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The screen width stands in for the action bar width when centring.
        final int actionBarWidth = size.x;

        final View imageLogo = header.findViewById(R.id.actionbar_logo);

        getActionBar().setCustomView(header);
        header.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on every layout pass: with a 1080-pixel-wide screen and a 300-pixel logo
                // the target x is (1080 - 300) / 2 = 390. The header is moved and laid out again
                // until its x matches, then the listener removes itself so it stops adjusting.
                int x = (int) header.getX();
                int logoImageWidth = imageLogo.getWidth();
                int logoPosition = (actionBarWidth - logoImageWidth) / 2;

                if (x != logoPosition) {

                    header.setX(logoPosition);
                    header.requestLayout();
                } else {
                    header.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    protected static int getScreenHeight(Context context) {
        // Returns the pixel height reported by the display metrics of the context's default
        // display.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

}
