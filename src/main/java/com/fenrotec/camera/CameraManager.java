package com.fenrotec.camera;

import android.hardware.Camera.Size;
import android.util.Log;

import com.fenrotec.common.Logger;
import com.fenrotec.common.Utils;

import java.util.List;

/**
 * Process-wide singleton. Both resolution lists are read once when it is built and are not
 * refreshed afterwards.
 */
public class CameraManager {

	private static final String TAG = CameraManager.class.getCanonicalName();
	private List<Size> mSupportedPreviewResolutions;
	private List<Size> mSupportedResolutions;

	private static CameraManager mInstance;

	/**
	 * If either lookup throws, the failure is only logged and that list stays null. Later calls
	 * that read the list then fail.
	 */
	private CameraManager() {
		Logger.logD(TAG, "CameraManager");
		try {
			mSupportedResolutions = Utils.getSupportedResolutions();
		} catch (Exception e) {
			Log.d(TAG, "mSupportedResolutions " + e.toString());
		}

		try {
			mSupportedPreviewResolutions = Utils.getSupportedPreviewSizes();
		} catch (Exception e) {
			Log.d(TAG, "mSupportedPreviewResolutions " + e.toString());
		}
	}

	/**
	 * Built lazily on the first call. Every later call gets the same instance.
	 */
	public static CameraManager getInstance() {
		Logger.logD(TAG, "getInstance");
		if (mInstance == null) {
			mInstance = new CameraManager();
		}

		return mInstance;

	}

	public List<Size> getSupportedPreviewResolutions() {
		return mSupportedPreviewResolutions;
	}

	/**
	 * Returns {smallest, largest} by width, using entries from index 1 on. Widths above 1280 are
	 * dropped. Smaller entries must either be 16:9 under integer division (1280x720 gives 80 ==
	 * 80) or be at least 320 wide. Returns null if nothing qualifies.
	 */
	public Size[] getPreferredResolutionRange() {

		Size ret[] = null;

		// the first resolution is skipped
		for(int j = 1; j < mSupportedResolutions.size(); j++) {
			Size s = mSupportedResolutions.get(j);
			Logger.logD(TAG, "mSupportedResolutions min width:" + s.width + "  height: "
					+ s.height);
			if (s.width <= 1280 && (s.width / 16 == s.height / 9 || s.width >= 320)) {
				if(ret != null) {
					if(ret[0].width > s.width) {
						ret[0] = s; //minSize
					}
					if(ret[1].width < s.width && s.width <= 1280) {
						ret[1] = s; //maxSize
					}
				} else {
					ret = new Size[] {s/*minSize*/, s/*maxSize*/};
				}
			}
		}

		if(ret != null) {
			Logger.logD(TAG, "getPreferredResolution min width:" + ret[0].width
					+ " min height: " + ret[0].height
					+ " max width:" + ret[1].width
					+ " max height: " + ret[1].height);
		} else {
			Logger.logD(TAG, "getPreferredResolution size is null");
		}

		return ret;
	}

	/**
	 * Splits the list into three bands of size/3 entries and returns band qualityIndex (0..2) as
	 * "first,last". With 9 entries: "e0,e2", "e3,e5", "e6,e8"; with 3 to 5 entries: "e0", "e1,e1",
	 * "e2,e2". Needs at least three entries, otherwise rangeSize is 0 and the modulo throws
	 * ArithmeticException.
	 */
	public String getSupportedResolutionsRange(int qualityIndex) {

		String ret[] = new String[3];
		int rangeSize = mSupportedResolutions.size() / 3;
		ret[0] = Integer.toString(mSupportedResolutions.get(0).width) + "x"
				+ Integer.toString(mSupportedResolutions.get(0).height);

		for (int j = 1, i = 0; j < mSupportedResolutions.size(); j++) {

			// A band starts before it ends, so a one-entry band does both at the same index.
			if (j % rangeSize == 0) {
				ret[++i] = Integer.toString(mSupportedResolutions.get(j).width) + "x"
						+ Integer.toString(mSupportedResolutions.get(j).height);
			}
			if (((j + 1) % rangeSize) == 0) {
				ret[i] += "," + Integer.toString(mSupportedResolutions.get(j).width) + "x"
						+ Integer.toString(mSupportedResolutions.get(j).height);
				if (i == 2)
					break;
			}
		}

		return ret[qualityIndex];
	}
}
