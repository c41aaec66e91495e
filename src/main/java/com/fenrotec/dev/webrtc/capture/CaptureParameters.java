package com.fenrotec.dev.webrtc.capture;

/**
 * A class is used to pass the capture parameters to the capture class.
 * The default parameters are defined here.
 */
public class CaptureParameters {

    private int aspectWidth= 0;
    private int aspectHeight= 0;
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

    public void setAspectWidth(int apsectWidth) {
        this.aspectWidth = apsectWidth;
    }

    public int getAspectHeight() {
        if (aspectHeight == 0)
            return 9;
        return aspectHeight;
    }

    public void setAspectHeight(int aspectHeight__) {
        this.aspectHeight = aspectHeight__;
    }

    public String getCameraDirection() {
        return cameraDirection;
    }

    public void setCameraDirection(String CameraDirection) {
        this.cameraDirection = CameraDirection;
    }

    public boolean isAudioAvailable() {
        return isAudioAvailable;
    }

    public void setAudioAvailable(boolean IsAudioAvailable) {
        this.isAudioAvailable = IsAudioAvailable;
    }

    public boolean isCropDisplay() {
        return cropDisplay;
    }

    public void setCropDisplay(boolean CropDisplay) {
        this.cropDisplay = CropDisplay;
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
