package com.fenrotec.camera;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenrotec.R;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.handler.LogHandler;
import com.fenrotec.api.model.ApplicationSessionMessage;
import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.CameraState;
import com.fenrotec.api.model.request.CameraStatusModel;
import com.fenrotec.api.model.response.CameraResult;
import com.fenrotec.api.model.response.CaptureViewResult;
import com.fenrotec.api.model.response.LongPollingSessionResult;
import com.fenrotec.camera.event.CameraCaptureDisconnectEvent;
import com.fenrotec.camera.event.CameraCaptureFailedEvent;
import com.fenrotec.camera.event.CameraCapturePeerSlowEvent;
import com.fenrotec.camera.event.CameraCaptureStartedEvent;
import com.fenrotec.camera.event.CameraCaptureStoppedEvent;
import com.fenrotec.camera.event.CameraUpdatedEvent;
import com.fenrotec.camera.event.CaptureStatusUpdatedEvent;
import com.fenrotec.camera.setting.CameraCaptureSettingsFragment;
import com.fenrotec.common.Config;
import com.fenrotec.common.Logger;
import com.fenrotec.common.OkDialog;
import com.fenrotec.common.PerchApplication;
import com.fenrotec.common.base.BaseFragment;
import com.fenrotec.common.event.BatteryLevelChange;
import com.fenrotec.common.event.LongPollingSessionState;
import com.fenrotec.common.event.NetworkConnectionChange;
import com.fenrotec.common.event.NetworkUpLongPollingAlive;
import com.fenrotec.common.utils.BroadcastReceiverScreenListener;
import com.fenrotec.common.utils.Util;
import com.fenrotec.dev.views.ViewerView;
import com.fenrotec.dev.webrtc.view.Viewer;
import com.fenrotec.webrtc.RtcController;
import com.fenrotec.webrtc.RtcUiCallbacksListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.webrtc.PeerConnection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements RtcUiCallbacksListener so RtcController can report ICE state, errors and start or
 * stop results back here. It registers itself as that listener only after the session check in
 * onActivityCreated succeeds, and onDestroy hands null to addRtcCallbacksListener in its place.
 */
public class CameraCaptureFragment extends BaseFragment implements RtcUiCallbacksListener {
    private static final String TAG = CameraCaptureFragment.class.getCanonicalName();
    /**
     * Milliseconds. It serves two purposes: the wait before an automatic start when the "start"
     * argument is set, and the sleep between clock updates in CountDownRunner.
     */
    private static final int START_DELAY = 1000;
    /**
     * Fade lengths in ms. The long fade is used by the automatic hide in hideToolbarTask. The
     * short fade is used whenever the toolbar is shown, and when a tap hides it.
     */
    private static final int TOOLBAR_ANIMATION_DURATION_LONG = 500;
    private static final int TOOLBAR_ANIMATION_DURATION_SHORT = 250;
    /**
     * How long, in ms, the toolbar stays up before hideToolbarTask fades it. It is used after the
     * view is created, after going ACTIVE, after a stop or failure, and after a tap that shows the
     * toolbar.
     */
    private static final int TOOLBAR_VISIBILITY_DELAY = 3000;
    /**
     * Intervals in ms for the status report loop started on CONNECTED. The first report comes
     * after 60000 ms (one minute). After that a report follows every 1800000 ms (30 minutes), or
     * every 300000 ms (5 minutes) while the battery fraction is below 0.1.
     */
    public static final int BATTERY_CHECK_DELAY = 1800000;
    public static final int BATTERY_FIRST_CHECK_DELAY = 60000;
    public static final int BATTERY_SHORT_CHECK_DELAY = 300000;
    /**
     * System screen-off timeout written while broadcasting and after a chat ends: 2 * 60 * 1000 =
     * 120000 ms, or two minutes.
     */
    public static final int DIM_DELAY = 2 * 60 * 1000;
    /**
     * Capture lifecycle states. ACTIVE is set only when the ICE state reaches CONNECTED.
     * CONNECTING covers both a first start and every retry, and INACTIVE is the resting state
     * after a stop or failure.
     */
    public enum Status {
        INACTIVE, CONNECTING, ACTIVE;
    }
    /**
     * Last measured size of the root view, stored by the global layout listener and read by
     * resizePreview. Both stay 0 until the first layout pass, and for that zero size
     * getDimensionsForAspectRatio falls back to 200x150.
     */
    int fragmentWidth = 0;
    int fragmentHeight = 0;
    /**
     * Speakerphone state and audio mode saved when a chat stream connects, so that stopChat can
     * put them back afterwards.
     */
    private boolean isSpeakerPhoneOn;
    private int oldAudioMode;
    /**
     * Null until a chat saves the audio state, and again once stopChat has put it back.
     */
    private Integer oldRingerMode;
    /**
     * Set by initializeToolbar, which runs in onActivityCreated and on each configuration change.
     * The show and hide animations dereference them directly, so both must be set before any fade
     * runs.
     */
    private ViewGroup toolbar;
    private ViewGroup landscapeCaptureStatus;
    /**
     * The screen-off receiver that turnOffScreen registers. It is non-null exactly while a restore
     * of the saved timeout is pending, and both the receiver's callback and onPause null it again
     * after unregistering.
     */
    private BroadcastReceiver screenLocker;

    private Camera camera;
    /**
     * Read by most callbacks to decide what to do. Change it only through setCapture, so that bus
     * listeners, the toggle and the camera state all follow the new value.
     */
    private Status capture = Status.INACTIVE;

    /**
     * Retry counter shared by reconnect and onStartRecordingFailed. CONNECTED and startRecording
     * reset it to 0, and each delayed retry in reconnect raises it. Once it passes 2, reconnect
     * switches to a one-minute pause.
     */
    private int attemptedReconnects = 0;
    /**
     * Set when capture stopped because the network or the API was gone, or because retries ran
     * out. onNetworkUpLongPollingAlive and onLongPollingSessionState use it to restart capture,
     * and the OK buttons on several of the error dialogs clear it.
     */
    private boolean reconnectingFailed = false;
    /**
     * Set by OK on the dialog from onCameraCaptureFailed. The next restart task on
     * cameraRestartHandler then skips startRecording and clears the flag again; if no task is
     * pending, the flag stays set until a later one uses it up.
     */
    private boolean stopConnecting = false;

    /**
     * handler to start /stop up ui tasks i.e. show or hide the toolbar
     */
    private Handler uiTasksHandler;
    /**
     * Runs the repeating status report chain. Any previous chain on it is cleared on each
     * CONNECTED, and onDestroy removes everything still posted.
     */
    private Handler statusHandler;
    /**
     * Each user either creates this handler or clears it with removeCallbacksAndMessages before
     * posting, so at most one automatic restart is pending at a time. startRecording also clears
     * it, so a manual start cancels any queued restart.
     */
    private Handler cameraRestartHandler;
    /**
     * Both flags start as true. They are updated from the bus (NetworkConnectionChange and the
     * long-polling events) and checked by reconnect and stopAndRestart before they schedule a
     * retry.
     */
    private boolean networkAvailable = true;
    private boolean apiAvailable = true;
    /**
     * Read from the arguments. When true, the first ACTIVE shows a one-off success dialog, and the
     * flag is cleared before that dialog is built.
     */
    private boolean fromSetup = false;
    /**
     * Read from the arguments. When true, startRecording runs START_DELAY ms after the session
     * check succeeds; otherwise the user starts capture with the toggle.
     */
    private boolean start = false;
    /**
     * Reset on CONNECTED and written to the log in onDisconnected; no branch of the shown code
     * depends on its value.
     */
    private int recentDisconnects = 0;

    /**
     * Background thread running CountDownRunner. It is interrupted before a new session starts
     * one, in onDestroy and in onBack.
     */
    Thread clockThread = null;

