/*
 * Singleton that turns each UI request into a Command message for one dedicated looper thread, so
 * the factory and the Capture client are created and driven there. Construction starts that
 * thread, blocks until its handler exists, and queues factory creation first. Later commands need
 * initialize to have run. Messages use what 0, except dispose, which uses what 1. While HUD
 * tracking runs, the client's stats are polled once a second and a filtered summary is shown in a
 * TextView.
 */
package com.fenrotec.webrtc;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrotec.api.model.Camera;
import com.fenrotec.common.Logger;
import com.fenrotec.common.Utils;
import com.fenrotec.dev.webrtc.capture.Command;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import java.util.concurrent.CountDownLatch;

public class RtcController implements StatsObserver{

    /**
     * Replaced by getInstance when it is absent or when DisposeCommand has cleared its handler.
     */
    private static RtcController mInstance;
    private static final String TAG = RtcController.class.getCanonicalName();

    /**
     * Set by InitializeCommand. The camera-update, cancel, destroy and add-renderer commands call
     * it without a null check, so initialize must be queued before them.
     */
    private Capture mRtcClient;
    private TextView mHudTextView;
    private VideoRenderer mVideoRenderer;
    private PeerConnectionFactory mPeerConnectionFactory;
    private MediaStream mLocalStream;
    private GLSurfaceView mSurfaceView;
    private Context mContext;
    private Handler mCommandsHandler;
    /**
     * Wall-clock milliseconds at startHudTracking, subtracted from each report timestamp to give
     * the elapsed time.
     */
    private long mStartTime;

    /**
     * The constructor blocks until the command thread's handler exists, so the returned controller
     * normally has mCommandsHandler set.
     */
    public static RtcController getInstance()
    {
        if (mInstance == null || mInstance.mCommandsHandler == null)
            mInstance = new RtcController();
        return mInstance;
    }

    /**
     * Builds a name=value line for each kept stat. For the bandwidth report, the goog, Available,
     * Bandwidth and Enc fragments are stripped, so googActualEncBitrate becomes ActualBitrate, the
     * only value kept, with the elapsed time written above it. For ssrc reports, only the codec
     * name and the sent frame rate, width and height survive.
     */
    @Override // StatsObserver
    public void onComplete(final StatsReport[] statsReports) {

        Logger.logD(TAG, "StatsObserver onComplete ");
        StringBuilder statsMessageBuilder = new StringBuilder();



        for (StatsReport report : statsReports) {
            for (StatsReport.Value value : report.values) {
                String valueName;

                if (report.id.equals("bweforvideo")) {
                    valueName = value.name.replace("goog", "").replace("Available", "").replace("Bandwidth", "").replace("Enc", "");
                    if (valueName.equals("ActualBitrate")) {
                        // The double timestamp minus the start time is cast to long before Utils
                        // formats it.
                        String time = Utils.convertMillisToMinutes((long)(report.timestamp - mStartTime));
                        statsMessageBuilder.append("Timestamp").append("=").append(time).append("\n");
                        statsMessageBuilder.append(valueName).append("=").append(value.value).append("\n");
                    }
                } else if (report.type.equals("ssrc")) {
                    valueName = value.name.replace("goog", "");

                    if (!valueName.equals("CodecName") && !valueName.equals("FrameRateSent")
                            && !valueName.equals("FrameWidthSent")
                            && !valueName.equals("FrameHeightSent")) {
                        continue;
                    }
                    statsMessageBuilder.append(valueName).append("=").append(value.value).append("\n");
                }
            }
        }
        // Drops the trailing newline. The length check avoids deleteCharAt(-1), which would throw
        // when no stat matched.
        if(statsMessageBuilder.length() != 0)
            statsMessageBuilder.deleteCharAt(statsMessageBuilder.length() - 1);

        // Without a HUD view, the summary is built and then discarded.
        if (mHudTextView != null)
            mHudTextView.setText(statsMessageBuilder.toString());
    }

//////////////////////////////////////Hud////////////////////////////////////////////////////////////
    public void startHudTracking()
    {
        Logger.logD(TAG, "startHudTracking");

        // Needs addRenderer to have created mSurfaceView. The first poll runs through the view's
        // message queue, and each poll schedules the next.
        mStartTime = System.currentTimeMillis();
        mSurfaceView.post(new GetStatsReports());
    }

