/*
 * Shows and edits one camera's settings: its name, whether it is broadcasting, and whether audio
 * is on. The camera comes from the "camera" argument in onCreate, and onCreateView inflates a
 * themed layout and wires the views through initSummary. Turning the on/off switch sends a start
 * or stop request, and on success a progress dialog and a 30-second countdown begin. The change is
 * settled by a bus session message for this camera, which dismisses the progress dialog, cancels
 * the countdown and sets the switch without re-triggering its listener; if no message arrives
 * first, the countdown shows an alert instead. Name and audio edits go through updateCamera, which
 * adopts the server's copy of the camera and posts a CameraUpdatedEvent.
 */
package com.fenrotec.camera.setting;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrotec.R;
import com.fenrotec.api.model.ApplicationSessionMessage;
import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.CameraState;
import com.fenrotec.api.model.response.CameraResult;
import com.fenrotec.camera.CameraHandler;
import com.fenrotec.camera.event.CameraUpdatedEvent;
import com.fenrotec.common.OkDialog;
import com.fenrotec.common.base.BaseFragment;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CameraDetailSettingsFragment extends BaseFragment {


    private static final String TAG = CameraDetailSettingsFragment.class.getCanonicalName();

    /**
     * Assigned, together with bus, by the Dagger inject adapter's injectMembers; these fields are
     * package-private so the adapter, in the same package, can set them directly.
     */
    @Inject
    CameraHandler cameraHandler;
    @Inject
    Bus bus;

    /**
     * The camera this screen edits; updateCamera replaces it with the server's copy, and session
     * messages change its state.
     */
    private Camera camera;
    private ViewGroup mToolbar;

    /**
     * Kept in a field so setOnOffSwitch can detach and reattach the same listener around changes
     * made in code.
     */
    CompoundButton.OnCheckedChangeListener onOffListener;

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;


    /**
     * Timer for the one pending on/off change; it is cancelled by a settling session message, by a
     * newer change, or when the view is destroyed.
     */
    CountDownTimer changeCameraTimeout;

    /**
     * True while a start request waits for confirmation, which makes a "cameraavailable" message
     * leave the pending wait alone.
     */
    private boolean starting;

    public void onCreate(Bundle savedInstanceState) {
        Log.d("CameraSettingsFragment", "onCreate");
        super.onCreate(savedInstanceState);

        // If this argument is absent, camera stays null and onCreateView skips initSummary, so no
        // view is wired.
        camera = getArguments().getParcelable("camera");

    }

    /**
     * Needs camera to be non-null and mToolbar already set; onCreateView ensures both before
     * calling it.
     */
    private void initSummary(View view) {

        final EditText cameraName = (EditText) view.findViewById(R.id.camera_settings_camera_name);
        if(cameraName != null){
            cameraName.setText(camera.getName());
        }

        // The name is sent only when focus leaves the field and the text differs from the current
        // name, so one edit sends one update instead of one per keystroke.
        cameraName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !camera.getName().equals(cameraName.getText().toString())) {
                    camera.setName(cameraName.getText().toString());
                    updateCamera();
                }
            }
        });

        // Switch state comes from the camera: broadcasting gives enabled and on, available gives
        // enabled and off, and anything else, such as offline, gives disabled and off, so it
        // cannot be toggled.
        SwitchCompat onSwitch = (SwitchCompat) view.findViewById(R.id.camera_settings_camera_switch);
        if (camera.isCameraBroadcasting()) {
            onSwitch.setEnabled(true);
            onSwitch.setChecked(true);
        } else if (camera.isCameraAvailable()) {
            onSwitch.setEnabled(true);
            onSwitch.setChecked(false);
        } else {
            onSwitch.setEnabled(false);
            onSwitch.setChecked(false);
        }

        final TextView cameraOnOffLabel = (TextView) view.findViewById(R.id.camera_settings_camera_on_off);

        int cameraOnOffLabelStringId;
        if (onSwitch.isChecked()) {
            cameraOnOffLabelStringId = R.string.camera_settings_camera_on;
        } else {
            cameraOnOffLabelStringId = R.string.camera_settings_camera_off;
        }

        cameraOnOffLabel.setText(cameraOnOffLabelStringId);

        onOffListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A successful start only means the request was accepted; the switch stays
                    // pending until a session message or the time-out settles it.
                    cameraHandler.startCamera(camera, new Callback<Response>() {

                        @Override
                        public void failure(RetrofitError error) {
                            // The screen may have been left while the request ran.
                            if (!isAdded()) return;
                            // The request's error text is passed to OkDialog through its "message"
                            // argument.
                            DialogFragment dialog = new OkDialog();
                            Bundle args = new Bundle();
                            args.putString("message", error.getLocalizedMessage());
                            dialog.setArguments(args);
                            dialog.show(getFragmentManager(), "tag");
                        }

                        @Override
                        public void success(Response response, Response response2) {
                            if (!isAdded()) return;
                            // One progress dialog is created lazily and reused for both start and
                            // stop; its message is set only when it is not already showing.
                            if(progressDialog == null){
                                progressDialog  = new ProgressDialog(getActivity());
                            }
                            if(!progressDialog.isShowing()) {
                                progressDialog.setMessage(getString(R.string.camera_capture_starting));
                                progressDialog.show();
                            }
                            // Passing true marks a start as pending, so "cameraavailable" messages
                            // do not end the wait.
                            startChangeTimeoutCountdown(true);
                        }
                    });
                } else {
                    cameraHandler.stopCamera(camera, new Callback<Response>() {
                        @Override
                        public void failure(RetrofitError error) {
                            // The screen may have been left while the request ran.
                            if (!isAdded()) return;
                            DialogFragment dialog = new OkDialog();
                            Bundle args = new Bundle();
                            args.putString("message", error.getLocalizedMessage());
                            dialog.setArguments(args);
                            dialog.show(getFragmentManager(), "tag");
                        }


                        @Override
                        public void success(Response response, Response response2) {
                            if (!isAdded()) return;
                            if(progressDialog == null){
                                progressDialog  = new ProgressDialog(getActivity());
                            }
                            if(!progressDialog.isShowing()) {
                                progressDialog.setMessage(getString(R.string.camera_capture_stopping));
                                progressDialog.show();
                            }
                            // Passing false clears the pending start, so the next
                            // "cameraavailable" message settles this stop.
                            startChangeTimeoutCountdown(false);
                        }
                    });
                }

                // The label follows the switch as soon as the request is sent, without waiting for
                // its answer.
                int i = isChecked ? R.string.camera_settings_camera_on : R.string.camera_settings_camera_off;
                cameraOnOffLabel.setText(i);
            }
        };

        onSwitch.setOnCheckedChangeListener(onOffListener);

        // The toolbar's back button hands off to the activity's own back handling.
        mToolbar.findViewById(R.id.camera_settings_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The camera-type spinner is shown only when the device type is exactly "Phone".
        if (!"Phone".equals(camera.getDeviceType())) {
            Spinner cameraType = (Spinner) view.findViewById(R.id.camera_settings_camera_type);
            cameraType.setVisibility(View.GONE);
        }


        SwitchCompat audioSwitch = (SwitchCompat) view.findViewById(R.id.camera_settings_audio_switch);
        audioSwitch.setChecked(camera.getAudioOn());

        final TextView audioOnOffLabel = (TextView) view.findViewById(R.id.camera_settings_audio_on_off);
        audioOnOffLabel.setText(audioSwitch.isChecked() ? R.string.camera_settings_audio_on : R.string.camera_settings_audio_off);

        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The audio setting is stored per camera, under the audio key with the camera id
                // appended; for example, key "k" and id "7" give "k7".
                String audioKey = mContext.getString(R.string.pref_audio_key);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                // commit writes synchronously before the update is sent to the server.
                sharedPreferences.edit().putBoolean(audioKey + camera.getId(), isChecked).commit();

                camera.setAudioOn(isChecked);
                updateCamera();
                int i = isChecked ? R.string.camera_settings_audio_on : R.string.camera_settings_audio_off;
                audioOnOffLabel.setText(i);
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating through a themed clone applies SettingTheme to this layout alone, without
        // changing the activity's theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.SettingTheme);

        inflater = inflater.cloneInContext(contextThemeWrapper);
        View view = inflater.inflate(R.layout.fragment_camera_detail_settings, container, false);

        // Looked up before initSummary runs, because that method attaches the back button to this
        // toolbar.
        mToolbar = (ViewGroup) view.findViewById(R.id.camera_settings_toolbar);

        if (camera != null) {
            initSummary(view);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // A pending change's time-out must not fire on a screen that is gone.
        if (changeCameraTimeout != null) changeCameraTimeout.cancel();
        super.onDestroyView();
    }

    /**
     * The listener is removed while the state is set, so a change made in code never sends a start
     * or stop request; it depends on getView, so it only works while the view exists.
     */
    private void setOnOffSwitch(boolean enabled, boolean checked) {
        SwitchCompat onSwitch = (SwitchCompat) getView().findViewById(R.id.camera_settings_camera_switch);
        onSwitch.setOnCheckedChangeListener(null);
        onSwitch.setChecked(checked);
        onSwitch.setEnabled(enabled);
        onSwitch.setOnCheckedChangeListener(onOffListener);
    }


    @Subscribe
    public void onApplicationSessionMessage(ApplicationSessionMessage message) {

        Log.d(TAG, "onApplicationSessionMessage" + "message" + message.getName());

        // Messages without a camera_id, or for another camera, are ignored.
        String camera_id = message.getStringArg("camera_id");

        if (camera_id != null && camera_id.equals(camera.getId())) {
            Log.d(TAG, "onApplicationSessionMessage" + "camera_id" + camera_id + " current state " + camera.getState());

            // The state is always recorded, but while a start is pending the progress dialog, the
            // countdown and the switch are left as they are, so the wait goes on until a
            // broadcasting message, an offline message or the time-out.
            if ("cameraavailable".equals(message.getName())) {

                camera.setState(CameraState.AVAILABLE);

                if (!starting) {
                    setOnOffSwitch(true, false);
                    if (progressDialog != null) progressDialog.dismiss();
                    if (changeCameraTimeout != null) changeCameraTimeout.cancel();
                }

            } else if ("cameraoffline".equals(message.getName())) {
                // Offline always ends any pending change, start included, and disables the switch.
                if (progressDialog != null) progressDialog.dismiss();
                if (changeCameraTimeout != null) changeCameraTimeout.cancel();
                starting = false;
                camera.setState(CameraState.OFFLINE);
                setOnOffSwitch(false, false);

            } else if ("camerabroadcasting".equals(message.getName())) {
                // Broadcasting settles any pending change and shows the switch as enabled and on.
                if (progressDialog != null) progressDialog.dismiss();
                if (changeCameraTimeout != null) changeCameraTimeout.cancel();
                starting = false;
                camera.setState(CameraState.BROADCASTING);
                setOnOffSwitch(true, true);
            }
        }

    }

    /**
     * Sends the whole camera object; on failure the error is only printed, and the local camera
     * keeps the edited values.
     */
    private void updateCamera() {

        Log.d("CameraSettingsFragment_", "updateCamera");
        cameraHandler.updateCamera(camera, new Callback<CameraResult>() {

            @Override
            public void failure(RetrofitError retrofitError) {
                System.out.println(retrofitError.toString());
            }

            @Override
            public void success(CameraResult cameraResult, Response response) {
                // Later edits build on the server's copy, and the posted event passes it to other
                // subscribers on the bus.
                camera = cameraResult.getCamera();
                Log.d("CameraSettingsFragment", "Camera updated");
                bus.post(new CameraUpdatedEvent(camera));
            }
        });
    }


    private void startChangeTimeoutCountdown(boolean starting) {
        // Recorded before the timer starts, so session messages that arrive during the wait see
        // the right direction.
        this.starting = starting;
        // Only the latest change is timed.
        if (changeCameraTimeout != null) changeCameraTimeout.cancel();
        // A one-shot 30-second timer: the tick interval equals the total length, so only onFinish
        // does any work.
        changeCameraTimeout = new CountDownTimer(30000, 30000) {

            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {
                // A time-out clears the pending start and swaps the progress dialog for a single
                // reused alert.
                CameraDetailSettingsFragment.this.starting = false;
                if(progressDialog!= null){
                    progressDialog.dismiss();
                }
                if(alertDialog == null) {
                    alertDialog = new AlertDialog.Builder(getActivity()).create();

                }
                alertDialog.setTitle("Camera change");
                alertDialog.setMessage("Please try again later");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }

                        });

                alertDialog.show();

                // The switch is reset to enabled and off whichever direction timed out; for
                // example, a start that is never confirmed shows the camera as off again.
                setOnOffSwitch(true, false);


            }

        }.start();
    }
}
