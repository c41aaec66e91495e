/* Stand-in for the WebRTC library (its engine is native code that the JVM cannot load): only the members the app calls, doing plain in-process work. */
package org.webrtc;

/** The device has one back and one front camera. */
public class VideoCapturerAndroid extends VideoCapturer {
    private static final String BACK = "Camera 0, Facing back, Orientation 90";
    private static final String FRONT = "Camera 1, Facing front, Orientation 270";

    private String deviceName;

    private VideoCapturerAndroid(String deviceName) {
        this.deviceName = deviceName;
    }

    public static VideoCapturer create(String deviceName) {
        if (BACK.equals(deviceName) || FRONT.equals(deviceName)) {
            return new VideoCapturerAndroid(deviceName);
        }
        return null;
    }

    public static String getNameOfFrontFacingDevice() {
        return FRONT;
    }

    public static String getNameOfBackFacingDevice() {
        return BACK;
    }

    public boolean switchCamera(Runnable switchDoneEvent) {
        deviceName = BACK.equals(deviceName) ? FRONT : BACK;
        if (switchDoneEvent != null) {
            switchDoneEvent.run();
        }
        return true;
    }
}