    public void stopHudTracking()
    {
        Logger.logD(TAG, "stopHudTracking");

        // Only the pending task is flagged. It still fetches stats once when it runs, but then
        // schedules no successor.
        if (GetStatsReports.currentStatsReportTask != null)
            GetStatsReports.currentStatsReportTask.isStopped = true;
    }

///////////////////////////////////////Commands///////////////////////////////////////////////////////
///////////////////////////////////////Initialize////////////////////////////////////////////////////////////////////////
    private RtcController()
    {
        // The thread's looper is set up on that thread; the constructor waits for its callback, so
        // mCommandsHandler is set before getInstance returns and the methods below post to it.
        final CountDownLatch ready = new CountDownLatch(1);
        WebRtcClientThread.CommandHandler.initialize(
                new WebRtcClientThread.CommandHandler.CommandHandlerInitListener() {
                    @Override
                    public void onCommandHandlerInitialized() {
                        mCommandsHandler = WebRtcClientThread.CommandHandler.getInstance().getHandler();
                        // Gives the same handler to the capture package's RtcController, so both
                        // post onto this one thread.
                        com.fenrotec.dev.webrtc.capture.RtcController.getInstance().setCommandsHandler(mCommandsHandler);
                        // Queued before the latch opens, so the factory exists before any command
                        // a caller sends after getInstance returns.
                        Message peerConnectionFactoryMessage = Message.obtain(mCommandsHandler, 0, new InitializeConnectionFactoryCommand());
                        peerConnectionFactoryMessage.sendToTarget();
                        ready.countDown();
                    }
                });
        try {
            ready.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The constructor then returns, possibly before
            // mCommandsHandler has been set.
            Thread.currentThread().interrupt();
        }
    }

///////////////////// Initialize the Peerconnectionfactory///////////////////////
    private class InitializeConnectionFactoryCommand implements Command
    {
        @Override
        public void execute() {
            mPeerConnectionFactory = new PeerConnectionFactory();
        }
    }


    public void initialize(Context context, Camera camera) {
        Logger.logD(TAG, "MediaStreamingController");
        // Capture is built on the command thread from the factory created by the earlier queued
        // command.
        Message initializeMessage = Message.obtain(mCommandsHandler, 0, new InitializeCommand(context, camera));
        initializeMessage.sendToTarget();
    }

    ////////////dispose MediaStreamingController CommandHandler/////////
    public void dispose()
    {
        // Disposes the factory and stops the looper. The cleared handler makes the next
        // getInstance build a fresh controller.
        // Sent as what 1, so a destroy that drops the commands queued before it keeps this one.
        Message disposeMessage = Message.obtain(mCommandsHandler, 1, new DisposeCommand());
        disposeMessage.sendToTarget();
    }

    public void setHudTextView(TextView hudTV)
    {
        Logger.logD(TAG, "setHudTextView");
        // A plain field write from the caller's thread; onComplete reads it each time stats
        // arrive.
        mHudTextView = hudTV;
    }
////////////////adds the renderer to the surfaceContainer//////////////////
    public void addRenderer(ViewGroup surfaceContainer)
    {
        Message addRendererMessage = Message.obtain(mCommandsHandler, 0, new AddRendererCommand(surfaceContainer));
        addRendererMessage.sendToTarget();
    }
////////////////start the recording////////////////
    public boolean startRecording()
    {
        Logger.logD(TAG, "onStartRecording");
        Message startRecordingMessage = Message.obtain(mCommandsHandler, 0, new StartRecordingCommand());
        startRecordingMessage.sendToTarget();
        // Returns true as soon as the command is queued, before it has run, so the result says
        // nothing about whether recording started.
        return true;
    }
////////////////reconnect/////////////////////////
    public boolean reconnect()
    {
        Logger.logD(TAG, "reconnect");
        Message reconnectMessage = Message.obtain(mCommandsHandler, 0, new ReconnectCommand());
        reconnectMessage.sendToTarget();
        return true;
    }
////////////////stop the recording////////////////////
    public boolean stopRecording()
    {
        Logger.logD(TAG, "onStopRecording");
        Message stopRecordingMessage = Message.obtain(mCommandsHandler, 0, new StopRecordingCommand());
        stopRecordingMessage.sendToTarget();
        return true;
    }
////////////////add an RtcUiCallbacksListener////////////////////////////
    public void addRtcCallbacksListener(RtcUiCallbacksListener rtcUiCallbackListener)
    {
        Logger.logD(TAG, "addRtcCallbacksListener");
        // Returns without queuing when no command-thread handler exists.
        if (mCommandsHandler == null)
            return;
        Message addRtcUiCallbackMessage = Message.obtain(mCommandsHandler, 0, new AddRtcCallbackListenerCommand(rtcUiCallbackListener));
        addRtcUiCallbackMessage.sendToTarget();
    }

////////////////////Lifecycle////////////////////

