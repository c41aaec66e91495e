/*
 * Hosts the camera setup screen. It creates a GL surface and hands it to a CameraSetupFragment:
 * one it adds on a fresh start, or the one restored after recreation. The screen is kept on while
 * it shows. Bus events from the fragment close the screen: choosing viewer mode returns
 * RESULT_CAMERA_SETUP_VIEWER, while a saved camera returns RESULT_CAMERA_SETUP_CAPTURE and also
 * opens CameraCaptureActivity. Back opens MainActivity unless the intent carried from_main=true.
 */
package com.fenrotec.camera;

import android.app.ActionBar;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.fenrotec.R;
import com.fenrotec.camera.event.CameraSetupEvent;
import com.fenrotec.camera.event.CameraSetupUseAsViewerClicked;
import com.fenrotec.common.MainActivity;
import com.fenrotec.common.base.BaseActivity;
import com.squareup.otto.Subscribe;

public class CameraSetupActivity extends BaseActivity {

    public static final int FRAGMENTS_COUNT = 2;
    /**
     * Result codes set just before finishing; 100 is also passed as the request code when back
     * opens MainActivity.
     */
    public static final int RESULT_CAMERA_SETUP_VIEWER = 100;
    public static final int RESULT_CAMERA_SETUP_CAPTURE = 101;
    /**
     * True only when the launching intent has from_main=true; decides what onBackPressed does
     * after closing.
     */
    private boolean fromMainActivity;
    private GLSurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the fragment is added or looked up, because both branches below hand it
        // this surface.
        mSurfaceView = new GLSurfaceView(this);
        ActionBar actionbar = getActionBar();
        addActionBarLogo();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);


        setContentView(R.layout.activity_camera_setup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, so adding it again would stack a duplicate; it only needs the surface.
        if (savedInstanceState == null) {
            CameraSetupFragment fragment = new CameraSetupFragment();
            fragment.setSurfaceView(mSurfaceView);
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment).addToBackStack("setupFragment")
                    .commit();

        } else {
            // The restored fragment is handed this screen's new surface.
            ((CameraSetupFragment) getFragmentManager().findFragmentById(R.id.container)).setSurfaceView(mSurfaceView);
        }

        // Read on every start: a recreated screen keeps its intent.
        fromMainActivity = getIntent().getBooleanExtra("from_main", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camera_capture, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onCameraSetupUseAsViewerClicked(CameraSetupUseAsViewerClicked ev) {
        Intent resultIntent = new Intent();
        setResult(RESULT_CAMERA_SETUP_VIEWER, resultIntent);
        finish();
    }

    @Subscribe
    public void onCameraSetupEvent(CameraSetupEvent ev) {
        Intent startCaptureIntent = new Intent(this, CameraCaptureActivity.class);
        // The saved camera from the event travels with the intent, plus two flags telling the
        // capture screen it came from setup.
        startCaptureIntent.putExtra("camera", ev.getCamera());
        startCaptureIntent.putExtra("from_setup", true);
        startCaptureIntent.putExtra("camera_setup", true);

        setResult(RESULT_CAMERA_SETUP_CAPTURE, startCaptureIntent);
        finish();
        // finish() only schedules closing, so this start still runs; the same intent is also the
        // result data the caller receives.
        startActivity(startCaptureIntent);
    }

    @Override
    public void onBackPressed() {
        // Runs first, so while the setup fragment is on the back stack this press pops it. Then,
        // if the screen was not opened from MainActivity, MainActivity is opened and this screen
        // closes.
        super.onBackPressed();
        if (!fromMainActivity) {
            Intent mainActIntent = new Intent(this, MainActivity.class);
            startActivityForResult(mainActIntent, RESULT_CAMERA_SETUP_VIEWER);
            finish();
        }
    }
}
