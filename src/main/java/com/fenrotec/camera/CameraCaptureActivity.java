package com.fenrotec.camera;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.fenrotec.R;
import com.fenrotec.api.model.Camera;
import com.fenrotec.camera.event.CameraUpdatedEvent;
import com.fenrotec.camera.event.CaptureStatusUpdatedEvent;
import com.fenrotec.camera.setting.CameraCaptureHistoryActivity;
import com.fenrotec.camera.setting.CameraCaptureSettingsFragment;
import com.fenrotec.common.MainActivity;
import com.fenrotec.common.base.BaseActivity;
import com.fenrotec.common.base.BaseFragment;
import com.squareup.otto.Subscribe;

/**
 * An activity representing a camera capture screen.
 * <p>
 * This activity is mostly just a "shell" activity containing nothing
 * more than a {@link CameraCaptureFragment}.
 */
public class CameraCaptureActivity extends BaseActivity {
    protected static final String TAG = CameraCaptureActivity.class.getName();
    public static final int VIEW_SETTINGS_REQUEST = 1;
    /**
     * This is the capture fragment plus the settings fragment. Settings is only added while the
     * back stack holds fewer entries than this.
     */
    static final int FRAGMENTS_COUNT = 2;
    private boolean  fromSetup       = false;
    private Camera   camera;
    private boolean  start           = false;
    private boolean  fromSplash      = false;
    /**
     * Starts INACTIVE and changes only through CaptureStatusUpdatedEvent.
     */
    private CameraCaptureFragment.Status captureStatus = CameraCaptureFragment.Status.INACTIVE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_capture);

        // show over the lock screen and turn the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the capture fragment and add it to the activity
            // using a fragment transaction.
            camera = getIntent().getParcelableExtra("camera");
            // Extras are read here on a fresh start; a recreation reads the camera and the splash
            // flag again below.
            fromSetup = getIntent().getBooleanExtra("from_setup", false);
            start = getIntent().getBooleanExtra("start", false);
            fromSplash = getIntent().getBooleanExtra("from_splash", false);

            CameraCaptureFragment captureFragment = new CameraCaptureFragment();
            Bundle args = new Bundle();
            args.putParcelable("camera", camera);
            args.putBoolean("from_setup", fromSetup);
            args.putBoolean("start", start);
            captureFragment.setArguments(args);

            // onBackPressed looks the fragment up by this tag. A back stack count of 1 means only
            // this fragment is on the stack.
            getFragmentManager().beginTransaction().add(R.id.container, captureFragment, "captureFragment").addToBackStack("captureFragment")
                                .commit();

            // The "camera" extra must be present, or this throws.
            setTitle(camera.getName());
        } else {
            camera = getIntent().getParcelableExtra("camera");
            fromSplash = getIntent().getBooleanExtra("from_splash", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camera_capture, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Create the settings fragment and add it to the activity
            // using a fragment transaction.
            FragmentManager fragmentManager = getFragmentManager();
            // With one entry, only capture is shown, so settings is pushed. With two, the press
            // pops settings instead.
            if (fragmentManager.getBackStackEntryCount() < FRAGMENTS_COUNT) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("camera", camera);

                CameraCaptureSettingsFragment fragment = new CameraCaptureSettingsFragment();
                fragment.setArguments(bundle);

                FragmentTransaction trans = fragmentManager.beginTransaction();
                // Enter slides in from the right. Exit, pop-enter and pop-exit all use
                // exit_to_right.
                trans.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_right,
                        R.anim.exit_to_right, R.anim.exit_to_right);
                trans.add(R.id.container, fragment);
                trans.addToBackStack("settingsFragment");
                trans.commit();
            }
            else {
                // Settings already shown: behave as if the back button was pressed.
                onBackPressed();
            }
        }
        else if (id == R.id.action_history) {
            Intent i = new Intent(getApplicationContext(), CameraCaptureHistoryActivity.class);
            i.putExtra("camera", camera);
            startActivity(i);
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // findFragmentById returns the fragment added last to the container, so this is the
        // settings fragment while it is open. The cast requires a BaseFragment.
        BaseFragment f = (BaseFragment) getFragmentManager().findFragmentById(R.id.container);
        if (f != null) f.onOrientationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. Any OK result carrying a non-null camera replaces the
        // current one.
        if (resultCode == RESULT_OK) {
            Camera camera = data.getParcelableExtra("camera");
            if (camera != null) this.camera = camera;
        }
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fragmentManager = getFragmentManager();

        // Confirmation is asked only when the capture fragment is the sole entry and status is
        // CONNECTING or ACTIVE. With settings open, back just pops it.
        if (isCapturing() && fragmentManager.getBackStackEntryCount() == 1) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The result is set before leaving, so the caller receives the latest camera.
                    Intent mIntent = new Intent();
                    mIntent.putExtra("camera", camera);
                    setResult(RESULT_OK, mIntent);
                    CameraCaptureFragment captureFragment = (CameraCaptureFragment) fragmentManager.findFragmentByTag("captureFragment");
                    // Popping the capture fragment alone would leave an empty screen, so the
                    // activity closes too; it is finishing before the fragment is told, so the
                    // stop's callbacks from the WebRTC thread leave the views alone. The cast and
                    // the tag lookup assume the fragment is present.
                    finish();
                    captureFragment.onBack();
                    if (fromSplash) {
                        Intent mainIntent = new Intent(CameraCaptureActivity.this, MainActivity.class);
                        startActivity(mainIntent);
                    }
                    // This reaches the base class's back handling directly. Calling this override
                    // again would show the dialog again.
                    CameraCaptureActivity.super.onBackPressed();
                }
            });

            alertDialog.setNegativeButton("No", null);

            alertDialog.setMessage("Recording will stop. Do you want to exit?");
            alertDialog.setTitle("Perch");

            alertDialog.show();


        }
        else {
            Intent mIntent = new Intent();
            mIntent.putExtra("camera", camera);
            setResult(RESULT_OK, mIntent);
            // A count of 1 means the capture fragment is the entry about to be popped, so the
            // activity closes with it, finishing before the fragment is told.
            if (fragmentManager.getBackStackEntryCount() == 1) {
                CameraCaptureFragment captureFragment = (CameraCaptureFragment) fragmentManager.findFragmentByTag("captureFragment");
                finish();
                captureFragment.onBack();
                if (fromSplash) {
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    startActivity(mainIntent);
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Applied on every resume, adding fullscreen and keyguard dismissal on top of the flags
        // set in onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * CONNECTING counts as capturing, so backing out while connecting also asks for confirmation.
     */
    public boolean isCapturing() {
        return captureStatus == CameraCaptureFragment.Status.CONNECTING || captureStatus == CameraCaptureFragment.Status.ACTIVE;
    }

    @Subscribe
    public void onCameraUpdatedEvent(CaptureStatusUpdatedEvent event) {
        captureStatus = event.status;
    }

    /**
     * The camera as last saved by settings or capture: settings reopen with it and back returns it.
     */
    @Subscribe
    public void onCameraSaved(CameraUpdatedEvent event) {
        camera = event.camera;
    }

}
