/*
 * Shows one camera's detail screen: a live WebRTC viewer when the camera is broadcasting,
 * otherwise a placeholder icon with status text, plus an auto-hiding toolbar, a panel of device
 * switches and a push-to-talk chat through a capture view. The camera comes from the "camera"
 * argument in onCreateView, and onActivityCreated builds the toolbar, action panel and viewer in
 * that order. A global layout listener redoes the sizing whenever the view's size changes. Otto
 * events and server session messages change the camera's state and rerun initializeViewer,
 * initializeToolbarButtons and initializeActionControl. The chatting flag, stream_id and the
 * stored fragment size are shared by the layout, chat and message code.
 */
package com.fenrotec.camera;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrotec.R;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.handler.DeviceHandler;
import com.fenrotec.api.model.ApplicationSessionMessage;
import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.CameraState;
import com.fenrotec.api.model.Device;
import com.fenrotec.api.model.response.CameraResult;
import com.fenrotec.api.model.response.DeviceAttributeResult;
import com.fenrotec.camera.event.CamaraDetailFragmentDisplayed;
import com.fenrotec.camera.event.CameraChatFailedEvent;
import com.fenrotec.camera.event.CameraChatStartedEvent;
import com.fenrotec.camera.event.CameraChatStoppedEvent;
import com.fenrotec.camera.event.CameraUpdatedEvent;
import com.fenrotec.camera.event.CameraViewerPeerSlowEvent;
import com.fenrotec.camera.event.DeviceActionTakenEvent;
import com.fenrotec.camera.setting.CameraDetailSettingsFragment;
import com.fenrotec.common.Config;
import com.fenrotec.common.HoleView;
import com.fenrotec.common.OnSwipeTouchListener;
import com.fenrotec.common.PerchApplication;
import com.fenrotec.common.base.BaseFragment;
import com.fenrotec.common.utils.BlackWhiteTransformation;
import com.fenrotec.dev.views.CaptureView;
import com.fenrotec.dev.views.ViewerView;
import com.fenrotec.dev.webrtc.capture.CaptureParameters;
import com.fenrotec.dev.webrtc.view.VideoStreamViewDrawFrame;
import com.fenrotec.dev.webrtc.view.Viewer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Cache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.inject.Inject;

