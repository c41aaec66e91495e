/* Stand-in for the WebRTC library (its engine is native code that the JVM cannot load): only the members the app calls, doing plain in-process work. */
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
