package com.fenrotec.camera;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.fenrotec.R;
import com.fenrotec.api.model.Camera;
import com.fenrotec.camera.event.CameraUpdatedEvent;
import com.fenrotec.common.base.BaseActivity;
import com.fenrotec.dev.webrtc.capture.RtcController;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * An activity representing a single Camera detail screen.
 * <p>
 * This activity is mostly just a "shell" activity containing nothing
 * more than a {@link com.fenrotec.camera.CameraDetailFragment}.
 */
public class CameraDetailActivity extends BaseActivity {

    @Inject CameraHandler cameraHandler;
    @Inject
    Bus bus;

    private Camera camera;
    public static final int VIEW_SETTINGS_REQUEST = 1;
    static final int FRAGMENTS_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_detail);
        // The returned instance is not kept. The call is made only for its effect.
        RtcController.getInstance();

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            camera = getIntent().getParcelableExtra("camera");
            CameraDetailFragment fragment = new CameraDetailFragment();
            Bundle args = new Bundle();
            args.putParcelable("camera", camera);
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.container, fragment, "detailFragment").addToBackStack("detailFragment")
                                .commit();

            // The "camera" extra must be present, or this throws.
            setTitle(camera.getName());
        } else {
            camera = getIntent().getParcelableExtra("camera");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for VIEW_SETTINGS_REQUEST is used, and it must carry a camera.
        // Subscribers to CameraUpdatedEvent receive the returned camera.
        if (requestCode == VIEW_SETTINGS_REQUEST) {
            if (resultCode == RESULT_OK) {
                camera = data.getParcelableExtra("camera");
                setTitle(camera.getName());
                bus.post(new CameraUpdatedEvent(camera));
            }
        }
    }

    protected Camera getCamera() {
        return camera;
    }

    @Override
    public void onBackPressed() {

        // The result is set before super.onBackPressed, so it is in place if the activity
        // finishes.
        Intent mIntent = new Intent();
        mIntent.putExtra("camera", camera);
        setResult(RESULT_OK, mIntent);
        // With only the detail fragment on the stack, back closes the screen instead of popping
        // it and leaving the screen blank.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
            return;
        }
        super.onBackPressed();

        // The count is read after the pop. A value of 1 means the pushed fragment is gone and only
        // the detail fragment remains.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 1) {
            // Only the detail fragment is left; let it know it is shown again
            CameraDetailFragment detailFragment = (CameraDetailFragment) fragmentManager.findFragmentByTag("detailFragment");
            if (detailFragment != null) {
                detailFragment.onRecovered();
            }
        }
    }

    @Subscribe
    public void onCameraUpdatedEvent(CameraUpdatedEvent event) {
        // Camera information has been updated.
        // Show the updated information locally as well
        String cameraName = event.camera.getName();

        // Only the name is copied from the event. The local camera must already be set.
        camera.setName(cameraName);
        setTitle(cameraName);
    }
}
