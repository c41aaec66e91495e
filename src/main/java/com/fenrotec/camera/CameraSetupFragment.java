/*
 * Runs the camera setup screen. A background task builds a WebRTC preview on the GL surface that
 * the host passes in through setSurfaceView, which must happen before onCreateView adds that
 * surface to the layout. The user names the camera and picks audio on or off; on tall screens
 * network and charging checks are shown and refreshed by bus events. Finish checks both inputs,
 * posts a Camera built from device details through cameraHandler, stores the returned id and posts
 * CameraSetupEvent. On that event, and again in onDestroyView, the preview stream and renderer are
 * released.
 */
package com.fenrotec.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrotec.R;
import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.response.CameraResult;
import com.fenrotec.camera.event.CameraSetupEvent;
import com.fenrotec.camera.event.CameraSetupUseAsViewerClicked;
import com.fenrotec.common.Config;
import com.fenrotec.common.HoleView;
import com.fenrotec.common.Utils;
import com.fenrotec.common.base.BaseFragment;
import com.fenrotec.common.event.BatteryLevelChange;
import com.fenrotec.common.event.NetworkConnectionChange;
import com.fenrotec.common.utils.Util;
import com.fenrotec.webrtc.Preview;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.TimeZone;

import javax.inject.Inject;

import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CameraSetupFragment extends BaseFragment {

    private static final String TAG = CameraSetupFragment.class.getCanonicalName();

    /**
     * Created by PreviewInitializer on its background thread and destroyed in cleanupViews, which
     * also nulls it.
     */
    private Preview mPreviewHolder;
    /**
     * Owned by the host activity and set through setSurfaceView; nulled in onDestroyView, so later
     * lifecycle calls check it first.
     */
    private GLSurfaceView mSurfaceView;
    /**
     * Created once and reused if the task runs again while it is still set; disposed and nulled in
     * cleanupViews.
     */
    private VideoRenderer mVideoRenderer;
    private ViewGroup mPreviewLayout;
    private boolean audio_on;
    /**
     * audio_selected gates saving until either audio button is pressed; audio_on holds the last
     * choice and is sent with the camera.
     */
    private boolean audio_selected;
    /**
     * Both fields are filled by CameraSetupFragment$$InjectAdapter, which sets bus and
     * cameraHandler and then injects the BaseFragment members.
     */
    @Inject CameraHandler cameraHandler;
    @Inject Bus bus;

    public CameraSetupFragment() {
    }

    /**
     * Builds the preview off the main thread, then reveals the preview layout on the main thread
     * in onPostExecute.
     */
    private class PreviewInitializer extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Points the renderer GUI at this fragment's surface before createGui below makes a
            // renderer for it.
            VideoRendererGui.setView(mSurfaceView, null);
            String direction = "back";
            // Uses the back camera unless the device has only a front one. With neither camera it
            // still asks for "back".
            if (!Utils.hasBackFacingCamera() && Utils.hasFrontFacingCamera()){
                direction = "front";
            }

            mPreviewHolder = new Preview(direction);

            try {
                // A stream without video tracks gets no renderer, and mVideoRenderer stays null.
                // onResume then never resumes the surface.
                if (!mPreviewHolder.getMediaStream().videoTracks.isEmpty()) {
                    if (mVideoRenderer == null) {
                        // Position and size are percentages, so 0,0,100,100 covers the whole
                        // surface; aspect fill crops the frame rather than letterboxing it.
                        mVideoRenderer = VideoRendererGui.createGui(0, 0, 100, 100,
                                VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, false);
                    }
                    mPreviewHolder.getMediaStream().videoTracks.getFirst().addRenderer(mVideoRenderer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The screen may have been left before the task finished.
            if (CameraSetupFragment.this.getView() == null) {
                return;
            }
            final View progress = CameraSetupFragment.this.getView().findViewById(R.id.SetupProgressBar);
            progress.setVisibility(View.VISIBLE);
            mPreviewLayout.setVisibility(View.VISIBLE);
            CameraSetupFragment.this.getView().findViewById(R.id.camera_setup_progress_wheel).setVisibility(View.GONE);

            //draw transparent circle
            HoleView holeView = (HoleView) CameraSetupFragment.this.getView().findViewById(R.id.hole);
            // The hole fits the surface's shorter side: a 720x1280 surface gives min(360, 640) =
            // 360. An unmeasured surface gives 0.
            int radius = Math.min(mSurfaceView.getWidth() / 2, mSurfaceView.getHeight() / 2);
            holeView.setRadius(radius);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_setup, container, false);

        // The surface is added only when the layout has this container. mSurfaceView must already
        // be set at this point.
        mPreviewLayout = (ViewGroup) rootView.findViewById(R.id.camera_setup_preview_container);
        if (mPreviewLayout != null) {
            mPreviewLayout.addView(mSurfaceView);
        }

        final EditText nameEditText = (EditText) rootView.findViewById(R.id.dialog_name_this_camera_text);

        // The yes button turns audio off and the no button turns it on. Pressing the button that
        // is already selected changes nothing but still counts as a choice.
        final View offButton = rootView.findViewById(R.id.camera_setup_yes_button);
        final View onButton = rootView.findViewById(R.id.camera_setup_no_button);

        final ImageView camera_audio_check = (ImageView)rootView.findViewById(R.id.camera_audio_check);

        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "yes button clicked");
                if(!offButton.isSelected()) {
                    offButton.setSelected(true);
                    onButton.setSelected(false);
                    audio_on = false;
                }
                camera_audio_check.setImageResource(R.drawable.camera_setup_check);
                audio_selected = true;
            }

        });

        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "no button clicked " + onButton.isSelected());
                if(!onButton.isSelected()) {
                    onButton.setSelected(true);
                    audio_on = true;
                    offButton.setSelected(false);
                }
                camera_audio_check.setImageResource(R.drawable.camera_setup_check);
                audio_selected = true;
            }

        });


        // The phone can be used to watch cameras instead; the host activity then closes.
        rootView.findViewById(R.id.camera_setup_use_as_viewer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bus.post(new CameraSetupUseAsViewerClicked());
            }
        });

        final View finishButton = rootView.findViewById(R.id.camera_finish_button);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCameraName(nameEditText);
            }

        });

        final View nameThisCamera = rootView.findViewById(R.id.use_this_device_text_view);
        final View progressWheel = rootView.findViewById(R.id.camera_setup_progress_wheel);
        // On every layout pass, the wheel's top margin is set to half the label's top edge. A
        // label at top 400 gives a 200 margin.
        nameThisCamera.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)progressWheel.getLayoutParams();
                lp.setMargins(0, top / 2, 0, 0);
                progressWheel.setLayoutParams(lp);
                progressWheel.requestLayout();
            }
        });

        // Both checks stay hidden unless getScreenHeight reports more than 800.
        setupWifiCheck(rootView);
        setupPowerCheck(rootView);


        return rootView;
    }

    private void setupWifiCheck(View rootView) {
        if (getScreenHeight(getActivity()) > 800) {
            // The wifi icon reflects whatever Util.isNetworkOnline reports, without looking at the
            // connection type.
            boolean isConnected = Util.isNetworkOnline(getActivity());
            ImageView camera_wifi_check = (ImageView) rootView.findViewById(R.id.camera_wifi_check);
            if (isConnected) {
                camera_wifi_check.setImageResource(R.drawable.camera_setup_check);
            } else {
                camera_wifi_check.setImageResource(R.drawable.camera_setup_uncheck);
            }

            camera_wifi_check.setVisibility(View.VISIBLE);
            TextView camera_wifi_text_view = (TextView) rootView.findViewById(R.id.camera_wifi_text_view);
            camera_wifi_text_view.setVisibility(View.VISIBLE);
        }
    }

    private void setupPowerCheck(View rootView) {
        if(getScreenHeight(getActivity()) > 800 ) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            if(getActivity() != null) {
                // Passing a null receiver returns the last sticky battery broadcast without
                // registering anything. Skipped while the fragment has no activity.
                Intent batteryStatus = getActivity().registerReceiver(null, ifilter);

                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // How are we charging?
                int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

                ImageView camera_power_check = (ImageView) rootView.findViewById(R.id.camera_power_check);
                if (usbCharge || acCharge) {
                    camera_power_check.setImageResource(R.drawable.camera_setup_check);
                } else {
                    camera_power_check.setImageResource(R.drawable.camera_setup_uncheck);
                }
                camera_power_check.setVisibility(View.VISIBLE);
                TextView camera_power_text_view = (TextView) rootView.findViewById(R.id.camera_power_text_view);
                camera_power_text_view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here rather than in onCreateView so that the surface is already in the view
        // hierarchy when rendering starts.
        new PreviewInitializer().execute(new Void[0]);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSurfaceView != null) {
            mSurfaceView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The surface is resumed only after a renderer exists, so nothing is resumed before the
        // task has attached one.
        if (mSurfaceView != null && mVideoRenderer != null) {
            mSurfaceView.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        cleanupViews();

        // Drops the reference to the activity's surface; a restored fragment is handed a new one
        // through setSurfaceView.
        mSurfaceView = null;

        super.onDestroyView();
    }

    private void cleanupViews() {
        Log.d(TAG, "cleanupViews");
        // The renderer is detached from the first video track before it is disposed, and the
        // stream is destroyed last.
        if(mPreviewHolder != null && !mPreviewHolder.getMediaStream().videoTracks.isEmpty())
            mPreviewHolder.getMediaStream().videoTracks.get(0).removeRenderer(mVideoRenderer);
        if(mVideoRenderer != null) {
            mVideoRenderer.dispose();
            mVideoRenderer = null;
        }

        if(mPreviewHolder != null) {
            mPreviewHolder.destroy();
            mPreviewHolder = null;
        }

        // Uses getView(), which is still set both in onDestroyView before the super call and when
        // a CameraSetupEvent arrives.
        final ProgressBar view = (ProgressBar) getView().findViewById(R.id.SetupProgressBar);
        if (view != null) {
            view.setIndeterminateDrawable(null);
            Log.d(TAG, "view.setIndeterminateDrawable(null);");
        }

    }

    private void saveCameraName(EditText nameEditText) {

        final String name = nameEditText.getText().toString();

        // Blank or whitespace-only names are rejected with a dialog, and nothing is sent.
        if (name == null || name.trim().length() == 0) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            builder1.setTitle("Perch");
            builder1.setMessage("Please enter a camera name");
            builder1.setCancelable(true);
            builder1.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert11 = builder1.create();
            alert11.show();
            return;

        } else if (!audio_selected) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            builder1.setTitle("Perch");
            builder1.setMessage("Please select your audio recording preference");
            builder1.setCancelable(true);
            builder1.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert11 = builder1.create();
            alert11.show();
            return;
        }

        final Camera camera = new Camera(name, true, false);

        // The device's ANDROID_ID setting becomes the camera's device id, alongside the build
        // device, manufacturer and model and the default time zone id.
        String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        camera.setDeviceId(android_id);
        camera.setDeviceDevice(Build.DEVICE);
        camera.setDeviceManufacturer(Build.MANUFACTURER);
        camera.setDeviceModel(Build.MODEL);
        camera.setTimeZone(TimeZone.getDefault().getID());
        camera.setAudioOn(audio_on);
        // Matches the preview's choice: "Front" is set only when there is a front camera but no
        // back one; otherwise no direction is set here.
        if(Utils.hasBackFacingCamera() == false && Utils.hasFrontFacingCamera()) {
            camera.setDirection("Front");
        }

        cameraHandler.postCamera(camera, new Callback<CameraResult>() {
            @Override
            public void failure(RetrofitError retrofitError) {

                // With no HTTP response, such as on a connection failure, the dialog shows
                // "Unknown error". Otherwise it shows the reason and status, for example "Not
                // Found 404".
                Response response = retrofitError.getResponse();
                if (response != null) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                    dlgAlert.setMessage(response.getReason() + " " + response.getStatus());
                    dlgAlert.setTitle("Unable to add camera");
                    dlgAlert.setPositiveButton("OK", null);
                    dlgAlert.setCancelable(true);
                    dlgAlert.create().show();
                } else {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                    dlgAlert.setMessage("Unknown error");
                    dlgAlert.setTitle("Unable to add camera");
                    dlgAlert.setPositiveButton("OK", null);
                    dlgAlert.setCancelable(true);
                    dlgAlert.create().show();
                }

            }

            @Override
            public void success(CameraResult model, Response response) {
                Camera camera = model.getCamera();

                // Keeps the server-assigned id under Config.SH_PREF_PERSONAL_CAMERA_ID; commit
                // writes it synchronously before the event is posted.
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit()
                        .putString(Config.SH_PREF_PERSONAL_CAMERA_ID, camera.getId())
                        .commit();

                // Reaches subscribers such as onCameraSetupEvent below, which releases the
                // preview, and the host activity, which opens the capture screen.
                bus.post(new CameraSetupEvent(camera));
            }
        });
    }

    @Subscribe
    public void onBatteryLevelChange(BatteryLevelChange event) {
        // Both refreshes re-run the checks against the current view, with the same screen-height
        // condition.
        setupPowerCheck(getView());
    }

    @Subscribe
    public void onNetworkConnectionChange(NetworkConnectionChange event) {
        setupWifiCheck(getView());
    }

    @Subscribe
    public void onCameraSetupEvent(CameraSetupEvent ev) {
        // Releases the stream and renderer as soon as the camera is saved, ahead of onDestroyView.
        cleanupViews();
    }

    /**
     * Must be called before onCreateView, which adds this surface to the layout.
     */
    public void setSurfaceView(GLSurfaceView surface) {
        mSurfaceView = surface;
    }


}
