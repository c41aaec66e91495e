/*
 * Holds the settings that Capture reads when it builds its video and audio tracks. The aspect
 * getters treat 0 as unset and return 16:9. Capture reads only the aspect, the direction and the
 * audio flag.
 */
package com.fenrotec.dev.webrtc.capture;

/**
 * A class is used to pass the capture parameters to the capture class.
 * The default parameters are defined here.
 */
public class CaptureParameters {

    /**
     * A value of 0 means unset; for example, setting the width to 0 makes getAspectWidth return
     * 16.
     */
    private int aspectWidth= 0;
    private int aspectHeight= 0;
    /**
     * Null until it is set. Capture calls equals on it, so a direction must be set before a
     * Capture is built.
     */
    private String cameraDirection;
    private boolean isAudioAvailable;
    private boolean cropDisplay = true;
    private int bitrate = 0;
    private boolean onTop = false;

    public CaptureParameters() {}

    public int getAspectWidth() {
        if (aspectWidth == 0)
            return 16;
        return aspectWidth;
    }

    public void setAspectWidth(int aspectWidth) {
        this.aspectWidth = aspectWidth;
    }

    public int getAspectHeight() {
        if (aspectHeight == 0)
            return 9;
        return aspectHeight;
    }

    public void setAspectHeight(int aspectHeight) {
        this.aspectHeight = aspectHeight;
    }

    public String getCameraDirection() {
        return cameraDirection;
    }

    public void setCameraDirection(String cameraDirection) {
        this.cameraDirection = cameraDirection;
    }

    public boolean isAudioAvailable() {
        return isAudioAvailable;
    }

    public void setAudioAvailable(boolean isAudioAvailable) {
        this.isAudioAvailable = isAudioAvailable;
    }

    public boolean isCropDisplay() {
        return cropDisplay;
    }

    public void setCropDisplay(boolean cropDisplay) {
        this.cropDisplay = cropDisplay;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public boolean getOnTop() { return onTop; }

    public void setOnTop(boolean onTop) {
        this.onTop = onTop;
    }
}
