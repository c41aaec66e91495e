/*
 * Runs a singleton WebRTC capture controller that turns each public action into a Command object
 * and sends it as the payload of a what-0 Message to a caller-supplied Handler, where the
 * commands' execute methods change the shared state. That state is the peer connection factory,
 * the Capture client, the local preview stream and renderer, the GL surface view, and a map of
 * viewers keyed by id. setCommandsHandler must come first because it posts factory creation;
 * initialize then builds the client, and addRenderer needs both. A self-rescheduling
 * GetStatsReports task feeds stats into onComplete, which writes a text HUD.
 */
package com.fenrotec.dev.webrtc.capture;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrotec.dev.Utils;
import com.fenrotec.dev.webrtc.view.VideoStreamsView;
import com.fenrotec.dev.webrtc.view.Viewer;

import java.util.HashMap;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class RtcController implements StatsObserver {

    private static final String TAG = RtcController.class.getCanonicalName();
    /**
     * The shared controller. DisposeCommand clears it, and GetStatsReports reads it statically to
     * reach the client and surface.
     */
    private static RtcController mInstance;

    /**
     * Created anew by each AddRendererCommand. It serves the preview size and is the view that
     * stats polling posts onto.
     */
    private GLSurfaceView mSurfaceView;

    /**
     * Delay in milliseconds between stats polls, so 1000 gives one HUD refresh per second.
     */
    private static final Long HUD_UPDATE_INTERVAL = 1000L;

    /**
     * Built by InitializeCommand. Most commands check it for null and do nothing without it.
     */
    private Capture mRtcClient;

    /**
     * Set only when AddRendererCommand attached the preview renderer, so DestroyCommand treats it
     * and mCaptureVideoRenderer as a pair.
     */
    private MediaStream mLocalStream;

    private VideoRenderer mCaptureVideoRenderer;

    /**
     * Optional HUD target. While it is null, formatted stats are built and dropped.
     */
    private TextView mHudTextView;

    /**
     * Filled by SetupViewerCommand and emptied by StopViewerCommand, but getViewer and
     * getViewerStatus read it directly on the caller's thread.
     */
    private HashMap<String, Viewer> mViewersMap;

    /**
     * Created by InitializeConnectionFactoryCommand and passed to Capture and every Viewer, so it
     * must exist before those commands run.
     */
    private PeerConnectionFactory mPeerConnectionFactory;

    /**
     * Null both before setCommandsHandler and after dispose; getInstance treats null as a dead
     * controller.
     */
    private Handler mCommandsHandler;

    private Context mContext;

    /**
     * Wall-clock milliseconds taken at startHudTracking, subtracted from report timestamps for the
     * HUD's elapsed time.
     */
    private long mStartTime;

    public static RtcController getInstance() {
        // Builds a new controller when none exists or the current one has no handler. Until
        // setCommandsHandler is called on the result, every call returns a fresh instance.
        if (mInstance == null || mInstance.mCommandsHandler == null) {
            Log.d(TAG, "getInstance() doesn't exist - create");
            mInstance = new RtcController();
        } else {
            Log.d(TAG, "getInstance() exists");
        }
        return mInstance;
    }

    public void setCommandsHandler(Handler handler) {
        mCommandsHandler = handler;
        // Factory creation is posted as the first command on the new handler, so commands queued
        // after it on the same handler find mPeerConnectionFactory set.
        Message message = Message.obtain(mCommandsHandler, 0,
                new InitializeConnectionFactoryCommand());
        message.sendToTarget();
    }

    private RtcController() {
        Log.d(TAG, "RtcController()");
        mViewersMap = new HashMap<String, Viewer>();
    }

    public void initialize(Context context, CaptureParameters captureParams,
            Capture.CaptureListener captureListener) {
        Log.d(TAG, "initialize mCommandsHandler == null->" + (mCommandsHandler == null));
        // Capture is built on the handler's thread, using the factory from the earlier command and
        // the context stored for later commands.
        Message message = Message.obtain(mCommandsHandler, 0, new InitializeCommand(context,
                captureParams, captureListener));
        message.sendToTarget();
    }

    public void dispose() {
        Message message = Message.obtain(mCommandsHandler, 0, new DisposeCommand());
        message.sendToTarget();
    }

    /**
     * Set directly rather than through the handler, so the next onComplete uses it.
     */
    public void setHudTextView(TextView textView) {
        Log.d(TAG, "setHudTextView");
        this.mHudTextView = textView;
    }

    public void addRenderer(ViewGroup surfaceContainer, boolean onTop,
            RtcControllerListener listener) {
        // The command reads mContext and mRtcClient, so initialize must have been posted earlier
        // on the same handler.
        Message message = Message.obtain(mCommandsHandler, 0, new AddRendererCommand(
                surfaceContainer, onTop, listener));
        message.sendToTarget();
    }

    public boolean startRecording() {
        Log.d(TAG, "onStartRecording");
        Message message = Message.obtain(mCommandsHandler, 0, new StartRecordingCommand());
        message.sendToTarget();
        // Always true: it only reports that the command was posted, not that recording began.
        return true;
    }

    public void setupViewer(Viewer.ViewerListener callback, String viewerId) {
        Log.d(TAG, "setupViewer");
        Message message = Message.obtain(mCommandsHandler, 0, new SetupViewerCommand(callback,
                viewerId));
        message.sendToTarget();
    }

    public void startViewer(String viewerId) {
        Log.d(TAG, "startViewer");
        Message message = Message.obtain(mCommandsHandler, 0, new StartViewerCommand(viewerId));
        message.sendToTarget();
    }

    public void stopViewer(String viewerId) {
        Log.d(TAG, "stopViewer");
        Message message = Message.obtain(mCommandsHandler, 0, new StopViewerCommand(viewerId));
        message.sendToTarget();
    }

    public void setViewerStatus(String viewerId, Viewer.Status status) {
        Log.d(TAG, "setViewerStatus");
        Message message = Message.obtain(mCommandsHandler, 0, new SetViewerStatusCommand(status,
                viewerId));
        message.sendToTarget();
    }

    public void setViewerRemoteSdp(String viewerId, String sdp) {
        Log.d(TAG, "setViewerRemoteSdp");
        Message message = Message.obtain(mCommandsHandler, 0, new SetRemoteViewerSdpCommand(sdp,
                viewerId));
        message.sendToTarget();
    }

    public void addViewerRenderer(String viewerId, MediaStream mediaStream, VideoStreamsView vsv) {
        Log.d(TAG, "addViewerRenderer");
        Message message = Message.obtain(mCommandsHandler, 0, new AddViewerRendererCommand(
                mediaStream, vsv, viewerId));
        message.sendToTarget();
    }

    public Viewer.Status getViewerStatus(String viewerId) {
        Viewer viewer = mViewersMap.get(viewerId);
        // An unknown id reports INACTIVE rather than null.
        return viewer == null ? Viewer.Status.INACTIVE : viewer.getStatus();
    }

    public Viewer getViewer(String viewerId) {
        return mViewersMap.get(viewerId);
    }

    public boolean reconnect() {
        Log.d(TAG, "reconnect");
        Message message = Message.obtain(mCommandsHandler, 0, new ReconnectCommand());
        message.sendToTarget();
        return true;
    }

    public boolean isRecording() {
        // False while there is no capture client.
        return mRtcClient == null ? false : mRtcClient.isRecording();
    }

    public void stopRecording() {
        Log.d(TAG, "onStopRecording");
        Message message = Message.obtain(mCommandsHandler, 0, new StopRecordingCommand());
        // Stop is queued before destroy, so the client stops recording before the preview and
        // client are torn down.
        message.sendToTarget();
        Message.obtain(mCommandsHandler, 0, new DestroyCommand()).sendToTarget();
    }

    public void addCaptureListener(Capture.CaptureListener captureListener) {
        Log.d(TAG, "addRtcCallbacksListener");
        Message message = Message
                .obtain(mCommandsHandler, 0, new AddCaptureListenerCommand(captureListener));
        message.sendToTarget();
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        Message message = Message.obtain(mCommandsHandler, 0, new DestroyCommand());
        message.sendToTarget();
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        Message message = Message.obtain(mCommandsHandler, 0, new PauseCommand());
        message.sendToTarget();
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        Message message = Message.obtain(mCommandsHandler, 0, new ResumeCommand());
        message.sendToTarget();
    }

    public void cancelConnection() {
        Message message = Message.obtain(mCommandsHandler, 0, new CancelConnectionCommand());
        message.sendToTarget();
    }

    public Point getPreviewSize() {
        // Null until AddRendererCommand has run or after dispose. Before layout the view reports 0
        // by 0.
        return mSurfaceView == null ? null : new Point(mSurfaceView.getWidth(),
                mSurfaceView.getHeight());
    }

    @Override
    public void onComplete(StatsReport[] reports) {
        Log.d(TAG, "StatsObserver onComplete ");
        StringBuilder stringBuilder = new StringBuilder();
        for (StatsReport report : reports) {
            for (StatsReport.Value value : report.values) {
                if (report.id.equals("bweforvideo")) {
                    // Strips name fragments, so googActualEncBitrate becomes ActualEncBitrate
                    // after removing goog, then ActualBitrate after removing Enc, and matches the
                    // check below.
                    String reportName = value.name.replace("goog", "").replace("Available", "")
                            .replace("Bandwidth", "").replace("Enc", "");
                    if (reportName.equals("ActualBitrate")) {
                        // elapsed time since HUD tracking started
                        String timestamp = Utils.convertMillisToMinutes((long) (report.timestamp
                                - this.mStartTime));
                        stringBuilder.append("Timestamp=").append(timestamp).append("\n");
                        stringBuilder.append(reportName).append("=").append(value.value)
                                .append("\n");
                    }
                } else if (report.type.equals("ssrc")) {
                    // Only the goog prefix is stripped here, so googFrameWidthSent becomes
                    // FrameWidthSent.
                    String reportName = value.name.replace("goog", "");
                    if (reportName.equals("CodecName") || reportName.equals("FrameRateSent")
                            || reportName.equals("FrameWidthSent")
                            || reportName.equals("FrameHeightSent")) {
                        stringBuilder.append(reportName).append("=").append(value.value)
                                .append("\n");
                    }
                }
            }
        }
        // Drops the trailing newline from the last line. With no matching values the builder stays
        // empty, and the HUD is set to empty text.
        if (stringBuilder.length() != 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        String result = stringBuilder.toString();
        if (mHudTextView != null) {
            mHudTextView.setText(result);
        }
    }

    public void startHudTracking() {
        Log.d(TAG, "startHudTracking");
        // Needs mSurfaceView, so AddRendererCommand must already have run. The posted task becomes
        // currentStatsReportTask.
        this.mStartTime = System.currentTimeMillis();
        mSurfaceView.post(new GetStatsReports());
    }

    public void stopHudTracking() {
        Log.d(TAG, "stopHudTracking");
        // Flags only the most recently created task. That task still runs once more, requests
        // stats, and then does not reschedule, so one more HUD update follows.
        if (GetStatsReports.currentStatsReportTask != null) {
            GetStatsReports.currentStatsReportTask.isStopped = true;
        }
    }

    private class AddViewerRendererCommand implements Command {

        MediaStream mediaStream;

        VideoStreamsView vsv;

        String viewerId;

        public AddViewerRendererCommand(MediaStream mStream, VideoStreamsView view, String id) {
            mediaStream = mStream;
            vsv = view;
            viewerId = id;
        }

        @Override
        public void execute() {
            Viewer viewer = mViewersMap.get(viewerId);
            if (null != viewer) {
                if (mediaStream.videoTracks.size() == 1) {
                    if (viewer.getVideoRenderer() != null) {
                        // Any earlier renderer is detached from this stream's track and disposed
                        // before the replacement is made, so the viewer holds one renderer at a
                        // time.
                        mediaStream.videoTracks.get(0).removeRenderer(viewer.getVideoRenderer());
                        viewer.getVideoRenderer().dispose();
                    }
                    VideoRenderer videoRenderer = new VideoRenderer(vsv.getYuvImageRenderer());
                    mediaStream.videoTracks.get(0).addRenderer(videoRenderer);
                    viewer.setVideoRenderer(videoRenderer);
                }
            }
        }
    }

    private class SetRemoteViewerSdpCommand implements Command {

        String sdp;

        String viewerId;

        public SetRemoteViewerSdpCommand(String remoteSdp, String id) {
            sdp = remoteSdp;
            viewerId = id;
        }

        @Override
        public void execute() {
            // Unknown ids are ignored, as in the status command below.
            Viewer viewer = mViewersMap.get(viewerId);
            if (null != viewer) {
                viewer.setRemoteSdp(sdp);
            }
        }
    }

    private class SetViewerStatusCommand implements Command {

        Viewer.Status status;

        String viewerId;

        public SetViewerStatusCommand(Viewer.Status st, String id) {
            status = st;
            viewerId = id;
        }

        @Override
        public void execute() {
            Viewer viewer = mViewersMap.get(viewerId);
            if (null != viewer) {
                viewer.setStatus(status);
            }
        }
    }

    private class StopViewerCommand implements Command {

        String viewerId;

        public StopViewerCommand(String id) {
            viewerId = id;
        }

        @Override
        public void execute() {
            Viewer viewer = mViewersMap.get(viewerId);
            // A viewer without a media stream yet has no renderer to detach, but is closed too.
            if (null != viewer) {
                VideoRenderer videoRenderer = viewer.getVideoRenderer();
                // The renderer is detached only when the stream, a first video track and the
                // renderer all exist.
                if (viewer.getMediaStream() != null && !viewer.getMediaStream().videoTracks.isEmpty() && videoRenderer != null) {
                    Log.d(TAG, "cleanupViewer = remove video tracks");
                    viewer.getMediaStream().videoTracks.getFirst().removeRenderer(videoRenderer);
                    videoRenderer.dispose();
                    viewer.setVideoRenderer(null);
                }

                // Clears candidates, closes the connection and unhooks the callback and id before
                // dropping the map entry. After this, getViewerStatus reports INACTIVE for the id.
                viewer.clearPendingCandidates();
                viewer.closePeerConnection();
                viewer.setCallback(null);
                viewer.setViewerId(null);
                mViewersMap.remove(viewerId);
                Log.d(TAG, "cleanupViewer viewer = null");
            }

        }
    }

    private class StartViewerCommand implements Command {

        String viewerId;

        public StartViewerCommand(String id) {
            viewerId = id;
        }

        @Override
        public void execute() {
            // Looks up the viewer registered by an earlier SetupViewerCommand for the same id.
            Viewer viewer = mViewersMap.get(viewerId);
            viewer.createAnswer();
        }
    }

    private class SetupViewerCommand implements Command {

        Viewer.ViewerListener callback;

        String viewerId;

        public SetupViewerCommand(Viewer.ViewerListener cb, String id) {
            callback = cb;
            viewerId = id;
        }

        @Override
        public void execute() {
            // The viewer shares the controller's factory. Reusing an id replaces the earlier map
            // entry without stopping it.
            Viewer viewer = new Viewer(callback, mPeerConnectionFactory);
            viewer.setViewerId(viewerId);
            mViewersMap.put(viewerId, viewer);
        }
    }

    private class DisposeCommand implements Command {

        @Override
        public void execute() {
            Log.d(TAG, "DisposeCommand");
            // Disposes the factory, then cancels pending stats polls on the surface. Clearing
            // mCommandsHandler and mInstance makes the next getInstance build a new controller.
            mPeerConnectionFactory.dispose();
            if (mSurfaceView != null) {
                mSurfaceView.removeCallbacks(GetStatsReports.currentStatsReportTask);
                mSurfaceView = null;
            }
            mCommandsHandler = null;
            mRtcClient = null;
            mContext = null;
            mPeerConnectionFactory = null;
            mInstance = null;
        }
    }

    private class InitializeConnectionFactoryCommand implements Command {

        @Override
        public void execute() {
            mPeerConnectionFactory = new PeerConnectionFactory();
        }
    }

    private class CancelConnectionCommand implements Command {

        @Override
        public void execute() {
            // Without a client there is nothing to cancel.
            if (mRtcClient != null) {
                mRtcClient.cancelConnection();
            }
        }
    }

    private class ResumeCommand implements Command {

        @Override
        public void execute() {
            // The surface is resumed only when a preview renderer was attached to it.
            if (mSurfaceView != null && mCaptureVideoRenderer != null) {
                mSurfaceView.onResume();
            }
        }
    }

    private class PauseCommand implements Command {

        @Override
        public void execute() {
            if (mSurfaceView != null) {
                mSurfaceView.onPause();
            }
        }

    }

    private class DestroyCommand implements Command {

        @Override
        public void execute() {
            Log.d(TAG, "DestroyCommand execute");
            // Local preview teardown runs only when both the stream and renderer were set by
            // AddRendererCommand. It uses mContext from InitializeCommand to reach the main
            // looper.
            if (mLocalStream != null && mCaptureVideoRenderer != null) {
                Handler mainHandler = new Handler(mContext.getMainLooper());
                // The surface is read now: dispose may clear the field before this runs.
                final GLSurfaceView surfaceView = mSurfaceView;
                Runnable removeSurface = new Runnable() {

                    @Override
                    public void run() {
                        ViewGroup parent = (ViewGroup) surfaceView.getParent();
                        if (parent != null) {
                            // Removes every child of the container, not only the surface, on the
                            // main thread.
                            parent.removeAllViews();
                        }
                    }
                };
                mainHandler.post(removeSurface);

                Log.d(TAG, "DestroyCommand (mLocalStream != null && mVideoRenderer != null");
                // The renderer is detached from the first video track and disposed before the
                // client below is disposed.
                mLocalStream.videoTracks.getFirst().removeRenderer(mCaptureVideoRenderer);
                mCaptureVideoRenderer.dispose();
                mCaptureVideoRenderer = null;
                mLocalStream = null;
            } else {
                Log.d(TAG, "DestroyCommand (mLocalStream == null || mVideoRenderer == null");
            }

            // The client is disposed whether or not a preview existed.
            if (mRtcClient != null) {
                mRtcClient.dispose();
                mRtcClient = null;
            }
        }
    }

    private class StopRecordingCommand implements Command {

        @Override
        public void execute() {
            Log.d(TAG, "StopRecordingCommand execute");
            if (mRtcClient != null) {
                mRtcClient.stopRecording();
            }
        }
    }

    private class ReconnectCommand implements Command {

        @Override
        public void execute() {
            Log.d(TAG, "ReconnectCommand execute");
            // The preview renderer is detached and disposed before reconnecting. A new one comes
            // only from another AddRendererCommand, while mLocalStream keeps its old value.
            final MediaStream mediaStream = mRtcClient.getVideoStream();
            if (!mediaStream.videoTracks.isEmpty() && mCaptureVideoRenderer != null) {
                mediaStream.videoTracks.getFirst().removeRenderer(mCaptureVideoRenderer);
                mCaptureVideoRenderer.dispose();
                mCaptureVideoRenderer = null;
            }
            mRtcClient.reconnect();
        }
    }

    private class StartRecordingCommand implements Command {

        @Override
        public void execute() {
            Log.d(TAG, "StartRecordingCommand execute");
            if (mRtcClient != null) {
                mRtcClient.startRecording();
            }
        }
    }

    private class AddCaptureListenerCommand implements Command {

        Capture.CaptureListener listener;

        public AddCaptureListenerCommand(Capture.CaptureListener rtcListener) {
            listener = rtcListener;
        }

        @Override
        public void execute() {
            // Listeners are added only to an existing client, so posting this before initialize
            // drops the listener.
            if (mRtcClient != null) {
                mRtcClient.addRtcCallbacksListener(listener);
            }
        }

    }

    private class AddRendererCommand implements Command {

        ViewGroup surfaceContainer;

        boolean onTop;

        RtcControllerListener listener;

        public AddRendererCommand(ViewGroup surfaceContainer, boolean onTop,
                RtcControllerListener l) {
            this.surfaceContainer = surfaceContainer;
            this.onTop = onTop;
            this.listener = l;
        }

        @Override
        public void execute() {
            Log.d(TAG, "AddRendererCommand execute");
            // Each call makes a new surface and binds VideoRendererGui to it, replacing the
            // previous mSurfaceView reference.
            mSurfaceView = new GLSurfaceView(mContext);
            mSurfaceView.setZOrderOnTop(onTop);
            VideoRendererGui.setView(mSurfaceView, null);

            final MediaStream mediaStream = mRtcClient.getVideoStream();
            try {
                if (!mediaStream.videoTracks.isEmpty()) {

                    // Any earlier preview renderer is detached and disposed first, so the first
                    // track carries at most one capture renderer from this controller.
                    if (mCaptureVideoRenderer != null) {
                        mediaStream.videoTracks.getFirst()
                                .removeRenderer(mCaptureVideoRenderer);
                        mCaptureVideoRenderer.dispose();
                    }
                    // Covers the whole view, 0 to 100 on each axis, filling with aspect preserved
                    // and no mirroring.
                    mCaptureVideoRenderer = VideoRendererGui.createGui(0, 0, 100, 100,
                            VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, false);
                    mediaStream.videoTracks.getFirst().addRenderer(mCaptureVideoRenderer);
                    mLocalStream = mediaStream;
                }
            } catch (Exception e) {
                // Errors while attaching are only printed; the surface is still added below, with
                // mLocalStream left unchanged.
                e.printStackTrace();
            }

            // The view insertion is posted to the context's main looper, since the command may run
            // on another thread.
            Handler mainHandler = new Handler(mContext.getMainLooper());

            Runnable addSurface = new Runnable() {

                @Override
                public void run() {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT, 1);
                    surfaceContainer.addView(mSurfaceView, params);

                    // Fires onRendererAdded once, on the first layout after the surface is added,
                    // then unregisters. Nulling listener keeps repeated layout passes from calling
                    // it again.
                    surfaceContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {

                            if (listener != null) {
                                listener.onRendererAdded();
                                surfaceContainer.removeOnLayoutChangeListener(this);
                                listener = null;
                            }
                        }
                    });
                }
            };
            mainHandler.post(addSurface);
        }

    }

    private class InitializeCommand implements Command {

        private Context context;

        private CaptureParameters captureParams;

        private Capture.CaptureListener listener;

        public InitializeCommand(Context con, CaptureParameters cp,
                Capture.CaptureListener captureListener) {
            Log.d(TAG, "InitializeCommand() constructor");
            context = con;
            captureParams = cp;
            listener = captureListener;
        }

        @Override
        public void execute() {
            Log.d(TAG, "InitializeCommand() execute");
            // Stores the context for AddRendererCommand and DestroyCommand, which build
            // main-thread handlers from it.
            mContext = context;
            mRtcClient = new Capture(mContext, captureParams, mPeerConnectionFactory, listener);
        }
    }

    // Polls the capture client for stats reports every HUD_UPDATE_INTERVAL until stopped
    private static class GetStatsReports implements Runnable {

        /**
         * Per-task flag, checked after each stats request to decide whether to reschedule.
         */
        private boolean isStopped;

        /**
         * Latest created task, used by stopHudTracking to stop polling and by DisposeCommand to
         * remove pending callbacks.
         */
        private static GetStatsReports currentStatsReportTask;

        public GetStatsReports() {
            // Every construction, including each reschedule, moves the pointer to the new task.
            currentStatsReportTask = this;
        }

        @Override
        public void run() {
            // Reads the controller statically, so it relies on mInstance and its client staying
            // set until polling stops.
            // Teardown may have cleared the controller or its client since this was posted.
            if (mInstance == null || mInstance.mRtcClient == null) return;
            // The controller is passed as the StatsObserver, so results arrive in onComplete.
            RtcController.mInstance.mRtcClient.getStatsReports(mInstance);
            if (!isStopped) {
                // Schedules a fresh task one interval later on the current surface. That task
                // becomes currentStatsReportTask, so a later stop flags the scheduled one.
                mInstance.mSurfaceView.postDelayed(new GetStatsReports(), HUD_UPDATE_INTERVAL);
            }
        }
    }

    /**
     * Callback for addRenderer, called once on the main thread after the container's first layout
     * change following the surface insertion.
     */
    public interface RtcControllerListener {

        public void onRendererAdded();
    }
}