    public boolean isCapture(){
        return capture == Status.ACTIVE;
    }
    public boolean isConnecting(){
        return capture == Status.CONNECTING;
    }
    /**
     * Records the new status and posts a CaptureStatusUpdatedEvent at once, on whatever thread
     * called it. The view updates are queued to the UI thread and skipped if the activity is gone
     * or finishing. Without an activity only the field and the event change, and the camera state
     * and session id stay as they were.
     */
    public void setCapture(Status capturing){
        Log.d(TAG, "setCapture " + capturing);
        capture = capturing;
        bus.post(new CaptureStatusUpdatedEvent(this.capture));
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (getActivity() == null ||
                        getActivity().isFinishing())
                    return;

                // The landscape progress indicator is shown only while ACTIVE in landscape
                // orientation; the CONNECTING and INACTIVE cases both hide it.
                View toggleContainer = getView().findViewById(R.id.LandscapeCaptureProgressBar);
                final ToggleButton onOff = (ToggleButton) getView().findViewById(R.id.CaptureToggle);
                switch (capturing) {
                    case ACTIVE: {
                        if(getActivity().getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_LANDSCAPE)
                            toggleContainer.setVisibility(View.VISIBLE);
                        else
                            toggleContainer.setVisibility(View.GONE);
                        // The listener is detached while the toggle is flipped in code. Otherwise
                        // onCheckedChanged would call startRecording or stopRecording again and
                        // loop back into setCapture.
                        if(!onOff.isChecked()) {
                            onOff.setOnCheckedChangeListener(null);
                            onOff.setChecked(true);
                            onOff.setOnCheckedChangeListener(onOffChangeListener);
                        }
                        // A successful connection closes the connecting spinner and any error
                        // dialog, and cancels the 30-second start time-out. That time-out can then
                        // no longer mark this start as failed.
                        if(progressDialog!=null)
                            progressDialog.dismiss();
                        if(alertDialog!=null)
                            alertDialog.dismiss();
                        if(startRecordingTimeout!=null)
                            startRecordingTimeout.cancel();
                        TextView recordingStatusText= (TextView)getView().findViewById(R.id.CaptureInfoRecording);
                        if(recordingStatusText!=null)
                            recordingStatusText.setText(R.string.camera_recording);
                        recordingStatusText= (TextView)getView().findViewById(R.id.LandscapeCaptureInfoRecording);
                        if(recordingStatusText!=null)
                            recordingStatusText.setText(R.string.camera_recording);
                        // Once live, the toolbar fades out after TOOLBAR_VISIBILITY_DELAY, leaving
                        // the video unobstructed until the user taps it.
                        uiTasksHandler.postDelayed(hideToolbarTask,
                                TOOLBAR_VISIBILITY_DELAY);
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        boolean hasShownSettingsHint = sharedPref.getBoolean(Config.SH_PREF_ALREADY_CAPTURED, false);
                        if(hasShownSettingsHint)
                            PreferenceManager.getDefaultSharedPreferences(getActivity())
                                    .edit()
                                    .putBoolean(Config.SH_PREF_ALREADY_CAPTURED, true).commit();
                        // This fragment also receives CameraUpdatedEvent. Because the event
                        // carries this same camera object, which equals itself,
                        // onCameraUpdatedEvent does not rebuild the renderer for it.
                        camera.setState(CameraState.BROADCASTING);
                        bus.post(new CameraUpdatedEvent(camera));
                        // The success dialog appears at most once per fragment, because fromSetup
                        // is cleared before the dialog is built.
                        if (fromSetup) {
                            fromSetup = false;
                            final AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                            builder1.setTitle("Success");
                            builder1.setMessage(getActivity().getString(R.string.capture_what_next));
                            builder1.setCancelable(true);
                            builder1.setNeutralButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                        break;
                    }
                    // A single ProgressDialog is reused. An existing one is dismissed and then
                    // shown again with the connecting message, so repeated CONNECTING calls do not
                    // stack spinners.
                    case CONNECTING:
                        if(alertDialog!=null)
                            alertDialog.dismiss();
                        if(progressDialog==null)
                            progressDialog = new ProgressDialog(getActivity());
                        else
                            progressDialog.dismiss();
                        if (!progressDialog.isShowing()) {
                            progressDialog.setMessage(getString(R.string.camera_capture_connecting));
                            progressDialog.show();
                        }
                        toggleContainer.setVisibility(View.GONE);
                        // The toggle reads off while connecting and is switched on only by ACTIVE,
                        // so it shows on only for a live connection.
                        if(onOff.isChecked()){
                            onOff.setOnCheckedChangeListener(null);
                            onOff.setChecked(false);
                            onOff.setOnCheckedChangeListener(onOffChangeListener);
                        }

                        break;
                    // INACTIVE hides the spinner and cancels the start time-out, but leaves any
                    // alert dialog in place. Several callers show a failure dialog right after
                    // setting INACTIVE, and those dialogs stay up.
                    default:
                        toggleContainer.setVisibility(View.GONE);
                        if(onOff.isChecked()){
                            onOff.setOnCheckedChangeListener(null);
                            onOff.setChecked(false);
                            onOff.setOnCheckedChangeListener(onOffChangeListener);
                        }
                        if(progressDialog!=null)
                            progressDialog.dismiss();
                        if(startRecordingTimeout!=null)
                            startRecordingTimeout.cancel();
                        break;
                }
            }
        });
            // Runs on the calling thread right after the UI work is queued. Only ACTIVE maps to
            // BROADCASTING, so CONNECTING publishes AVAILABLE. The session id stored here is what
            // onLongPollingSessionState later compares with the account's current one.
            camera.setState(capturing == Status.ACTIVE? CameraState.BROADCASTING : CameraState.AVAILABLE);
            captureApplicationSessionId = accountHandler.getApplicationSessionId();
            bus.post(new CameraUpdatedEvent(camera));
        }
    }

    /**
     * Non-null while a clock runner exists. The runner nulls it itself when interrupted, and
     * onActivityCreated uses it to tell whether an old clock thread must be stopped.
     */
    Runnable countDownRunner;

    /**
     * Kept in a field so that setCapture can detach and reattach it around programmatic toggle
     * changes.
     */
    private CompoundButton.OnCheckedChangeListener onOffChangeListener;
    /**
     * Start time of the current connection, set on CONNECTED and on each reconnection. It is used
     * to report session lengths in whole minutes to analytics.
     */
    private long captureSessionStart;
    private ProgressDialog progressDialog;
    /**
     * One-shot timers that fire once after 30000 ms. startChatTimeout ends a chat that has not
     * reached its stream in time, and startRecordingTimeout turns a start that never connected
     * into a failure.
     */
    CountDownTimer startChatTimeout;
    CountDownTimer startRecordingTimeout;

    @Inject
    LogHandler logHandler;

    @Inject
    AccountHandler accountHandler;

    @Inject
    CameraHandler cameraHandler;

    @Inject
    Bus bus;

    /**
     * Application session id as of the last setCapture made with an activity.
     * onLongPollingSessionState restarts capture when it is null or differs from the account's
     * current id.
     */
    private String captureApplicationSessionId;
    /**
     * One error dialog shared by every failure path. Each path resets its title, message and
     * button before showing it, and setCapture dismisses it on ACTIVE and on CONNECTING.
     */
    private AlertDialog alertDialog;
    /**
     * High-performance Wi-Fi lock, acquired in onActivityCreated and released in onDestroy.
     */
    private WifiManager.WifiLock lock;
    private SlowPeerHandler slowPeerHandler;

    /**
     * Passes null as the parent, so the inflated view is not attached here; the fragment manager
     * attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return populateViewForOrientation(inflater, null);
    }

    /**
     * Wires the layout listener and toolbar, reads the arguments, then asks cameraHandler to
     * confirm a user session. Only on success does it initialise RtcController, attach the
     * renderer, register as the callback listener and start the clock. The Wi-Fi lock and the
     * slow-peer handler are set up straight away, whatever the session result.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener outlives the fragment's view, which is gone once it is popped.
                if (getView() == null) return;
                // The preview is re-fitted only when the size changed, for example from 1080x1920
                // to 1920x1080 after a rotation. A pass with the same size just stores the same
                // numbers again.
                if(getView().getWidth() != fragmentWidth ||
                        fragmentHeight != getView().getHeight()) {
                    fragmentWidth = getView().getWidth();
                    fragmentHeight = getView().getHeight();
                    Log.d("onGlobalLayout", "fragmentWidth" + fragmentWidth + " fragmentHeight" + fragmentHeight);
                    resizePreview();
                } else {
                    fragmentWidth = getView().getWidth();
                    fragmentHeight = getView().getHeight();
                }
            }
        });

        // initializeToolbar creates uiTasksHandler, so it must run before the postDelayed below.
        initializeToolbar();
        uiTasksHandler.postDelayed(hideToolbarTask,
                TOOLBAR_VISIBILITY_DELAY);

        super.onActivityCreated(savedInstanceState);

        camera = getArguments().getParcelable("camera");
        fromSetup = getArguments().getBoolean("from_setup", false);
        start = getArguments().getBoolean("start", false);

        // On failure only an OK dialog saying there is no user session is shown. RtcController is
        // not initialised there, and no renderer or listener is attached.
        cameraHandler.performSessionRequiredCall(accountHandler.getAuthorizationHeader(), new Callback<String>() {
            @Override
            public void failure(RetrofitError error) {
                DialogFragment theDialog = new OkDialog();
                Bundle bundle = new Bundle();
                bundle.putString("message", "No user session.");
                theDialog.setArguments(bundle);
                theDialog.show(getFragmentManager(), "tag");
            }
            @Override
            public void success(String s, Response response) {
                RtcController.getInstance().initialize(mContext.getApplicationContext(), camera);

                // Any old render views are removed before the controller adds its renderer, so
                // CaptureContent holds a single preview. onCameraUpdatedEvent repeats the same two
                // steps.
                ViewGroup renderParent = (ViewGroup)getView().findViewById(R.id.CaptureContent);
                renderParent.removeAllViews();
                RtcController.getInstance().addRenderer(renderParent);
                RtcController rtcController = RtcController.getInstance();
                rtcController.addRtcCallbacksListener(CameraCaptureFragment.this);

                resizePreview();

                // A clock thread left from an earlier successful check is interrupted before a new
                // one starts, so only one thread keeps updating the time text.
                if (countDownRunner != null && clockThread != null) {
                    clockThread.interrupt();
                }

                countDownRunner = new CountDownRunner();
                clockThread = new Thread(countDownRunner);
                clockThread.start();

                // The automatic start waits START_DELAY (1000 ms). The Handler created here is
                // bound to the thread running this callback, which must have a Looper.
                if (start) {
                    Log.d(TAG, "Start recorder automatically");
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            startRecording();
                        }
                    }, START_DELAY);
                } else {
                    Log.d(TAG, "Do not start recorder automatically");
                }
            }
        });
        // WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio at full performance while the screen is
        // off.
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(
                Context.WIFI_SERVICE);
        lock = wifiManager
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "LockTag");
        lock.acquire();
        // The handler receives the slow-network image view; onApplicationSessionMessage feeds it
        // peerslow messages, and onDestroy disposes it.
        View slowStatusView = getView().findViewById(R.id.CaptureCameraSlowNetworkImage);
        slowPeerHandler = new SlowPeerHandler(mContext,slowStatusView );
    }

    /**
     * Inflates the capture layout, fills in the camera name and arms the on/off toggle. A non-null
     * viewGroup would be emptied first; its one caller passes null. Needs the "camera" argument.
     */
    private View populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        if (viewGroup != null) {
            viewGroup.removeAllViewsInLayout();
        }

        final View rootView = inflater.inflate(R.layout.fragment_camera_capture, viewGroup, false);

        camera = getArguments().getParcelable("camera");
        TextView cameraNameText= (TextView)rootView.findViewById(R.id.CaptureName);
        if(cameraNameText!=null)
        cameraNameText.setText(camera.getName());

        final ToggleButton onOff = (ToggleButton) rootView.findViewById(R.id.CaptureToggle);
        // The toggle starts unchecked and enabled; after this only user taps and setCapture (with
        // the listener detached) change it.
        onOff.setChecked(false);
        onOff.setEnabled(true);

        // Handles user taps. On calls startRecording. Off reports the session length in whole
        // minutes and then stops; for example, 754000 ms since the start gives toMinutes 12,
        // because the fraction is dropped.
        onOffChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                if (isChecked) {
                    startRecording();

                } else {
                    long duration = System.currentTimeMillis() - captureSessionStart;
                    trackCaptureEvent("Off Selected", TimeUnit.MILLISECONDS.toMinutes(duration));
                    stopRecording();
                }
                // The analytics label is the toggle's on or off text, chosen to match the new
                // checked state.
                CharSequence title = isChecked ? onOff.getTextOn() : onOff.getTextOff();
                trackSwitchEvent(R.id.CaptureToggle, R.string.analytics_category_capture,
                        title.toString(), camera.getId());
            }
        };
        onOff.setOnCheckedChangeListener(onOffChangeListener);

        // Forces the controls, status bar and render area visible and hides the empty-state view,
        // whatever the layout file declares.
        RelativeLayout controls = (RelativeLayout)rootView.findViewById(R.id.CaptureControls);
        controls.setVisibility(View.VISIBLE);

        RelativeLayout statusBar = (RelativeLayout)rootView.findViewById(R.id.CaptureStatusHolder);
        statusBar.setVisibility(View.VISIBLE);

        LinearLayout noContent = (LinearLayout)rootView.findViewById(R.id.CaptureNoContent);
        noContent.setVisibility(View.GONE);

        ViewGroup renderParent = (ViewGroup)rootView.findViewById(R.id.CaptureContent);
        renderParent.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Only the toolbar is rebuilt here. The preview is re-fitted by the global layout listener
     * when the view's size changes after the rotation.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        if(getActivity() != null) {
            initializeToolbar();
        }
    }

    /**
     * Picks a retry from the availability flags and attemptedReconnects. With no network or API it
     * stops, resets the counter and explains why. After more than 2 attempts it stops, shows an
     * error and calls reconnect(3) 60 s later. At 0 it shows CONNECTING and retries after 5 s.
     * Otherwise it waits 5000 * attempts ms, e.g. 10000 ms at attempt 2. The attempts argument is
     * only logged.
     */
    private void reconnect(final int attempts){
        int reconnectDelay = 5000;
        logHandler.logMessage("capturereconnect", null, "camera_id", camera.getId(), "attempt", attempts, "attempted_reconnects", this.attemptedReconnects);

        View rootview = getView();
        // Returns early once the view or the activity is gone, so a retry posted before teardown
        // does nothing afterwards.
        if(rootview==null || getActivity()==null)
            return;

        // Without network or API no retry is scheduled. Instead reconnectingFailed lets a later
        // network-up or session bus event restart capture.
        if(!networkAvailable || !apiAvailable) {
            reconnectingFailed = true;
            setCapture(Status.INACTIVE);
            attemptedReconnects = 0;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (getActivity().isFinishing())
                        return;

                    ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.CaptureLoading);
                    ImageView imageView = (ImageView)getView().findViewById(R.id.CapturePlaceholder);
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);

                    TextView recordingStatusText= (TextView)getView().findViewById(R.id.CaptureInfoRecording);
                    if(recordingStatusText!=null)
                        recordingStatusText.setText(R.string.capture_no_connection);
                    recordingStatusText= (TextView)getView().findViewById(R.id.LandscapeCaptureInfoRecording);
                    if(recordingStatusText!=null)
                        recordingStatusText.setText(R.string.capture_no_connection);
                    imageView.setImageResource(R.drawable.danger);

                    if(alertDialog==null)
                        alertDialog = new AlertDialog.Builder(getActivity()).create();

                    if(!networkAvailable) {
                        Log.d(TAG, "Reconnecting - network not available.");
                        alertDialog.setTitle("Recording Stopped");
                        alertDialog.setMessage("Network connection not found.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reconnectingFailed = false;
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                    else {
                        Log.d(TAG, "Reconnecting - api not available.");
                        alertDialog.setTitle("Recording Stopped");
                        alertDialog.setMessage("app-service.example is currently unavailable.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reconnectingFailed = false;
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }
            });
        }
        else {
            Log.d(TAG, attemptedReconnects + " attemptedReconnects");
            // The third failed retry in a row takes this branch. The counter goes back to 0, so
            // the reconnect(3) posted a minute later starts a fresh round through the zero-attempt
            // branch, provided network and API are back.
            if (attemptedReconnects > 2) {
                attemptedReconnects = 0;
                reconnectingFailed = true;
                setCapture(Status.INACTIVE);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (getActivity().isFinishing())
                            return;
                        ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.CaptureLoading);
                        ImageView imageView = (ImageView)getView().findViewById(R.id.CapturePlaceholder);
                        progressBar.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        if(alertDialog==null)
                            alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle("Recording Stopped");
                        alertDialog.setMessage("Attempted reconnects failed.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reconnectingFailed = false;
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                });

                // 60000 ms: the pause after a failed round, before reconnect runs again.
                reconnectDelay = 60000; //try again in a minute
                logHandler.logMessage("capturedelay", null, "camera_id", camera.getId(), "reconnection_attempts", 3, "reconnect_delay", reconnectDelay);

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        reconnect(3);
                    }
                }, reconnectDelay);
            } else if (attemptedReconnects == 0) {
                setCapture(Status.CONNECTING);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        logHandler.logMessage("capturereconnect", null, "camera_id", camera.getId(), "attempt", 0);
                        // The delayed retry checks isCapture first, so a connection that came back
                        // on its own during the wait is not disturbed by a second reconnect.
                        if (isCapture()) {
                            logHandler.logMessage("reconnectmessage", null, "camera_id", camera.getId(), "message", "delayed reconnect not needed as worked while we were waiting");
                        } else {
                            setCapture(Status.CONNECTING);
                            attemptedReconnects++;
                            RtcController.getInstance().reconnect();
                            // The 30 s start time-out is restarted for each retry, giving the
                            // retry its own full window. If no start was ever made the timer is
                            // null, and the retry has no time-out.
                            if (startRecordingTimeout != null) {
                                startRecordingTimeout.cancel();
                                startRecordingTimeout.start();
                            }
                        }
                    }
                }, 5000);
            } else {
                // Second or third attempt. The wait grows linearly with the counter, as it was
                // when the task was posted: 5000 ms at 1, then 10000 ms at 2.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        logHandler.logMessage("capturereconnect", null, "camera_id", camera.getId(), "attempt", attemptedReconnects);
                        if (isCapture()) {
                            logHandler.logMessage("reconnectmessage", null, "camera_id", camera.getId(), "message", "delayed reconnect not needed as worked while we were waiting");
                        } else {
                            setCapture(Status.CONNECTING);
                            attemptedReconnects++;
                            RtcController.getInstance().reconnect();
                            if (startRecordingTimeout != null) {
                                startRecordingTimeout.cancel();
                                startRecordingTimeout.start();
                            }
                        }
                    }
                }, reconnectDelay * attemptedReconnects);
            }
        }
    }


    /**
     * Any error from the controller is passed on to reconnect; the argument 3 only appears in the
     * log entry.
     */
    @Override
    public void onError()
    {
        Log.d(TAG, "onError");
        reconnect(3);
    }

    /**
     * Logs each ICE state and handles it in a task posted to mUiHandler. CONNECTED resets the
     * counters and flags, goes ACTIVE, starts the status reports and shortens the screen timeout.
     * DISCONNECTED starts the disconnect path, FAILED counts as a failed start, and other states
     * are only logged.
     */
    @Override
    public void onStatusChanged(final PeerConnection.IceConnectionState newState) {
        logHandler.logMessage("iceconnectionstate", null, "state", String.valueOf(newState), "camera_id", camera.getId());
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (newState) {
                    case CONNECTED:
                        trackCaptureEvent("Capture Started", 1);
                        logHistory("Capture started");
                        captureSessionStart = System.currentTimeMillis();
                        attemptedReconnects = 0;
                        reconnectingFailed = false;
                        recentDisconnects = 0;
                        setCapture(Status.ACTIVE);
                        // Any earlier report chain is cancelled first, so a reconnect does not
                        // leave two report loops running.
                        if(statusHandler==null){
                            statusHandler = new Handler();
                        }else{
                            statusHandler.removeCallbacksAndMessages(null);
                        }
                        // Report loop. The first report comes after one minute, and it reposts
                        // itself only while still ACTIVE. The next delay is 5 minutes if the
                        // battery fraction is below 0.1 (for example level 8 of scale 100 gives
                        // 0.08), otherwise 30 minutes. A null status, meaning no activity, ends
                        // the loop.
                        statusHandler.postDelayed(new Runnable() {
                            public void run() {
                                CameraStatusModel cameraStatus = logCameraState();
                                if(cameraStatus!=null) {
                                    float batteryPct = cameraStatus.getBatteryPct();
                                    if (isCapture()) {
                                        statusHandler.postDelayed(this, batteryPct < 0.1 ? BATTERY_SHORT_CHECK_DELAY : BATTERY_CHECK_DELAY);
                                    }
                                }
                            }
                        }, BATTERY_FIRST_CHECK_DELAY);

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (getActivity().isFinishing())
                                    return;
                                resizePreview();
                            }
                        });

                        // Shortens the system screen-off timeout to DIM_DELAY while broadcasting.
                        // onPause or the first screen-off broadcast puts the saved value back.
                        turnOffScreen(DIM_DELAY);
                        break;
                    case DISCONNECTED:
                        onDisconnected();
                        break;
                    // An ICE failure is reported to analytics and then handled like a failed
                    // start, which allows one retry.
                    case FAILED:
                        trackCaptureEvent("Capture Start Failed", 1);
                        onStartRecordingFailed("IceConnectionState.FAILED");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Fits the 16:9 preview into the last measured fragment size. When the chat overlay exists it
     * also sizes the 4:3 chat viewer: in landscape as a box pinned near the top left with 30 px
     * margins, in portrait below the separator with left and top padding. Needs a view and an
     * activity.
     */
    private void resizePreview() {
        View renderParent = getView().findViewById(R.id.CaptureContent);
        LinearLayout noContent = (LinearLayout)getView().findViewById(R.id.CaptureNoContent);
        Point size = new Point(fragmentWidth, fragmentHeight);
        Point newSize;
        RelativeLayout chat = (RelativeLayout) getView().findViewById(R.id.chat);
        boolean isLandscape = false;
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }
        int w;
        int h;
        int newWidth;
        int newHeight;
        // chat is null unless the layout contains the chat overlay; in that case only the main
        // preview below is sized.
        if (chat != null) {
            newSize = getDimensionsForAspectRatio(4, 3, size);
            w = newSize.x;
            h = newSize.y;
            if (isLandscape) {
                chat.setBackgroundResource(R.drawable.chat_background_shadow);
                ViewerView preview = (ViewerView)getActivity().findViewById(R.id.camera_chat);
                if (preview != null) {
                    // Worked example for a 1280x720 landscape fragment: w=1280, so
                    // newWidth=(1280-60)/2=610 and newHeight=Math.round(457.5)=458. The chat box
                    // is then 670x518, and its top and left margins are round((720-518)/2)=101.
                    int margin = 30;
                    newWidth = (w - margin * 2) / 2;
                    newHeight = Math.round(newWidth * 0.75f);

                    Log.d(TAG, "resizePreview newWidth " + newWidth + " newHeight " + newHeight + " fragmentWidth " + fragmentWidth + " fragmentHeight " + fragmentHeight);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) preview.getLayoutParams();
                    preview.setAspectRatio(4, 3);
                    preview.updateDisplaySize(new Point(newWidth, newHeight));
                    layoutParams.setMargins(margin, margin, margin, margin);
                    preview.setLayoutParams(layoutParams);

                    RelativeLayout.LayoutParams chatLayoutParams = new RelativeLayout.LayoutParams(newWidth + margin + margin, newHeight + margin + margin);
                    chatLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    chatLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    // Centres the chat box vertically; the same value is used as its left margin.
                    int topMargin = Math.round((fragmentHeight - (newHeight + margin + margin)) / 2f);
                    chatLayoutParams.setMargins(topMargin, topMargin, 0, 0);
                    chat.setLayoutParams(chatLayoutParams);
                    chat.setPadding(0, 0, 0, 0);
                }
                ImageButton close = (ImageButton) getView().findViewById(R.id.close_chat);
                if (close != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) close.getLayoutParams();
                    // -1 is RelativeLayout.TRUE and 0 removes a rule, so in landscape the close
                    // button moves to the top edge. The portrait branch does the reverse.
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    close.setLayoutParams(params);
                    close.setImageResource(R.drawable.chat_close_blue);
                 }
            } else {
                chat.setBackgroundColor(getResources().getColor(R.color.chat_background));
                ViewerView preview = (ViewerView)getActivity().findViewById(R.id.camera_chat);
                if (preview != null) {
                    // Portrait example for a 1080x1920 fragment: the 4:3 size is 1080x810.
                    // newWidth=(int)(1080/1.5)=720 and newHeight=540, so the chat padding is
                    // (1080-720)/2=180 on the left and (810-540)/2=135 on top.
                    newWidth = (int) (w / 1.5);
                    newHeight = Math.round(newWidth * 0.75f);
                    preview.updateDisplaySize(new Point(newWidth, newHeight));
                    if (preview != null) {
                        RelativeLayout.LayoutParams chatLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        chatLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        chatLayoutParams.addRule(RelativeLayout.BELOW, R.id.CaptureSepatatorHolder);
                        chat.setLayoutParams(chatLayoutParams);

                        chat.setBackgroundColor(getResources().getColor(R.color.chat_background));
                        chat.setPadding((fragmentWidth - newWidth) / 2, (h - newHeight) / 2, 0, 0);

                        preview.setAspectRatio(4, 3);

                        preview.setPadding(0, 0, 0, 0);
                    }
                }
                ImageButton close = (ImageButton) getView().findViewById(R.id.close_chat);
                if (close != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) close.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    close.setLayoutParams(params);
                    close.setImageResource(R.drawable.chat_close_white);
                }
            }
        }


        // Main preview size. In portrait, 1080 wide gives 1080/16=67 and 67*9=603, because integer
        // division truncates before the multiplication.
        newSize = getDimensionsForAspectRatio(16, 9, size);
        w = newSize.x;
        h = newSize.y;
        Log.d("CameraCaptureFragment", "size of fragment" + size.toString());
        Log.d("CameraCaptureFragment", "size of newSize" + newSize.toString());

        View contentHolder = getView().findViewById(R.id.CaptureContentHolder);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)contentHolder.getLayoutParams();
        // In landscape the holder fills its parent. In portrait it gets exactly the 16:9 height h.
        layoutParams.height = isLandscape ? RelativeLayout.LayoutParams.MATCH_PARENT : h;
        contentHolder.setLayoutParams(layoutParams);

        if (renderParent != null) {
            // The render area gets exactly w x h and is centred. For a 1600x720 landscape fragment
            // that means 1600x900, so the extra height extends past both edges equally.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

            renderParent.setLayoutParams(lp);

            renderParent.setVisibility(View.VISIBLE);

            // The render area's parent is painted black, which fills any space the video does not
            // cover.
            ViewGroup parent = (ViewGroup)renderParent.getParent();
            parent.setBackgroundColor(Color.BLACK);

            noContent.setVisibility(View.GONE);
        }
    }

    /**
     * In portrait the width is the fragment width and the height is w/num*denom, dividing first.
     * In landscape it starts from the height at a fixed 16:9, whatever num and denom are, and
     * widens to the fragment width if that is larger. For example, 1600x720 gives w=1280, which is
     * below 1600, so w becomes 1600 and h becomes 900. A side below 1 falls back to 200x150.
     */
    private Point getDimensionsForAspectRatio(int num, int denom, Point size) {
        int w, h;
        if(getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {

            w = size.x;
            h = w/num * denom;
            Log.d("CameraCaptureFragment", "runOnUiThread" + w + ":" + h);
            if (w < 1 || h < 1){
                w = 200; h=150;
            }
        } else {
            h = size.y;
            w = h/9*16;
            if (w < size.x) {
                w = size.x;
                h = w/num * denom;
            }
            if (w < 1 || h < 1) {
                w = 200;
                h = 150;
            }
        }
        return new Point(w, h);
    }

    /**
     * Only a value above 0 is ever restored. The screen-off callback and onPause are the two
     * places that restore it, and both reset it to 0 afterwards.
     */
    private int defaultScreenLock = 0;
    /**
     * Replaces the system screen-off timeout with delay. It registers a receiver that puts the
     * saved value back on the first screen-off. If the read fails, -1 is stored and nothing is
     * restored. While a restore is pending, the value saved then and its receiver are kept.
     * Writing Settings.System needs the WRITE_SETTINGS permission.
     */
    private void turnOffScreen(int delay) {
        if (screenLocker != null) {
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, delay);
            return;
        }
        IntentFilter screenState = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenState.addAction(Intent.ACTION_SCREEN_OFF);
        defaultScreenLock = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        screenLocker = new BroadcastReceiverScreenListener();
        ((BroadcastReceiverScreenListener) screenLocker).setListener(new BroadcastReceiverScreenListener.BroadCastListenerCallBackItf() {
            @Override
            public void screenOff() {
                if (defaultScreenLock > 0 && screenLocker != null) {
                    Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defaultScreenLock);
                    mContext.unregisterReceiver(screenLocker);
                    screenLocker = null;
                    defaultScreenLock = 0;
                }
            }
        });
        // Registered on mContext, so the same context must unregister it, as screenOff and onPause
        // both do.
        mContext.registerReceiver(screenLocker, screenState);
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, delay);
    }

    /**
     * One shared Runnable, so a single removeCallbacks(hideToolbarTask) cancels every pending fade
     * at once. onDestroy sets it to null after the fragment is done.
     */
    private Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            hideToolbarAnimated(TOOLBAR_ANIMATION_DURATION_LONG);
        }
    };

    /**
     * Starts a capture unless one is already connecting. It first clears any queued automatic
     * restart and refuses when there is no Wi-Fi or Ethernet. Otherwise it goes CONNECTING, asks
     * RtcController to start and arms a 30 s time-out, and it resets attemptedReconnects so retry
     * counting starts fresh.
     */
    private void startRecording(){
        if(isConnecting()){
            Log.d(TAG, "startrecording attempt - already connecting");
            return;
        }
        if(cameraRestartHandler !=null)
            cameraRestartHandler.removeCallbacksAndMessages(null);
        // When Util.isWifiOrEthernet reports false, the attempt ends here with INACTIVE and a
        // dialog. The controller is not asked to start.
        if(!Util.isWifiOrEthernet(mContext)){

            setCapture(Status.INACTIVE);
            if(alertDialog==null)
                alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle("Recording Failed");
            alertDialog.setMessage(getString(R.string.toast_no_wifi_connection));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reconnectingFailed = false;
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }
        setCapture(Status.CONNECTING);
        // The toolbar is shown and the loading spinner replaces the placeholder image while the
        // start is in progress.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (getActivity().isFinishing())
                    return;
                View rootview = getView();
                if(rootview!=null) {
                    showToolbarAnimated();
                    if(alertDialog!=null)
                        alertDialog.dismiss();
                    Logger.logD(TAG, "startRecording");
                    ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.CaptureLoading);
                    ImageView imageView = (ImageView)getView().findViewById(R.id.CapturePlaceholder);
                    progressBar.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                }
            }
        });
        RtcController.getInstance().startRecording();
        // Fires onFinish once after 30000 ms unless setCapture(ACTIVE) cancels it first. It then
        // goes INACTIVE, shows a try-later dialog, schedules the toolbar hide and posts
        // CameraCaptureFailedEvent.
        startRecordingTimeout = new CountDownTimer(30000, 30000) {
            public void onTick(long millisUntilFinished) { }
            @Override
            public void onFinish() {
                setCapture(Status.INACTIVE);
                if(alertDialog==null)
                    alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Recording Stopped");
                alertDialog.setMessage("Please try again later.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                uiTasksHandler.postDelayed(hideToolbarTask,
                        TOOLBAR_VISIBILITY_DELAY);
                bus.post(new CameraCaptureFailedEvent(camera));
            }
        };
        startRecordingTimeout.start();
        attemptedReconnects = 0;
    }
    /**
     * Goes INACTIVE and records the stop on the bus, in the server log and in the history file,
     * then asks the controller to stop. When the controller's stopRecording returns false,
     * onStopRecordingSucceed is called right here, so the paused text and the AVAILABLE state
     * still follow.
     */
    private void stopRecording(){
        setCapture(Status.INACTIVE);
        showToolbarAnimated();
        Logger.logD(TAG, "stopRecording ");
        bus.post(new CameraCaptureStoppedEvent(camera));
        logHandler.logMessage("capturestopped", null, "camera_id", camera.getId());
        logHistory("Capture stopped");

        if(!RtcController.getInstance().stopRecording()) {
            onStopRecordingSucceed();
        }
    }

    /**
     * Adds a "millis::message" line to this camera's history, which CameraCaptureHistoryActivity
     * lists.
     */
    private void logHistory(String message) {
        try {
            // MODE_APPEND keeps earlier lines, and the file name is "log" plus the camera id,
            // giving one file per camera. An IOException is only logged, so a failed write leaves
            // capture alone.
            FileOutputStream out = mContext.openFileOutput("log" + camera.getId(), Context.MODE_APPEND);
            out.write((System.currentTimeMillis() + "::" + message + "\n").getBytes());
            out.close();
        } catch (IOException e) {
            Log.d(TAG, "logHistory " + e);
        }
    }

    /**
     * Sends one analytics event in the Capture category, with the account id as label and data as
     * value. Callers pass either a count of 1 or a duration in minutes. Needs an attached
     * activity.
     */
    private void trackCaptureEvent(String action, long data) {
        Tracker tracker = ((PerchApplication) getActivity().getApplication()).getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("Capture")
                .setAction(action)
                .setLabel(accountHandler.getId())
                .setValue(data);
        tracker.send(eventBuilder.build());
    }


    /**
     * Handles an API failure during a start. A 400 retries at once, with no dialog and no state
     * change. Any other error may schedule a retry on cameraRestartHandler, then goes INACTIVE and
     * shows a dialog. A 500 waits 60 s, unless the error text also names java.io.EOFException,
     * whose 5 s retry replaces it.
     */
    @Override
    public void onCameraCaptureFailed(RetrofitError retrofitError) {
        Logger.logE(TAG, "onCameraCaptureFailed");
        logHandler.logMessage("cameracapturefailed", null, "camera_id", camera.getId(), "error_kind", retrofitError.getKind(), "error_status", retrofitError.getResponse()!=null?retrofitError.getResponse().getStatus():"", "error_message", retrofitError.getLocalizedMessage());


        if (retrofitError != null && retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 400) {
            Logger.logD(TAG, "onCameraCaptureFailed - 400 error - try again");
            // The application session is cleared first, so the immediate retry runs without the
            // session the 400 was returned for.
            accountHandler.setApplicationSession(null);
            RtcController.getInstance().startRecording();
        } else {
            if (retrofitError != null && retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 500) {
                Logger.logD(TAG, "onCameraCaptureFailed - 500 error - try again");
                if(cameraRestartHandler ==null)
                    cameraRestartHandler = new Handler();
                else
                    cameraRestartHandler.removeCallbacksAndMessages(null);
                cameraRestartHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (!stopConnecting)
                            RtcController.getInstance().startRecording();
                        else
                            stopConnecting = false;
                    }
                }, 60000);
            }

            // Matches on the error's text, so any error whose string contains java.io.EOFException
            // takes the 5 s path, whatever its status or kind.
            if (retrofitError.toString().contains("java.io.EOFException")) {
                if(cameraRestartHandler ==null)
                    cameraRestartHandler = new Handler();
                else
                    cameraRestartHandler.removeCallbacksAndMessages(null);
                cameraRestartHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (!stopConnecting)
                            RtcController.getInstance().startRecording();
                        else
                            stopConnecting = false;
                    }
                }, 5000);
            }
            else if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                Logger.logD(TAG, "onCameraCaptureFailed - network error - try again");
                if(cameraRestartHandler ==null)
                    cameraRestartHandler = new Handler();
                else
                    cameraRestartHandler.removeCallbacksAndMessages(null);
                cameraRestartHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (!stopConnecting)
                            RtcController.getInstance().startRecording();
                        else
                            stopConnecting = false;
                    }
                }, 5000);
            }
            // The dialog and the INACTIVE state follow every non-400 error, even while a retry is
            // pending. OK sets stopConnecting, so the pending retry is skipped once and the flag
            // is cleared again.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (getActivity().isFinishing())
                        return;
                    View rootview = getView();
                    if(rootview!=null) {
                        setCapture(Status.INACTIVE);
                        if(alertDialog==null)
                            alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle("Recording Stopped");
                        alertDialog.setMessage("Please try again later.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopConnecting = true;
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        uiTasksHandler.postDelayed(hideToolbarTask,
                                TOOLBAR_VISIBILITY_DELAY);
                    }
                }
            });
        }
    }

    /**
     * The first failure since the last reset sets attemptedReconnects to 1, shows CONNECTING and,
     * after 5 s, asks the controller to reconnect unless the start is already ACTIVE. Any later
     * failure goes INACTIVE, cancels the start time-out and schedules the toolbar hide, without a
     * dialog.
     */
    @Override
    public void onStartRecordingFailed(String message) {
        Logger.logE(TAG, "onStartRecordingFailed: " + message);
        logHandler.logMessage("startrecordingfailed", null, "camera_id", camera.getId(), "message", message);
        // Shares its counter with reconnect. CONNECTED and startRecording reset it to 0, which
        // allows this single retry again.
        if(attemptedReconnects ==0) {
            attemptedReconnects = 1;

            setCapture(Status.CONNECTING);

            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    logHandler.logMessage("startrecording", null, "camera_id", camera.getId(), "attempt", 1);
                    if (isCapture()) {
                        logHandler.logMessage("startrecording", null, "camera_id", camera.getId(), "message", "delayed startrecording not needed as worked while we were waiting");
                    } else {
                        setCapture(Status.CONNECTING);
                        RtcController.getInstance().reconnect();
                        if (startRecordingTimeout != null) {
                            startRecordingTimeout.cancel();
                            startRecordingTimeout.start();
                        }
                    }
                }
            }, 5000);
        }else {
            setCapture(Status.INACTIVE);

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (getActivity().isFinishing())
                        return;
                    View rootview = getView();
                    if(rootview!=null) {
                        if (startRecordingTimeout != null)
                            startRecordingTimeout.cancel();
                        uiTasksHandler.postDelayed(hideToolbarTask,
                                TOOLBAR_VISIBILITY_DELAY);
                    }
                }
            });
        }
    }

    /**
     * Even a failed stop shows paused and publishes the camera as AVAILABLE. These view calls run
     * on the calling thread, while onStopRecordingSucceed queues its own to the UI thread.
     */
    @Override
    public void onStopRecordingFailed() {
        Log.d(TAG, "onStopRecordingFailed");
        setCapture(Status.INACTIVE);
        if(getActivity()!=null && !getActivity().isFinishing()) {


            TextView recordingStatusText= (TextView)getView().findViewById(R.id.CaptureInfoRecording);
            if(recordingStatusText!=null)
                recordingStatusText.setText(R.string.camera_paused);
            recordingStatusText= (TextView)getView().findViewById(R.id.LandscapeCaptureInfoRecording);
            if(recordingStatusText!=null)
                recordingStatusText.setText(R.string.camera_paused);
            camera.setState(CameraState.AVAILABLE);
            bus.post(new CameraUpdatedEvent(camera));
        }
    }

    /**
     * Shows paused on both the portrait and landscape status texts and publishes AVAILABLE. Only
     * the view work is queued to the UI thread; the camera state is set right away.
     */
    @Override
    public void onStopRecordingSucceed() {
        Log.d(TAG, "onStopRecordingSucceed");
        setCapture(Status.INACTIVE);
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (getActivity().isFinishing())
                        return;
                    uiTasksHandler.postDelayed(hideToolbarTask,
                            TOOLBAR_VISIBILITY_DELAY);
                    TextView recordingStatusText= (TextView)getView().findViewById(R.id.CaptureInfoRecording);
                    if(recordingStatusText!=null)
                        recordingStatusText.setText(R.string.camera_paused);
                    recordingStatusText= (TextView)getView().findViewById(R.id.LandscapeCaptureInfoRecording);
                    if(recordingStatusText!=null)
                        recordingStatusText.setText(R.string.camera_paused);
                }
            });
            camera.setState(CameraState.AVAILABLE);
            Log.d(TAG, "setting camera state to available");
            bus.post(new CameraUpdatedEvent(camera));
        }
    }
    /**
     * Reports the session length and posts CameraCaptureDisconnectEvent, then goes INACTIVE.
     * stopAndRestart then decides on the UI thread whether to retry.
     */
    public void onDisconnected() {
        trackCaptureEvent("Disconnected", TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()-captureSessionStart ));
        bus.post( new CameraCaptureDisconnectEvent(camera));
        Log.d(TAG, "onDisconnected - recent disconnects = "+recentDisconnects + " networdAvailable " + networkAvailable);
        setCapture(Status.INACTIVE);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                stopAndRestart();
            }
        });
    }
    /**
     * Shows disconnected on both status texts and goes INACTIVE. Without a network or the API it
     * explains which one is missing and stops; only the no-network case sets reconnectingFailed
     * for a later automatic restart. Otherwise it shows CONNECTING and calls reconnect(3) after 5
     * s.
     */
    private void stopAndRestart(){
        View rootview = getView();
        if (rootview != null) {

            TextView recordingStatusText= (TextView)getView().findViewById(R.id.CaptureInfoRecording);
            if(recordingStatusText!=null)
                recordingStatusText.setText(R.string.camera_disconnected);
            recordingStatusText= (TextView)getView().findViewById(R.id.LandscapeCaptureInfoRecording);
            if(recordingStatusText!=null)
                recordingStatusText.setText(R.string.camera_disconnected);

            setCapture(Status.INACTIVE);
            // Checks both the bus-fed flag and the live connection type, so no retry is scheduled
            // when either one reports no Wi-Fi or Ethernet.
            if (!networkAvailable || !Util.isWifiOrEthernet(mContext)) {
                reconnectingFailed = true;
                Log.d(TAG, "onDisconnected not attempting Reconnect no network");
                if(alertDialog==null)
                    alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Recording Stopped");
                alertDialog.setMessage("Network connection not found.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reconnectingFailed = false;
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                return;
            }
            else if (!apiAvailable) {
                Log.d(TAG, "onDisconnected not attempting Reconnect no api");
                if(alertDialog==null)
                    alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Recording Stopped");
                alertDialog.setMessage("app-service.example is currently unavailable.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reconnectingFailed = false;
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                return;
            }

            Log.d(TAG, "onDisconnected attempting Reconnect " + isConnecting());
            if (!isConnecting()) {
                setCapture(Status.CONNECTING);

                // 5000 ms before reconnect(3). It arrives with attemptedReconnects as left by
                // earlier retries, which decides the branch it takes.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        reconnect(3);
                    }
                }, 5000);
            } else {
                if(alertDialog==null)
                    alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Recording Stopped");
                alertDialog.setMessage("Please restart.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reconnectingFailed = false;
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Closes one analytics session at the reconnect and starts timing the next. Each
     * "Disconnected" event then carries the whole minutes since the previous connection or
     * reconnection.
     */
    @Override
    public void onReconnection() {
        Logger.logD(TAG, "onReconnection ");
        trackCaptureEvent("Disconnected", TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - captureSessionStart));
        captureSessionStart = System.currentTimeMillis();
    }
    /**
     * The controller is reconnecting by itself, so only the spinner and toggle state change here.
     */
    @Override
    public void onReconnecting() {
        setCapture(Status.CONNECTING);
    }

    // ************************************* LIFECYCLE *************************************
    @Override
    public void onPause() {
        super.onPause();
        RtcController.getInstance().onPause();
        // Restores the timeout saved by turnOffScreen and unregisters its receiver, the same steps
        // as the screen-off callback. Leaving the fragment therefore does not keep DIM_DELAY as
        // the system-wide timeout.
        if (defaultScreenLock > 0 && screenLocker != null) {
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defaultScreenLock);
            mContext.unregisterReceiver(screenLocker);
            screenLocker = null;
            defaultScreenLock = 0;
        }
    }

    /**
     * Only forwards resume to the controller. The short screen timeout is applied again only on
     * the next CONNECTED or when a chat ends.
     */
    @Override
    public void onResume() {
        super.onResume();
        RtcController.getInstance().onResume();
    }

    /**
     * Stops a chat viewer that the activity still holds, and drops the progress dialog so that the
     * next setCapture(CONNECTING) builds a fresh one.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        ViewerView preview = (ViewerView)getActivity().findViewById(R.id.camera_chat);
        if (preview != null) {
            Log.d(TAG, "stopchat preview != null");
            preview.stopViewer();
        }
        if(progressDialog!=null) {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroyView();
    }
    /**
     * Releases what onActivityCreated acquired and cancels the timers and the three long-lived
     * handlers, so none of their tasks runs after destruction. The clock thread is interrupted and
     * the listener slot handed null.
     */
    @Override
    public void onDestroy() {
        if(lock!=null)
            lock.release();
        super.onDestroy();
        slowPeerHandler.dispose();
        RtcController.getInstance().addRtcCallbacksListener(null);

        if (countDownRunner != null && clockThread != null) {
            clockThread.interrupt();
        }
        if(startRecordingTimeout!=null){
            startRecordingTimeout.cancel();
            startRecordingTimeout=null;
        }
        if(startChatTimeout!=null) {
            startChatTimeout.cancel();
            startChatTimeout = null;
        }
        hideToolbarTask=null;
        // removeCallbacksAndMessages(null) drops every pending task on the handler, including any
        // queued hideToolbarTask.
        if(uiTasksHandler!=null) {
            uiTasksHandler.removeCallbacksAndMessages(null);
            uiTasksHandler=null;
        }
        if(cameraRestartHandler !=null) {
            cameraRestartHandler.removeCallbacksAndMessages(null);
            cameraRestartHandler =null;
        }
        if(statusHandler!=null) {
            statusHandler.removeCallbacksAndMessages(null);
            statusHandler = null;
        }
    }


    /**
     * Battery changes from the bus are only forwarded to the log handler as text.
     */
    @Subscribe
    public void onBatteryLevelChange(BatteryLevelChange event) {
        String message = event.toString();
        logHandler.logMessage("batterystatuschange", null, "status", message);
    }

    /**
     * Builds a status snapshot: battery fraction, charging state and plug type, temperature,
     * memory use, screen state, Wi-Fi signal and link speed. It posts the snapshot to the API and
     * to the log handler and returns it, so the report loop can pick its next delay. Returns null
     * without an activity.
     */
    private CameraStatusModel logCameraState() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        final CameraStatusModel cameraStatus;
        if (getActivity() == null) {
            return null;
        } else {
            cameraStatus = new CameraStatusModel();
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
            // battery intent without subscribing to future ones.
            Intent batteryStatus = getActivity().registerReceiver(null, ifilter);
            // Are we charging / charged?
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            // How are we charging?
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

            // Battery fraction, for example level 45 of scale 100 gives 0.45. The report loop
            // compares this value against 0.1.
            float batteryPct = level / (float) scale;

            cameraStatus.setBatteryPct(batteryPct);
            cameraStatus.setBatteryCharging(isCharging);
            cameraStatus.setBatteryChargePlug(chargePlug);
            cameraStatus.setBatteryUsbCharge(usbCharge);
            cameraStatus.setBatteryAcCharge(acCharge);
            cameraStatus.setTemperature(temp);


            boolean is_screen_on = true;
            // Memory info needs API 16 and isInteractive needs API 20. Before API 16 the memory
            // share stays unset and is_screen_on stays true, and any exception inside leaves them
            // at those values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // Used share of RAM: for example 3 GB total with 1 GB available gives (3-1)/3
                    // = 0.667.
                    double memoryPct = (double) (mi.totalMem - mi.availMem) / mi.totalMem;
                    cameraStatus.setMemoryPct(memoryPct);

                    PowerManager pm = (PowerManager) getActivity().getSystemService(android.content.Context.POWER_SERVICE);
                    is_screen_on = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
                }catch(Exception e){
                    Log.w(TAG, e.getLocalizedMessage());
                }
            }
            WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // calculateSignalLevel with 101 levels maps the RSSI onto 0..100, which is then scaled
            // to 0..1; for example, level 72 becomes 0.72.
            double wirelessSignalPct = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101)/100d;
            cameraStatus.setWifiSignalPct(wirelessSignalPct);
            int wirelessLinkSpeed = wifiInfo.getLinkSpeed();
            cameraStatus.setWifiLinkSpeed(wirelessLinkSpeed);

            // Post to Api.
            cameraHandler.postCameraStatus(camera.getId(), cameraStatus, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    Log.d(TAG, "postCameraStatus success");
                }
                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, error.getLocalizedMessage());
                }
            });
            // The version stays empty if the package lookup fails.
            String version = "";
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Utils", e.getLocalizedMessage());
            }
            // The log entry below divides temperature by 10, because the battery extra is in
            // tenths of a degree Celsius; for example, 312 is logged as 31.2.
            String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Post to logging handler.
            logHandler.logMessage("camerastatus", null,
                    "camera_id", camera.getId(),
                    "is_charging", cameraStatus.isBatteryCharging(),
                    "charge_plug", cameraStatus.getBatteryChargePlug(),
                    "usb_charge", cameraStatus.isBatteryUsbCharge(),
                    "ac_charge", cameraStatus.isBatteryAcCharge(),
                    "battery_percentage", cameraStatus.getBatteryPct(),
                    "temperature", cameraStatus.getTemperature() / 10f,
                    "wifi_signal_pct", cameraStatus.getWifiSignalPct(),
                    "wifi_link_speed", cameraStatus.getWifiLinkSpeed(),
                    "memory_percentage", cameraStatus.getMemoryPct(),
                    "wifi_rssi", wifiInfo.getRssi(),
                    "captureApplicationSessionId", captureApplicationSessionId,
                    "is_screen_on", is_screen_on,
                    "camera_name", camera.getName(),
                    "version", version,
                    "android_id", android_id);
        }
        return cameraStatus;
    }

    /**
     * Marks the API reachable and restarts capture when a failed reconnect left it idle, i.e.
     * neither ACTIVE nor CONNECTING with reconnectingFailed set.
     */
    @Subscribe
    public void onNetworkUpLongPollingAlive(NetworkUpLongPollingAlive session) {
        apiAvailable = true;
        Log.d(TAG, "onNetworkUpLongPollingAlive attemptingReconnect -> " + isConnecting() + " reconnectingFailed -> " + reconnectingFailed + " capture " +capture);
        if (!isCapture() && !isConnecting() && reconnectingFailed) {
            startRecording();
        }
    }

    /**
     * Marks the API reachable and calls postCameraAttach for this camera. Either outcome is only
     * logged.
     */
    @Subscribe
    public void onLongPollingSessionResult(LongPollingSessionResult session) {
        apiAvailable = true;
        Log.d(TAG, "onLongPollingSessionResult attemptingReconnect -> " + isConnecting() + " reconnectingFailed -> " + reconnectingFailed);

        cameraHandler.postCameraAttach(camera.getId(), new Callback<CameraResult>() {
            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "onLongPollingSessionResult postCameraAttach failure");
            }

            @Override
            public void success(CameraResult cameraResult, Response response) {
                Log.d(TAG, "onLongPollingSessionResult postCameraAttach success");
            }
        });
    }

    /**
     * The API counts as available only with an active application session and Wi-Fi or Ethernet.
     * Losing it while ACTIVE only flags reconnectingFailed. Regaining it restarts capture in 5 s
     * when a failed reconnect is pending, or when capture is ACTIVE under a missing or different
     * session id.
     */
    @Subscribe
    public void onLongPollingSessionState(LongPollingSessionState event) {
        Log.d(TAG, "onLongPollingSessionState attemptingReconnect -> " + isConnecting() + " reconnectingFailed -> " + reconnectingFailed + " capture " +capture);
        apiAvailable = false;
        if (event.isApplicationSessionActive()) {
            apiAvailable = Util.isWifiOrEthernet(mContext);
        }
        if(!apiAvailable && isCapture()) {
            Log.d(TAG, "onLongPollingSessionChange No api ");
            reconnectingFailed = true;
        } else if (apiAvailable && !isConnecting() && reconnectingFailed) {

            Log.d(TAG, "onLongPollingSessionState start recording");
            // Reuses cameraRestartHandler, so this restart replaces any error retry still pending
            // there.
            if (cameraRestartHandler == null)
                cameraRestartHandler = new Handler();
            else
                cameraRestartHandler.removeCallbacksAndMessages(null);
            cameraRestartHandler.postDelayed(new Runnable() {
                public void run() {
                    startRecording();
                }
            }, 5000);
        } else if (apiAvailable && isCapture()
                && (captureApplicationSessionId == null
                || !captureApplicationSessionId.equals(accountHandler.getApplicationSessionId()))) {

            Log.d(TAG, "onLongPollingSessionState long polling session doesn't match current session associated with capture - need to start");
            if (cameraRestartHandler == null)
                cameraRestartHandler = new Handler();
            else
                cameraRestartHandler.removeCallbacksAndMessages(null);
            cameraRestartHandler.postDelayed(new Runnable() {
                public void run() {
                    startRecording();
                }
            }, 5000);
        }
    }



    /**
     * Tracks Wi-Fi availability from the event. Losing it while ACTIVE only flags
     * reconnectingFailed; capture is not stopped here.
     */
    @Subscribe
    public void onNetworkConnectionChange(NetworkConnectionChange event) {
        Log.d(TAG, "onNetworkConnectionChange isHasWifi -> " + event.isHasWifi() + " attemptingReconnect -> " + isConnecting() + " reconnectingFailed -> " + reconnectingFailed);
        networkAvailable = event.isHasWifi();
        if(!event.isHasWifi() && isCapture()) {
            Log.d(TAG, "onNetworkConnectionChange No network - stop recording " + event.isHasWifi() + " wifi " + event.isHasWifi());
            reconnectingFailed = true;
        }
    }

    /**
     * Dispatches server messages for this camera by name: start or stop capture, announce
     * broadcasting, start or stop a chat, or flag a slow peer. Messages for other cameras are
     * logged and ignored, and messages without a camera_id are ignored silently.
     */
    @Subscribe
    public void onApplicationSessionMessage(ApplicationSessionMessage message) {
        Log.d(TAG, "onApplicationSessionMessagemessage" + message.getName());

        String camera_id = message.getStringArg("camera_id");
        if (camera_id != null && camera_id.equals(camera.getId())) {
            if ("startcapture".equals(message.getName())) {
                startRecording();
            } else if("capturestopped".equals(message.getName())){
                // capturestopped stops only when capture is not already INACTIVE, while
                // stopcapture stops in every case and so always reports a stop.
                if (capture != Status.INACTIVE)
                    stopRecording();
            } else if ("stopcapture".equals(message.getName())) {
                stopRecording();
            } else if ("camerabroadcasting".equals(message.getName())) {
                bus.post(new CameraCaptureStartedEvent(camera));

            } else if ("startchat".equals(message.getName())) {
                Log.d(TAG, "startchat");
                startChat(message.getStringArg("stream_id"));
            } else if ("stopchat".equals(message.getName())) {
                stopChat();
            } else if ("peerslow".equals(message.getName())) {
                // The slow-peer handler updates the indicator, then an analytics event and a
                // CameraCapturePeerSlowEvent follow.
                slowPeerHandler.handleSlowConnectionMessage(message,null);
                Tracker tracker = ((PerchApplication) getActivity().getApplication()).getTracker();
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                        .setCategory("Capture Slow Peer")
                        .setLabel(camera.getId());
                tracker.send(eventBuilder.build());
                bus.post(new CameraCapturePeerSlowEvent(camera));
            }
        } else if (camera_id != null) {
            Log.d(TAG, "Camera NULL or doesn't match capture camera");
        }
    }

    /**
     * Fades the toolbar in over 250 ms, but only if it is INVISIBLE; in landscape the status strip
     * fades in with it, sharing one animation. Scheduling the later hide is left to the callers.
     */
    private void showToolbarAnimated() {
        if (toolbar.getVisibility() == View.INVISIBLE) {
            toolbar.setVisibility(View.VISIBLE);

            AlphaAnimation visibilityAnimation = new AlphaAnimation(0.0f, 1.0f);
            visibilityAnimation.setDuration(TOOLBAR_ANIMATION_DURATION_SHORT);
            visibilityAnimation.setInterpolator(new LinearInterpolator());
            toolbar.setAnimation(visibilityAnimation);

            if(getActivity().getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                landscapeCaptureStatus.setVisibility(View.VISIBLE);
                landscapeCaptureStatus.setAnimation(visibilityAnimation);
            }
            visibilityAnimation.start();
        }
    }
    /**
     * animationDuration is the fade length in ms. Nothing happens once the activity is gone,
     * because the task can fire late.
     */
    private void hideToolbarAnimated(int animationDuration) {
        if (getActivity() == null ||
                getActivity().isFinishing())
            return;

        // Only a VISIBLE toolbar is faded, so a hide task that fires twice does nothing the second
        // time.
        if (toolbar.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.INVISIBLE);

            AlphaAnimation visibilityAnimation = new AlphaAnimation(1.0f, 0.0f);
            visibilityAnimation.setDuration(animationDuration);
            visibilityAnimation.setInterpolator(new LinearInterpolator());
            toolbar.setAnimation(visibilityAnimation);

            if(getActivity().getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                landscapeCaptureStatus.setVisibility(View.INVISIBLE);
                landscapeCaptureStatus.setAnimation(visibilityAnimation);
            }
            visibilityAnimation.start();

        }
    }


    /**
     * Public hook that only schedules the toolbar to fade after TOOLBAR_VISIBILITY_DELAY;
     * uiTasksHandler must already exist.
     */
    public void onRecovered(){
        uiTasksHandler.postDelayed(hideToolbarTask,
                    TOOLBAR_VISIBILITY_DELAY);
    }

    /**
     * Rebuilds the toolbar for the current orientation. It finds the containers, creates a new
     * uiTasksHandler and wires the tap, back and settings actions. It then moves the single on/off
     * toggle into the portrait or landscape controls and makes the toolbar visible.
     */
    private void initializeToolbar() {
        View rootView = getView();
        toolbar = (ViewGroup) rootView.findViewById(R.id.CaptureToolbarContainer);
        landscapeCaptureStatus = (ViewGroup)rootView.findViewById(R.id.LandscapeCaptureStatusHolder);

        View contentHolder = rootView.findViewById(R.id.CaptureContentHolder);
        uiTasksHandler = new Handler();
        uiTasksHandler.removeCallbacks(hideToolbarTask);
        // Tapping the video toggles the toolbar. Showing it rearms the hide after
        // TOOLBAR_VISIBILITY_DELAY, while hiding it uses the short 250 ms fade.
        contentHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiTasksHandler.removeCallbacks(hideToolbarTask);
                if (toolbar.getVisibility() == View.INVISIBLE) {
                    showToolbarAnimated();
                    uiTasksHandler.postDelayed(hideToolbarTask,
                            TOOLBAR_VISIBILITY_DELAY);
                } else {
                    hideToolbarAnimated(TOOLBAR_ANIMATION_DURATION_SHORT);
                }
            }
        });

        View backButton = rootView.findViewById(R.id.CaptureBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        View settingsButton = rootView.findViewById(R.id.CaptureMoreButton);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                int backStack = fragmentManager.getBackStackEntryCount();
                // The settings fragment is added only while the back stack holds fewer than 2
                // entries; the pending auto-hide is cancelled so the toolbar stays up underneath.
                if (backStack < 2) {
                    uiTasksHandler.removeCallbacks(hideToolbarTask);
                    Bundle args = new Bundle();
                    args.putParcelable("camera", camera);

                    CameraCaptureSettingsFragment fragment = new CameraCaptureSettingsFragment();

                    fragment.setArguments(args);

                    // Add the fragment to the activity.
                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    ft.setCustomAnimations(R.anim.slide_in,
                            R.anim.fade_out,
                            R.anim.slide_in,
                            R.anim.fade_out);

                    // add rather than replace keeps this fragment, and its capture session, alive
                    // underneath the settings screen.
                    ft.add(R.id.container, fragment);
                    ft.addToBackStack("settingsFragment");
                    ft.commit();
                }
            }
        });

        TextView cameraNameTextView = (TextView) rootView.findViewById(R.id.CaptureHeader);
        if (cameraNameTextView != null) {
            cameraNameTextView.setText(camera.getName());
            uiTasksHandler.postDelayed(hideToolbarTask, TOOLBAR_VISIBILITY_DELAY);
        }
        // The toggle is detached from its current parent and re-added to the controls for this
        // orientation, so one ToggleButton with its listener serves both layouts.
        ToggleButton toggleButton = (ToggleButton) rootView.findViewById(R.id.CaptureToggle);
        ViewGroup container = (ViewGroup)toggleButton.getParent();
        if(container != null)
            container.removeView(toggleButton);

        View progressButton = rootView.findViewById(R.id.LandscapeCaptureProgressBar);
        // Portrait hides the landscape strip, header and progress indicator, and makes the toggle
        // the only child of CaptureControls.
        if(getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            if(toolbar != null) {
                toolbar.setBackgroundResource(android.R.color.transparent);
            }
            if(landscapeCaptureStatus!=null) {
                landscapeCaptureStatus.setVisibility(View.GONE);
            }

            if(progressButton != null) {
                progressButton.setVisibility(View.GONE);
            }
            if(cameraNameTextView != null) {
                cameraNameTextView.setVisibility(View.INVISIBLE);
            }
            RelativeLayout controls = (RelativeLayout)rootView.findViewById(R.id.CaptureControls);
            if(controls!=null) {
                controls.removeAllViews();
                controls.addView(toggleButton);
            }
        } else {
            toolbar.setBackgroundResource(R.color.camera_tour_nav_background);
            if (cameraNameTextView != null){
                cameraNameTextView.setVisibility(View.VISIBLE);

                // Aligns the landscape status text with the header's x position. getX is read at
                // call time, and it is 0 before the header has been laid out.
                View captureStatus = rootView.findViewById(R.id.LandscapeCaptureInfoRecording);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)captureStatus.getLayoutParams();
                layoutParams.setMargins((int)cameraNameTextView.getX(), 0, 0, 0);
                captureStatus.setLayoutParams(layoutParams);
                captureStatus.requestLayout();
            }

            RelativeLayout controls = (RelativeLayout) rootView.findViewById(R.id.LandscapeCaptureControls);
            if(controls!=null) {
                controls.removeAllViews();
                controls.addView(toggleButton);
                controls.addView(progressButton);
                // The progress indicator is visible while ACTIVE, matching the landscape rule in
                // setCapture.
                progressButton.setVisibility(isCapture()?View.VISIBLE:View.INVISIBLE);
            }
            landscapeCaptureStatus.setVisibility(View.VISIBLE);
        }
        toolbar.setVisibility(View.VISIBLE);
    }
    /**
     * Writes the current time, for example 03:07:45 PM, into the portrait and landscape clock
     * fields on the UI thread. Any exception, such as a missing view, is swallowed.
     */
    public void doWork() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
            try {
                Date dt = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a");
                String formattedDate = formatter.format(dt);

                TextView txtCurrentTime= (TextView)getView().findViewById(R.id.CaptureInfoTime);
                if(txtCurrentTime!=null)
                    txtCurrentTime.setText(formattedDate);

                txtCurrentTime= (TextView)getView().findViewById(R.id.LandscapeCaptureInfoTime);
                if(txtCurrentTime!=null)
                    txtCurrentTime.setText(formattedDate);
            } catch (Exception e) {
            }
            }
        });
    }

    /**
     * Calls doWork once per START_DELAY (1000 ms) until interrupted. An interrupt during sleep
     * clears the thread's flag, so the catch sets it again to end the loop and nulls
     * countDownRunner. Other exceptions are ignored and the loop goes on.
     */
    class CountDownRunner implements Runnable{
        @Override
        public void run() {
            while(!Thread.currentThread().isInterrupted()){
                try {
                    doWork();
                    Thread.sleep(START_DELAY);
                } catch(InterruptedException e){
                    Thread.currentThread().interrupt();
                    countDownRunner = null;
                } catch(Exception e){
                }
            }
        }
    }

    /**
     * Adopts an updated copy of this camera. When the ids match but the objects are not equal, it
     * informs the controller, rebuilds the renderer and refreshes the name; events for other
     * cameras are ignored.
     */
    @Subscribe
    public void onCameraUpdatedEvent(CameraUpdatedEvent event) {
        Log.d(TAG, "onCameraUpdatedEvent");

        Camera updated = event.camera;
        RtcController controller = RtcController.getInstance();
        if (camera.getId().equals(updated.getId())) {

            if (!camera.equals(updated)) {
                camera = updated;

                controller.cameraUpdated(camera);
                ViewGroup renderParent = (ViewGroup) getView().findViewById(R.id.CaptureContent);
                renderParent.removeAllViews();
                controller.addRenderer(renderParent);

                TextView txtCameraName = (TextView) getView().findViewById(R.id.CaptureName);
                if (txtCameraName != null)
                    txtCameraName.setText(camera.getName());
            }
        }
    }


    /**
     * Prepares the chat viewer for an incoming stream. It arms a 30 s time-out that calls
     * stopChat, wires the close button to hang up, and sets a listener: once the viewer connects,
     * the overlay slides up, and 3 s after that animation the viewer switches to the stream. Only
     * after a successful switch does audio move to in-call speakerphone and the chat get answered.
     * Does nothing if the activity has no camera_chat viewer.
     */
    private void startChat(final String stream) {
        final ViewerView preview = (ViewerView)getActivity().findViewById(R.id.camera_chat);
        if (preview != null) {
            startChatTimeout = new CountDownTimer(30000, 30000) {
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    stopChat();
                }
            };
            // The time-out is cancelled only when the step 3 s after the slide-up animation runs,
            // so a viewer that never connects is closed after 30 s.
            startChatTimeout.start();

            ImageButton cancel = (ImageButton) getView().findViewById(R.id.close_chat);
            if (cancel != null) {
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The hang-up is sent to the server and the chat is torn down locally
                        // right away, without waiting for the reply.
                        cameraHandler.postCameraChatHangup(camera.getId(), stream, new Callback<Response>() {
                            @Override
                            public void failure(RetrofitError error) {
                                Log.e(TAG, "postCameraChatHangup failure");
                            }

                            @Override
                            public void success(Response result, Response response) {
                                Log.d(TAG, "postCameraChatHangup success");
                            }
                        });
                        stopChat();
                    }
                });
            } else {
                Log.w(TAG, "start_chat_button not found");
            }

            preview.setViewerListener(new ViewerView.ViewerViewListener() {
                @Override
                public void onViewerError(Viewer viewer, Viewer.WebrtcError error) {
                    Log.e(TAG, "setViewerListener onViewerError");
                }
                @Override
                public void onViewerConnected(ViewerView viewerView) {
                    Log.d(TAG, "setViewerListener onViewerConnected");
                    final RelativeLayout chat = (RelativeLayout) getView().findViewById(R.id.chat);
                    if (chat != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (getActivity().isFinishing())
                                    return;
                                Log.d(TAG, "TranslateAnimation");
                                Animation bottomUp = AnimationUtils.loadAnimation(getActivity(),
                                        R.anim.bottom_up);
                                bottomUp.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        Handler h = new Handler();
                                        h.postDelayed(new Runnable() {
                                            public void run() {
                                                Log.d(TAG, "switchingToClip" + stream);
                                                final ViewerView preview = (ViewerView) getActivity().findViewById(R.id.camera_chat);
                                                if (startChatTimeout != null)
                                                    startChatTimeout.cancel();
                                                preview.setVisibility(View.VISIBLE);

                                                // Keeps the screen on during the chat; stopChat
                                                // clears this flag and applies the short timeout
                                                // again.
                                                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                preview.switchToStream(stream, new Callback<CaptureViewResult>() {
                                                    @Override
                                                    public void failure(RetrofitError error) {
                                                        Log.e(TAG, "switchToCamera");
                                                    }

                                                    @Override
                                                    public void success(CaptureViewResult viewResult, Response response) {
                                                        Log.d(TAG, "switchToCamera success");
                                                        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                                                        //store previous audio mode
                                                        oldAudioMode = audioManager.getMode();
                                                        oldRingerMode = audioManager.getRingerMode();
                                                        isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();

                                                        // MODE_IN_CALL together with speakerphone plays the
                                                        // chat audio through the loudspeaker for two-way
                                                        // talk.
                                                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                                                        audioManager.setSpeakerphoneOn(true);
                                                        final ViewerView preview = (ViewerView) getActivity().findViewById(R.id.camera_chat);
                                                        preview.allowAudioPlaying(true);
                                                        cameraHandler.postCameraChatAnswer(camera.getId(), stream, new Callback<Response>() {
                                                            @Override
                                                            public void failure(RetrofitError error) {
                                                                Log.d(TAG, "postCameraChatAnswer fail");
                                                            }

                                                            @Override
                                                            public void success(Response response, Response response2) {
                                                                Log.d(TAG, "postCameraChatAnswer success");
                                                                if (startChatTimeout != null)
                                                                    startChatTimeout.cancel();
                                                                preview.setVisibility(View.VISIBLE);

                                                                ImageButton cancel = (ImageButton) getView().findViewById(R.id.close_chat);
                                                                if (cancel != null) {
                                                                    cancel.setVisibility(View.VISIBLE);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }, 3000);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                chat.startAnimation(bottomUp);
                                chat.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
            // setZOrderOnTop places the viewer's surface above other surfaces in the window, so it
            // is drawn over the capture preview.
            preview.setZOrderOnTop(true);
            preview.setupViewer(cameraHandler);

        }
    }
    /**
     * Tears down the chat: cancels its answer time-out, restores audio, stops and hides the
     * viewer, then slides the overlay down and hides it once the animation ends.
     */
    private void stopChat() {
        if (startChatTimeout != null) {
            startChatTimeout.cancel();
        }
        AudioManager audioManager = (AudioManager)(getActivity().getSystemService(Context.AUDIO_SERVICE));
        // Audio is restored only if a stream switch saved it. A time-out or stopchat message that
        // arrives earlier leaves audio untouched.
        if (oldRingerMode != null) {
            audioManager.setSpeakerphoneOn(isSpeakerPhoneOn);
            audioManager.setMode(oldAudioMode);
            audioManager.setRingerMode(oldRingerMode);
            oldRingerMode = null;
        }
        final RelativeLayout chat = (RelativeLayout) getView().findViewById(R.id.chat);
        if (chat != null) {
            ViewerView preview = (ViewerView)getActivity().findViewById(R.id.camera_chat);
            if (preview != null) {
                Log.d(TAG, "stopchat preview != null");
                preview.setVisibility(View.GONE);
                preview.stopViewer();
            }
            ImageButton cancel = (ImageButton) getView().findViewById(R.id.close_chat);
            if (cancel != null) {
                cancel.setVisibility(View.GONE);
            }


            Log.d(TAG, "stopchat TranslateAnimation");
            Animation bottomDown = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.bottom_down);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding is posted with a 0 ms delay, so it runs after onAnimationEnd returns
                    // rather than inside the animation callback.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            chat.setVisibility(View.GONE);
                        }
                    }, 0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            chat.startAnimation(bottomDown);
        }
        // Clears keep-screen-on and applies the DIM_DELAY timeout again, even if the chat never
        // became visible.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        turnOffScreen(DIM_DELAY);
    }

    /**
     * If ACTIVE, stops capture and reports a "Screen Exit" event with the session minutes. In
     * every case it then destroys the controller's session, sets INACTIVE and stops the clock
     * thread. A CONNECTING capture does not go through stopRecording, so no stop is logged or
     * announced on the bus for it.
     */
    public void onBack() {
        if(isCapture()) {
            long duration = System.currentTimeMillis() - captureSessionStart;
            trackCaptureEvent("Screen Exit", TimeUnit.MILLISECONDS.toMinutes(duration));
            stopRecording();
        }
        RtcController.getInstance().onDestroy();
        setCapture(Status.INACTIVE);
        if (clockThread != null) {
            clockThread.interrupt();
            clockThread = null;
        }
    }
}