    public void onDestroy()
    {
        Logger.logD(TAG, "onDestroy");
        Message destroyMessage = Message.obtain(mCommandsHandler, 0, new DestroyCommand());

        if (destroyMessage != null)
            destroyMessage.sendToTarget();
    }
    public void onPause()
    {
        Logger.logD(TAG, "onPause");
        Message pauseMessage = Message.obtain(mCommandsHandler, 0, new PauseCommand());

        if (pauseMessage != null)
            pauseMessage.sendToTarget();
    }

    public void onResume()
    {
        Logger.logD(TAG, "onResume");
        Message resumeMessage = Message.obtain(mCommandsHandler, 0, new ResumeCommand());

        if (resumeMessage != null)
            resumeMessage.sendToTarget();
    }


    public void cancelConnection()
    {
        Message cancelMessage = Message.obtain(mCommandsHandler, 0, new CancelConnectionCommand());
        if (cancelMessage != null)
            cancelMessage.sendToTarget();
    }

    public void cameraUpdated(Camera camera) {
        Message cameraUpdatedMessage = Message.obtain(mCommandsHandler, 0, new CameraUpdatedCommand(camera));
        cameraUpdatedMessage.sendToTarget();
    }

    private class CameraUpdatedCommand implements Command {
        Camera camera;

        public CameraUpdatedCommand(Camera cam) {
            camera = cam;
        }

        @Override
        public void execute() {
            mRtcClient.onUpdate(camera);
        }
    }

    private class CancelConnectionCommand implements Command {

        @Override
        public void execute() {
            mRtcClient.cancelConnection();
        }
    }

    private class ResumeCommand implements Command{
        @Override
        public void execute() {
            // Resume needs an attached renderer, whereas pause only needs the view.
            if (mSurfaceView != null && mVideoRenderer != null)
                mSurfaceView.onResume();
        }
    }

    private class PauseCommand implements Command{
        @Override
        public void execute() {
            if (mSurfaceView != null)
                mSurfaceView.onPause();
        }
    }

    private class AddRtcCallbackListenerCommand implements Command
    {
        RtcUiCallbacksListener listener;
        public AddRtcCallbackListenerCommand(RtcUiCallbacksListener rtcListener)
        {
            listener = rtcListener;
        }

        @Override
        public void execute() {
            if (mRtcClient != null)
                mRtcClient.addRtcCallbacksListener(listener);
        }
    }

    private class DisposeCommand implements Command
    {
        @Override
        public void execute() {
           // Runs on the command thread, so any message queued behind it still sees the factory
           // disposed and the handler cleared afterwards.
           mPeerConnectionFactory.dispose();

            // quitSafely stops the loop after messages already due; messages sent later are not
            // delivered.
            WebRtcClientThread.CommandHandler.getInstance().shutdown();

            mCommandsHandler = null;
        }
    }

    private class DestroyCommand implements Command {
        @Override
        public void execute() {
            // Discards every command still queued behind this one, but a dispose (what 1).
            mCommandsHandler.removeMessages(0);
            // Teardown of the renderer, stream, context and HUD happens only when
            // AddRendererCommand attached a renderer. Otherwise those fields stay set.
            if (mLocalStream != null && mVideoRenderer != null) {
                mLocalStream.videoTracks.getFirst().removeRenderer(mVideoRenderer);
                mVideoRenderer.dispose();
                mVideoRenderer = null;
                mLocalStream = null;
                if (mSurfaceView != null && mSurfaceView.getParent() != null)
                {
                    // The view must be removed on the main thread. mContext is read here before it
                    // is cleared below, and the runnable nulls mSurfaceView later, on that thread.
                    Handler handler = new Handler(mContext.getMainLooper());
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            ((ViewGroup)mSurfaceView.getParent()).removeView(mSurfaceView);
                            mSurfaceView = null;
                        }
                    };
                    handler.post(runnable);
                }
                mContext = null;
                mHudTextView = null;
            }

