/*
 * Runs the app's camera list and live view under Robolectric, against the shared API server
 * reached through Api (accounts, cameras and broadcasts made per test) or against an
 * Api.FakeServer with canned answers and delays. Api.await polls until asynchronous work shows on
 * screen or on the server, and fixed waits are used where a test checks that nothing happens.
 * Tests that point the app at a FakeServer post EndpointUpdated on the app's Bus and stop that
 * server in finally. Helpers such as openDetail, tap and startAnswered put the app in the state a
 * test needs before its checks run.
 */
package com.fenrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrotec.account.onboarding.SplashActivity;
import com.fenrotec.api.model.ApplicationSessionMessage;
import com.fenrotec.api.model.Camera;
import com.fenrotec.camera.event.CamaraListAddCameraClicked;
import com.fenrotec.common.MainActivity;
import com.fenrotec.common.PerchApplication;
import com.fenrotec.common.event.EndpointUpdated;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import stub.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ViewingTest {

    @After
    public void stopServices() {
        // Runs after each test whether it passed or failed, so the next test does not begin with
        // services an earlier one left running.
        Api.stopServices();
    }


    /**
     * Each camera row in this container carries its camera id as the view tag, which is how the
     * tests find rows.
     */
    private static LinearLayout rows(MainActivity main) {
        return main.findViewById(R.id.CamerasList);
    }

    @Test
    public void cameraListShowsTheAccountsCamerasSorted() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        Api.newCamera(token, "attic");
        String live = Api.newCamera(token, "Yard");
        Api.broadcast(token, live);
        MainActivity main = Api.signedIn(token);
        // Rows come from an asynchronous load, so the test waits for the live camera's row before
        // reading the list.
        Api.await(() -> rows(main).findViewWithTag(live) != null);
        // Child 1 must be the broadcasting "Yard" camera although "attic" was added first, so the
        // order is not creation order; child 0 is not checked.
        View first = rows(main).getChildAt(1);
        assertEquals(live, first.getTag());
        assertEquals("Yard", ((TextView) first.findViewById(R.id.CameraName)).getText().toString());
    }

    /**
     * The w360dp-h640dp-xhdpi qualifiers give the window a known size, against which the status
     * views' positions are checked below.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void tappingALiveCameraShowsItsVideo() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        String live = Api.newCamera(token, "Yard");
        Api.broadcast(token, live);
        MainActivity main = Api.signedIn(token);
        Api.await(() -> rows(main).findViewWithTag(live) != null);
        // Back on the list from another screen, a tap on a camera's name opens that camera.
        Api.controller(main).pause().resume();
        View row = rows(main).findViewWithTag(live);
        // tap() sends down and up touch events through the row, so the row's own touch handling
        // sees the tap, which performClick would bypass.
        tap(row, row.findViewById(R.id.CameraName));
        Api.await(() -> main.findViewById(R.id.DetailCameraContent) != null);
        View placeholder = main.findViewById(R.id.DetailCameraNoContent);
        // The placeholder is hidden once video is showing, so this waits for the stream, not just
        // for the screen.
        Api.await(() -> placeholder.getVisibility() != View.VISIBLE);
        // The name, "Live" and the clock stay on the screen under the video.
        for (int id : new int[]{R.id.DetailCameraName, R.id.DetailCameraInfoRecording, R.id.CameraInfoTime}) {
            View status = main.findViewById(id);
            int[] at = new int[2];
            status.getLocationInWindow(at);
            // Each status view needs a height, and its bottom edge (at[1] plus height) must lie
            // inside the decor view, so the video has not pushed it off the window.
            assertTrue(status.getHeight() > 0 && at[1] + status.getHeight() <= main.getWindow().getDecorView().getHeight());
        }
        String viewer = Api.server().getViewerIds().get(0);
        // Two media sections give two host candidates before the answer and one later.
        Api.await(() -> Api.server().getCandidates(viewer).size() == 3);
    }

    /** A finger's tap on the child, delivered through the row as the screen delivers it. */
    private static void tap(View row, View child) {
        int[] rowAt = new int[2];
        int[] childAt = new int[2];
        row.getLocationInWindow(rowAt);
        child.getLocationInWindow(childAt);
        // Coordinates are made relative to the row because the row receives the event: a child at
        // window x 120, 40 wide, in a row at x 20 gives 120 - 20 + 20 = 120.
        float x = childAt[0] - rowAt[0] + child.getWidth() / 2f;
        float y = childAt[1] - rowAt[1] + child.getHeight() / 2f;
        // Down at time 0 and up at 50 ms at the same point make a short tap rather than a drag.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theLiveViewShowsItsCameraGoingOfflineAndLeavesOtherPhonesTalks() {
        String email = Api.newEmail();
        String token = Api.signUp(email, "secret1");
        // A second sign-in of the same account stands for another phone of that account, with its
        // own token.
        String otherPhone = Api.signIn(email, "secret1");
        String live = Api.newCamera(token, "Shed");
        Api.broadcast(token, live);
        MainActivity main = openDetail(token, live);
        View placeholder = main.findViewById(R.id.DetailCameraNoContent);
        Api.await(() -> placeholder.getVisibility() != View.VISIBLE);

        // Another phone of the account talks to a camera: its answer and hang-up reach this one.
        Api.json("/1/chat/answerchat", otherPhone, "{\"stream_id\":\"elsewhere\"}");
        Api.json("/1/chat/hangupchat", otherPhone, "{\"stream_id\":\"elsewhere\"}");
        long end = System.currentTimeMillis() + 1000;
        // A fixed one-second wait gives any wrongly shown dialog time to appear, since the absence
        // of one cannot be awaited.
        Api.await(() -> System.currentTimeMillis() > end);
        // The other phone's answer and hang-up must not have raised an alert on this phone.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The polling service hands on the server's word that the camera went offline.
        main.postToBus(new Gson().fromJson("{\"name\":\"cameraoffline\",\"args\":{\"camera_id\":\"" + live + "\"}}",
                ApplicationSessionMessage.class));
        // The offline text is read right after the post, so the test expects the bus handler to
        // update the screen synchronously.
        assertEquals(main.getString(R.string.item_camera_offline), ((TextView) main.findViewById(R.id.DetailCameraOff)).getText().toString());
    }

    @Test
    public void theListOutlivesASetupResultOrLeavingBeforeItLoads() throws Exception {
        Api.FakeServer server = new Api.FakeServer();
        server.answer("/1/user", 200, "application/json", "{\"user\":{\"id\":\"u1\",\"email\":\"ann@example.com\"}}", 0);
        server.answer("/1/session", 200, "application/json", "{\"session\":{\"id\":\"s1\"}}", 0);
        // The last argument delays the cameras answer by 1000 ms, so the list is still loading
        // when the setup result arrives and when the activity is destroyed.
        server.answer("/1/cameras", 200, "application/json", "{\"cameras\":[]}", 1000);
        ((PerchApplication) RuntimeEnvironment.getApplication()).getApplicationGraph().get(Bus.class)
                .post(new EndpointUpdated(server.url()));
        try {
            // FakeServer's canned /1/user and /1/session answers stand for a signed-in account, so
            // any token string serves here.
            MainActivity main = Api.signedIn("token1");
            // This phone is set up as a camera before its list has come.
            main.postToBus(new CamaraListAddCameraClicked());
            // The add-camera event starts the setup screen; its intent is handed back with
            // RESULT_OK and a parsed camera, as a finished setup would return it.
            Intent setup = shadowOf(main).getNextStartedActivity();
            Camera camera = new Gson().fromJson("{\"id\":\"c1\",\"name\":\"Den\"}", Camera.class);
            shadowOf(main).receiveResult(setup, Activity.RESULT_OK, new Intent().putExtra("camera", camera));
            // The list is left before it comes.
            Api.controller(main).pause().stop().destroy();
            // The test has no assertion: it passes when the delayed answer, arriving after destroy
            // within this 1.5 s wait, throws nothing.
            long end = System.currentTimeMillis() + 1500;
            Api.await(() -> System.currentTimeMillis() > end);
        } finally {
            // Stopped in finally so a failed step does not leave the server listening into later
            // tests.
            server.stop();
        }
    }

    @Test
    public void viewersGiveUpOnARefusingServerAndShowAFailedStart() throws Exception {
        Api.FakeServer server = new Api.FakeServer();
        server.answer("/1/user", 200, "application/json", "{\"user\":{\"id\":\"u1\",\"email\":\"ann@example.com\"}}", 0);
        server.answer("/1/session", 200, "application/json", "{\"session\":{\"id\":\"s1\"}}", 0);
        server.answer("/1/cameras", 200, "application/json",
                "{\"cameras\":[{\"id\":\"c1\",\"name\":\"Yard\",\"state\":\"broadcasting\",\"devices\":[]}]}", 0);
        // The offer's SDP has an audio and a video m-line, so the viewer has two media sections to
        // gather candidates for.
        server.answer("/1/capture/c1/view", 200, "application/json", "{\"viewer\":{\"id\":\"v1\",\"jsep\":{\"type\":\"offer\","
                + "\"sdp\":\"v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 100\\r\\n\"}}}", 0);
        // Every candidate upload is refused with 500, which is what the retry limit below is
        // measured against.
        server.answer("/1/view/v1/trickle", 500, "application/json", "{}", 0);
        ((PerchApplication) RuntimeEnvironment.getApplication()).getApplicationGraph().get(Bus.class)
                .post(new EndpointUpdated(server.url()));
        try {
            // The list's viewer sends its candidates a few times at most while the server refuses them.
            MainActivity main = Api.signedIn("token1");
            // Waits until the list's viewer has started and tried to send candidates at least
            // once.
            Api.await(() -> server.count("/1/view/v1/start") > 0 && server.count("/1/view/v1/trickle") > 0);
            long end = System.currentTimeMillis() + 1500;
            Api.await(() -> System.currentTimeMillis() > end);
            // Fewer than 20 trickle requests over 1.5 s more means the viewer stops or slows its
            // retries rather than looping on the refusals.
            assertTrue(server.count("/1/view/v1/trickle") < 20);

            // The live view's own request fails: the screen says so.
            server.answer("/1/capture/c1/view", 500, "application/json", "{}", 0);
            // The row is clicked only after the view answer is switched to 500, so the live view's
            // own request is the one that fails.
            rows(main).findViewWithTag("c1").performClick();
            // DetailCameraOff may not exist yet, so the condition checks for it before reading its
            // text.
            Api.await(() -> main.findViewById(R.id.DetailCameraOff) != null && main.getString(R.string.item_camera_error)
                    .equals(((TextView) main.findViewById(R.id.DetailCameraOff)).getText().toString()));
        } finally {
            server.stop();
        }
    }

    /**
     * Signs in, waits for the camera's row, runs the services the app started, then opens the live
     * view with a click on the row and waits until it is on screen.
     */
    private static MainActivity openDetail(String token, String cameraId) {
        MainActivity main = Api.signedIn(token);
        Api.await(() -> rows(main).findViewWithTag(cameraId) != null);
        // Robolectric only records started services and does not run them, so this runs them
        // before the live view depends on their work.
        Api.runStartedServices();
        rows(main).findViewWithTag(cameraId).performClick();
        Api.await(() -> main.findViewById(R.id.DetailCameraContent) != null);
        return main;
    }

    /**
     * Fetches the camera's current record from the API server as the account, to see what the app
     * changed there.
     */
    private static JsonObject camera(String token, String id) {
        return Api.call("GET", "/1/camera/" + id, token, null, null).getAsJsonObject("camera");
    }

    @Test
    public void deviceSwitchesShowTheirStateAndTurnOnAndOff() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        // The device list ties the lamp to its camera by camera_name, so the name gets a fresh
        // email to be unique on the shared server.
        String name = "Garage " + Api.newEmail();
        String live = Api.newCamera(token, name);
        // The lamp id includes the camera id for the same reason; the lamp's button carries this
        // id as its tag.
        String lamp = "lamp-" + live;
        Api.server().loadDevices("[{\"id\":\"" + lamp + "\",\"name\":\"Lamp\",\"device_type\":\"switch\","
                + "\"camera_name\":\"" + name + "\",\"attributes\":{\"switch\":\"on\"}}]");
        Api.broadcast(token, live);
        MainActivity main = openDetail(token, live);
        View showActions = main.findViewById(R.id.DetailCameraShowAction);
        Api.await(() -> showActions.getVisibility() == View.VISIBLE);
        showActions.performClick();
        Api.await(() -> main.findViewById(R.id.DetailActionGrid).findViewWithTag(lamp) != null);
        View lampButton = main.findViewById(R.id.DetailActionGrid).findViewWithTag(lamp);
        // The lamp is loaded "on", shown as a selected button; one click must set the server's
        // switch attribute to "off".
        Api.await(lampButton::isSelected);
        lampButton.performClick();
        Api.await(() -> "off".equals(Api.call("GET", "/1/device/" + lamp + "/attribute/switch", token, null, null)
                .getAsJsonObject("attribute").get("value").getAsString()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void detailSettingsRenameMuteAndTurnTheCameraOff() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        String live = Api.newCamera(token, "Den");
        Api.broadcast(token, live);
        MainActivity main = openDetail(token, live);
        main.findViewById(R.id.DetailCameraMoreButton).performClick();
        Api.await(() -> main.findViewById(R.id.camera_settings_camera_name) != null);

        EditText name = main.findViewById(R.id.camera_settings_camera_name);
        // Focus is given and then taken away so that a rename sent when the field loses focus
        // reaches the server.
        name.requestFocus();
        name.setText("Study");
        name.clearFocus();
        ((CompoundButton) main.findViewById(R.id.camera_settings_audio_switch)).setChecked(false);
        // Both the new name and the muted audio must reach the server; camera() is fetched fresh
        // on every poll.
        Api.await(() -> "Study".equals(camera(token, live).get("name").getAsString())
                && !camera(token, live).get("audio_on").getAsBoolean());

        SwitchCompat onOff = main.findViewById(R.id.camera_settings_camera_switch);
        // Both drawables must be set, so the switch has a thumb and track to draw.
        assertTrue(onOff.getThumbDrawable() != null && onOff.getTrackDrawable() != null);
        assertTrue(onOff.isChecked());
        onOff.setChecked(false);
        // The camera phone gets stopcapture and stops; the viewer follows the long-poll state.
        Api.await(() -> Api.server().getViewerIds().size() > 0);
        // The test acts as the camera phone and stops capture on the server; the switch must then
        // read off, be usable again, and the camera state be "available".
        Api.json("/1/capture/" + live + "/stop", token, "{}");
        Api.await(() -> !onOff.isChecked() && onOff.isEnabled() && "available".equals(camera(token, live).get("state").getAsString()));
    }

    /**
     * Builds a session message from a name and camera id, in the form the polling service hands
     * on.
     */
    private static ApplicationSessionMessage message(String name, String cameraId) {
        return new Gson().fromJson("{\"name\":\"" + name + "\",\"args\":{\"camera_id\":\"" + cameraId + "\"}}",
                ApplicationSessionMessage.class);
    }

    /** Waits until the camera phone is asked to start and this phone has the server's answer. */
    private static void startAnswered(String cameraPhone, String cameraSession) {
        // Blocks until the camera phone's session is sent startcapture.
        Api.awaitMessage(cameraPhone, cameraSession, "startcapture");
        // Then a fixed 300 ms lets this phone get the server's reply to its start request, since
        // nothing on screen marks that reply.
        long answered = System.currentTimeMillis() + 300;
        Api.await(() -> System.currentTimeMillis() > answered);
    }

    @Test
    public void detailSettingsTimeOnlyTheLatestChangeAndNothingAfterLeaving() throws Exception {
        String email = Api.newEmail();
        String token = Api.signUp(email, "secret1");
        String cameraPhone = Api.signIn(email, "secret1");
        String live = Api.newCamera(token, "Hut");
        // broadcast returns the camera phone's session, which startAnswered uses to read the
        // messages sent to that phone.
        String cameraSession = Api.broadcast(cameraPhone, live);
        MainActivity main = openDetail(token, live);
        main.findViewById(R.id.DetailCameraMoreButton).performClick();
        Api.await(() -> main.findViewById(R.id.camera_settings_camera_switch) != null);
        SwitchCompat onOff = main.findViewById(R.id.camera_settings_camera_switch);

        // Turned off and at once on again: once the camera shows as on, no time-out undoes it.
        onOff.setChecked(false);
        // Turning the camera off shows a dialog; the switch is turned back on while that dialog is
        // still showing.
        Api.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        onOff.setChecked(true);
        startAnswered(cameraPhone, cameraSession);
        // The camera phone broadcasts again, as one that got startcapture would; its new session
        // is kept for the later starts.
        String again = Api.broadcast(cameraPhone, live);
        Api.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Advances the main looper 31 s, past any time-out the off and on changes scheduled; the
        // switch must still be on and no alert showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(onOff.isChecked() && !ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The camera goes offline while it starts, then comes back: it can be turned on again.
        Api.json("/1/capture/" + live + "/stop", token, "{}");
        Api.await(() -> !onOff.isChecked() && onOff.isEnabled());
        onOff.setChecked(true);
        startAnswered(cameraPhone, again);
        // Offline and then available while a start is pending must leave the switch enabled, so
        // the camera can be turned on again.
        main.postToBus(message("cameraoffline", live));
        main.postToBus(message("cameraavailable", live));
        assertTrue(onOff.isEnabled());

        // Left after a change, or before its request answers: nothing is shown later.
        onOff.setChecked(true);
        startAnswered(cameraPhone, again);
        // Back leaves the settings screen; the 31 s idle that follows must bring up nothing from
        // the pending change.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Api.FakeServer server = new Api.FakeServer();
        // This server delays the camera's start answer by 800 ms, so back is pressed before the
        // answer arrives.
        server.answer("/1/camera/" + live + "/start", 200, "application/json", "{}", 800);
        try {
            main.findViewById(R.id.DetailCameraMoreButton).performClick();
            Api.await(() -> main.findViewById(R.id.camera_settings_camera_switch) != null);
            // The app is pointed at this server only once settings are open again, and pointed
            // back at the shared server in finally, before this server stops.
            main.postToBus(new EndpointUpdated(server.url()));
            ((SwitchCompat) main.findViewById(R.id.camera_settings_camera_switch)).setChecked(true);
            Api.await(() -> server.count("/1/camera/" + live + "/start") > 0);
            main.onBackPressed();
            // 1.2 s covers the 800 ms answer; the test passes when that late answer, arriving
            // after leaving, throws nothing.
            long end = System.currentTimeMillis() + 1200;
            Api.await(() -> System.currentTimeMillis() > end);
        } finally {
            main.postToBus(new EndpointUpdated(Api.server().getUrl()));
            server.stop();
        }
    }

    @Test
    public void swipingDownClosesTheLiveView() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        String live = Api.newCamera(token, "Shed");
        Api.broadcast(token, live);
        MainActivity main = openDetail(token, live);
        View video = main.findViewById(R.id.DetailCameraContentHolder);
        // A drag down from y 10 to y 400 over 50 ms on the video holder must close the live view
        // while the activity stays open.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 400, 0));
        Api.await(() -> main.findViewById(R.id.DetailCameraContent) == null);
        assertTrue(!main.isFinishing());
    }

    @Test
    public void aListedCameraWithoutAnAudioFlagIsKeptThroughAParcel() {
        // audio_on is null in the JSON, so the camera has no audio flag; writing it to a parcel
        // and reading it back must still work and keep the name.
        Camera camera = new Gson().fromJson("{\"id\":\"c1\",\"name\":\"Den\",\"audio_on\":null}", Camera.class);
        Parcel parcel = Parcel.obtain();
        camera.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        assertEquals("Den", Camera.CREATOR.createFromParcel(parcel).getName());
    }

    @Test
    public void lowMemoryPhonesShowGreyThumbnailsInsteadOfVideo() {
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric reports the device as low on memory for the rest of this test.
        shadowOf(activityManager).setIsLowRamDevice(true);
        String token = Api.signUp(Api.newEmail(), "secret1");
        String live = Api.newCamera(token, "Loft");
        Api.broadcast(token, live);
        // The viewer count is taken before signing in; the same count after the thumbnail shows
        // means the list opened no video viewer for this camera.
        int viewers = Api.server().getViewerIds().size();
        MainActivity main = Api.signedIn(token);
        Api.await(() -> rows(main).findViewWithTag(live) != null);
        ImageView thumbnail = rows(main).findViewWithTag(live).findViewById(R.id.CameraThumbnail);
        Api.await(() -> thumbnail.getVisibility() == View.VISIBLE && thumbnail.getDrawable() != null);
        assertEquals(viewers, Api.server().getViewerIds().size());
    }

    @Test
    public void listFailuresShowTheBannerTheDialogAndSignOut() throws Exception {
        String token = Api.signUp(Api.newEmail(), "secret1");
        String camera = Api.newCamera(token, "Porch");
        MainActivity main = Api.signedIn(token);
        Api.await(() -> rows(main).findViewWithTag(camera) != null);

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // All three network types are marked disconnected, so the app sees no connection of any
        // kind.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // The banner is checked right after the pull, so the refresh must show it without any
        // waiting.
        Api.pullToRefresh(main);
        View banner = main.findViewById(R.id.cameras_no_connection_container);
        assertEquals(View.VISIBLE, banner.getVisibility());

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With Wi-Fi back, the endpoint becomes port 1 on the local host, where nothing is
        // expected to answer, so the retry hides the banner and its request fails into an alert.
        main.postToBus(new EndpointUpdated("http://127.0.0.1:1"));
        main.findViewById(R.id.cameras_list_retry).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        Api.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // A new ApiServer has none of this test's accounts, so a retry against it must reject the
        // token and send the app back to the splash screen.
        ApiServer otherServer = new ApiServer(0, 300);
        main.postToBus(new EndpointUpdated(otherServer.getUrl()));
        main.findViewById(R.id.cameras_list_retry).performClick();
        Intent signIn = Api.nextStarted(main);
        assertEquals(SplashActivity.class.getName(), signIn.getComponent().getClassName());
        otherServer.stop();
    }
}
