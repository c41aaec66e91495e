/*
 * Hosts the camera list and reacts to events on the shared Bus. Adding a camera opens setup for a
 * result, settings replace the list on the back stack, a remote start for this phone's own camera
 * fetches that camera and opens capture, and either authentication error class signs out and
 * restarts at Splash. On first creation it adds the list with a camera id from the intent and
 * starts push registration; other activity results are passed on to the list.
 */
package com.fenrotec.common;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenrotec.R;
import com.fenrotec.account.onboarding.SplashActivity;
import com.fenrotec.api.model.response.CameraResult;
import com.fenrotec.camera.CameraCaptureActivity;
import com.fenrotec.camera.CameraHandler;
import com.fenrotec.camera.CameraListFragment;
import com.fenrotec.camera.CameraSetupActivity;
import com.fenrotec.camera.event.CamaraDetailFragmentDisplayed;
import com.fenrotec.camera.event.CamaraListAddCameraClicked;
import com.fenrotec.camera.event.CamaraListSettingsClicked;
import com.fenrotec.camera.event.CameraStartRecordingRequest;
import com.fenrotec.common.base.BaseActivity;
import com.fenrotec.common.setting.DeveloperSettingsFragment;
import com.fenrotec.gcm.RegistrationIntentService;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The viewer's home: the camera list in frame_container (opening on the camera given as
 * "show_camera_id" or "camera_id"), with the camera detail, setup and settings reached from it.
 */
public class MainActivity extends BaseActivity {

    /**
     * Request code for camera setup, checked again in onActivityResult.
     */
    public static final int CAMERA_SETUP_REQUEST = 2;
    /**
     * The list is added under this tag so onActivityResult can find it later.
     */
    private static final String LIST_TAG = "cameraList";

    /**
     * Filled by Dagger, as MainActivity is in ActivityModule's injects; used to fetch a camera for
     * a remote start.
     */
    @Inject CameraHandler cameraHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Skipped on recreation, where the fragment manager restores the list; adding again would
        // stack a second list and start registration twice.
        if (savedInstanceState == null) {
            String cameraId = getIntent().getStringExtra("show_camera_id");
            // "show_camera_id" wins over "camera_id"; when both are absent the list receives a
            // null camera_id.
            if (cameraId == null) {
                cameraId = getIntent().getStringExtra("camera_id");
            }
            Bundle args = new Bundle();
            args.putString("camera_id", cameraId);
            CameraListFragment list = new CameraListFragment();
            list.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.frame_container, list, LIST_TAG).commit();
            // Signed in: this phone registers for push alerts, as on a token refresh.
            startService(new Intent(this, RegistrationIntentService.class));
        }
    }

    public void toggleFullscreen(boolean fullscreen) {
        ActionBar actionBar = getActionBar();
        // Without an action bar the call does nothing.
        if (actionBar != null) {
            if (fullscreen) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    /**
     * This phone's own camera, kept where its setup stores it; null clears it.
     */
    public void setCameraAlreadySetupId(String cameraId) {
        // Writes synchronously under the same key getCameraAlreadySetupId reads, so a read right
        // after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(Config.SH_PREF_PERSONAL_CAMERA_ID, cameraId).commit();
    }

    public String getCameraAlreadySetupId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(Config.SH_PREF_PERSONAL_CAMERA_ID, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Choosing to watch cameras from setup brings no camera back: the list just shows again.
        if (requestCode == CAMERA_SETUP_REQUEST && resultCode == CameraSetupActivity.RESULT_CAMERA_SETUP_VIEWER) {
            // This result is neither handled here nor forwarded to the list.
            return;
        }
        Fragment list = getFragmentManager().findFragmentByTag(LIST_TAG);
        if (list != null) {
            list.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void onAddCameraClicked(CamaraListAddCameraClicked event) {
        Intent intent = new Intent(this, CameraSetupActivity.class);
        intent.putExtra("from_main", true);
        startActivityForResult(intent, CAMERA_SETUP_REQUEST);
    }

    @Subscribe
    public void onSettingsClicked(CamaraListSettingsClicked event) {
        // Kept on the back stack, so Back brings the camera list back.
        getFragmentManager().beginTransaction()
                .replace(R.id.frame_container, new DeveloperSettingsFragment())
                .addToBackStack("settings")
                .commit();
    }

    @Subscribe
    public void onCamaraDetailFragmentDisplayed(CamaraDetailFragmentDisplayed event) {
        // Only a hidden detail restores the action bar; a displayed detail causes no change here.
        if (!event.isDisplayed()) {
            toggleFullscreen(false);
        }
    }

    /**
     * A remote start for this phone's own camera opens capture on it, started at once.
     */
    @Subscribe
    public void onCameraStartRecordingRequest(CameraStartRecordingRequest event) {
        // Acts only when the id matches the stored own camera; with no stored id, equals(null) is
        // false and the request is ignored.
        if (event.getCamera_id() == null || !event.getCamera_id().equals(getCameraAlreadySetupId())) {
            return;
        }
        // Asynchronous; a failed fetch is ignored, so no capture opens.
        cameraHandler.getCamera(event.getCamera_id(), new Callback<CameraResult>() {
            @Override
            public void success(CameraResult cameraResult, Response response) {
                Intent intent = new Intent(MainActivity.this, CameraCaptureActivity.class);
                intent.putExtra("camera", cameraResult.getCamera());
                // Tells the capture screen to begin at once rather than wait for the user.
                intent.putExtra("start", true);
                startActivity(intent);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Otto dispatches by parameter type, so both overloads receive their own event class and lead
     * to the same sign-out.
     */
    @Subscribe
    public void onAuthenticationException(com.fenrotec.api.events.AuthenticationExceptionEvent event) {
        signInAgain();
    }

    @Subscribe
    public void onAuthenticationException(com.fenrotec.common.event.AuthenticationExceptionEvent event) {
        signInAgain();
    }

    /**
     * The account is no longer valid: the token is dropped and the app starts over at Splash,
     * which opens sign-in.
     */
    private void signInAgain() {
        accountHandler.logout();
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP with NEW_TASK starts Splash on top of a cleared stack, and finish removes this
        // screen so Back cannot return to the signed-out list.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
