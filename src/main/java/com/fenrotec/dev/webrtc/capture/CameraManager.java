/*
 * Reads the camera's supported picture sizes, preview sizes and preview frame-rate ranges once
 * through Utils and keeps them in a single instance that is built on the first getInstance call.
 * The lists are not refreshed afterwards, so later callers see what was reported at that first
 * call. The two range methods work only on the picture-size list.
 */
package com.fenrotec.dev.webrtc.capture;

import android.hardware.Camera;
import android.util.Log;

import com.fenrotec.dev.Utils;

import java.util.List;

public class CameraManager {

    private final static String TAG = CameraManager.class.getCanonicalName();
    private static CameraManager mInstance = null;

    private List<Camera.Size> mSupportedResolutions;
    private List<Camera.Size> mSupportedPreviewResolutions;
    private List<int[]> mSupportedPreviewFpsRange;

    private CameraManager(){
        Log.d(TAG, "CameraManager");
        mSupportedResolutions = Utils.getSupportedResolutions();
        mSupportedPreviewResolutions = Utils.getSupportedPreviewSizes();
        mSupportedPreviewFpsRange = Utils.getSupportedPreviewFpsRange();
    }

    public static CameraManager getInstance(){
        Log.d(TAG, "getInstance");
        if (mInstance == null){
            mInstance = new CameraManager();
        }
        return mInstance;
    }

    public List<Camera.Size> getSupportedPreviewResolutions(){
        return mSupportedPreviewResolutions;
    }

    public List<int[]> getSupportedPreviewFpsRange(){
        return mSupportedPreviewFpsRange;
    }

    // Splits the supported resolutions into three ranges ("first,last") and returns the one at the given index
    public String getSupportedResolutionsRange(int quality) {
        String[] videoQualityRange = new String[3];
        // Each band holds n / 3 entries. With fewer than three entries size is 0 and i % size
        // throws ArithmeticException, and an empty list already throws at get(0).
        int size = (mSupportedResolutions.size() / 3);
        int index = 0;

        videoQualityRange[index] = Integer.toString(mSupportedResolutions.get(0).width) + "x" + Integer.toString(mSupportedResolutions.get(0).height);
        // Example with 9 entries (size 3): the bands become "e0,e2", "e3,e5" and "e6,e8". With 10
        // entries the bands are the same, and e9 is never used because the loop breaks once band 2
        // is closed.
        for(int i=1; i< mSupportedResolutions.size(); i++) {
            // A range starts before it ends, so a one-entry range does both at the same index
            if (i%size == 0) { //{first(width),first(height)}
                index++;
                videoQualityRange[index] = Integer.toString(mSupportedResolutions.get(i).width) + "x" + Integer.toString(mSupportedResolutions.get(i).height);
            }
            if ((i+1)%size == 0) { //{last(width), last(height)}
                videoQualityRange[index] += "," + Integer.toString(mSupportedResolutions.get(i).width) + "x" + Integer.toString(mSupportedResolutions.get(i).height);
                if (index == 2) break;
            }

        }

        // quality must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        return videoQualityRange[quality];
    }

    /**
     * Finds the smallest and largest supported resolution with a width of at most 1280.
     * @return {min, max}, or null if none matches
     */
    public Camera.Size[] getPreferredResolutionRange() {
        Camera.Size[] preferredRange = null;

        // The loop starts at index 1, so the first entry of the list is never considered.
        for (int i = 1; i < mSupportedResolutions.size(); i++) {

            Camera.Size size = mSupportedResolutions.get(i);
            // Example: 1280x720 passes (80 == 80), while 176x144 fails (11 vs 16, and the width is
            // under 320). Because of the OR, any width from 320 to 1280 passes whatever its
            // height.
            if (size.width <= 1280 && ((size.width / 16 == size.height / 9) || size.width >= 320)) {
                if (preferredRange != null) {
                    // Only widths are compared, and on equal widths the entry found first is kept.
                    if (preferredRange[0].width > size.width)
                        preferredRange[0] = size;
                    if (preferredRange[1].width < size.width && size.width <= 1280)
                        preferredRange[1] = size;

                } else {
                    preferredRange = new Camera.Size[2];
                    preferredRange[0] = size;
                    preferredRange[1] = size;
                }
            }
        }

        if (preferredRange != null)
            Log.d(TAG, "getPreferredResolution min width:" + preferredRange[0].width + " min height: " + preferredRange[0].height
                    + " max width:" + preferredRange[1].width + " max height: " + preferredRange[1].height);
        else
            Log.d(TAG, "getPreferredResolution size is null");

        return preferredRange;
    }
}
