/*
 * Sets up a GLES 2 surface that draws only on request and ties the WebRTC renderer callback to it:
 * each renderFrame on the callback calls onFrame, which requests a render and, for the first frame
 * alone, posts the bus event through the main looper. Each draw clears the surface to opaque
 * black. The measured size follows the display size given at construction or through
 * updateDisplaySize, and the bus is injected from the application graph in the constructor.
 */
package com.fenrotec.dev.webrtc.view;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.fenrotec.common.PerchApplication;
import com.squareup.otto.Bus;

import org.webrtc.VideoRenderer;

import javax.inject.Inject;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view a viewer's remote video is drawn in. Frames come through getYuvImageRenderer(); each
 * one asks for a redraw, and the first one posts VideoStreamViewDrawFrame with the viewer's id so
 * the screens can swap their placeholder for the video.
 */
public class VideoStreamsView extends GLSurfaceView implements GLSurfaceView.Renderer {

    @Inject
    Bus bus;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Point displaySize;
    private String captureSourceId;
    /**
     * Never cleared, so a view posts its draw event once at most.
     */
    private boolean firstFrameReceived;

    /**
     * The frame's contents are not read here; its arrival only drives onFrame.
     */
    private final VideoRenderer.Callbacks yuvImageRenderer = new VideoRenderer.Callbacks() {
        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            onFrame();
        }
    };

    public VideoStreamsView(Context context, Point displaySize) {
        super(context);
        this.displaySize = displaySize;
        ((PerchApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // With RENDERMODE_WHEN_DIRTY, onDrawFrame runs only after requestRender or a surface
        // change, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public VideoRenderer.Callbacks getYuvImageRenderer() {
        return yuvImageRenderer;
    }

    public void setCaptureSourceId(String captureSourceId) {
        this.captureSourceId = captureSourceId;
    }

    public void updateDisplaySize(Point displaySize) {
        this.displaySize = displaySize;
        requestLayout();
    }

    private void onFrame() {
        if (!firstFrameReceived) {
            firstFrameReceived = true;
            // Posted through the main looper so the bus is reached on the UI thread whatever
            // thread delivers the frame; captureSourceId is read when the runnable runs, so it
            // needs to be set before the first frame.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    bus.post(new VideoStreamViewDrawFrame(captureSourceId));
                }
            });
        }
        requestRender();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the display size unless the parent's spec limits it, e.g. 1080 wide
        // under AT_MOST 720 gives 720 and under EXACTLY 600 gives 600.
        setMeasuredDimension(resolveSize(displaySize.x, widthMeasureSpec), resolveSize(displaySize.y, heightMeasureSpec));
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
