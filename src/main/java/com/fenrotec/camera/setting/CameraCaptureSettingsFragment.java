/*
 * Edits one camera's settings: name, direction, resolution and audio. The camera comes from the
 * fragment arguments and is cloned, and each widget starts from that copy. Every listener changes
 * the copy only when the value really differs, and then calls updateCamera, which sends the whole
 * camera through CameraHandler. Changing the direction while broadcasting disables the direction
 * dropdown. It is enabled again when a CameraDirectionSwitchedEvent arrives on the bus or when the
 * update fails.
 */
package com.fenrotec.camera.setting;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrotec.R;
import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.response.CameraResult;
import com.fenrotec.camera.CameraHandler;
import com.fenrotec.camera.event.CameraDirectionSwitchedEvent;
import com.fenrotec.camera.event.CameraUpdatedEvent;
import com.fenrotec.common.base.BaseFragment;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Displays the camera settings
 * to update
 */
public class CameraCaptureSettingsFragment extends BaseFragment {

    @Inject
    CameraHandler cameraHandler;

    @Inject
    Bus bus;

    /**
     * Set once from the camera's broadcasting state when the view is created. It decides whether a
     * direction change locks the dropdown.
     */
    private boolean isCapturing;
    private View rootView;
    private Camera camera;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Camera tmpCamera = getArguments().getParcelable("camera");
        // Edits go to a clone, so the Camera held in the arguments keeps its original values.
        camera = tmpCamera.clone();
        rootView = inflater.inflate(R.layout.fragment_camera_capture_settings, container, false);
        EditText cameraName = (EditText) rootView.findViewById(R.id.camera_settings_camera_name);
        cameraName.setText(camera.getName());
        cameraName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    // The name is sent only when the field loses focus and the text differs from
                    // the camera's name, not on every keystroke.
                    if (!CameraCaptureSettingsFragment.this.camera.getName().equals(cameraName.getText().toString())) {
                        CameraCaptureSettingsFragment.this.camera.setName(cameraName.getText().toString());
                        updateCamera();
                    }
                }
            }
        });

        final Spinner cameraType = (Spinner) rootView.findViewById(R.id.camera_settings_camera_type);
        final ArrayAdapter<CharSequence> cameraTypeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.cameraType, android.R.layout.simple_spinner_item);
        cameraTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraType.setAdapter(cameraTypeAdapter);
        int position;
        // The dropdown items are direction names with " camera" appended; for example, direction
        // "back" is looked up as "back camera".
        position = cameraTypeAdapter.getPosition(camera.getDirection() + " camera");
        cameraType.setSelection(position);
        isCapturing = camera.isCameraBroadcasting();
        cameraType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Removes the suffix again to get the bare direction. Because of the comparison
                // below, choosing the current direction, such as the selection set above, sends
                // nothing.
                String item = cameraTypeAdapter.getItem(pos).toString().replace(" camera","");
                if (!CameraCaptureSettingsFragment.this.camera.getDirection().equals(item)) {
                    CameraCaptureSettingsFragment.this.camera.setDirection(item);
                    // The dropdown stays locked while the switch is pending, so a second direction
                    // change cannot be sent before it finishes.
                    if (isCapturing) {
                        cameraType.setEnabled(false);
                    }
                    updateCamera();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final Spinner cameraQuality = (Spinner) rootView.findViewById(R.id.camera_settings_resolution);
        final ArrayAdapter<CharSequence> qualityAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.videoResolutions, android.R.layout.simple_spinner_item);
        qualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraQuality.setAdapter(qualityAdapter);
        // Resolutions are matched as the exact strings in the videoResolutions array, with no
        // suffix.
        position = qualityAdapter.getPosition(camera.getQuality());
        cameraQuality.setSelection(position);
        cameraQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                String item = qualityAdapter.getItem(pos).toString();
                if (!CameraCaptureSettingsFragment.this.camera.getQuality().equals(item)) {
                    CameraCaptureSettingsFragment.this.camera.setQuality(item);
                    updateCamera();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        SwitchCompat audio = (SwitchCompat) rootView.findViewById(R.id.camera_settings_audio_switch);
        audio.setChecked(camera.getAudioOn());
        final TextView cameraOnOffLabel = (TextView) rootView.findViewById(R.id.camera_settings_audio_on_off);
        cameraOnOffLabel.setText(camera.getAudioOn() ? R.string.camera_settings_audio_on : R.string.camera_settings_audio_off);
        audio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // getAudioOn is compared with equals, so it returns an object. A switch that does
                // not change the state sends no update.
                if (!CameraCaptureSettingsFragment.this.camera.getAudioOn().equals(checked)) {
                    CameraCaptureSettingsFragment.this.camera.setAudioOn(checked);
                    updateCamera();
                    // The label follows the switch at once, without waiting for the server's
                    // reply.
                    int resId = checked ? R.string.camera_settings_audio_on : R.string.camera_settings_audio_off;
                    cameraOnOffLabel.setText(resId);
                }
            }
        });

        rootView.findViewById(R.id.camera_settings_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    /**
     * On success, the server's camera replaces the local one, so later edits build on it. On
     * failure, the error is only printed, the local edits stay unsent and the direction dropdown
     * is enabled again, as no switch will follow.
     */
    private void updateCamera() {
        // The full camera object is sent each time, so all edits made so far go out together with
        // the latest one.
        Log.d("CameraSettingsFragment", "updateCamera");
        cameraHandler.updateCamera(camera, new Callback<CameraResult>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                System.out.println(retrofitError.toString());
                ((Spinner) rootView.findViewById(R.id.camera_settings_camera_type)).setEnabled(true);
            }

            @Override
            public void success(CameraResult cameraResult, Response response) {
                CameraCaptureSettingsFragment.this.camera = cameraResult.getCamera();
                Log.d("CameraSettingsFragment", "Camera updated");
                // Subscribers get the result of clone(), not the fragment's own instance, which
                // later edits change.
                bus.post(new CameraUpdatedEvent(CameraCaptureSettingsFragment.this.camera.clone()));
            }
        });
    }

    /**
     * Enables the dropdown whenever this event arrives, whichever camera or change caused the
     * switch.
     */
    @Subscribe
    public void onCameraDirectionSwitchedEvent(CameraDirectionSwitchedEvent event){
        //enable the dropdown to change camera direction
        ((Spinner) rootView.findViewById(R.id.camera_settings_camera_type)).setEnabled(true);
    }



}
