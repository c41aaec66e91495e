package com.fenrotec.dev.webrtc.view;

/**
 * Posted when a viewer's video view draws its first frame.
 */
public class VideoStreamViewDrawFrame {

    private final String viewerId;

    public VideoStreamViewDrawFrame(String viewerId) {
        this.viewerId = viewerId;
    }

    public String getViewerId() {
        return viewerId;
    }
}
