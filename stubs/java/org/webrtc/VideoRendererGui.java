/* Stand-in for the WebRTC library (its engine is native code that the JVM cannot load): only the members the app calls, doing plain in-process work. */
package org.webrtc;

import android.opengl.GLSurfaceView;

/** The on-screen renderer is a device: frames handed to it are not drawn. */
public class VideoRendererGui {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    private static GLSurfaceView view;

    public static void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        view = surface;
        if (eglContextReadyCallback != null) {
            eglContextReadyCallback.run();
        }
    }

    public static VideoRenderer createGui(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
        if (view == null) {
            throw new IllegalStateException("setView must come before createGui");
        }
        return new VideoRenderer(new VideoRenderer.Callbacks() {
            @Override
            public void renderFrame(VideoRenderer.I420Frame frame) {
            }
        });
    }
}