            // The client is disposed whether or not a renderer existed.
            mRtcClient.dispose();
        }
    }

    private class StopRecordingCommand implements Command {

        @Override
        public void execute() {
            if (mRtcClient != null)
                mRtcClient.stopRecording();

        }
    }

    private class ReconnectCommand implements Command {
        @Override
        public void execute() {
            if (mRtcClient != null)
                mRtcClient.reconnect();

        }
    }

    private class StartRecordingCommand implements Command {
        @Override
        public void execute() {
            if (mRtcClient != null)
                mRtcClient.startRecording();
        }
    }

    private class AddRendererCommand implements Command
    {
        ViewGroup surfaceContainer;
        public AddRendererCommand(ViewGroup parentView)
        {
            surfaceContainer = parentView;
        }
        @Override
        public void execute() {

            // Each call builds a new GLSurfaceView from the context stored by InitializeCommand
            // and binds it to VideoRendererGui before any renderer is created.
            mSurfaceView = new GLSurfaceView(mContext);
            VideoRendererGui.setView(mSurfaceView, null);
            MediaStream newStream = mRtcClient.getVideoStream();

            try {
                if (!newStream.videoTracks.isEmpty()) {
                    if (mVideoRenderer != null)
                        newStream.videoTracks.getFirst().removeRenderer(mVideoRenderer);

                    // Covers the whole view: origin 0,0 and size 100 by 100 percent, scaled to
                    // fit, not mirrored.
                    mVideoRenderer = VideoRendererGui.createGui(0, 0, 100, 100, VideoRendererGui.ScalingType.SCALE_ASPECT_FIT, false);
                    newStream.videoTracks.getFirst().addRenderer(mVideoRenderer);
                    mLocalStream = newStream;
                }
            } catch (Exception exp) {
                // Attach failures are only printed; the surface is still added to the container
                // below.
                exp.printStackTrace();
            }

            // Views may change only on the main thread, so attaching is posted there. Any old
            // parent is removed first, because addView rejects a child that already has a parent.
            Handler handler = new Handler(mContext.getMainLooper());
            final Runnable runnable = new Runnable() {
                public void run() {
                    if (mSurfaceView.getParent() != null)
                        ((ViewGroup)mSurfaceView.getParent()).removeView(mSurfaceView);
                    surfaceContainer.addView(mSurfaceView);
                }
            };
            handler.post(runnable);
        }
    }

    private class InitializeCommand implements Command
    {
        private Context context;
        private Camera camera;
       public InitializeCommand(Context context, Camera camera)
       {
           this.context = context;
           this.camera = camera;
       }
       @Override
       public void execute()
       {
           mContext = context;
           // Relies on mPeerConnectionFactory from InitializeConnectionFactoryCommand, which was
           // queued ahead of this.
           mRtcClient = new Capture(mContext, camera, mPeerConnectionFactory);
       }
    }

    /////////////Getters////////////////////
    public PeerConnectionFactory getPeerConnectionFactory() {
        // Read from the caller's thread; null until the factory command has run on the command
        // thread, and after dispose it still returns the disposed factory.
        return mPeerConnectionFactory;
    }

    /**
     * Delay in milliseconds between stats polls.
     */
    private static final Long HUD_UPDATE_INTERVAL = 1000L;
    private static class GetStatsReports implements Runnable{
        /**
         * The task created most recently, which is the one waiting in the view's queue;
         * stopHudTracking flags only this one.
         */
        private static GetStatsReports currentStatsReportTask;
        private boolean isStopped;
        public GetStatsReports()
        {
            currentStatsReportTask = this;
        }
        @Override
        public void run() {
            // Passes the controller as the StatsObserver, so the results arrive in onComplete.
            mInstance.mRtcClient.getStatsReports(mInstance);
            if (!isStopped)
                mInstance.mSurfaceView.postDelayed(new GetStatsReports(), HUD_UPDATE_INTERVAL);
        }
    }
}