import org.webrtc.PeerConnection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CameraDetailFragment extends BaseFragment implements ViewerView.ViewerViewListener, DetailActionView.DetailActionViewListener {
    private static final String TAG = CameraDetailFragment.class.getCanonicalName();
    /**
     * Delay in milliseconds before onResume reloads the thumbnail and restarts the viewer once a
     * refreshed camera turns out to be broadcasting.
     */
    private static final int ONRESUME_LOAD = 1000;
    /**
     * Milliseconds the toolbar stays up before hideToolbarTask fades it out.
     */
    private static final int TOOLBAR_VISIBILITY_DELAY = 3000;
    /**
     * Fade length for showing the toolbar and for hiding it on a tap.
     */
    private static final int TOOLBAR_ANIMATION_DURATION_SHORT = 250;
    /**
     * Fade length used when hideToolbarTask hides the toolbar on its own.
     */
    private static final int TOOLBAR_ANIMATION_DURATION_LONG = 500;

    /**
     * One Picasso shared by every instance, built lazily by getSharedPicassoInstance and shut down
     * and cleared in onDestroyView, so the next view builds a fresh one.
     */
    private static Picasso picassoInstance;
    /**
     * Set in onPushToTalkClicked when the chat container exists and cleared in stopChat; while it
     * is set, resizeVideo gives the video half the landscape height and the layout listener also
     * resizes the chat circle.
     */
    private boolean chatting = false;
    /**
     * False until the first onResume; every later resume fetches the camera again because the
     * arguments copy may be stale.
     */
    private boolean viewInitialized = false;

    @Inject
    CameraHandler cameraHandler;

    @Inject
    DeviceHandler deviceHandler;

    @Inject
    AccountHandler accountHandler;

    @Inject
    Bus bus;

    /**
     * Last measured view size, compared in onGlobalLayout; onPause resets both to 0 so the first
     * layout after a resume always counts as a change.
     */
    int fragmentWidth = 0;
    int fragmentHeight = 0;
    /**
     * Allows one automatic viewer restart after an error; onViewerError sets it to 1 and
     * onViewerConnected sets it back to 0.
     */
    int attemptedReconnects = 0;
    /**
     * Frame animation of the calling indicator, taken from its background in onPushToTalkClicked
     * and stopped on answerchat.
     */
    AnimationDrawable callingAnimation;

    /**
     * Read from the arguments in onCreateView; most methods use it without a null check, so it
     * must be set before any view setup runs.
     */
    private Camera camera;
    /**
     * Drives the clock: timerRunnable posts itself again every 500 ms until this handler is
     * cleared.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar c = Calendar.getInstance();
                Date date = c.getTime();
                // A 12-hour clock with an AM/PM marker, so 14:05:09 shows as "02:05:09 PM".
                SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss a");

                // Java's TimeZone.getTimeZone returns GMT for an id it does not know, so an
                // unknown camera timezone shows GMT time.
                df.setTimeZone(TimeZone.getTimeZone(camera.getTimezone()));
                String formattedDate = df.format(date);

                if (txtCurrentTime != null) {
                    txtCurrentTime.setText(formattedDate);
                    txtCurrentTime.invalidate();
                }
            }
            catch (Exception e) {

            }
            // onDestroy nulls timerHandler, so the tick ends there instead of rescheduling.
            if (timerHandler != null) {
                timerHandler.postDelayed(this, 500);
            }
        }
    };
    /**
     * Created lazily and reused for every chat dialog; title, message and button are set again
     * before each show.
     */
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private OnCameraDetailsLayoutChangedListener listener;
    /**
     * Created in onActivityCreated, receives peerslow messages and is disposed in onDestroy.
     */
    private SlowPeerHandler slowPeerHandler;
    /**
     * Created lazily in initializeToolbar; onResume and onPause use it without a null check, so
     * initializeToolbar must have run before them.
     */
    private Handler uiTasksHandler;
    /**
     * Points at the landscape or the portrait time view, chosen again on each initializeToolbar
     * call; timerRunnable writes to whichever one is current.
     */
    private TextView txtCurrentTime;
    protected long startClickTime;
    /**
     * Capture id recorded once the chat connection is CONNECTED; answerchat and hangupchat
     * messages act only when their stream_id equals it.
     */
    protected String stream_id;
    private ViewGroup toolbar;
    private ViewGroup landscapeCaptureStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_camera_detail, container, false);

        // The caller must pass the camera under the "camera" key; without it camera stays null and
        // the setup in onActivityCreated fails.
        camera = getArguments().getParcelable("camera");

        return view;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Replaces the camera and updates only the name label; the viewer, icons and action panel are
     * not rebuilt here.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;

        // Make sure the view hierarchy has been inflated
        if (getView() != null) {
            TextView cameraName = (TextView) getView().findViewById(R.id.DetailCameraName);
            if (cameraName != null) {
                cameraName.setText(camera.getName());
            }
        }
    }

    /**
     * Added in onResume and removed in onPause; onGlobalLayout fires on every layout pass, so the
     * size check below decides whether any work is done.
     */
    private class OnCameraDetailsLayoutChangedListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {

            // Rotating from 1080x1920 to 1920x1080 passes this check and redoes the sizing; a
            // relayout at the same size does nothing.
            if (getView().getWidth() != fragmentWidth || fragmentHeight != getView().getHeight()) {
                fragmentWidth = getView().getWidth();
                fragmentHeight = getView().getHeight();

                Log.d(TAG, "fragmentWidth" + fragmentWidth + " fragmentHeight" + fragmentHeight);

                resizeVideo();
                initializeToolbarButtons();
                initializeActionControl();
                // Check to see if the camera is chatting. If so, need to resize the chat as well
                if (chatting) {
                    // While chatting, the name, status and separator stay hidden and the chat
                    // circle is recomputed for the new size.
                    setCameraDetailVisibility(View.GONE);
                    resizeChat();
                }
            }
        }
    }

    /**
     * Works out the preview size from the stored fragment size at a 16:9 ratio and moves the name
     * and placeholder according to orientation and broadcast state.
     */
    private void resizeVideo() {
        ViewerView preview = (ViewerView) getView().findViewById(R.id.DetailCameraContent);
        Point size = new Point(fragmentWidth, fragmentHeight);
        Log.d(TAG, "size of fragment" + size.toString());

        ViewGroup parent = (ViewGroup) preview.getParent();

        // Get params
        View cameraContentHolder = getView().findViewById(R.id.DetailCameraContentHolder);
        LinearLayout.LayoutParams cameraContentParams = (LinearLayout.LayoutParams) cameraContentHolder.getLayoutParams();

        View content = getView().findViewById(R.id.DetailCameraNoContent);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) content.getLayoutParams();

        View name = getView().findViewById(R.id.DetailCameraName);
        RelativeLayout.LayoutParams lpName = (RelativeLayout.LayoutParams) name.getLayoutParams();


        int w, h;
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            // Fill the entire width of the screen, use a 16 : 9 aspect ratio
            w = size.x;
            // Integer division runs before the multiply: a width of 1080 gives 1080/16 = 67 and
            // 67*9 = 603, not 607.
            h = w / 16 * 9;
            Log.d(TAG, "runOnUiThread" + w + ":" + h);
            // If no width has been measured yet, a fixed 200x150 is used instead.
            if (w < 1 || h < 1) {
                w = 200;
                h = 150;
            }

            // WRAP_CONTENT lets the holder follow the preview height in portrait.
            cameraContentParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            parent.setBackgroundColor(0);
            if (!camera.isCameraBroadcasting()) {
                // No content displayed
                lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                content.setLayoutParams(lp);
                lpName.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lpName.addRule(RelativeLayout.BELOW, content.getId());
                name.setVisibility(View.VISIBLE);
            } else {
                name.setVisibility(View.VISIBLE);
                lpName.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                // When broadcasting, the name goes below the video instead of the placeholder.
                lpName.addRule(RelativeLayout.BELOW, R.id.DetailCameraContent);
            }
            name.setLayoutParams(lpName);
        } else {
            // Fill the entire height of the screen, use a 16 : 9 aspect ratio

            // Divide the screen height by 2 if we are chatting
            if (chatting) {
                // With a height of 1080 while chatting, h becomes 540 and w = 540/9*16 = 960.
                h = size.y / 2;
            } else {
                h = size.y;
            }

            // Without a chat, a height of 1080 gives 1080/9 = 120 and 120*16 = 1920.
            w = h / 9 * 16;
            Log.d(TAG, "runOnUiThread" + w + ":" + h);
            if (w < 1 || h < 1) {
                w = 200;
                h = 150;
            }

            // Landscape - full screen
            if (camera.isCameraBroadcasting()) {
                // A black background letterboxes the video when it is narrower than the screen.
                parent.setBackgroundColor(Color.BLACK);
                name.setVisibility(View.GONE);
            } else {
                parent.setBackgroundColor(0);
                // Not broadcasting in landscape: the placeholder is centered and the name pinned
                // to the bottom.
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                content.setLayoutParams(lp);
                lpName.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lpName.addRule(RelativeLayout.BELOW, 0);
                name.setVisibility(View.VISIBLE);
                name.setLayoutParams(lpName);
            }

            // Keep the status hidden if we are not chatting
            if (!chatting) {
                // Outside a chat the video holder fills the screen and the status row is hidden;
                // during a chat both are left as they are.
                cameraContentParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                View detailCameraStatusHolder = getView().findViewById(R.id.CameraDetailStatusHolder);
                detailCameraStatusHolder.setVisibility(View.GONE);
            }
        }

        cameraContentHolder.setLayoutParams(cameraContentParams);

        content.requestLayout();

        if (preview != null) {
            // The viewer is told the new size first, then laid out as a w x h box centered
            // horizontally at the top of its parent.
            preview.updateDisplaySize(new Point(w, h));
            if (camera.isCameraBroadcasting()) {
                preview.setBackgroundColor(Color.BLACK);
            } else {
                preview.setBackgroundColor(0);
            }
            preview.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            preview.setLayoutParams(params);

        }

    }

    /**
     * The slide-down plays only when the panel is not already GONE, so repeated calls do not
     * replay it; the overlay that catches outside taps is hidden as well.
     */
    private void hideActionControls() {
        RelativeLayout actionViewLayout = (RelativeLayout) getView().findViewById(R.id.DetailCameraActions);
        if (actionViewLayout != null && actionViewLayout.getVisibility() != View.GONE) {
            Animation bottomDown = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
            actionViewLayout.startAnimation(bottomDown);
            actionViewLayout.setVisibility(View.GONE);
        }

        View cameraDetailOverlayView = getView().findViewById(R.id.CameraDetailOverlayView);
        if (cameraDetailOverlayView != null) {
            cameraDetailOverlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the panel to hidden and makes a tap on the overlay close it. In landscape the button
     * is always wired; in portrait it is shown only when there is something to control.
     */
    private void initializeActionControl() {
        hideActionControls();
        Log.d(TAG, "initializeActionControl");
        View cameraDetailOverlayView = getView().findViewById(R.id.CameraDetailOverlayView);
        if (cameraDetailOverlayView != null) {
            cameraDetailOverlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideActionControls();
                }
            });
        }

        ImageButton button = (ImageButton) getView().findViewById(R.id.DetailCameraShowAction);
        final ArrayList<Device> cameraDevices = camera.getDevices();
        if (button != null) {
            final RelativeLayout actionViewLayout = (RelativeLayout) getView().findViewById(R.id.DetailCameraActions);

            // In landscape the button gets its listener but its visibility is not changed here.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (cameraDetailOverlayView != null) {
                    cameraDetailOverlayView.setVisibility(View.GONE);
                }

                if (actionViewLayout != null) {
                    actionViewLayout.setVisibility(View.GONE);
                }

                addActionButtonListener(button);
            } else {

                // Setting a listener makes the panel clickable, so taps on the panel are consumed
                // by it and do not reach the views behind it.
                actionViewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // Hide the button if there is no device attached
                if ((camera.isCameraBroadcasting() && "Phone".equals(camera.getDeviceType())) || (cameraDevices != null && cameraDevices.size() != 0)) {
                    button.setVisibility(View.VISIBLE);
                    Log.d(TAG, "initializeActionControl - button found");
                    addActionButtonListener(button);
                } else {
                    button.setVisibility(View.GONE);
                }
            }
        } else {
            Log.d(TAG, "initializeActionControl - DetailCameraShowAction not found");
        }
    }

    /**
     * Each click shows the overlay, binds the action list to this fragment, fills it with the
     * camera's devices, slides the panel up and then asks the server for each device's switch
     * state.
     */
    private void addActionButtonListener(View actionButton) {
        final RelativeLayout actionViewLayout = (RelativeLayout) getView().findViewById(R.id.DetailCameraActions);
        // On click provide the device information to the device action list button listener
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View cameraDetailOverlayView = getView().findViewById(R.id.CameraDetailOverlayView);
                if (cameraDetailOverlayView != null) {
                    cameraDetailOverlayView.setVisibility(View.VISIBLE);
                }

                final DetailActionView actionView = (DetailActionView) getView().findViewById(R.id.DetailCameraActionList);
                if (actionViewLayout != null && actionView != null) {
                    actionView.setListener(CameraDetailFragment.this);
                    // Only a downward swipe does anything; it slides the panel down and hides it,
                    // while the other swipes just log.
                    actionView.setOnTouchListener(new OnSwipeTouchListener() {

                        @Override
                        public boolean onSwipeTop() {
                            Log.d(TAG, "onSwipeTop");
                            return true;
                        }

                        @Override
                        public boolean onSwipeRight() {
                            Log.d(TAG, "onSwipeRight");
                            return true;
                        }

                        @Override
                        public boolean onSwipeLeft() {
                            Log.d(TAG, "onSwipeLeft");
                            return true;
                        }

                        @Override
                        public boolean onSwipeBottom() {
                            Log.d(TAG, "onSwipeBottom");

                            Animation bottomDown = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
                            actionViewLayout.startAnimation(bottomDown);
                            actionViewLayout.setVisibility(View.GONE);
                            return true;
                        }

                    });
                    Log.d(TAG, "actionView != null camera.isCameraBroadcasting() " + camera.isCameraBroadcasting() + " camera.getDeviceType() " + camera.getDeviceType());
                    // The second argument is true only for a broadcasting camera of type "Phone",
                    // the same test that shows the button in portrait.
                    actionView.initializeDeviceControls(camera.getDevices(), camera.isCameraBroadcasting() && "Phone".equals(camera.getDeviceType()));
                    Animation bottomUp = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
                    actionViewLayout.startAnimation(bottomUp);
                    actionViewLayout.setVisibility(View.VISIBLE);
                    actionViewLayout.invalidate();

                    ArrayList<Device> devices = camera.getDevices();

                    for (int i = 0; devices != null && i < devices.size(); i++) {
                        final Device device = devices.get(i);

                        // One request per device; answers can arrive in any order and each sets
                        // only its own device's toggle by id, while a failure leaves that toggle
                        // as initialized.
                        deviceHandler.getDeviceAttribute(device.getId(), "switch", new Callback<DeviceAttributeResult>() {
                            @Override
                            public void failure(RetrofitError retrofitError) {
                                Log.d(TAG, "getDeviceAttribute error");
                            }

                            @Override
                            public void success(DeviceAttributeResult result, Response response) {
                                Log.d(TAG, "getDeviceAttribute success");
                                // Only the exact value "on" marks the device as selected; any
                                // other value clears it.
                                if ("on".equals(result.getAttribute().getValue())) {
                                    actionView.setDeviceSelected(device.getId(), true);
                                } else {
                                    actionView.setDeviceSelected(device.getId(), false);
                                }
                            }
                        });

                    }
                } else {
                    Log.d(TAG, "actionView == null");
                }
            }
        });
    }

    /**
     * Wires the capture callbacks, sets capture parameters and starts setup, then shows the hole
     * overlay; the close button ends the chat through stopChat.
     */
    private void initiateCaptureView() {
        Log.d(TAG, "initiateCaptureView");

        final CaptureView mCapturer = (CaptureView) getView().findViewById(R.id.camera_chat);

        if (mCapturer != null) {

            mCapturer.setCaptureViewListener(new CaptureView.CaptureViewListener() {

                @Override
                public void onCaptureStartRecordingFailed(String msg) {
                    Log.d(TAG, "onCaptureStartRecordingFailed " + msg);
                }

                @Override
                public void onCaptureStartRecordingSucceed() {
                    Log.d(TAG, "onCaptureStartRecordingSucceed");
                }

                @Override
                public void onCaptureCameraCaptureFailed(RetrofitError error) {
                    Log.e(TAG, "onCaptureCameraCaptureFailed");
                }

                @Override
                public void onCaptureStopRecordingSucceed() {
                    Log.d(TAG, "onCaptureStopRecordingSucceed");
                }

                @Override
                public void onCaptureStopRecordingFailed(String error) {
                    Log.e(TAG, "onCaptureStopRecordingFailed " + error);
                }

                @Override
                public void onCaptureReconnecting() {
                    Log.d(TAG, "onCaptureReconnecting");
                }

                @Override
                public void onCaptureReconnection() {
                    Log.d(TAG, "onCaptureReconnection");
                }

                @Override
                public void onCaptureError() {
                    Log.d(TAG, "onCaptureError");
                }

                @Override
                public void onCaptureStatusChanged(PeerConnection.IceConnectionState state) {
                    Log.d(TAG, "onCaptureStatusChanged " + state);

                    // Once the connection is CONNECTED, the capture id is kept in stream_id and
                    // sent to the server to start the chat; answerchat and hangupchat are matched
                    // against that id later.
                    if (state == PeerConnection.IceConnectionState.CONNECTED) {
                        stream_id = mCapturer.getCaptureId();
                        cameraHandler.postCameraChatStart(camera.getId(), mCapturer.getCaptureId(), new Callback<Response>() {
                            @Override
                            public void success(Response result, Response response) {
                                Log.d(TAG, "postCameraChatStart success");
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.d(TAG, "postCameraChatStart failure " + error.getLocalizedMessage());

                                // On a failed start the progress dialog, if any, is dismissed, a
                                // CameraChatFailedEvent goes out with the error text and the
                                // shared dialog is shown.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                if (alertDialog == null) {
                                    alertDialog = new AlertDialog.Builder(getActivity()).create();
                                }

                                alertDialog.setTitle("Chat Failed");
                                alertDialog.setMessage(error.getLocalizedMessage());
                                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                bus.post(new CameraChatFailedEvent(camera, error.getLocalizedMessage()));
                                alertDialog.show();
                            }

                        });
                    }
                    else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                        // stopChat works on views, so it is posted to the UI thread; an exception
                        // there, for example once the view is gone, is ignored.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    stopChat();
                                }
                                catch (Exception e) {

                                }
                            }
                        });
                    }
                }

                @Override
                public void onCaptureSetupCompleted() {
                    // Recording starts only after setup completes, and the circle is sized then
                    // because the preview size is known from this point.
                    mCapturer.startRecording();
                    resizeChat();
                }

                @Override
                public void onCaptureTimeout() {
                    // The chat is stopped first, which clears chatting and tells the server, and
                    // only then is the failure dialog shown and a "timeout" event posted.
                    stopChat();
                    if (alertDialog == null) {
                        alertDialog = new AlertDialog.Builder(getActivity()).create();
                    }

                    alertDialog.setTitle("Chat failed");
                    alertDialog.setMessage("Please try again later");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    bus.post(new CameraChatFailedEvent(camera, "timeout"));
                    alertDialog.show();
                }
            });

            // Requests a 4:3 capture with audio and bitrate 96 from the front camera.
            CaptureParameters captureParams = new CaptureParameters();
            captureParams.setAspectWidth(4);
            captureParams.setAspectHeight(3);
            captureParams.setAudioAvailable(true);
            captureParams.setBitrate(96);
            captureParams.setCameraDirection("Front");

            mCapturer.setupCaptureView(cameraHandler, captureParams);

            // The hole overlay is shown in the same color that resizeChat uses.
            HoleView holeView = (HoleView) getView().findViewById(R.id.hole);
            holeView.setVisibility(View.VISIBLE);
            holeView.setColor(Color.parseColor("#3B94F0"));

        } else {
            Log.e(TAG, "R.id.camera_chat not found");
        }

        ImageButton button = (ImageButton) getView().findViewById(R.id.close_chat);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopChat();

                }
            });
        } else {
            Log.w(TAG, "start_chat_button not found");
        }
    }

    /**
     * Sizes the chat circle and centers the progress wheel on it. With a preview of 480x640 the
     * radius is min(240, 320) = 240.
     */
    private void resizeChat() {


        final HoleView holeView = (HoleView) getView().findViewById(R.id.hole);
        final View progressWheel = getView().findViewById(R.id.SetupProgressBar);

        if (holeView != null) { // chat is open
            holeView.setVisibility(View.VISIBLE);
            holeView.setColor(Color.parseColor("#3B94F0"));

            final CaptureView capturer = (CaptureView) getView().findViewById(R.id.camera_chat);
            final Point previewSize = capturer.getPreviewSize();
            if (previewSize != null) {
                int radius = Math.min(previewSize.x / 2, previewSize.y / 2);
                holeView.setRadius(radius);

                // The listener removes itself after its first call, so each resizeChat positions
                // the wheel only once, after the next layout of the hole.
                holeView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // position in the center of holeview (using previewSize)
                        mUiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The wheel is a square as wide as the smaller preview side, 480
                                // for a 480x640 preview.
                                int progWheelSize = Math.min(previewSize.x, previewSize.y);
                                progressWheel.getLayoutParams().height = progWheelSize;
                                progressWheel.getLayoutParams().width = progWheelSize;
                                // The hole's top plus half its height, minus half the wheel,
                                // which centers the wheel on the hole.
                                float topPos = holeView.getY() + (holeView.getHeight() / 2.F) - (progWheelSize / 2.F);

                                // With the hole at y=100, a height of 600 and a 480 wheel: 100 +
                                // 300 - 240 = 160.
                                progressWheel.setY(topPos);
                                progressWheel.requestLayout();
                            }
                        }, 1);

                        holeView.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
    }

    /**
     * Does nothing unless a chat is running, so the timeout, disconnect, hang-up, viewer stop and
     * close button paths act only once between them.
     */
    private void stopChat() {
        if (chatting) {
            CaptureView captureView = (CaptureView) getView().findViewById(R.id.camera_chat);

            cameraHandler.postCameraChatStop(camera.getId(), captureView.getCaptureId(), new Callback<Response>() {
                @Override
                public void success(Response result, Response response) {
                    Log.d(TAG, "postCameraChatStop success");
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "postCameraChatStop failure");
                }
            });
            // chatting is cleared before resizeVideo so that landscape goes back to the full
            // height.
            chatting = false;
            resizeVideo();

            bus.post(new CameraChatStoppedEvent(camera));
            trackActionEvent("Stop Chat");

            if (captureView != null) {
                captureView.stopRecording();
            }

            RelativeLayout chatView = (RelativeLayout) getView().findViewById(R.id.chat);

            if (chatView != null) {
                // The slide-out plays only if the chat view is still showing; screen-on is
                // released at the same time.
                if (chatView.getVisibility() == View.VISIBLE) {
                    chatView.setKeepScreenOn(false);
                    Log.d(TAG, "TranslateAnimation");
                    Animation bottomUp = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
                    chatView.startAnimation(bottomUp);
                    chatView.setVisibility(View.GONE);
                }
            }

            final View progressWheel = getView().findViewById(R.id.SetupProgressBar);
            progressWheel.setVisibility(View.GONE);

            // The action button is shown again here without the device check that
            // initializeActionControl applies.
            ImageButton button = (ImageButton) getView().findViewById(R.id.DetailCameraShowAction);
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }

            // Brings back the name, status and separator that onPushToTalkClicked hid.
            setCameraDetailVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the toolbar and related views, installs the tap-to-toggle, swipe and button
     * handlers and applies the layout for the current orientation. Runs from onActivityCreated,
     * onConfigurationChanged and onRecovered.
     */
    private void initializeToolbar() {
        View parent = getView();

        toolbar = (ViewGroup) parent.findViewById(R.id.DetailCameraToolbarContainer);
        final View videoContainer = parent.findViewById(R.id.DetailCameraContentHolder);
        landscapeCaptureStatus = (ViewGroup) parent.findViewById(R.id.LandscapeCaptureStatusHolder);

        if (uiTasksHandler == null) {
            uiTasksHandler = new Handler();
        }

        // A pending hide is removed first, so calling this again does not stack hides.
        uiTasksHandler.removeCallbacks(hideToolbarTask);
        if (videoContainer != null) {
            videoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uiTasksHandler.removeCallbacks(hideToolbarTask);
                    // A tap while the toolbar is hidden fades it in and schedules a hide 3000 ms
                    // later; a tap while it is shown fades it out in 250 ms.
                    if (toolbar.getVisibility() == View.INVISIBLE) {
                        showToolbarAnimated();
                        uiTasksHandler.postDelayed(hideToolbarTask, TOOLBAR_VISIBILITY_DELAY);
                    } else {
                        hideToolbarAnimated(TOOLBAR_ANIMATION_DURATION_SHORT);
                    }
                }
            });

            videoContainer.setOnTouchListener(new OnSwipeTouchListener() {

                @Override
                public boolean onSwipeTop() {
                    Log.d(TAG, "onSwipeTop");
                    return true;
                }

                @Override
                public boolean onSwipeRight() {
                    Log.d(TAG, "onSwipeRight");
                    return true;
                }

                @Override
                public boolean onSwipeLeft() {
                    Log.d(TAG, "onSwipeLeft");
                    return true;
                }

                @Override
                public boolean onSwipeBottom() {
                    Log.d(TAG, "onSwipeBottom");
                    // A downward swipe on the video acts like the back button.
                    getActivity().onBackPressed();
                    return true;
                }

            });
        }

        View backButton = parent.findViewById(R.id.DetailCameraBackButton);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        View moreButton = parent.findViewById(R.id.DetailCameraMoreButton);
        if (moreButton != null) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getFragmentManager();
                    // With two or more back-stack entries the tap does nothing, so settings cannot
                    // be opened on top of itself.
                    if (fragmentManager.getBackStackEntryCount() < 2) {
                        uiTasksHandler.removeCallbacks(hideToolbarTask);
                        // The tap toggle is removed and the toolbar kept on while settings are
                        // open; initializeToolbar puts the toggle back when it runs again.
                        videoContainer.setOnClickListener(null);

                        toolbar.setVisibility(View.VISIBLE);
                        landscapeCaptureStatus.setVisibility(View.INVISIBLE);
                        openDetailSettings();
                    }
                }
            });
        }

        TextView cameraName = (TextView) parent.findViewById(R.id.DetailCameraHeader);
        View cameraNameHolder = parent.findViewById(R.id.DetailCameraName);
        View cameraDetailStatusHolder = parent.findViewById(R.id.CameraDetailStatusHolder);
        View detailCameraSeparator = parent.findViewById(R.id.CameraSeparator);

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cameraName.setText(camera.getName());
            cameraName.setVisibility(View.VISIBLE);

            uiTasksHandler.postDelayed(hideToolbarTask, TOOLBAR_VISIBILITY_DELAY);
            // Landscape gives the toolbar a solid background and shows the camera name in it,
            // since the name row below is hidden.
            toolbar.setBackgroundColor(mContext.getResources().getColor(R.color.camera_tour_nav_background));

            // The time needs to be placed relative to the detail name
            View captureState = parent.findViewById(R.id.LandscapeCaptureInfoRecording);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) captureState.getLayoutParams();
            // The recording info gets a left margin equal to the header's current x, so it lines
            // up under the name; getX reflects the last layout pass.
            lp.setMargins((int) cameraName.getX(), 0, 0, 0);
            captureState.setLayoutParams(lp);
            captureState.requestLayout();
            showToolbarAnimated();
            uiTasksHandler.postDelayed(hideToolbarTask, TOOLBAR_VISIBILITY_DELAY);
            // The clock writes to the landscape time view in this orientation.
            txtCurrentTime = (TextView) parent.findViewById(R.id.LandscapeCaptureInfoTime);

            // Hide name, status and detail separator
            cameraNameHolder.setVisibility(View.GONE);
            cameraDetailStatusHolder.setVisibility(View.GONE);
            detailCameraSeparator.setVisibility(View.GONE);
        } else {
            toolbar.setBackgroundColor(Color.TRANSPARENT);

            cameraName.setVisibility(View.INVISIBLE);

            // Landscape capture status is only used in landscape, hide it in portrait
            landscapeCaptureStatus.setVisibility(View.INVISIBLE);
            // In portrait the clock writes to the time view in the status row.
            txtCurrentTime = (TextView) getView().findViewById(R.id.CameraInfoTime);

            // Make sure they're visible if set in landscape
            cameraNameHolder.setVisibility(View.VISIBLE);
            cameraDetailStatusHolder.setVisibility(View.VISIBLE);
            detailCameraSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the content of camera_detail_fragment_layout with the settings screen for the same
     * camera, passed under "camera", and adds it to the back stack so back returns here.
     */
    private void openDetailSettings() {
        FragmentManager fragmentManager = getFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);

        CameraDetailSettingsFragment settings = new CameraDetailSettingsFragment();
        settings.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.slide_in, R.anim.fade_out);
        transaction.replace(R.id.camera_detail_fragment_layout, settings);
        transaction.addToBackStack("settingsFragment");
        transaction.commit();
    }

    /**
     * Picks the toolbar icons from the visible background; it needs the toolbar field from
     * initializeToolbar. In portrait with the placeholder box showing, a broadcasting camera
     * (black box) gets the plain icons and any other camera gets black ones.
     */
    private void initializeToolbarButtons() {
        int visibility = getView().findViewById(R.id.DetailCameraNoContent).getVisibility();
        ImageView arrow = (ImageView) toolbar.findViewById(R.id.DetailCameraBackButton);
        ImageView more = (ImageView) toolbar.findViewById(R.id.DetailCameraMoreButton);

        //Show different icons depending on visible background of toolbar
        if (visibility == View.VISIBLE && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (camera.isCameraBroadcasting()) {
                arrow.setImageResource(R.drawable.icon_arrow_down);
                more.setImageResource(R.drawable.icon_dots_menu);
            } else {
                arrow.setImageResource(R.drawable.icon_arrow_down_black);
                more.setImageResource(R.drawable.ic_more_vert_black_24dp);
            }
        } else {
            // Landscape, or portrait with the video showing, uses the icons without shadow and the
            // white menu icon.
            arrow.setImageResource(R.drawable.icon_arrow_down_noshadow);
            more.setImageResource(R.drawable.ic_more_vert_white_24dp);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        // The listener is only created here; onResume registers it.
        listener = new OnCameraDetailsLayoutChangedListener();

        if (getView() != null) {
            TextView cameraName = (TextView) getView().findViewById(R.id.DetailCameraName);
            if (cameraName != null) {
                cameraName.setText(camera.getName());
            }
        }

        // Must come before initializeViewer, which ends in initializeToolbarButtons and needs the
        // toolbar this sets.
        initializeToolbar();
        initializeActionControl();
        initializeViewer();
        showToolbarAnimated();
        View slowPeerIcon = getView().findViewById(R.id.DetailCameraSlowNetworkImage);
        // Created last, once the slow network icon can be found in the view.
        slowPeerHandler = new SlowPeerHandler(mContext, slowPeerIcon);
    }

    /**
     * Builds either the offline placeholder or the broadcasting view from camera's current state,
     * then refreshes the toolbar icons; every state change runs through here.
     */
    public void initializeViewer() {
        Log.d(TAG, "initializeViewer");
        if (camera.isCameraBroadcasting() == false) {
            Log.d(TAG, "initializeViewer !camera.isCameraBroadcasting()");

            RelativeLayout noContent = (RelativeLayout) getView().findViewById(R.id.DetailCameraNoContent);
            ViewerView content = (ViewerView) getView().findViewById(R.id.DetailCameraContent);
            View cameraDetailStatusHolder = getView().findViewById(R.id.CameraDetailStatusHolder);
            // Not broadcasting: the status row and video are hidden and the placeholder shows the
            // state icon and text.
            cameraDetailStatusHolder.setVisibility(View.GONE);

            noContent.setBackgroundColor(getResources().getColor(R.color.camera_detail_background));
            noContent.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);

            ImageView icon = (ImageView) getView().findViewById(R.id.DetailCameraPlaceholder);
            icon.setImageResource(getCameraIcon());
            icon.setVisibility(View.VISIBLE);

            TextView text = (TextView) getView().findViewById(R.id.DetailCameraOff);
            text.setText(getCameraStatusText());
            text.setVisibility(View.VISIBLE);
            // LinkMovementMethod is what makes the ClickableSpan from getCameraStatusText respond
            // to taps.
            text.setMovementMethod(LinkMovementMethod.getInstance());

            View name = getView().findViewById(R.id.DetailCameraName);
            name.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lpName = (RelativeLayout.LayoutParams) name.getLayoutParams();
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                name.setVisibility(View.VISIBLE);
                lpName.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lpName.addRule(RelativeLayout.BELOW, R.id.DetailCameraNoContent);
            } else {
                lpName.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lpName.addRule(RelativeLayout.BELOW, 0);
                name.setVisibility(View.VISIBLE);
                name.setLayoutParams(lpName);
            }

            ProgressBar loading = (ProgressBar) getView().findViewById(R.id.DetailCameraLoading);
            if (loading != null) {
                // The spinner and thumbnail from a previous broadcast are hidden.
                loading.setVisibility(View.GONE);
            }

            ImageView imageView = (ImageView) getView().findViewById(R.id.DetailCameraThumbnail);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
        } else {
            // Broadcasting: a black box shows the thumbnail while the viewer connects.
            Log.d(TAG, "initializeViewer camera.isCameraBroadcasting()");

            ((ImageView) getView().findViewById(R.id.DetailCameraPlaceholder)).setVisibility(View.GONE);
            TextView text = (TextView) getView().findViewById(R.id.DetailCameraOff);
            if (text != null) {
                text.setText(getCameraStatusText());
                text.setVisibility(View.GONE);
            }
            RelativeLayout noContent = (RelativeLayout) getView().findViewById(R.id.DetailCameraNoContent);
            ViewerView content = (ViewerView) getView().findViewById(R.id.DetailCameraContent);
            View cameraDetailStatusHolder = getView().findViewById(R.id.CameraDetailStatusHolder);

            cameraDetailStatusHolder.setVisibility(View.VISIBLE);
            noContent.setVisibility(View.VISIBLE);
            noContent.setBackgroundColor(Color.BLACK);
            // Setting the video GONE here lets setupViewer's visibility check pass so the viewer
            // starts.
            content.setVisibility(View.GONE);

            View name = getView().findViewById(R.id.DetailCameraName);

            RelativeLayout.LayoutParams lpName = (RelativeLayout.LayoutParams) name.getLayoutParams();
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                name.setVisibility(View.VISIBLE);
                lpName.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lpName.addRule(RelativeLayout.BELOW, R.id.DetailCameraContent);
            } else {
                name.setVisibility(View.GONE);
            }

            // The thumbnail request goes first; the live viewer is set up next and takes over once
            // frames arrive.
            loadThumbnail(getView());
            setupViewer(getView());
        }

        initializeToolbarButtons();
    }

    /**
     * States are checked in order: "error", then broadcasting, then available, with offline as the
     * fallback.
     */
    public CharSequence getCameraStatusText() {
        if ("error".equals(camera.getState())) {
            return getText(R.string.item_camera_error);
        } else if (camera.isCameraBroadcasting() == true) {
            return getText(R.string.camera_recording);
        } else {
            if (camera.isCameraAvailable()) {
                // Highlight part of the text and make it open the settings

                String camAvailableText = getString(R.string.item_camera_available);
                String camAvailableTextHighlight = getString(R.string.item_camera_off_highlight);
                // The highlight text must occur inside the available text. If it starts at index
                // 12 and is 7 characters long, both spans cover 12 to 19.
                int offTextPosition = camAvailableText.indexOf(camAvailableTextHighlight);

                SpannableString string = new SpannableString(camAvailableText);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    public void onClick(View textView) {
                        openDetailSettings();
                    }
                };

                // The clickable part opens the settings screen; EXCLUSIVE_EXCLUSIVE keeps text
                // inserted at either edge out of the span.
                string.setSpan(clickableSpan, offTextPosition, offTextPosition + camAvailableTextHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                string.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.camera_tour_nav_background)),
                        offTextPosition, offTextPosition + camAvailableTextHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return string;
            } else {
                return getText(R.string.item_camera_offline);
            }
        }
    }

    /**
     * "error" wins first; an available or established camera gets the off icon and every other
     * state the offline icon.
     */
    public int getCameraIcon() {
        if ("error".equals(camera.getState())) {
            return R.drawable.camera_error;
        } else if (camera.isCameraAvailable() || camera.isCameraEstablished()) {
            return R.drawable.camera_off;
        } else {
            return R.drawable.camera_offline;
        }

    }

    /**
     * Shows the spinner and loads the camera's thumbnail from the configured endpoint into the
     * thumbnail view, shown only once the load succeeds.
     */
    private void loadThumbnail(View view) {

        Log.d(TAG, "loadThumbnail");

        final ProgressBar loading = (ProgressBar) view.findViewById(R.id.DetailCameraLoading);
        loading.setVisibility(View.VISIBLE);

        final ImageView imageView = (ImageView) view.findViewById(R.id.DetailCameraThumbnail);
        if (imageView != null) {

            OkHttpClient picassoClient = new OkHttpClient();
            picassoClient.interceptors().add(new Interceptor() {
                @Override
                public com.squareup.okhttp.Response intercept(Interceptor.Chain chain) throws IOException {
                    Request newRequest = chain.request().newBuilder()
                            .addHeader("Authorization", accountHandler.getAuthorizationHeader())
                            .build();
                    return chain.proceed(newRequest);
                }
            });

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // The endpoint comes from the "url_preference" setting, defaulting to
            // Config.DEFAULT_SIGNALING_ENDPOINT.
            String endpointUrl = prefs.getString("url_preference", Config.DEFAULT_SIGNALING_ENDPOINT);

            // Fall back to the default endpoint if the preference is too short to be a URL
            if (endpointUrl.length() < 5) {
                endpointUrl = Config.DEFAULT_SIGNALING_ENDPOINT;
            }

            // The URL is the endpoint followed by "/1/camera/", the camera id and "/thumbnail",
            // loaded through the shared authorized Picasso.
            getSharedPicassoInstance(getActivity(), accountHandler)
                    .load(endpointUrl + "/1/camera/" + camera.getId() + "/thumbnail")
                    .transform(new BlackWhiteTransformation())
                    .config(Bitmap.Config.RGB_565)
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // On success the thumbnail is shown and the spinner raised above it.
                            loading.bringToFront();
                            imageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            // A failure is only logged; the spinner stays as it is.
                            Log.e(TAG, "Unable to load thumbnail");
                        }

                    });

            Log.d(TAG, "Loading " + endpointUrl + "/1/camera/" + camera.getId() + "/thumbnail");

        }
    }

    /**
     * Starts the viewer only when the preview is not VISIBLE, so a viewer that is already running
     * is not set up again; callers hide the preview first to force a restart.
     */
    private void setupViewer(View view) {
        Log.d(TAG, "setupViewer");
        ViewerView preview = (ViewerView) view.findViewById(R.id.DetailCameraContent);

        if (preview != null) {

            if (preview.getVisibility() != View.VISIBLE) {
                if (camera != null) {
                    preview.setViewerListener(this);
                    // Audio stays off until the first frame arrives in onVideoStreamViewDrawFrame.
                    preview.allowAudioPlaying(false);
                    preview.setupViewer(cameraHandler, camera.getId());
                    preview.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    /**
     * Shows an error placeholder on the UI thread and then restarts the viewer once.
     */
    @Override
    public void onViewerError(final Viewer viewer, Viewer.WebrtcError error) {
        Log.d(TAG, "onViewerError");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The UI work is skipped if the activity is finishing or the view is gone by
                    // the time the runnable runs.
                    if (!getActivity().isFinishing() && getView() != null) {
                        if (viewer != null) {
                            // The viewer is marked FAILED before the error placeholder is shown.
                            viewer.setStatus(Viewer.Status.FAILED);
                        }

                        RelativeLayout noContent = (RelativeLayout) getView().findViewById(R.id.DetailCameraNoContent);

                        noContent.setBackgroundColor(getResources().getColor(R.color.camera_detail_background));
                        ViewerView content = (ViewerView) getView().findViewById(R.id.DetailCameraContent);
                        View cameraDetailStatusHolder = getView().findViewById(R.id.CameraDetailStatusHolder);
                        cameraDetailStatusHolder.setVisibility(View.GONE);

                        noContent.setVisibility(View.VISIBLE);
                        content.setVisibility(View.GONE);

                        ImageView icon = (ImageView) getView().findViewById(R.id.DetailCameraPlaceholder);
                        icon.setImageResource(R.drawable.camera_error);
                        icon.setVisibility(View.VISIBLE);

                        TextView text = (TextView) getView().findViewById(R.id.DetailCameraOff);
                        text.setText(R.string.item_camera_error);
                        text.setVisibility(View.VISIBLE);

                        ProgressBar loading = (ProgressBar) getView().findViewById(R.id.DetailCameraLoading);
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }

                        // Hide thumbnail in case it is loaded in the background
                        ImageView imageView = (ImageView) getView().findViewById(R.id.DetailCameraThumbnail);
                        if (imageView != null) {
                            imageView.setVisibility(View.GONE);
                        }

                    }
                }
            });
        }


        // Only the first error since the last successful connection restarts the viewer; later
        // errors leave the error placeholder until onViewerConnected resets the counter.
        if (attemptedReconnects == 0 && getActivity() != null) {
            attemptedReconnects = 1;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both runnables run in order on the UI thread, so the error display comes
                        // first and the restart then rebuilds from camera's current state.
                        initializeViewer();
                    }
                    catch (Exception e) {

                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the toolbar is rebuilt here; the video is resized by the layout listener when the
        // new size arrives.
        initializeToolbar();
    }

    /**
     * Resumes the capture view, registers the layout listener and schedules the toolbar hide; from
     * the second resume on it also refreshes the camera from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        CaptureView mCapturer = (CaptureView) getView().findViewById(R.id.camera_chat);
        if (mCapturer != null) {
            mCapturer.initialize();
        }

        if (listener != null) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }

        uiTasksHandler.postDelayed(hideToolbarTask, TOOLBAR_VISIBILITY_DELAY);

        // Only have to GET the camera here if it's already been displayed once
        if (viewInitialized) {
            cameraHandler.getCamera(camera.getId(), new Callback<CameraResult>() {
                @Override
                public void failure(RetrofitError retrofitError) {
                    // If the fetch fails the camera is marked "error", so the icon and text switch
                    // to the error ones.
                    camera.setState("error");
                    initializeViewer();
                    initializeToolbarButtons();
                    initializeActionControl();

                }

                @Override
                public void success(CameraResult result, Response response) {
                    Camera newCamera = result.getCamera();
                    if (newCamera != null) {
                        // Only the state is copied from the fetched camera; name and devices stay
                        // as they were.
                        camera.setState(newCamera.getState());
                        if (camera.isCameraBroadcasting()) {

                            // A broadcasting camera restarts after ONRESUME_LOAD ms: the thumbnail
                            // is reloaded and the preview hidden so setupViewer runs again.
                            uiTasksHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    loadThumbnail(getView());

                                    ViewerView preview = (ViewerView) getView().findViewById(R.id.DetailCameraContent);
                                    if (preview != null) {
                                        preview.setVisibility(View.GONE);
                                    }
                                    setupViewer(getView());
                                }

                            }, ONRESUME_LOAD);
                        } else {
                            initializeViewer();
                            initializeToolbarButtons();
                            initializeActionControl();
                        }
                    }

                }

            });
        } else {
            // The first resume follows onActivityCreated, which already built the view from the
            // arguments, so no fetch is needed.
            viewInitialized = true;
        }


    }

    /**
     * Pauses capture and viewer, drops the layout listener and cancels the pending toolbar hide
     * before the superclass pause.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "PauseViewer");

        final CaptureView mCapturer = (CaptureView) getView().findViewById(R.id.camera_chat);
        if (mCapturer != null) {
            mCapturer.onPause();
        }

        // Before API 16 the removal method has the older name removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT < 16) {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            Log.d(TAG, "onPause getView().getViewTreeObserver().removeOnGlobalLayoutListener(listener);");
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }

        // Zeroing the size makes the first layout after a resume count as a change, so sizing is
        // redone.
        fragmentHeight = fragmentWidth = 0;
        pauseViewer();
        uiTasksHandler.removeCallbacks(hideToolbarTask);
        super.onPause();
    }

    /**
     * The first drawn frame replaces the placeholder with the live video, turns audio on and
     * starts the clock.
     */
    @Subscribe
    public void onVideoStreamViewDrawFrame(VideoStreamViewDrawFrame event) {
        Log.d(TAG, "VideoStreamViewDrawFrame");

        // Video showing, remove the no content box
        RelativeLayout noContent = (RelativeLayout) getView().findViewById(R.id.DetailCameraNoContent);
        if (noContent != null) {
            noContent.setVisibility(View.GONE);
        }

        ViewerView preview = (ViewerView) getView().findViewById(R.id.DetailCameraContent);

        if (preview != null) {
            preview.setVisibility(View.VISIBLE);
            preview.allowAudioPlaying(true);

            // A delay of 0 runs the first clock tick on the next pass of the message loop.
            timerHandler.postDelayed(timerRunnable, 0);

            // place holder text in portrait
            TextView recordingStatusText = (TextView) getView().findViewById(R.id.DetailCameraInfoRecording);
            if (recordingStatusText != null) {
                recordingStatusText.setText(getCameraStatusText());
            }

        }
    }

    /**
     * Only the name is taken from the updated camera; its state and devices are left unchanged.
     */
    @Subscribe
    public void onCameraUpdatedEvent(CameraUpdatedEvent event) {
        if (camera != null) {
            String cameraName = event.camera.getName();
            camera.setName(cameraName);

            TextView cameraNameTextView = (TextView) getView().findViewById(R.id.DetailCameraName);
            if (cameraNameTextView != null) {
                cameraNameTextView.setText(camera.getName());
            }
        }
    }

    /**
     * Mutes and pauses the viewer and makes it INVISIBLE; any state other than VISIBLE lets
     * setupViewer start it again later.
     */
    private void pauseViewer() {
        ViewerView preview = (ViewerView) getView().findViewById(R.id.DetailCameraContent);
        if (preview != null) {
            preview.allowAudioPlaying(false);
            preview.onPause();
            preview.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Releases resources shared with callbacks before the superclass tears the view down, then
     * detaches the view listeners and stops the viewer.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        callingAnimation = null;

        if (picassoInstance != null) {
            // The static Picasso is shut down and cleared, so the next getSharedPicassoInstance
            // call builds a new one.
            picassoInstance.shutdown();
            picassoInstance = null;
        }

        // A null token removes every pending callback and message on the handler, which ends the
        // clock and any scheduled toolbar hide or restart.
        timerHandler.removeCallbacksAndMessages(null);

        uiTasksHandler.removeCallbacksAndMessages(null);

        listener = null;

        CaptureView capturer = (CaptureView) getView().findViewById(R.id.camera_chat);
        if (capturer != null) {
            capturer.onDestroy();
        }

        super.onDestroyView();

        if (getView() != null) {
            DetailActionView actionView = (DetailActionView) getView().findViewById(R.id.DetailCameraActionList);
            if (actionView != null) {
                actionView.setListener(null);
                actionView.setOnTouchListener(null);
            }

            View videoContainer = getView().findViewById(R.id.DetailCameraContentHolder);
            if (videoContainer != null) {
                videoContainer.setOnTouchListener(null);
                videoContainer.setOnClickListener(null);
            }

            ViewerView preview = (ViewerView) getView().findViewById(R.id.DetailCameraContent);
            if (preview != null) {
                Log.d(TAG, "onDestroy Stopping viewer");
                preview.stopViewer();
            }
        }

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // With both handlers null, timerRunnable stops rescheduling and onRecovered skips its
        // delayed hide.
        uiTasksHandler = null;
        timerHandler = null;
        super.onDestroy();
        slowPeerHandler.dispose();
    }

    /**
     * Handles server session messages. Messages that carry camera_id are checked against this
     * camera and change its state; answerchat, hangupchat and peerslow are read only when
     * camera_id is absent.
     */
    @Subscribe
    public void onApplicationSessionMessage(ApplicationSessionMessage message) {
        Log.d(TAG, "onApplicationSessionMessagemessage" + message.getName());
        String camera_id = message.getStringArg("camera_id");
        if (camera_id != null) {
            Log.d(TAG, "onApplicationSessionMessagecamera_id" + camera_id);
            if ("cameraavailable".equals(message.getName()) || "cameraoffline".equals(message.getName())) {
                // Messages for other cameras are ignored.
                if (camera == null || !camera_id.equals(camera.getId())) {
                    Log.d(TAG, "Not for this camera");
                    return;
                }
                ViewerView preview = (ViewerView) getView().findViewById(R.id.DetailCameraContent);
                // Don't try to stop the viewer when it isn't displaying
                if (preview != null) {
                    Log.d(TAG, "Stopping viewer");
                    // Stopping the viewer also ends any chat, since the camera is no longer
                    // broadcasting.
                    preview.stopViewer();

                    // Stopping viewer also means stopping the chat session if it exists
                    Log.d(TAG, "Stopping chat session");
                    stopChat();
                } else {
                    Log.d(TAG, "Not stopping view - not displaying " + camera.getState());
                }

                // "cameraoffline" maps to OFFLINE and "cameraavailable" to AVAILABLE, then the
                // viewer, icons and action panel are rebuilt for the new state.
                camera.setState("cameraoffline".equals(message.getName()) ? CameraState.OFFLINE : CameraState.AVAILABLE);
                initializeViewer();
                initializeToolbarButtons();
                initializeActionControl();
            } else if ("camerabroadcasting".equals(message.getName())) {
                if (camera == null || !camera.getId().equals(camera_id)) {
                    Log.d(TAG, "Not for this camera");
                    return;
                }

                // A broadcast start rebuilds the view, and initializeViewer starts the live viewer
                // for it.
                camera.setState(CameraState.BROADCASTING);
                initializeViewer();
                initializeToolbarButtons();
                initializeActionControl();
            }
        } else if ("answerchat".equals(message.getName())) {


            // stream_id stays null until this screen's own chat connects.
            if (stream_id != null && stream_id.equals(message.getArg("stream_id"))) {
                // Begin video here

                View chat_calling = getView().findViewById(R.id.chat_calling);
                // The answer hides the calling indicator, shows the progress wheel that resizeChat
                // placed and stops the calling animation before a CameraChatStartedEvent is
                // posted.
                if (chat_calling != null) {
                    chat_calling.setVisibility(View.GONE);
                }

                getView().findViewById(R.id.SetupProgressBar).setVisibility(View.VISIBLE);

                if (callingAnimation != null) {
                    callingAnimation.stop();
                }
                bus.post(new CameraChatStartedEvent(camera));
            }
        } else if ("hangupchat".equals(message.getName())) {
            if (stream_id != null && stream_id.equals(message.getArg("stream_id"))) {
                // A hang-up from the other side ends the chat first, then shows the shared dialog.
                stopChat();
                if (alertDialog == null) {
                    alertDialog = new AlertDialog.Builder(getActivity()).create();
                }
                alertDialog.setTitle("Chat Ended");
                alertDialog.setMessage("Remote party hung up");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        } else if ("peerslow".equals(message.getName())) {
            // The current stream_id is passed along, and it is null when no chat has connected.
            slowPeerHandler.handleSlowConnectionMessage(message, stream_id);

            // Each slow-peer message is also sent to analytics, labelled with the camera id.
            Tracker t = ((PerchApplication) getActivity().getApplication()).getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Viewer Slow Peer")
                    .setLabel(camera.getId())
                    .build());

            bus.post(new CameraViewerPeerSlowEvent(camera));
        }
    }

    /**
     * Sends an analytics event in category "View" with the given action, labelled with the camera
     * id; callers pass "Start Chat", "Stop Chat" and "Device on" or "Device off".
     */
    private void trackActionEvent(String reason) {
        Tracker t = ((PerchApplication) getActivity().getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder()
                        .setCategory("View")
                        .setAction(reason)
                        .setLabel(camera.getId())
                        .build()
        );
    }

    /**
     * Show the top bar, including the title and settings icon.
     */
    private void showToolbarAnimated() {
        // Only an INVISIBLE toolbar is faded in; one that is already showing is left as it is.
        if (toolbar.getVisibility() == View.INVISIBLE) {

            //Let the animation start when the view is visible. If not, the animation will not
            //be executed. Alpha will be full
            toolbar.setVisibility(View.VISIBLE);

            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(TOOLBAR_ANIMATION_DURATION_SHORT);
            animation.setInterpolator(new LinearInterpolator());
            toolbar.setAnimation(animation);

            animation.start();
        }

    }

    /**
     * Fades out only while the activity is alive and the toolbar is showing. The landscape status
     * row fades with the same animation, but only if it is showing.
     */
    private void hideToolbarAnimated(int animationDuration) {
        if (getActivity() != null && !getActivity().isFinishing() && toolbar.getVisibility() == View.VISIBLE) {
            // The view is INVISIBLE right away; the attached animation still draws the fade from 1
            // to 0.
            toolbar.setVisibility(View.INVISIBLE);
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(animationDuration);
            animation.setInterpolator(new LinearInterpolator());
            toolbar.setAnimation(animation);

            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // If the status bar is visible, hide it... if not, don't do anything
                // eg. don't show it again
                if (landscapeCaptureStatus.getVisibility() == View.VISIBLE) {
                    landscapeCaptureStatus.setVisibility(View.INVISIBLE);
                    landscapeCaptureStatus.setAnimation(animation);
                }
            }

            animation.start();
        }
    }

    /**
     * Rebuilds the toolbar and schedules a hide; initializeToolbar creates the handler first if it
     * is missing.
     */
    public void onRecovered() {
        initializeToolbar();
        if (uiTasksHandler != null) {
            uiTasksHandler.postDelayed(hideToolbarTask, TOOLBAR_VISIBILITY_DELAY);
        }
    }

    /**
     * Kept as one instance so that removeCallbacks with it cancels any pending hide.
     */
    private Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            hideToolbarAnimated(TOOLBAR_ANIMATION_DURATION_LONG);
        }
    };

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // Slides up on enter and down on exit.
        int animRes = enter ? R.anim.slide_up : R.anim.slide_down;
        Animator anim = AnimatorInflater.loadAnimator(getActivity(), animRes);

        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator anim) {
                super.onAnimationStart(anim);
            }

            @Override
            public void onAnimationEnd(Animator anim) {
                super.onAnimationEnd(anim);
                Log.d(TAG, "onAnimationEnd");
                // When the animation ends, a CamaraDetailFragmentDisplayed event with the enter
                // flag tells listeners whether the screen finished showing or hiding.
                bus.post(new CamaraDetailFragmentDisplayed(enter));
            }
        });

        return anim;
    }

    @Override
    public void onViewerConnected(ViewerView view) {
        // A successful connection gives the viewer one automatic restart again for the next error.
        attemptedReconnects = 0;

        Log.d(TAG, "onViewerConnected(Viewer view)");
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return pxToDp(distanceInPx);
    }

    private float pxToDp(float px) {
        return px / getResources().getDisplayMetrics().density;
    }

    /**
     * Shows or hides the name, status row and separator together, skipping any that are missing.
     */
    private void setCameraDetailVisibility(int visibility) {
        View cameraNameHolder = getView().findViewById(R.id.DetailCameraName);
        if (cameraNameHolder != null) {
            cameraNameHolder.setVisibility(visibility);
        }

        View cameraDetailStatusHolder = getView().findViewById(R.id.CameraDetailStatusHolder);
        if (cameraDetailStatusHolder != null) {
            cameraDetailStatusHolder.setVisibility(visibility);
        }

        View detailCameraSeparator = getView().findViewById(R.id.CameraSeparator);
        if (detailCameraSeparator != null) {
            detailCameraSeparator.setVisibility(visibility);
        }

    }

    /**
     * Opens the chat UI right away and then asks the server to set up the chat; the chat proper
     * continues in the capture callbacks and the answerchat message.
     */
    @Override
    public void onPushToTalkClicked() {

        trackActionEvent("Start Chat");

        final View cameraContentHolder = getView().findViewById(R.id.DetailCameraContentHolder);
        LinearLayout.LayoutParams cameraContentParams = (LinearLayout.LayoutParams) cameraContentHolder.getLayoutParams();
        // WRAP_CONTENT shrinks the video holder to the preview so the chat view fits below it.
        cameraContentParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        cameraContentHolder.setLayoutParams(cameraContentParams);


        final View chat_calling = getView().findViewById(R.id.chat_calling);
        if (chat_calling != null) {
            chat_calling.setVisibility(View.VISIBLE);
            chat_calling.setBackgroundResource(R.drawable.chat_calling);
            // The calling animation is taken from the background on the first call and reused
            // after that.
            if (callingAnimation == null) {
                callingAnimation = (AnimationDrawable) chat_calling.getBackground();
            }
            callingAnimation.start();
        }

        final View progressWheel = getView().findViewById(R.id.SetupProgressBar);
        progressWheel.setVisibility(View.GONE);

        // The action panel, camera details and action button are hidden while the chat is open.
        hideActionControls();

        setCameraDetailVisibility(View.GONE);

        ImageButton button = (ImageButton) getView().findViewById(R.id.DetailCameraShowAction);
        if (button != null) {
            button.setVisibility(View.GONE);
        }

        RelativeLayout detailCameraActions = (RelativeLayout) getView().findViewById(R.id.DetailCameraActions);
        if (detailCameraActions != null) {
            detailCameraActions.setVisibility(View.GONE);
        }

        RelativeLayout captureView = (RelativeLayout) getView().findViewById(R.id.chat);
        if (captureView != null) {
            captureView.setKeepScreenOn(true);
            Log.d(TAG, "captureView != null");

            // chatting is set only when the chat container exists; the landscape resize that
            // follows uses it to halve the video height.
            initiateCaptureView();

            chatting = true;
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                resizeVideo();
            }

            // The view is set GONE, then animated and made VISIBLE, so the slide-up plays from
            // hidden.
            captureView.setVisibility(View.GONE);
            Animation bottomUp = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
            captureView.startAnimation(bottomUp);
            captureView.setVisibility(View.VISIBLE);
            captureView.invalidate();

        }

        cameraHandler.postCameraChatSetup(camera.getId(), new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                Log.d(TAG, "postCameraChatSetup success");
                // Success shows the calling indicator; failure shows the shared dialog with the
                // error text.
                chat_calling.setVisibility(View.VISIBLE);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "postCameraChatSetup failure " + error.getLocalizedMessage());

                if (alertDialog == null) {
                    alertDialog = new AlertDialog.Builder(getActivity()).create();
                }

                alertDialog.setTitle("Chat Failed");
                alertDialog.setMessage(error.getLocalizedMessage());
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

    }

    @Override
    public void onDeviceClicked(final String deviceId, final boolean isChecked) {
        // The toggle becomes an "on" or "off" command for that device, tracked first.
        trackActionEvent("Device " + (isChecked ? "on" : "off"));
        deviceHandler.postCameraDeviceCommand(deviceId, isChecked ? "on" : "off", new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                Log.d(TAG, "postCameraDeviceCommand success");
                // Only a successful command posts DeviceActionTakenEvent; a failure is only logged
                // and the toggle is not changed back here.
                bus.post(new DeviceActionTakenEvent(camera, deviceId, (isChecked ? "on" : "off")));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, "postCameraDeviceCommand error");
            }
        });
    }

    /**
     * Builds the shared Picasso once and returns it on later calls, so the context and account
     * handler of the first call are the ones kept until onDestroyView clears the instance.
     */
    public static Picasso getSharedPicassoInstance(Context context, final AccountHandler accountHandler) {
        if (picassoInstance == null) {
            OkHttpClient picassoClient = new OkHttpClient();
            picassoClient.interceptors().add(new Interceptor() {
                @Override
                public com.squareup.okhttp.Response intercept(Interceptor.Chain chain) throws IOException {
                    // The header is read from the account handler on each request, so a changed
                    // authorization value is used on the next load.
                    Request newRequest = chain
                            .request()
                            .newBuilder()
                            .addHeader("Authorization", accountHandler.getAuthorizationHeader())
                            .build();
                    return chain.proceed(newRequest);
                }
            });

            Picasso.Builder builder = new Picasso.Builder(context);
            builder.downloader(new OkHttpDownloader(picassoClient));
            // Cache.NONE turns off Picasso's memory cache, so each thumbnail load asks the
            // downloader again.
            builder.memoryCache(Cache.NONE);

            picassoInstance = builder.build();

        }
        return picassoInstance;
    }
}
