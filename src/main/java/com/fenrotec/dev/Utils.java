package com.fenrotec.dev;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

public class Utils {

	/**
	 * Keeps the current orientation family but lets the sensor flip it by 180 degrees. Square or
	 * undefined orientations leave the request as it is.
	 */
	public static void lockScreenRotation(Activity activity) {
		switch (activity.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		default:
			break;
		}
	}

	/**
	 * UNSPECIFIED hands the choice of orientation back to the system.
	 */
	public static void unlockScreenRotation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * For example, 125000 ms becomes 125 s and then "2m:5s". Leftover milliseconds are dropped,
	 * and seconds are not zero-padded.
	 */
	public static String convertMillisToMinutes(long millis) {
		long sec = millis / 1000;
		Long minutes = sec / 60;
		Long seconds = sec % 60;
		return minutes.toString().concat("m:").concat(seconds.toString()).concat("s");
	}

	// Video sizes of the default camera, falling back to its preview sizes
	public static List<Camera.Size> getSupportedResolutions() {
		// Stays null when the device has no camera. Camera.open() takes the first back-facing
		// camera, or none on a phone with only a front one, and throws if another client holds it.
		List<Camera.Size> hdSizeList = null;
		int numberOfCameras = Camera.getNumberOfCameras();
		if (numberOfCameras > 0) {
			Camera camera = Camera.open();
			// Without a back-facing camera open() gives null; the first camera is read instead.
			if (camera == null) camera = Camera.open(0);
			hdSizeList = camera.getParameters().getSupportedVideoSizes();
			// Android returns null for video sizes when they match the preview sizes, so the
			// preview sizes stand in.
			if (hdSizeList == null) {
				hdSizeList = camera.getParameters().getSupportedPreviewSizes();
			}
			// Releasing here lets the capture pipeline open the camera later.
			camera.release();
		}
		return hdSizeList;
	}

	public static List<Camera.Size> getSupportedPreviewSizes() {
		List<Camera.Size> hdSizeList = null;
		int numberOfCameras = Camera.getNumberOfCameras();
		if (numberOfCameras > 0) {
			Camera camera = Camera.open();
			// Without a back-facing camera open() gives null; the first camera is read instead.
			if (camera == null) camera = Camera.open(0);
			hdSizeList = camera.getParameters().getSupportedPreviewSizes();
			camera.release();
		}
		return hdSizeList;
	}

	// Prints and returns the preview fps ranges of the default camera
	public static List<int[]> getSupportedPreviewFpsRange() {
		List<int[]> fpsList = null;
		int numberOfCameras = Camera.getNumberOfCameras();
		if (numberOfCameras > 0) {
			Camera camera = Camera.open();
			// Without a back-facing camera open() gives null; the first camera is read instead.
			if (camera == null) camera = Camera.open(0);
			fpsList = camera.getParameters().getSupportedPreviewFpsRange();
			for (int[] range : fpsList) {
				System.out.println(Arrays.toString(range));
			}
			camera.release();
		}
		return fpsList;
	}

	// Reads the bounds first, then decodes the stream again from its mark
	public static Bitmap lessResolution(InputStream is, int reqWidth) throws IOException {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		is = new BufferedInputStream(is);
		is.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(is, null, options);
		is.reset();

		options.inSampleSize = calculateInSampleSize(options, reqWidth);

		Log.d("Utils", "inSampleSize" + options.inSampleSize);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeStream(is, null, options);

	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
		final int width = options.outWidth;
		// The ratio is rounded, not rounded to a power of two. For example, width 1920 with
		// reqWidth 640 gives 3, and 1600 with 640 gives 3 (2.5 rounds up).
		int inSampleSize = Math.round((float) width / (float) reqWidth);

		Log.d("Utils", inSampleSize + "= Math.round((float) " + width + " / (float) " + reqWidth);

		return inSampleSize;
	}

	public static String getStackTrace() {
		StringWriter sw = new StringWriter();
		// The Throwable is never thrown. It only records the current call stack as text.
		new Throwable("").printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
