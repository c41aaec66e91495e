/*
 * Wraps one WebRTC peer connection that sends a local stream built once in the constructor: a
 * camera video track and an audio track. startRecording creates the connection and an offer, sets
 * the offer as the local description, and then reports onSdpAvailable. getLocalDescription,
 * setRemoteDescription, setOfferAnswered and getPendingCandidates expose the rest of the exchange
 * to the caller. ICE candidates are buffered until offerAnswered is true and are trickled to the
 * listener after that. A 30-second timer started by startRecording reports onTimeOut unless a
 * connect, a failure or closeConnection cancels it first. mIsReconnectionCancelled decides whether
 * a delayed reconnect still runs.
 */
package com.fenrotec.dev.webrtc.capture;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.fenrotec.api.model.Camera;

import java.util.ArrayList;
import java.util.LinkedList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import retrofit.RetrofitError;

/**
 *
 * Wrapper of webrtc PeerConnection Class
 * Manages the video camera recording
 */

public class Capture implements PeerConnection.Observer {

    private final static String TAG = Capture.class.getCanonicalName();

    private final static String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private final static String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    private final static String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private final static String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";

    /**
     * Given in milliseconds and used both as the timer length and as its tick interval, so onTick
     * does no periodic work.
     */
    public static final int CONNECTION_TIMEOUT = 30000;
    /**
     * Delay in milliseconds that reconnect waits before offering again.
     */
    public static final int RECONNECT_DELAY = 5000;
    public static final int LONG_RECONNECT_DELAY = 60 * 1000;

    private PeerConnectionFactory mPeerConnectionFactory;

    private LinkedList<PeerConnection.IceServer> mIceServers = new LinkedList<>();
    private MediaStream mMediaStream;
    private PeerConnection mPeerConnection;

    private VideoCapturer mCapturer;
    private MediaConstraints mAudioConstraints;
    private MediaConstraints mPcConstraints = new MediaConstraints();

    private VideoSource mVideoSource;
    private VideoTrack mVideoTrack;
    private AudioTrack mAudioTrack;
    private AudioSource mAudioSource;

    /**
     * Set to true by stopRecording, cancelConnection and a CONNECTED state, and cleared by
     * startRecording and reconnect. Only the delayed runnable in reconnect reads it.
     */
    private boolean mIsReconnectionCancelled = false;
    /**
     * Cleared by each createOffer and set from outside through setOfferAnswered. It decides
     * whether onIceCandidate buffers a candidate or trickles it.
     */
    private boolean offerAnswered =false;

    /**
     * Starts as CLOSED so that the first startRecording takes the direct branch. closeConnection
     * does not reset it; only onIceConnectionChange and stopRecording change it.
     */
    private PeerConnection.IceConnectionState mIceConnectionState = PeerConnection.IceConnectionState.CLOSED;

    private CountDownTimer startTimeout;

    /**
     * Created without a Looper argument, so it binds to the thread that constructs this object,
     * and that thread needs a Looper.
     */
    private Handler mUiHandler = new Handler();

    private CaptureListener mListener;

    /**
     * Created by the first createOffer and cleared by each later one.
     */
    private ArrayList<IceCandidate> pendingCandidates;

