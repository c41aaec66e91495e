package com.fenrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrotec.common.MainActivity;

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
}
