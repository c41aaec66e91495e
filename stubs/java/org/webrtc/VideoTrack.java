/* Stand-in for the WebRTC library (its engine is native code that the JVM cannot load): only the members the app calls, doing plain in-process work. */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/** Each renderer added gets the track's current frame, as a camera or a remote peer would send it. */
public class VideoTrack extends MediaStreamTrack {
    private final LinkedList<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    public void addRenderer(final VideoRenderer renderer) {
        renderers.add(renderer);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (renderers.contains(renderer) && enabled()) {
                    renderer.callbacks.renderFrame(new VideoRenderer.I420Frame(640, 360));
                }
            }
        });
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    @Override
    public void dispose() {
        renderers.clear();
    }
}