    public Capture(final Context context, CaptureParameters captureParams, PeerConnectionFactory peerConnectionFactory, CaptureListener listener) {
        // Both ICE servers are given by URI only, with no credentials.
        mIceServers.add(new PeerConnection.IceServer("stun:stun.camera-service.example:3478"));
        mIceServers.add(new PeerConnection.IceServer("turn:stun.camera-service.example:3478"));

        // The offer only sends media and asks to receive no audio or video.
        mPcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        mPcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        mPcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        mPcConstraints.optional.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"));

        mPeerConnectionFactory = peerConnectionFactory;
        mListener = listener;

        // The single stream that holds both tracks. It is added to every new peer connection and
        // is removed again before a connection is closed.
        mMediaStream = mPeerConnectionFactory.createLocalMediaStream("ARDAMS");

        Log.d(TAG, "Capture Initial");
        // The stream must exist before these calls, because both of them add their tracks to it.
        initVideoSource(captureParams);
        initAudioSource(captureParams.isAudioAvailable());

        // The context is cast to Activity when the timer fires, so it must be an Activity. The
        // listener is checked at that moment, not at construction.
        startTimeout = new CountDownTimer(CONNECTION_TIMEOUT, CONNECTION_TIMEOUT) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (mListener != null)
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onTimeOut();
                        }
                    });
            }
        };

    }

    public Capture(final Context context, CaptureParameters captureParams, PeerConnectionFactory peerConnectionFactory) {
        this(context, captureParams, peerConnectionFactory, null);
    }

    private void initAudioSource(boolean isAudioAvailable) {

        // Creates an audio source with fixed audio processing constraints.
        mAudioConstraints = new MediaConstraints();
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalAutoGainControl", "false"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "false"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        mAudioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
        mAudioSource = mPeerConnectionFactory.createAudioSource(mAudioConstraints);
        mAudioTrack = mPeerConnectionFactory.createAudioTrack("ARDAMSa0", mAudioSource);
        // The track is always added, and it is only disabled when audio is unavailable, so
        // onUpdate can turn it on later without rebuilding anything.
        mAudioTrack.setEnabled(isAudioAvailable);
        mMediaStream.addTrack(mAudioTrack);
    }

    /**
     * Creates a local offer and opens a connection.
     */
    public boolean startRecording() {
        Log.d(TAG, "mIceConnectionState == IceConnectionState.CLOSED" + mIceConnectionState + "==" + PeerConnection.IceConnectionState.CLOSED);
        boolean done = false;
        // The timer is started before the branch, so it runs in both cases.
        startTimeout.start();
        // If a connection is not CLOSED, stop first closes it, which cancels the timer and fires
        // onStartRecordingFailed(null). The new connection is then built 300 ms later on
        // mUiHandler, and this call returns false.
        if (mIceConnectionState == PeerConnection.IceConnectionState.CLOSED) {

            mIsReconnectionCancelled = false;
            // Passing this as the observer routes every connection event to the callbacks below.
            mPeerConnection = mPeerConnectionFactory.createPeerConnection(mIceServers, mPcConstraints, this);
            mPeerConnection.addStream(mMediaStream);
            createOffer();
            done = true;
        } else {
            Log.d(TAG, "startrecording but first stopRecording");
            stop();
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsReconnectionCancelled = false;
                    // stop cancelled the time-out started above.
                    startTimeout.start();
                    mPeerConnection = mPeerConnectionFactory.createPeerConnection(mIceServers, mPcConstraints, Capture.this);
                    mPeerConnection.addStream(mMediaStream);
                    createOffer();
                }
            },300);
        }
        return done;
    }

    /**
     * Creates an offer and sets the generated offer as a local description.
     */
    private void createOffer() {
        // A new offer starts with an empty buffer, so candidates from an earlier offer are never
        // trickled after the new answer.
        offerAnswered = false;
        if(pendingCandidates == null)
            pendingCandidates = new ArrayList<>();
        else
            pendingCandidates.clear();

        // The chain runs createOffer, then setLocalDescription, then onSdpAvailable, and each
        // failure step closes the connection.
        mPeerConnection.createOffer(new SdpObserver() {

                @Override
                public void onCreateFailure(String s) {
                    Log.d(TAG, "createOffer onCreateFailure");
                    // Unlike the two set failures, this path reports only
                    // onStartRecordingFailed(s) and does not call onError.
                    closeConnection(s);
                }

                @Override
                public void onCreateSuccess(final SessionDescription sessionDescription) {
                    Log.d(TAG, "createOffer onCreateSuccess");
                    mPeerConnection.setLocalDescription(new SdpObserver() {

                        @Override
                        public void onCreateFailure(String s) {
                            Log.d(TAG, "setLocalDescription onCreateFailure");
                        }

                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            Log.d(TAG, "setLocalDescription onCreateSuccess");
                        }

                        @Override
                        public void onSetFailure(String s) {
                            Log.e(TAG, "setLocalDescription onSetFailure " + s);
                            // The listener first gets onStartRecordingFailed(s) from
                            // closeConnection and then gets onError.
                            closeConnection(s);
                            if (mListener != null)
                                mListener.onError();
                        }

                        @Override
                        public void onSetSuccess() {
                            Log.d(TAG, "setLocalDescription onSetSuccess");
                            if (mListener != null)
                                mListener.onSdpAvailable(Capture.this);
                        }
                    }, sessionDescription);
                }

                @Override
                public void onSetFailure(String s) {
                    Log.e(TAG, "createOffer onSetFailure " + s);
                    closeConnection(null);
                    if (mListener != null)
                        mListener.onError();
                }

                @Override
                public void onSetSuccess() {
                    Log.d(TAG, "createOffer onSetSuccess");
                }
            }, mPcConstraints);
    }

    public boolean isOfferAnswered() {
        return offerAnswered;
    }

    /**
     * Setting this to true does not send the buffered candidates; they stay in
     * getPendingCandidates for the caller.
     */
    public void setOfferAnswered(boolean offerAnswered) {
        this.offerAnswered = offerAnswered;
    }

    /**
     * Call it if reconnection is needed
     */
    public void reconnect() {
        Log.d(TAG, "reconnect now");
        mIsReconnectionCancelled = false;
        if (mListener != null)
            mListener.onReconnecting(); //update camera status to reconnecting
        // This nulls mPeerConnection, cancels the timer and fires onStartRecordingFailed(null), so
        // the delayed step normally goes through startRecording.
        closeConnection(null);

        // Bound to the calling thread's Looper, so reconnect must be called on a thread that has
        // one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A stopRecording, cancelConnection or CONNECTED state during the 5-second wait
                // turns this delayed step into a no-op.
                if (!mIsReconnectionCancelled) {
                    if (mPeerConnection != null) {
                        createOffer();
                    } else {
                        startRecording();
                    }
                } else {
                    Log.d(TAG, "mIsReconnectionCancelled");
                }
            }
        }, RECONNECT_DELAY);
    }


    /**
     * @return True if a connection is active.
     */
    public boolean isRecording() {
        // Only CONNECTED and COMPLETED count as recording; CHECKING and every other state return
        // false.
        return (mIceConnectionState == PeerConnection.IceConnectionState.CONNECTED ||
                mIceConnectionState == PeerConnection.IceConnectionState.COMPLETED);
    }

    /**
     * Cancel all pending operations (including reconnection and sdp exchanging), stop
     * the running Ice Server and release all the resources
     */
    public void stopRecording() {
        // The flag is set before stop so that a reconnect already waiting finds it cancelled.
        mIsReconnectionCancelled = true;
        Log.d(TAG, "stopRecording");
        stop(); //stop the operation and clear pending operations
        // The state is forced to CLOSED so the next startRecording takes the direct branch.
        // onStopRecordingSucceed fires at once, even when stop has just posted
        // onStopRecordingFailed, which arrives later.
        mIceConnectionState = PeerConnection.IceConnectionState.CLOSED;
        if (mListener != null)
            mListener.onStopRecordingSucceed();
    }

    /**
     * Closes the peer connection, or reports a failure if there is none.
     */
    private void stop() {
        Log.d(TAG, "stop");
        if (mPeerConnection != null) {
            closeConnection(null);
        } else {
            // The failure is posted to mUiHandler instead of being called directly, so it reaches
            // the listener after the current call returns.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null)
                        mListener.onStopRecordingFailed("No peer connection");
                }
            });
        }
    }

    /**
     * Stops any connection first, then removes each track from the stream before disposing of it,
     * and only then disposes of the stream, the capturer and the video source. Every reference is
     * nulled, so a second call skips everything after the stop.
     */
    public void dispose() {
        Log.d(TAG, "dispose");
        if (mPeerConnection != null) {
            stop();
        }

        if (mVideoTrack != null) {
            mMediaStream.removeTrack(mVideoTrack);
            mVideoTrack.dispose();
            mVideoTrack = null;
        }

        if (mAudioTrack != null) {
            mMediaStream.removeTrack(mAudioTrack);
            mAudioTrack.dispose();
            mAudioTrack = null;
        }

        if (mMediaStream != null) {
            mMediaStream.dispose();
            mMediaStream = null;
        }

        if (mCapturer != null) {
            mCapturer.dispose();
            mCapturer = null;
        }

        if (mVideoSource != null) {
            mVideoSource.dispose();
            mVideoSource = null;
        }
    }

    public void addRtcCallbacksListener(CaptureListener listener) {
        Log.d(TAG, "addRtcCallbacksListener");
        mListener = listener;
    }

    public MediaStream getVideoStream() {
        Log.d(TAG, "getVideoStream");
        return mMediaStream;
    }

    public void getStatsReports(final StatsObserver observer) {
        Log.d(TAG, "getStatsReports");
        // Without a connection the observer is never called.
        if (mPeerConnection != null)
            mPeerConnection.getStats(new StatsObserver() {
                @Override
                public void onComplete(final StatsReport[] statsReports) {
                    // Stats arrive on a WebRTC thread and are reposted here to the handler's
                    // thread.
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.onComplete(statsReports);
                        }
                    });
                }
            }, null);
    }

    /********************************************************************************************/
    /*********************************************************************************************
     * Implements PeerConnection.Observers
     * PeerConnectionEvents are triggered in random threads, so UI operations or time consuming operations
     * are needed to be switched to UI thread.
     */
    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d(TAG, "onAddStream");
        //do nothing now
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(TAG, "onDataChannel " + dataChannel); //do nothing now
    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        Log.d(TAG, "onIceCandidate" + iceCandidate.sdpMid + ", " + iceCandidate.sdp);
        // Candidates gathered before the answer is applied are kept for the caller, and later ones
        // go straight to trickleCandidate.
        if(!offerAnswered){
            pendingCandidates.add(iceCandidate);
        }else {
            if (mListener != null)
                mListener.trickleCandidate(Capture.this, iceCandidate);
        }
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(TAG, "onIceConnectionChange " + iceConnectionState.name());
        // The state is stored before the listener is told, so isRecording called inside
        // onStatusChanged already sees it.
        mIceConnectionState = iceConnectionState;
        if (mListener != null) {
            mListener.onStatusChanged(mIceConnectionState);
        }

        // stop closes the connection, and through closeConnection the listener also gets
        // onStartRecordingFailed(null).
        if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            stop();
            startTimeout.cancel();
        }
        if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            // Only CONNECTED sets this flag; reaching COMPLETED directly leaves a waiting
            // reconnect active.
            mIsReconnectionCancelled = true; //disable reconnection
            startTimeout.cancel();
        }
        if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            Log.d(TAG, "iceConnectionState == IceConnectionState.DISCONNECTED) closeConnection");
            // The reconnect flag is left as it is, so a reconnect already scheduled can still open
            // a new connection.
            closeConnection(null); // release resources without cancelling.
        }

    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(TAG, "onIceGatheringChange " + iceGatheringState.name());
    }

    /**
     * Safe to repeat: the connection is released at most once. Every call still cancels the timer
     * and reports onStartRecordingFailed(msg), with null from the stop, reconnect and ICE paths.
     * The stream is removed before close so that it can be added to the next connection.
     */
    public void closeConnection(String msg) {
        Log.d(TAG, "CloseConnection");
        startTimeout.cancel();
        if (mPeerConnection != null) {
            mPeerConnection.removeStream(mMediaStream);
            mPeerConnection.close();
            mPeerConnection.dispose();
            mPeerConnection = null;
            Log.d(TAG, "CloseConnection mPeerConnection is now null ");
        } else {
            Log.d(TAG, "CloseConnection mPeerConnection is already null ");
        }
        if (mListener != null)
            mListener.onStartRecordingFailed(msg);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.d(TAG, "onRemoveStream");
        //do nothing now
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d(TAG, "onRenegotiationNeeded");
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.d(TAG, "onSignalingChange " + signalingState.name());
    }
    /********************************************************************************************/

    /** Get back or front video capturer**/
    public static VideoCapturerAndroid getVideoCapturer(String cameraFacingType) {
        String deviceName;
        VideoCapturerAndroid usedCamera;

        if(cameraFacingType.equals("front")) {
            deviceName = VideoCapturerAndroid.getNameOfFrontFacingDevice();
        } else {
            deviceName = VideoCapturerAndroid.getNameOfBackFacingDevice();
        }

        usedCamera = (VideoCapturerAndroid) VideoCapturerAndroid.create(deviceName);

        return usedCamera;
    }

    /**
     * Creates the video source and track and adds them to the media stream
     */
    private void initVideoSource(CaptureParameters captureParams){
        Log.d(TAG, "initVideoSource");
        MediaConstraints videoConstraints = new MediaConstraints();
        // When CaptureParameters has no aspect set, these are 16 and 9.
        videoConstraints.optional.add(new MediaConstraints.KeyValuePair("cropRatioWidth",String.valueOf(captureParams.getAspectWidth()))); //crop ratio, 16:9 by default
        videoConstraints.optional.add(new MediaConstraints.KeyValuePair("cropRatioHeight",String.valueOf(captureParams.getAspectHeight()))); //crop ratio, 16:9 by default
        // The size bounds are fixed at 320 to 640 wide and 320 to 480 tall, whatever the
        // parameters or CameraManager report.
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT, "320"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT, "640"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT, "320"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT, "480"));
        String cameraType;
        // Only the exact value "Front" selects the front camera. A null direction throws
        // NullPointerException here.
        if(captureParams.getCameraDirection().equals("Front")){
            cameraType="front";
        } else {
            cameraType = "back";
        }
        Log.d(TAG, "initVideoSource with camera type " + cameraType);
        mCapturer = getVideoCapturer(cameraType.toLowerCase());

        //create Media Source with Video Capturer
        mVideoSource = mPeerConnectionFactory.createVideoSource(mCapturer, videoConstraints);
        //create Video Track with VideoSource
        mVideoTrack = mPeerConnectionFactory.createVideoTrack("ARDAMSv0", mVideoSource);
        //add Video Track to MediaStream
        mMediaStream.addTrack(mVideoTrack);
    }

    /**
     * Releases only the video parts, in the same order as dispose, and leaves the stream and the
     * audio track in place so that initVideoSource can add a new video track.
     */
    private void disposeVideoSource(){
        if(mMediaStream != null) {
            if (mVideoTrack != null) {
                mMediaStream.removeTrack(mVideoTrack);
                mVideoTrack.dispose();
                mVideoTrack = null;
            }

            if (mCapturer != null) {
                mCapturer.dispose();
                mCapturer = null;
            }

            if (mVideoSource != null) {
                mVideoSource.dispose();
                mVideoSource = null;
            }
        }
    }

    public void onUpdate(Camera camera){
        // When the audio flag differs, only the audio is toggled. So if audio and direction change
        // together, the camera is not switched on this call. Otherwise, including when there is no
        // audio track, the video is rebuilt.
        if (mAudioTrack != null &&
                mAudioTrack.enabled() != camera.getAudioOn()) { //flipping audio does not require closing the connection
            mAudioTrack.setEnabled(camera.getAudioOn());
        } else {
            disposeVideoSource();
            // The new parameters carry only the direction, so the crop ratio falls back to 16:9.
            CaptureParameters params = new CaptureParameters();
            params.setCameraDirection(camera.getDirection());
            initVideoSource(params);
        }
    }

    /**
     * Unlike stopRecording, this leaves mIceConnectionState as it is and does not report
     * onStopRecordingSucceed.
     */
    public void cancelConnection() {
        mIsReconnectionCancelled = true;
        stop();
    }

    public void setOrientationLocked(boolean isNeedLock) {
    }

    public SessionDescription getLocalDescription() {
        // Requires a live connection; after closeConnection mPeerConnection is null.
        return mPeerConnection.getLocalDescription();
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sessionDescription) {
        // With no connection the description is dropped and the observer is never called.
        if(mPeerConnection != null){
            mPeerConnection.setRemoteDescription(observer, sessionDescription);
        }
    }

    public ArrayList<IceCandidate> getPendingCandidates(){
        return pendingCandidates;
    }

    /**
     * Callbacks may arrive on WebRTC threads as well as on the UI thread, depending on which path
     * fires them.
     */
    public interface CaptureListener {

        void trickleCandidate(Capture capture, IceCandidate iceCandidate);

        void onStartRecordingFailed(String s);

        void onStopRecordingFailed(String msg);

        void onSdpAvailable(Capture capture);

        void onError();

        void onCameraCaptureFailed(RetrofitError error);

        void onStopRecordingSucceed();

        void onStatusChanged(PeerConnection.IceConnectionState iceConnectionState);

        void onTimeOut();

        void onReconnection();

        void onReconnecting();
    }

}
