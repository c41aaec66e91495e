/*
 * Robolectric tests of talk-back between a viewer phone and a camera phone on one account. Each
 * test runs one side in the app and plays the other through the server's chat endpoints:
 * startchat, answerchat, hangupchat and stopchat. openTalkPanel brings a viewer to a broadcasting
 * camera's live view with its action panel open, pushToTalk taps the talk action there, and talk
 * publishes an audio offer stream and asks the camera to take it. Api.awaitMessage reads what the
 * server sends to a given session, so the tests can check the messages the other phone would get.
 */
package com.fenrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.fenrotec.dev.webrtc.capture.Capture.CONNECTION_TIMEOUT;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.fenrotec.api.model.Camera;
import com.fenrotec.camera.CameraCaptureActivity;
import com.fenrotec.common.MainActivity;
import com.fenrotec.common.event.EndpointUpdated;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Talk-back. One process holds one phone's app, so each test runs one side in the app and plays
 * the other phone through the server, as that phone's app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @After
    public void stopServices() {
        // Runs after each test so that started services don't carry into the next test.
        Api.stopServices();
    }


    /** A viewer phone on a broadcasting phone camera's live view, with the action panel open. */
    private static MainActivity openTalkPanel(String viewerToken, String cameraId) {
        Api.onWifi();
        MainActivity main = Api.signedIn(viewerToken);
        ViewGroup rows = main.findViewById(R.id.CamerasList);
        // Camera rows are found by their tag, which holds the camera id.
        Api.await(() -> rows.findViewWithTag(cameraId) != null);
        // Services that main started are run only after the camera's row is present.
        Api.runStartedServices();
        rows.findViewWithTag(cameraId).performClick();
        Api.await(() -> main.findViewById(R.id.DetailCameraShowAction) != null);
        View showActions = main.findViewById(R.id.DetailCameraShowAction);
        // The show-actions control is tapped only once it is visible, and the grid is awaited
        // until it has children.
        Api.await(() -> showActions.getVisibility() == View.VISIBLE);
        showActions.performClick();
        ViewGroup grid = main.findViewById(R.id.DetailActionGrid);
        Api.await(() -> grid.getChildCount() > 0);
        return main;
    }

    /**
     * Clicks the view three levels down inside the grid's first child; the tests rely on the talk
     * button being there.
     */
    private static void pushToTalk(MainActivity main) {
        ViewGroup grid = main.findViewById(R.id.DetailActionGrid);
        ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
    }

    /**
     * Viewer side in the app: it starts a talk, the camera answers and later hangs up through the
     * server. The camera's session must then get a stopchat for the same stream.
     */
    @Test
    public void viewerTalksToACameraUntilItHangsUp() {
        String email = Api.newEmail();
        String viewerToken = Api.signUp(email, "secret1");
        // Signing in again with the same email gives a second token, which plays the camera phone
        // of the same account.
        String cameraToken = Api.signIn(email, "secret1");
        String cameraId = Api.newCamera(cameraToken, "Porch");
        // broadcast returns the camera phone's session, which awaitMessage reads to see what the
        // camera is sent.
        String cameraSession = Api.broadcast(cameraToken, cameraId);
        MainActivity main = openTalkPanel(viewerToken, cameraId);
        pushToTalk(main);

        // The camera phone is asked to take the viewer's stream, and answers.
        JsonObject start = Api.awaitMessage(cameraToken, cameraSession, "startchat");
        assertEquals(cameraId, start.get("camera_id").getAsString());
        String stream = start.get("stream_id").getAsString();
        // The answer names both the camera and the stream taken from the startchat message.
        Api.json("/1/chat/answerchat", cameraToken, "{\"camera_id\":\"" + cameraId + "\",\"stream_id\":\"" + stream + "\"}");
        View calling = main.findViewById(R.id.chat_calling);
        // After the answer, the calling view must be gone and the setup progress bar shown.
        Api.await(() -> calling.getVisibility() == View.GONE && main.findViewById(R.id.SetupProgressBar).getVisibility() == View.VISIBLE);

        Api.json("/1/chat/hangupchat", cameraToken, "{\"stream_id\":\"" + stream + "\"}");
        // A hangup from the camera side must bring up a dialog on the viewer.
        Api.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(stream, Api.awaitMessage(cameraToken, cameraSession, "stopchat").get("stream_id").getAsString());
    }

    /**
     * Camera side in the app: a viewer's first talk is given up while ringing, a second is
     * answered, and the test checks that the first call's time-out doesn't close the answered
     * talk.
     */
    @Test
    public void cameraAnswersAViewersTalkAndStopsOnRequest() {
        String email = Api.newEmail();
        String cameraToken = Api.signUp(email, "secret1");
        String viewerToken = Api.signIn(email, "secret1");
        Api.onWifi();
        // A known 30000 ms timeout is stored so that the test can check it is put back at the end.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        String cameraId = Api.newCamera(cameraToken, "Desk");
        MainActivity main = Api.signedIn(cameraToken);
        Api.await(() -> ((ViewGroup) main.findViewById(R.id.CamerasList)).getChildCount() > 0);
        Api.runStartedServices();
        Camera camera = new com.google.gson.Gson().fromJson(
                Api.call("GET", "/1/camera/" + cameraId, cameraToken, null, null).getAsJsonObject("camera"), Camera.class);
        CameraCaptureActivity capture = Api.launch(new Intent(main, CameraCaptureActivity.class).putExtra("camera", camera));
        Api.await(() -> ((ViewGroup) capture.findViewById(R.id.CaptureContent)).getChildCount() > 0);
        ((ToggleButton) capture.findViewById(R.id.CaptureToggle)).performClick();
        Api.await(() -> "broadcasting".equals(Api.call("GET", "/1/camera/" + cameraId, cameraToken, null, null)
                .getAsJsonObject("camera").get("state").getAsString()));

        // The viewer phone publishes its talk-back stream and asks the camera to take it; it gives
        // up while it rings and calls again.
        String viewerSession = Api.json("/1/session", viewerToken, "{}").getAsJsonObject("session").get("id").getAsString();
        String gaveUp = talk(viewerToken, cameraId);
        View chat = capture.findViewById(R.id.chat);
        Api.await(() -> chat.getVisibility() == View.VISIBLE);
        // The first talk is stopped by its stream id while the camera is still showing it.
        Api.json("/1/chat/stopchat", viewerToken, "{\"camera_id\":\"" + cameraId + "\",\"stream_id\":\"" + gaveUp + "\"}");
        Api.await(() -> chat.getVisibility() == View.GONE);
        // A talk that never played leaves the phone's ringer as it was.
        AudioManager audio = (AudioManager) capture.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        String stream = talk(viewerToken, cameraId);
        String answered;
        // Reads answerchat messages until one carries the second call's stream id, skipping any
        // for another stream.
        do {
            answered = Api.awaitMessage(viewerToken, viewerSession, "answerchat").get("stream_id").getAsString();
        } while (!answered.equals(stream));
        assertTrue(chat.getVisibility() == View.VISIBLE);
        // The first call's time-out ends with that call: the answered talk stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        long end = System.currentTimeMillis() + 500;
        // The main looper is moved 30 s ahead and then 500 ms of wall clock pass; the talk panel
        // must still be visible after both.
        Api.await(() -> System.currentTimeMillis() > end);
        assertTrue(chat.getVisibility() == View.VISIBLE);

        Api.json("/1/chat/stopchat", viewerToken, "{\"camera_id\":\"" + cameraId + "\",\"stream_id\":\"" + stream + "\"}");
        Api.await(() -> chat.getVisibility() == View.GONE);
        // Talks dim the screen again; the first screen-off still puts back the user's setting.
        capture.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Api.await(() -> true);
        // A single screen-off broadcast, after the talk ends, must bring the timeout back to
        // 30000.
        assertEquals(30000, Settings.System.getInt(capture.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }

    /** The viewer phone publishes its talk-back stream and asks the camera to take it. */
    private static String talk(String viewerToken, String cameraId) {
        // Posts a minimal SDP offer with one audio line and returns the id of the capture record
        // the server creates.
        String stream = Api.json("/1/stream/capture", viewerToken, "{\"jsep\":{\"type\":\"offer\",\"sdp\":"
                + "\"v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\n\"}}").getAsJsonObject("capture").get("id").getAsString();
        // startchat names the camera and the stream just published, which is what the camera
        // phone's app then receives.
        Api.json("/1/chat/startchat", viewerToken, "{\"camera_id\":\"" + cameraId + "\",\"stream_id\":\"" + stream + "\"}");
        return stream;
    }

    /**
     * Points the viewer's endpoint at an address where the server isn't, taps talk, and moves the
     * main looper ahead by CONNECTION_TIMEOUT. A dialog titled "Chat failed" must then appear.
     */
    @Test
    public void viewerTalkTimesOutWhenItsStreamCantConnect() {
        String email = Api.newEmail();
        String viewerToken = Api.signUp(email, "secret1");
        String cameraToken = Api.signIn(email, "secret1");
        String cameraId = Api.newCamera(cameraToken, "Loft");
        Api.broadcast(cameraToken, cameraId);
        MainActivity main = openTalkPanel(viewerToken, cameraId);
        main.postToBus(new EndpointUpdated("http://127.0.0.1:1"));
        pushToTalk(main);
        Api.await(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CONNECTION_TIMEOUT));
        // The latest dialog is checked for both presence and title, since an earlier dialog may
        // not be the failure one.
        Api.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Chat failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }
}
