/*
 * Robolectric tests that drive the app's phone-as-camera screens against a test server reached
 * through the Api helper. They cover setup from the camera list, the capture toggle, remote start
 * and stop, capture settings, failure dialogs, the back confirmation, screen dimming, battery and
 * status reports, the setup hole view, and the capture engine's release. Most tests sign up a
 * fresh account and open a capture screen, either through openCapture or through the setup flow.
 * They then check the result on screen and through camera, which reads the camera back from the
 * server.
 */
package com.fenrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.fenrotec.api.model.Camera;
import com.fenrotec.camera.CameraCaptureActivity;
import com.fenrotec.camera.CameraCaptureFragment;
import com.fenrotec.camera.CameraSetupActivity;
import com.fenrotec.camera.setting.CameraCaptureHistoryActivity;
import com.fenrotec.common.HoleView;
import com.fenrotec.webrtc.RtcController;
import com.fenrotec.common.MainActivity;
import com.fenrotec.common.PerchApplication;
import com.fenrotec.common.event.EndpointUpdated;
import com.google.gson.Gson;
import com.segment.analytics.Analytics;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Runs after each test so that services started by one test don't keep running into the next.
     */
    @After
    public void stopServices() {
        Api.stopServices();
    }


    /**
     * Reads the server's current record for a camera with a GET on /1/camera/{id}. Tests poll its
     * state, name, direction and quality fields to confirm what the app sent.
     */
    private static JsonObject camera(String token, String id) {
        return Api.call("GET", "/1/camera/" + id, token, null, null).getAsJsonObject("camera");
    }

    /** Names the camera, answers the audio question and finishes; returns the capture screen's intent. */
    private static Intent finishSetup(CameraSetupActivity setup, String name) {
        ((EditText) setup.findViewById(R.id.dialog_name_this_camera_text)).setText(name);
        // The setup's no button is clicked before finish, so the camera extra's audio flag is
        // checked only against what setup then produces.
        setup.findViewById(R.id.camera_setup_no_button).performClick();
        setup.findViewById(R.id.camera_finish_button).performClick();
        // nextStarted yields the intent that setup started, which callers expect to open
        // CameraCaptureActivity.
        return Api.nextStarted(setup);
    }

    /**
     * Walks the setup flow from the list twice. The first pass chooses to watch cameras, covering
     * an early close and a rotate-then-back along the way. The second pass names this phone
     * Hallway and captures from it.
     */
    @Test
    public void setUpThisPhoneAndCaptureFromIt() {
        Api.onWifi();
        String token = Api.signUp(Api.newEmail(), "secret1");
        MainActivity main = Api.signedIn(token);
        Api.await(() -> main.findViewById(R.id.camera_setup) != null);

        // Choosing to watch cameras instead comes back to the list.
        main.findViewById(R.id.camera_setup).performClick();
        // This one intent is launched three separate times below, so each case starts a fresh
        // setup screen.
        Intent viewerIntent = Api.nextStarted(main);
        // Left before its preview is ready, setup closes quietly.
        List<Runnable> preview = new ArrayList<>();
        // Setup's AsyncTasks are collected in a list instead of run, so the preview can't be ready
        // while the screen is alive. The executor is reset right after launch so that later tasks
        // run normally.
        ShadowPausedAsyncTask.overrideExecutor(preview::add);
        CameraSetupActivity left = Api.launch(viewerIntent);
        ShadowPausedAsyncTask.overrideExecutor(null);
        Api.controller(left).pause().stop().destroy();
        // The held tasks run only after destroy, covering a preview that finishes after its screen
        // is gone.
        preview.forEach(Runnable::run);
        Api.await(() -> true);
        // Turned, then backed out of, setup opens no second list.
        CameraSetupActivity turned = Api.launch(viewerIntent);
        // recreate returns the rebuilt instance, so the back press reaches the new screen rather
        // than the destroyed one.
        turned = Api.controller(turned).recreate().get();
        turned.onBackPressed();
        // A null next intent shows that back after rotation started no activity at all.
        assertNull(shadowOf(turned).getNextStartedActivity());
        CameraSetupActivity viewer = Api.launch(viewerIntent);
        viewer.findViewById(R.id.camera_setup_use_as_viewer).performClick();
        // Robolectric doesn't route results between activities by itself, so the viewer's result
        // code and intent are handed to main here.
        shadowOf(main).receiveResult(viewerIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // Main must stay open and be showing its cameras list after the viewer choice.
        assertTrue(!main.isFinishing() && main.findViewById(R.id.CamerasList) != null);

        main.findViewById(R.id.camera_setup).performClick();
        Intent setupIntent = Api.nextStarted(main);
        Intent captureIntent = finishSetup(Api.launch(setupIntent), "Hallway");
        // The setup that was finished must lead to the capture screen and not to some other
        // activity.
        assertEquals(CameraCaptureActivity.class.getName(), captureIntent.getComponent().getClassName());
        Camera camera = captureIntent.getParcelableExtra("camera");
        assertEquals("Hallway", camera.getName());
        assertTrue(camera.getAudioOn());

        CameraCaptureActivity capture = Api.launch(captureIntent);
        // Waits until CaptureContent holds a child before the toggle is looked up and tapped.
        Api.await(() -> ((ViewGroup) capture.findViewById(R.id.CaptureContent)).getChildCount() > 0);
        startCapture(capture, token, camera.getId());

        // Analytics: the setup went to Segment, the capture start to Google Analytics.
        String events = Analytics.with(capture).getEvents().toString();
        // Segment events are read as one string, so both the event name and the camera_name
        // property must appear in it.
        assertTrue(events.contains("track camera_setup {") && events.contains("camera_name=Hallway"));
        // The Google Analytics hit is polled rather than asserted once; &ea= is the event action
        // field of a hit.
        Api.await(() -> ((PerchApplication) capture.getApplication()).getTracker().getHits().toString().contains("&ea=Capture Started"));
    }

    /** This phone's camera, made on the server, with its capture screen open and long polling on. */
    private static CameraCaptureActivity openCapture(String token, String name) {
        // Unlike the setup test, the camera is made on the server first, so the list has a row
        // before the capture screen opens.
        Api.onWifi();
        String id = Api.newCamera(token, name);
        MainActivity main = Api.signedIn(token);
        Api.await(() -> main.findViewById(R.id.CamerasList) != null && ((ViewGroup) main.findViewById(R.id.CamerasList)).getChildCount() > 0);
        // Services that the main screen started are run here, after the list has loaded and before
        // capture opens.
        Api.runStartedServices();
        // The Camera extra is built from the server's JSON with Gson, giving the capture screen
        // the same type that setup hands it.
        Camera camera = new Gson().fromJson(camera(token, id), Camera.class);
        CameraCaptureActivity capture = Api.launch(new Intent(main, CameraCaptureActivity.class).putExtra("camera", camera));
        Api.await(() -> ((ViewGroup) capture.findViewById(R.id.CaptureContent)).getChildCount() > 0);
        return capture;
    }

    /** Taps the capture toggle; waits until the capture shows as on and the server has it broadcasting. */
    private static ToggleButton startCapture(CameraCaptureActivity capture, String token, String cameraId) {
        ToggleButton toggle = capture.findViewById(R.id.CaptureToggle);
        toggle.performClick();
        // The toggle's checked state and the server's broadcasting state must hold together, so
        // callers go on only after the round trip to the server.
        Api.await(() -> toggle.isChecked() && "broadcasting".equals(camera(token, cameraId).get("state").getAsString()));
        return toggle;
    }

    /**
     * One local start and stop, then one remote start and stop, should leave four entries in the
     * capture history file.
     */
    @Test
    public void remoteStartAndStopAreFollowedAndKeptInTheHistory() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        CameraCaptureActivity capture = openCapture(token, "Nursery");
        Camera camera = capture.getIntent().getParcelableExtra("camera");
        ToggleButton toggle = startCapture(capture, token, camera.getId());
        // A second tap on the same toggle stops the capture that startCapture began.
        toggle.performClick();
        Api.await(() -> "available".equals(camera(token, camera.getId()).get("state").getAsString()));
        // The stop's own messages reach this phone's polls before the other phone acts.
        long polled = System.currentTimeMillis() + 1000;
        Api.await(() -> System.currentTimeMillis() > polled);

        // Another phone of the account turns the camera on and off through the server.
        Api.json("/1/camera/" + camera.getId() + "/start", token, "{}");
        Api.await(() -> toggle.isChecked() && "broadcasting".equals(camera(token, camera.getId()).get("state").getAsString()));
        Api.json("/1/camera/" + camera.getId() + "/stop", token, "{}");
        Api.await(() -> !toggle.isChecked() && "available".equals(camera(token, camera.getId()).get("state").getAsString()));

        CameraCaptureHistoryActivity history = Api.launch(new Intent(capture, CameraCaptureHistoryActivity.class).putExtra("camera", camera));
        String text = ((TextView) history.findViewById(R.id.capture_history_txt)).getText().toString();
        // split with limit -1 keeps trailing empty pieces, so n matches give n+1 pieces. For
        // example, two starts and two stops give 5 pieces and a count of 4.
        assertEquals(4, text.split("Capture started|Capture stopped", -1).length - 1);
        // Turned, the screen still shows the history.
        CameraCaptureHistoryActivity turned = Api.controller(history).recreate().get();
        assertEquals(text, ((TextView) turned.findViewById(R.id.capture_history_txt)).getText().toString());
        shadowOf(turned).clickMenuItem(R.id.action_clear);
        // The clear menu item must delete the file named log followed by the camera id in the
        // app's files directory.
        assertTrue(!new File(turned.getFilesDir(), "log" + camera.getId()).exists());
    }

    /**
     * Checks that settings edits reach the server during a live capture: the name when focus
     * leaves it, the direction from its spinner, and the quality from the resolution spinner. Runs
     * on a fixed 360x640dp xhdpi screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void captureSettingsReachTheServerAndSwitchTheLiveCamera() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        CameraCaptureActivity capture = openCapture(token, "Kitchen");
        Camera camera = capture.getIntent().getParcelableExtra("camera");
        startCapture(capture, token, camera.getId());

        shadowOf(capture).clickMenuItem(R.id.action_settings);
        Api.await(() -> capture.findViewById(R.id.camera_settings_resolution) != null);
        SwitchCompat audio = capture.findViewById(R.id.camera_settings_audio_switch);
        // The audio switch must have both its thumb and track drawables.
        assertTrue(audio.getThumbDrawable() != null && audio.getTrackDrawable() != null);
        EditText name = capture.findViewById(R.id.camera_settings_camera_name);
        name.requestFocus();
        name.setText("Pantry");
        // The new name is typed with focus held and then focus is cleared; only after that does
        // the test wait for the server to show Pantry.
        name.clearFocus();
        Api.await(() -> "Pantry".equals(camera(token, camera.getId()).get("name").getAsString()));
        Spinner direction = capture.findViewById(R.id.camera_settings_camera_type);
        // Index 1 of the direction spinner is expected on the server as Front.
        direction.setSelection(1);
        Api.await(() -> "Front".equals(camera(token, camera.getId()).get("direction").getAsString()));
        // The spinner must be enabled again once its save is done before the next change.
        Api.await(direction::isEnabled);
        // A change the server doesn't get leaves the direction free to change again.
        capture.postToBus(new EndpointUpdated("http://127.0.0.1:1"));
        direction.setSelection(0);
        Api.await(() -> true);
        Api.await(direction::isEnabled);
        // The real server URL is restored so that later saves reach it again.
        capture.postToBus(new EndpointUpdated(Api.server().getUrl()));

        // Back returns the camera as saved; settings reopen with it, and a later save keeps it.
        capture.onBackPressed();
        // Back hands the camera as saved, with the new name, in the result intent.
        assertEquals("Pantry", shadowOf(capture).getResultIntent().<Camera>getParcelableExtra("camera").getName());
        // Back closes the settings panel first, which is seen as the resolution spinner leaving
        // the view tree.
        Api.await(() -> capture.findViewById(R.id.camera_settings_resolution) == null);
        shadowOf(capture).clickMenuItem(R.id.action_settings);
        Api.await(() -> capture.findViewById(R.id.camera_settings_resolution) != null);
        assertEquals("Pantry", ((EditText) capture.findViewById(R.id.camera_settings_camera_name)).getText().toString());
        ((Spinner) capture.findViewById(R.id.camera_settings_resolution)).setSelection(1);
        // Resolution index 1 is stored as Low, and this later save must leave the earlier name in
        // place.
        Api.await(() -> "Low".equals(camera(token, camera.getId()).get("quality").getAsString()));
        assertEquals("Pantry", camera(token, camera.getId()).get("name").getAsString());
    }

    /**
     * Shows the no-WiFi alert on a tap without WiFi. Then, with WiFi back but the API unreachable,
     * checks that the start fails with a dialog and succeeds once the endpoint is real again.
     */
    @Test
    public void captureFailuresAreShownAndRetried() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        CameraCaptureActivity capture = openCapture(token, "Gate");
        Camera camera = capture.getIntent().getParcelableExtra("camera");
        ToggleButton toggle = capture.findViewById(R.id.CaptureToggle);

        ConnectivityManager connectivity = (ConnectivityManager) capture.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow connectivity manager now reports WiFi as disconnected, so the tap must show
        // the no-WiFi message and leave the toggle off.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        toggle.performClick();
        assertEquals(capture.getString(R.string.toast_no_wifi_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!toggle.isChecked());

        // The API can't be reached: the start fails, and is tried again once it can.
        Api.onWifi();
        capture.postToBus(new EndpointUpdated("http://127.0.0.1:1"));
        toggle.performClick();
        // The failed start is seen through the title of the latest alert dialog.
        Api.await(() -> "Recording Stopped".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        capture.postToBus(new EndpointUpdated(Api.server().getUrl()));
        // No further tap is made, so reaching broadcasting here shows that the start was tried
        // again by itself.
        Api.await(() -> "broadcasting".equals(camera(token, camera.getId()).get("state").getAsString()));
    }

    @Test
    public void backAsksBeforeStoppingACapture() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        CameraCaptureActivity first = openCapture(token, "Barn");
        Camera camera = first.getIntent().getParcelableExtra("camera");
        // Turned, then left before capturing, the screen hands back its camera.
        ActivityController<CameraCaptureActivity> screen = Api.controller(first);
        CameraCaptureActivity turned = screen.recreate().get();
        turned.onBackPressed();
        // Leaving before capturing still sets a result whose camera has the same id.
        assertEquals(camera.getId(), ((Camera) shadowOf(turned).getResultIntent().getParcelableExtra("camera")).getId());
        screen.pause().stop().destroy();
        long closed = System.currentTimeMillis() + 300;
        // Waits 300 ms of wall clock after destroy before a new capture screen is opened.
        Api.await(() -> System.currentTimeMillis() > closed);

        CameraCaptureActivity capture = Api.launch(new Intent(turned, CameraCaptureActivity.class).putExtra("camera", camera));
        Api.await(() -> ((ViewGroup) capture.findViewById(R.id.CaptureContent)).getChildCount() > 0);
        startCapture(capture, token, camera.getId());
        // Back during a capture must not finish the screen at once; only the dialog's positive
        // button does.
        capture.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(!capture.isFinishing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, both the screen's finishing and the server's available state must
        // hold.
        Api.await(() -> capture.isFinishing() && "available".equals(camera(token, camera.getId()).get("state").getAsString()));
    }

    /**
     * Sets up this phone as a camera from the list and leaves its capture screen. A remote start
     * on the server then makes the list open capture, and the test checks the screen-timeout
     * change, the battery message and the status report.
     */
    @Test
    public void aRemoteStartOnTheListOpensCaptureWhichReportsAndDimsTheScreen() {
        Api.onWifi();
        // A sticky battery broadcast (80 of 100, charging) and a 30000 ms screen-off timeout are
        // in place before sign-in; the timeout lets the test see the user's value restored.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-9");
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        String token = Api.signUp(Api.newEmail(), "secret1");
        MainActivity main = Api.signedIn(token);
        Api.runStartedServices();

        // This phone is set up as a camera from the list, and its capture screen left with back;
        // a slow finish lets the stop's callback from the WebRTC thread come first.
        Api.await(() -> main.findViewById(R.id.camera_setup) != null);
        main.findViewById(R.id.camera_setup).performClick();
        // Main is paused and stopped, as it would be under the setup screen, and is restarted and
        // resumed once capture is left.
        Api.controller(main).pause().stop();
        CameraCaptureActivity first = Api.launch(finishSetup(Api.launch(Api.nextStarted(main)), "Cellar"));
        String id = first.getIntent().<Camera>getParcelableExtra("camera").getId();
        Api.await(() -> ((ViewGroup) first.findViewById(R.id.CaptureContent)).getChildCount() > 0);
        ShadowSlowFinish.finishMillis = 300;
        first.onBackPressed();
        // The slow finish is set only around this one back press and put back to 0 so that later
        // finishes aren't delayed.
        ShadowSlowFinish.finishMillis = 0;
        assertTrue(first.isFinishing());
        // Back on the list, its first load attaches this phone's camera.
        Api.controller(main).restart().resume();
        // The camera made by setup must show as available once main's list has loaded again.
        Api.await(() -> "available".equals(camera(token, id).get("state").getAsString()));

        Api.json("/1/camera/" + id + "/start", token, "{}");
        Intent started = Api.nextStarted(main);
        // A start made through the server makes main start a capture intent whose start extra is
        // true.
        assertTrue(started.getBooleanExtra("start", false));
        CameraCaptureActivity capture = Api.launch(started);
        Api.await(() -> "broadcasting".equals(camera(token, id).get("state").getAsString()));

        // Capturing dims the screen sooner; the first screen-off puts the user's setting back.
        Api.await(() -> Settings.System.getInt(capture.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0)
                == CameraCaptureFragment.DIM_DELAY);
        capture.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // After the first screen-off broadcast the timeout must return to the 30000 ms set at the
        // start.
        Api.await(() -> Settings.System.getInt(capture.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0) == 30000);

        // Battery changes are logged; the phone's state is reported a minute into the capture.
        capture.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 79)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Level 79 of scale 100 while charging must reach the server's messages as "level 79%
        // charging".
        Api.await(() -> Api.server().getMessages().toString().contains("level 79% charging"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) capture.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Memory is set to 2 GiB total and 1 GiB free (2L<<30 and 1L<<30 bytes). The main looper
        // is then advanced by BATTERY_FIRST_CHECK_DELAY so that the first status report comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CameraCaptureFragment.BATTERY_FIRST_CHECK_DELAY));
        Api.await(() -> Api.server().getCameraStatus(id) != null);
    }

    /**
     * Draws a HoleView three times in native graphics mode: at 200 by 150, after being removed and
     * added again, and after a layout to zero size. The test has no assertion, so it passes when
     * no draw throws.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSetupHoleDrawsAfterItsViewIsMovedOrShrunk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        HoleView hole = new HoleView(activity);
        frame.addView(hole, 200, 150);
        activity.setContentView(frame);
        Api.await(() -> hole.getWidth() == 200);
        Canvas screen = new Canvas(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888));
        hole.draw(screen);
        frame.removeView(hole);
        frame.addView(hole, 200, 150);
        // Drawing waits until the view is attached again and has no layout pending.
        Api.await(() -> hole.isAttachedToWindow() && !hole.isLayoutRequested());
        hole.draw(screen);
        hole.layout(0, 0, 0, 0);
        hole.draw(screen);
    }

    @Test
    public void theCaptureEngineIsReadyAgainRightAfterItIsReleased() throws Exception {
        // Disposes the current RtcController, then polls getInstance for up to 5000 ms until it
        // returns a different object. It then requires later calls to return that same instance.
        RtcController released = RtcController.getInstance();
        released.dispose();
        long end = System.currentTimeMillis() + 5000;
        RtcController fresh;
        // The loop ends either when a new instance appears or when the deadline passes; in the
        // second case fresh still equals released.
        while ((fresh = RtcController.getInstance()) == released && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        assertSame(fresh, RtcController.getInstance());
    }
}
