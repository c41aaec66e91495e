package com.fenrotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenrotec.account.onboarding.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a phone would (PerchApplication, then the launcher SplashActivity) with
 * Robolectric as the host, follows each activity the app opens, prints it and saves a PNG of its
 * screen to target/screens. Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws IOException {
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity activity = Api.launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class));
        for (int step = 1; activity != null && step <= 10; step++) {
            Api.await(() -> true);
            String name = activity.getClass().getSimpleName();
            File png = new File(dir, step + "-" + name + ".png");
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen " + step + ": " + name + " -> " + png);
            Intent next = null;
            long end = System.currentTimeMillis() + 5000;
            while (next == null && System.currentTimeMillis() < end) {
                Api.await(() -> true);
                next = shadowOf(activity).getNextStartedActivity();
            }
            activity = next == null ? null : Api.launch(next);
        }
    }
}
