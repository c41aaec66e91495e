package com.fenrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrotec.common.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewingTest {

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
        Api.await(() -> rows(main).findViewWithTag(live) != null);
        View first = rows(main).getChildAt(1);
        assertEquals(live, first.getTag());
        assertEquals("Yard", ((TextView) first.findViewById(R.id.CameraName)).getText().toString());
    }

    @Test
    public void tappingALiveCameraShowsItsVideo() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        String live = Api.newCamera(token, "Yard");
        Api.broadcast(token, live);
        MainActivity main = Api.signedIn(token);
        Api.await(() -> rows(main).findViewWithTag(live) != null);
        rows(main).findViewWithTag(live).performClick();
        Api.await(() -> main.findViewById(R.id.DetailCameraContent) != null);
        View placeholder = main.findViewById(R.id.DetailCameraNoContent);
        Api.await(() -> placeholder.getVisibility() != View.VISIBLE);
        String viewer = Api.server().getViewerIds().get(0);
        // Two media sections give two host candidates before the answer and one later.
        Api.await(() -> Api.server().getCandidates(viewer).size() == 3);
    }

    private static MainActivity openDetail(String token, String cameraId) {
        MainActivity main = Api.signedIn(token);
        Api.await(() -> rows(main).findViewWithTag(cameraId) != null);
        Api.runStartedServices();
        rows(main).findViewWithTag(cameraId).performClick();
        Api.await(() -> main.findViewById(R.id.DetailCameraContent) != null);
        return main;
    }

    private static JsonObject camera(String token, String id) {
        return Api.call("GET", "/1/camera/" + id, token, null, null).getAsJsonObject("camera");
    }

    @Test
    public void deviceSwitchesShowTheirStateAndTurnOnAndOff() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        String name = "Garage " + Api.newEmail();
        String live = Api.newCamera(token, name);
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
        Api.await(lampButton::isSelected);
        lampButton.performClick();
        Api.await(() -> "off".equals(Api.call("GET", "/1/device/" + lamp + "/attribute/switch", token, null, null)
                .getAsJsonObject("attribute").get("value").getAsString()));
    }

    @Test
    public void detailSettingsRenameMuteAndTurnTheCameraOff() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        String live = Api.newCamera(token, "Den");
        Api.broadcast(token, live);
        MainActivity main = openDetail(token, live);
        main.findViewById(R.id.DetailCameraMoreButton).performClick();
        Api.await(() -> main.findViewById(R.id.camera_settings_camera_name) != null);

        EditText name = main.findViewById(R.id.camera_settings_camera_name);
        name.requestFocus();
        name.setText("Study");
        name.clearFocus();
        ((CompoundButton) main.findViewById(R.id.camera_settings_audio_switch)).setChecked(false);
        Api.await(() -> "Study".equals(camera(token, live).get("name").getAsString())
                && !camera(token, live).get("audio_on").getAsBoolean());

        CompoundButton onOff = main.findViewById(R.id.camera_settings_camera_switch);
        assertTrue(onOff.isChecked());
        onOff.setChecked(false);
        // The camera phone gets stopcapture and stops; the viewer follows the long-poll state.
        Api.await(() -> Api.server().getViewerIds().size() > 0);
        Api.json("/1/capture/" + live + "/stop", token, "{}");
        Api.await(() -> !onOff.isChecked() && onOff.isEnabled() && "available".equals(camera(token, live).get("state").getAsString()));
    }
}
