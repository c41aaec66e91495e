/*
 * Static helpers used by activities: pinning and releasing screen rotation, formatting a duration,
 * querying camera capabilities, decoding a downsampled bitmap, sending a line to the remote log
 * and capturing the current stack trace. Each camera query opens a camera, reads its parameters
 * and releases it before returning, so Camera.open throws if another part of the app already holds
 * that camera. Remote logging reads the default shared preferences and the Android ID, colours the
 * device label with ANSI escapes and hands the finished line to RemoteLogTask.
 */
package com.fenrotec.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.fenrotec.common.logging.RemoteLogTask;
import com.fenrotec.common.utils.Devices;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

public class Utils {

    /**
     * Keeps the activity in its current orientation while still letting the sensor switch between
     * the two portrait or the two landscape variants; any orientation value other than portrait or
     * landscape leaves the request unchanged.
     */
    public static void lockScreenRotation(Activity activity) {
        switch(activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }


    /**
     * UNSPECIFIED lets the system choose the orientation again, undoing lockScreenRotation.
     */
    public static void unlockScreenRotation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    /**
     * Long division truncates at each step: 125999 ms gives 125 s, then 2 minutes and 5 seconds,
     * so "2m:5s". Seconds are not zero-padded and there is no hours part, so 3600000 ms gives
     * "60m:0s"; a negative input gives negative parts, as -61000 gives "-1m:-1s".
     */
    public static String convertMillisToMinutes(long milliseconds) {
        Long seconds = milliseconds / 1000;
        Long minutes = seconds / 60;
        Long remainderInSeconds = seconds % 60;
        return minutes.toString().concat("m:").concat(remainderInSeconds.toString()).concat("s");
    }

    /**
     * Opens the default camera only to read its parameters, then releases it so other code can
     * open it. Video sizes fall back to preview sizes when the device reports none separately.
     * Returns null when the device reports no cameras. A phone with only a front camera reads that
     * one.
     */
    public static List<Camera.Size> getSupportedResolutions() {
        List<Camera.Size> list = null;
        int numCams = Camera.getNumberOfCameras();
        if(numCams > 0) {
            Camera cam = Camera.open();
            // Without a back-facing camera open() gives null; the first camera is read instead.
            if (cam == null) cam = Camera.open(0);
            list = cam.getParameters().getSupportedVideoSizes();
            if (list == null) {
                list = cam.getParameters().getSupportedPreviewSizes();
            }
            cam.release();
        }
        return list;
    }

    /**
     * Same open, read and release sequence as getSupportedResolutions, without the video-size
     * step; returns null when the device has no camera.
     */
    public static List<Camera.Size> getSupportedPreviewSizes() {
        List<Camera.Size> list = null;
        int numCams = Camera.getNumberOfCameras();
        if(numCams > 0) {
            Camera cam = Camera.open();
            // Without a back-facing camera open() gives null; the first camera is read instead.
            if (cam == null) cam = Camera.open(0);
            list = cam.getParameters().getSupportedPreviewSizes();
            cam.release();
        }
        return list;

    }

    /**
     * Each range is a [min, max] pair in frames per second times 1000, so [15000, 30000] means 15
     * to 30 fps. Every range is also printed to standard output before the camera is released;
     * returns null when there is no camera.
     */
    public static List<int[]> getSupportedPreviewFpsRange() {
        List<int[]> list = null;
        int numCams = Camera.getNumberOfCameras();
        if(numCams > 0) {
            Camera cam = Camera.open();
            // Without a back-facing camera open() gives null; the first camera is read instead.
            if (cam == null) cam = Camera.open(0);
            list = cam.getParameters().getSupportedPreviewFpsRange();

            for(int[] range: list) {
                System.out.println(Arrays.toString(range));
            }
            cam.release();
        }
        return list;
    }

    /**
     * Reads the image's bounds first, then decodes the stream again from its mark with the sample
     * size computed from them.
     */
    public static Bitmap lessResolution(InputStream is, int reqWidth) throws IOException {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        is = new BufferedInputStream(is);
        // Integer.MAX_VALUE as the read limit keeps every byte the bounds pass consumes, so reset
        // can rewind to the start however far the header decode reads; the BufferedInputStream
        // wrapper supplies mark support for streams that lack it.
        is.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(is, null, options);
        is.reset();

        // Only the width is used, so a tall narrow image is reduced no more than a short one of
        // the same width.
        options.inSampleSize = calculateInSampleSize(options, reqWidth);
        Log.d("Utils", "inSampleSize" + options.inSampleSize);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(is, null, options);
    }

    /**
     * Rounds the width ratio to the nearest integer: a 3000-pixel-wide image with reqWidth 1024
     * gives 2.93, so 3; with reqWidth 2048 it gives 1.46, so 1. An image narrower than half of
     * reqWidth rounds to 0, which BitmapFactory treats like 1, decoding at full size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        // Raw width of image
        final int width = options.outWidth;

        int inSampleSize = Math.round((float)width / (float) reqWidth);
        Log.d("Utils", inSampleSize + "= Math.round((float) " + width + " / (float) " + reqWidth);
        return inSampleSize;
    }

    public static void logRemotely(String message, ContentResolver contentResolver, Context context) {
        // Stays empty when the package lookup fails, so the device label then ends with a trailing
        // space.
        String appVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Utils", e.getLocalizedMessage());
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so remote logging is on unless the preference was explicitly stored as
        // false.
        boolean developerLogRemote = sharedPreferences.getBoolean("developer_log_remote", true);
        if(developerLogRemote) {
            String androidID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            String customDeviceName = sharedPreferences.getString("custom_device_name", "");
            if (customDeviceName == null || customDeviceName.length() == 0) {
                customDeviceName = Devices.getDeviceName();
            }
            customDeviceName = customDeviceName + " " + appVersion;

            // ANSI codes colour the device label yellow (33) and the Android ID green (32), with 0
            // resetting the colour after each.
            String fullMessage = "\u001B[33m" + customDeviceName + "\u001B[0m"
                    + " " + "\u001B[32m" + androidID + "\u001B[0m"
                    + " " + message;
            new RemoteLogTask().execute(fullMessage);
        }


    }

    /**
     * Creates a Throwable here only to print its trace, so the text lists the frames from
     * getStackTrace itself up through its callers; nothing is thrown.
     */
    public static String getStackTrace() {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        new Throwable("").printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Reads CameraInfo for each index without opening any camera, stops at the first front-facing
     * one and returns false when the device reports no cameras.
     */
    public static boolean hasFrontFacingCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        boolean found = false;
        for (int j = 0; j < cameraCount; j++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(j, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Same scan as hasFrontFacingCamera, matching a back-facing camera instead.
     */
    public static boolean hasBackFacingCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        boolean found = false;
        for (int j = 0; j < cameraCount; j++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(j, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                found = true;
                break;
            }
        }
        return found;

    }
}
