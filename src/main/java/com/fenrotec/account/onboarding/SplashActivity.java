/*
 * Launch screen that checks the device can run the app, restores sign-in and routes the user on.
 * onCreate initializes WebRTC globals and the camera manager; on failure it shows a dialog whose
 * OK button finishes the activity. After that it either routes an authenticated user, validates a
 * stored token with getUser, or opens AccountActivity for a result. onActivityResult then drives
 * the sign-in, tour and camera-setup screens through request codes 5, 4 and CAMERA_SETUP_REQUEST.
 * startLastActivity reopens the screen recorded in preferences, using the user's camera list to
 * find the camera tied to this device. onDestroy recycles the splash bitmaps.
 */
package com.fenrotec.account.onboarding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.fenrotec.R;
import com.fenrotec.account.AccountActivity;
import com.fenrotec.api.PerchService;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.PerchAuthToken;
import com.fenrotec.api.model.User;
import com.fenrotec.api.model.response.CameraListResult;
import com.fenrotec.api.model.response.UserResult;
import com.fenrotec.camera.CameraCaptureActivity;
import com.fenrotec.camera.CameraHandler;
import com.fenrotec.camera.CameraManager;
import com.fenrotec.camera.CameraSetupActivity;
import com.fenrotec.common.MainActivity;
import com.fenrotec.common.PerchApplication;
import com.fenrotec.common.PerchAudioManager;
import com.fenrotec.common.base.BaseActivity;
import com.fenrotec.webrtc.RtcController;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.webrtc.PeerConnectionFactory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends BaseActivity {

    /**
     * Preference key whose value is the fully qualified class name of the activity to reopen;
     * startLastActivity reads it from the preferences file named "X".
     */
    public static final String SP_LAST_ACTIVITY = "lastActivity";

    private static final String TAG = SplashActivity.class.getCanonicalName();

    /**
     * Package-private so that SplashActivity$$InjectAdapter can assign it directly.
     */
    @Inject
    SharedPreferences sharedPreferences;

    @Inject
    PerchService perchService;

    @Inject
    AccountHandler accountHandler;

    @Inject
    CameraHandler cameraHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PerchAudioManager.create(this);
        setContentView(R.layout.activity_splash);

        // Obtain the shared Tracker instance.
        PerchApplication application = (PerchApplication) getApplication();
        application.getTracker();

        // If initialization fails, onCreate returns at once, so no routing happens and only the
        // dialog's OK button, which finishes the activity, leads anywhere.
        if (!PeerConnectionFactory.initializeAndroidGlobals(this, true, true,
                false, null)) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.no_pc).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            finish();
                        }
                    }).show();
            return;
        }
        RtcController.getInstance();
        // Any RuntimeException from CameraManager.getInstance is treated as no camera access, with
        // the same dialog and early return.
        try {
            CameraManager.getInstance();
        } catch (RuntimeException ex) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.no_camera_access).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            finish();
                        }
                    }).show();
            return;
        }

        // Looks up the platform drawable overscroll_glow by name; an id of 0 means this device has
        // no such resource, and the block is skipped.
        int androidGlowId = getApplicationContext().getResources().getIdentifier("overscroll_glow", "drawable", "android");
        if (androidGlowId != 0) {
            Drawable androidGlow = getApplicationContext().getResources().getDrawable(androidGlowId);
            if (androidGlow != null) {
                Bitmap bm = ((BitmapDrawable) androidGlow).getBitmap();
                bm.recycle();
                Log.d(TAG, "androidGlow bm.recycle();");
            }
        }

        Intent myIntent = getIntent();
        // May be null; it is forwarded to MainActivity, and when it is null startLastActivity may
        // query the camera list instead.
        final String camera_id = myIntent.getStringExtra("camera_id");
        Log.d(TAG, "intent params (camera_id) " + camera_id);

        // success accepts the stored token: it saves the user's email and routes on. failure
        // clears the token and opens the account screen with request code 5, whose result is
        // handled in onActivityResult.
        Callback<UserResult> userCallback = new Callback<UserResult>() {
            @Override
            public void success(UserResult result, Response response) {
                User user = result.getUser();
                accountHandler.setEmail(user.getEmail());
                startLastActivity(camera_id);
            }

            @Override
            public void failure(RetrofitError error) {
                accountHandler.setAuthToken(null);

                Intent intent = new Intent(SplashActivity.this, AccountActivity.class);
                intent.putExtra("requestCode", 5);
                startActivityForResult(intent, 5);
            }
        };

        // There are three paths. An authenticated user is routed at once. A stored token is
        // checked by getUser, and routing then happens later in userCallback. With no token, the account
        // screen opens and onCreate returns without loading the splash images.
        if (accountHandler.isAuthenticated()) {
            startLastActivity(camera_id);
        } else {
            // Both the type key and the token key must be present; the refresh token may be
            // missing and is then passed as null.
            if (sharedPreferences.contains(AccountHandler.TYPE_PREFS_KEY)
                    && sharedPreferences.contains(AccountHandler.TOKEN_PREFS_KEY)) {
                String type = sharedPreferences.getString(AccountHandler.TYPE_PREFS_KEY, null);
                String token = sharedPreferences.getString(AccountHandler.TOKEN_PREFS_KEY, null);
                String refresh_token = sharedPreferences.getString(AccountHandler.REFRESH_TOKEN_PREFS_KEY, null);

                PerchAuthToken authToken = new PerchAuthToken(type, token, refresh_token);
                accountHandler.setAuthToken(authToken);

                String authorization = accountHandler.getAuthorizationHeader();
                // Asynchronous, so onCreate goes on to load the splash images while the request is
                // in flight; routing waits for userCallback.
                perchService.getUser(authorization, userCallback);
            } else {
                Intent intent = new Intent(this, AccountActivity.class);
                intent.putExtra("requestCode", 5);
                // Request code 5 is the one that onActivityResult treats as the account screen.
                startActivityForResult(intent, 5);
                return;
            }
        }

        // Reached only on the authenticated and stored-token paths. perch.png is decoded at full
        // size; a missing asset is only logged.
        ImageView view = (ImageView) findViewById(R.id.Perch);
        if(view != null) {

            try {
                InputStream is = getAssets().open("perch.png");
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();

                view.setImageBitmap(bitmap);
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache(true);
            } catch (IOException ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
        }

        ImageView imageView = (ImageView) findViewById(R.id.launchWelcome);
        if (imageView != null) {
            // welcome.png is loaded only when getScreenHeight returns more than 800; for example
            // 1280 shows it, while exactly 800 leaves the view empty.
            if (this.getScreenHeight(this) > 800) {
                try {
                    InputStream is = getAssets().open("welcome.png");
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    imageView.setImageBitmap(bitmap);
                    imageView.setDrawingCacheEnabled(true);
                    imageView.buildDrawingCache(true);
                } catch (IOException ex) {
                    Log.e(TAG, ex.getLocalizedMessage());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Example of a new user: code 5 with RESULT_FIRST_USER opens the tour (code 4). RESULT_OK from
     * the tour opens CameraSetupActivity. RESULT_CAMERA_SETUP_VIEWER from camera setup then opens
     * MainActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        // Code 4 is the tour. OK moves on to camera setup with from_main set to false; any other
        // result, such as backing out, closes the splash.
        if (requestCode == 4) {

            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, CameraSetupActivity.class);
                intent.putExtra("from_main", false);
                startActivityForResult(intent, MainActivity.CAMERA_SETUP_REQUEST);
            }
            else {
                finish();
            }

        } else if (requestCode == 5) {

            Log.d(TAG, "requestCode == MainActivity.AUTH_NEW_USER_REQUEST");

            // RESULT_FIRST_USER sends the user to the tour first; RESULT_OK goes straight to
            // MainActivity.
            if (resultCode == RESULT_FIRST_USER) {

                Log.d(TAG, "resultCode == AccountActivity.RESULT_FIRST_USER");

                Intent intent = new Intent(this, TourActivity.class);
                startActivityForResult(intent, 4);
            }
            else if (resultCode == RESULT_OK) {

                // finish() only schedules the end of the activity, so the startActivity calls
                // after it in these branches still run.
                finish();

                Log.d(TAG, "resultCode == RESULT_OK");

                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
            }
            else {
                finish();
            }
        }
        else if (requestCode == MainActivity.CAMERA_SETUP_REQUEST) {
            if (resultCode == CameraSetupActivity.RESULT_CAMERA_SETUP_VIEWER) {
                finish();

                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
            }
            else if (resultCode == CameraSetupActivity.RESULT_CAMERA_SETUP_CAPTURE) {

                // Only RESULT_CAMERA_SETUP_CAPTURE reads data; the id of its "camera" is passed on to MainActivity.
                finish();

                Intent i = new Intent(this, MainActivity.class);
                // data must carry a Camera parcelable under "camera"; if data is null or the extra
                // is missing, this line throws.
                String cameraId = ((Camera) data.getParcelableExtra("camera")).getId();
                i.putExtra("camera_id", cameraId);
                startActivity(i);

            }
            else {
                finish();
            }
        }
    }

    /**
     * Reads the stored class name and falls back to MainActivity when the key is absent or the
     * class cannot be loaded. Only a stored CameraCaptureActivity combined with a null camera_id
     * triggers the camera-list request; every other case opens MainActivity with camera_id under
     * show_camera_id.
     */
    private void startLastActivity(final String camera_id) {

        // This device's ANDROID_ID, compared below against each camera's device id.
        final String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Class<?> myClass = MainActivity.class;
        try {
            SharedPreferences perchSP = getSharedPreferences("X", MODE_PRIVATE);

            myClass = Class.forName(perchSP.getString(SP_LAST_ACTIVITY, MainActivity.class.getName()));
            Log.d(TAG, "SP_LAST_ACTIVITY " + myClass.getName());
        } catch (ClassNotFoundException e) {
            // fall back to MainActivity
        }
        // Example: no camera_id and a stored CameraCaptureActivity name take the network path. Any
        // non-null camera_id, or any other stored class, goes to the else branch.
        if (camera_id == null && myClass.equals(CameraCaptureActivity.class)) {
            perchService.getUserCameras(accountHandler.getAuthorizationHeader(), true, new Callback<CameraListResult>() {
                @Override
                public void success(CameraListResult cameraListResult, Response response) {


                    cameraHandler.setContext(getApplicationContext());
                    // was camera capture activity was opened on this particular device ?
                    finish();

                    // The loop stops at the first camera whose device id equals this device's id.
                    // If none matches, CameraCaptureActivity starts without any extras.
                    Intent i = new Intent(SplashActivity.this, CameraCaptureActivity.class);
                    for (Camera camera : cameraListResult.getCameras()) {
                        String deviceId = camera.getDeviceId();
                        if(androidId.equals(deviceId)) {
                            i.putExtra("camera",camera);
                            i.putExtra("start_longpolling", true);
                            i.putExtra("from_splash", true);
                            break;
                        }
                    }
                    startActivity(i);
                }
                @Override
                public void failure(RetrofitError error) {
                    // camera_id is always null on this path, since the request is made only when
                    // it is null; the key used here is camera_id, not show_camera_id.
                    Intent i = new Intent(SplashActivity.this, MainActivity.class);
                    i.putExtra("camera_id",camera_id);
                    startActivity(i);
                    finish();
                }
            });
        }
        else {
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            Log.d(TAG, "show_camera_id" + camera_id);
            i.putExtra("show_camera_id", camera_id);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {

        Log.d(TAG, "onDestroy");

        // Recycles the bitmaps of both splash images before super.onDestroy. A view with no
        // drawable is skipped, and the cast assumes any drawable set on these views is a
        // BitmapDrawable.
        ImageView imageView = (ImageView) findViewById(R.id.launchWelcome);
        if (imageView != null) {

                BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
                if (drawable != null) {
                    Bitmap bm = drawable.getBitmap();
                    bm.recycle();
                    Log.d(TAG, "view bm.recycle();");
                }
        }

        ImageView view = (ImageView) findViewById(R.id.Perch);
        if(view != null) {

            BitmapDrawable drawable = (BitmapDrawable)view.getDrawable();
            if (drawable != null) {
                Bitmap bm = drawable.getBitmap();
                bm.recycle();
                Log.d(TAG, "view2 bm.recycle();");
            }
        }

        super.onDestroy();
    }
}
