package com.fenrotec.dev.webrtc.capture;

public interface Command {
    /**
     * Command process implementation.
     */
    void execute();
}
