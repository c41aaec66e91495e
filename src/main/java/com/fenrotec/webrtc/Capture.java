/*
 * Streams the device camera and microphone to a server over WebRTC, with this side always making
 * the offer. The constructor builds one local media stream holding a video track and an audio
 * track. startRecording creates a PeerConnection, attaches that stream and creates an offer; once
 * the offer is set as the local description it is posted through cameraHandler, and the server's
 * answer is applied as the remote description. ICE candidates found before the server replies are
 * buffered and then posted as one batch, and later ones are posted one at a time. ICE state
 * changes update mIceConnectionState, which startRecording, stopRecording and onUpdate read to
 * pick their path, and failures close the connection and report to the one registered listener.
 */
package com.fenrotec.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenrotec.R;
import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.request.WebRtcOfferRequestModel;
import com.fenrotec.api.model.response.TrickleResult;
import com.fenrotec.api.model.webrtc.CandidatesModel;
import com.fenrotec.api.model.webrtc.SdpOfferModel;
import com.fenrotec.api.model.webrtc.TrickleIceCandidatesModel;
import com.fenrotec.camera.CameraHandler;
import com.fenrotec.camera.event.CameraDirectionSwitchedEvent;
import com.fenrotec.common.Logger;
import com.fenrotec.common.base.BaseClient;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.inject.Inject;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class is the API for client WebRTC for capture camera stream
 */
public class Capture extends BaseClient implements PeerConnection.Observer {

    /**
     * Filled in by the members adapter; every signalling request (offer, candidate trickle, stop)
     * goes through it, keyed by the camera id.
     */
    @Inject
    CameraHandler cameraHandler;
    /**
     * Used only to announce that a camera direction switch has finished.
     */
    @Inject
    Bus bus;
    /**
     * VIDEO_WIDTH x VIDEO_HEIGHT (128x72) is the minimum and the HD pair (1280x720) the maximum of
     * the mandatory capture constraints; both are 16:9.
     */
    private static final int VIDEO_WIDTH = 128;
    private static final int VIDEO_HEIGHT = 72;
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    /**
     * Constraint key names passed to createVideoSource in initVideoSource.
     */
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    /**
     * Milliseconds that reconnect waits after closing before it offers again.
     */
    public static final int RECONNECT_DELAY = 5000;
    public static final int LONG_RECONNECT_DELAY = 60000;
    private static final int MAX_CREATE_SESSION_COUNT = 3;
    private PeerConnectionFactory mPeerConnectionFactory;
    private MediaStream mMediaStream;
    /**
     * Non-null only between the creation in startRecording and closeConnection, which nulls it;
     * other methods check it for null to tell whether a session is live.
     */
    private PeerConnection mPeerConnection;
    /**
     * Holds a single listener; every callback site checks it for null first.
     */
    private RtcUiCallbacksListener mListener;
    private LinkedList<PeerConnection.IceServer> mIceServers;
    private MediaConstraints mPcConstraints;
    /**
     * Built in the constructor, so it is bound to the looper of the constructing thread; WebRTC
     * and network callbacks hop onto that thread through it before closing the connection or
     * calling the listener.
     */
    private Handler mUiHandler;
    private Camera mCamera;
    private VideoSource mVideoSource;
    private AudioSource mAudioSource;
    private MediaConstraints mAudioConstraints;
    private VideoTrack mVideoTrack;
    private AudioTrack mAudioTrack;
    /**
     * Written only by onIceConnectionChange and by the else branch of stopRecording;
     * closeConnection leaves it alone.
     */
    private IceConnectionState mIceConnectionState;

    /**
     * Set in initVideoSource to true when the stored orientation preference equals its default;
     * setOrientationLocked overrides it.
     */
    private boolean mIsNeedLockOrientation = true;
    /**
     * Read by the delayed runnable in reconnect. It is set by stopRecording on a live session, by
     * the CONNECTED ICE state and by cancelConnection, and cleared whenever a new connection is
     * started.
     */
    private boolean mIsReconnectionCancelled = false;

    private static final String TAG = Capture.class.getCanonicalName();
    /**
     * Created lazily by createOffer and emptied there for each new offer.
     */
    private ArrayList<IceCandidate> pendingCandidates;
    private VideoCapturerAndroid mCapturer;

    /**
     * False from createOffer until the offer post succeeds; read and written only while holding
     * this object's monitor, together with pendingCandidates.
     */
    private boolean offerAnswered = false;
    private Context mContext;
    /**
     * Reset to zero after each successful trickle request.
     */
    private int failedTrickleAttempts = 0;


    public Capture(Context context, Camera camera, PeerConnectionFactory connectionFactory) {
        super(context);
        mContext = context;
        // The stored camera is later compared by onUpdate against incoming cameras for audio, name
        // and direction.
        mCamera = camera.clone();
        mIceServers = new LinkedList<>();
        mPcConstraints = new MediaConstraints();
        // Starting as CLOSED makes the first startRecording take the direct path.
        mIceConnectionState = IceConnectionState.CLOSED;
        // Handler() binds to the current thread's Looper, so the constructor has to run on a
        // thread that has one, such as the main thread.
        mUiHandler = new Handler();

        // One TURN and one STUN server; the list is passed unchanged to every PeerConnection this
        // object creates.
        mIceServers.add(new IceServer("turn:stun.relay.example:3478"));
        mIceServers.add(new IceServer("stun:stun.relay.example:3478"));

        // Offering to receive neither audio nor video makes the offer send-only.
        mPcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        mPcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

        mPcConstraints.optional.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"));
        mPcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        mPeerConnectionFactory = connectionFactory;
        // This single stream is reused by every connection: closeConnection removes it from the
        // PeerConnection but keeps it, so its tracks survive reconnects.
        mMediaStream = mPeerConnectionFactory.createLocalMediaStream("ARDAMS");
        Log.d(TAG, "Capture Initial");
        // The video track is added before the audio track; the audio track starts enabled or muted
        // according to the camera's audio flag.
        initVideoSource(mCamera);
        initAudioSource(mCamera.getAudioOn());
    }

    /**
     * The audio track is created even when audio is off and only disabled, so onUpdate can later
     * toggle it with setEnabled without renegotiating.
     */
    private void initAudioSource(boolean isAudioAvailable) {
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
        mAudioTrack.setEnabled(isAudioAvailable);
        mMediaStream.addTrack(mAudioTrack);
    }

    /**
     * Called to start recording using camera
     *
     * @return boolean. true if start recording started from connection, false if started from stopped recording
     */
    public boolean startRecording() {
        // CLOSED state: build a connection now and return true. Any other state: stop the current
        // session (which asks the server to stop and closes locally), then build a fresh
        // connection after 300 ms and return false. Example: called while CONNECTED gives stop(),
        // a new offer about 300 ms later, and a false result.
        boolean result = false;
        Log.d(TAG, "mIceConnectionState == IceConnectionState.CLOSED" + mIceConnectionState + "==" + IceConnectionState.CLOSED);
        if (mIceConnectionState == IceConnectionState.CLOSED) {
            mIsReconnectionCancelled = false;
            mPeerConnection = mPeerConnectionFactory.createPeerConnection(mIceServers, mPcConstraints, this);
            // The stream is attached before createOffer so the offer describes its tracks.
            mPeerConnection.addStream(mMediaStream);
            createOffer();
            result = true;
        } else {
            Logger.logD(TAG, "startrecording but first stopRecording");
            stop();
            // The delay is posted on mUiHandler, so the new connection is created on that
            // handler's thread.
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsReconnectionCancelled = false;
                    mPeerConnection = mPeerConnectionFactory.createPeerConnection(mIceServers, mPcConstraints, Capture.this);
                    mPeerConnection.addStream(mMediaStream);
                    createOffer();
                }
            }, 300);
        }
        return result;
    }

    /**
     * Each offer starts with offerAnswered false and an empty buffer, so candidates from an
     * earlier session are never flushed with the new one.
     */
    private void createOffer() {
        offerAnswered = false;
        if (pendingCandidates == null)
            pendingCandidates = new ArrayList<>();
        else
            pendingCandidates.clear();

        // The chain runs createOffer, then onCreateSuccess, then setLocalDescription, then
        // onSetSuccess, then onSdpAvailable, which posts the offer.
        mPeerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                Logger.logD(TAG, "createOffer onCreateSuccess");
                // Setting the local description starts ICE gathering, so onIceCandidate fires only
                // after this point, when the buffer already exists.
                mPeerConnection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        Logger.logD(TAG, "setLocalDescription onCreateSuccess");
                    }

                    @Override
                    public void onSetSuccess() {
                        Logger.logD(TAG, "setLocalDescription onSetSuccess");
                        onSdpAvailable();
                    }

                    @Override
                    public void onCreateFailure(String s) {
                        Logger.logD(TAG, "setLocalDescription onCreateFailure");
                    }

                    @Override
                    public void onSetFailure(String s) {
                        Logger.logE(TAG, "setLocalDescription onSetFailure " + s);
                        // The connection is closed without passing the listener, so the listener
                        // receives onError rather than onStartRecordingFailed.
                        closeConnection(null, "setLocalDescription onSetFailure " + s);
                        if (mListener != null) {
                            mListener.onError();
                        }
                    }
                }, sdp);
            }

            @Override
            public void onSetSuccess() {
                Logger.logD(TAG, "createOffer onSetSuccess");

            }

            @Override
            public void onCreateFailure(String s) {
                Logger.logD(TAG, "createOffer onCreateFailure");
                closeConnection(null, "createOffer onCreateFailure " + s);
            }

            @Override
            public void onSetFailure(String s) {
                Logger.logE(TAG, "createOffer onSetFailure " + s);
                closeConnection(null, "createOffer onSetFailure " + s);
                if (mListener != null) {
                    mListener.onError();
                }
            }
        }, mPcConstraints);
    }

    /**
     * Called to reconnect to webrtc server
     */
    public void reconnect() {
        // The listener first gets onReconnecting and then, because closeConnection receives it,
        // onStartRecordingFailed("reconnect now"). After RECONNECT_DELAY the runnable does nothing
        // if cancellation was flagged meanwhile.
        Logger.logD(TAG, "reconnect now");
        mIsReconnectionCancelled = false;
        if (mListener != null)
            mListener.onReconnecting();
        closeConnection(mListener, "reconnect now");
        // A new Handler bound to the calling thread's looper, separate from mUiHandler.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mIsReconnectionCancelled) {
                    // closeConnection has just nulled the connection, so the createOffer branch
                    // runs only if another call created one during the delay; otherwise
                    // startRecording picks its path from mIceConnectionState.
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
     * Called to stop recording camera
     *
     * @return boolean. return true if stopped recording and false if close connection when it isn't in connected state
     */
    public boolean stopRecording() {
        // On a live session (CONNECTED or COMPLETED) pending reconnects are cancelled, stop runs,
        // true is returned, and the listener learns the result from the server request. In any
        // other state the state is only set to CLOSED, so the next startRecording takes the direct
        // path, and the listener is told of success at once, with false returned.
        boolean result = true;
        if (mIceConnectionState == IceConnectionState.CONNECTED || mIceConnectionState == IceConnectionState.COMPLETED) {
            mIsReconnectionCancelled = true;
            Logger.logD(TAG, "stopRecording");
            stop();
        } else {
            mIceConnectionState = IceConnectionState.CLOSED;
            if (mListener != null)
                mListener.onStopRecordingSucceed();
            result = false;
        }
        return result;
    }


    /**
     * With a connection, the stop request is posted and the connection closed locally straight
     * away, without waiting for the reply. Without one, onStopRecordingFailed is posted to
     * mUiHandler, so the listener hears about it after stop returns.
     */
    private void stop() {
        Logger.logD(TAG, "stop");
        if (mPeerConnection != null) {
            cameraHandler.postCaptureStop(mCamera.getId(), new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    Logger.logD(TAG, "postCaptureStop onRequestSuccess");
                    if (mListener != null)
                        mListener.onStopRecordingSucceed();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Logger.logE(TAG, "postCaptureStop RetrofitError");
                    if (mListener != null)
                        mListener.onStopRecordingFailed();
                }
            });
            // Passing a null listener closes quietly, with no onStartRecordingFailed.
            closeConnection(null, "stop");
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null)
                        mListener.onStopRecordingFailed();
                }
            });
        }
    }

    /**
     * Called to dispose object and all its fields
     */
    public void dispose() {
        // stop runs first so the PeerConnection drops the stream before the stream is disposed.
        // Tracks are removed from the stream before it is disposed, and the capturer is disposed
        // before its video source. Each field is nulled, so a second dispose skips the release
        // steps but still calls stop.
        Logger.logD(TAG, "dispose");
        stop();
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
        if (mAudioSource != null) {
            mAudioSource.dispose();
            mAudioSource = null;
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


    /**
     * Called to add RTC callbacks listener
     *
     * @param listener - RtcUiCallbacksListener interface
     */
    public void addRtcCallbacksListener(RtcUiCallbacksListener listener) {
        Logger.logD(TAG, "addRtcCallbacksListener");
        // Replaces any earlier listener.
        mListener = listener;
    }


    /**
     * Called to get media stream
     *
     * @return MediaStream object with tracks
     */
    public MediaStream getVideoStream() {
        Logger.logD(TAG, "getVideoStream");
        // Returns the same stream object each time until dispose nulls it.
        return mMediaStream;
    }

    /**
     * Called to get stats reports
     *
     * @param observer - StatsObserver interface
     */
    public void getStatsReports(final StatsObserver observer) {
        Logger.logD(TAG, "getStatsReports");
        // Without a live connection the observer is never called. Reports are passed on through
        // mUiHandler, so the caller's observer runs on that handler's thread.
        if (mPeerConnection != null) {
            mPeerConnection.getStats(new StatsObserver() {
                @Override
                public void onComplete(final StatsReport[] reports) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            observer.onComplete(reports);
                        }
                    });
                }
            }, null);
        }

    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Logger.logD(TAG, "onAddStream");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Logger.logD(TAG, "onDataChannel " + dataChannel);
    }

    /**
     * The two-argument forms start the retry count at attempt 0.
     */
    private void trickleCandidates(final ArrayList<IceCandidate> candidates) {
        trickleCandidates(candidates, 0);
    }

    private void trickleCandidate(final IceCandidate candidate){
        trickleCandidate(candidate, 0);
    }

    /**
     * Each candidate becomes a model of its sdp line, media id and m-line index, and all go in one
     * request. A failure that carries an HTTP status other than 404 is retried at once with the
     * same list while attempt is below 5, so there are at most six requests (attempts 0 to 5). A
     * 404, or a failure with no response such as a network error, ends the retries.
     */
    private void trickleCandidates(final ArrayList<IceCandidate> candidates, final int attempt) {
        TrickleIceCandidatesModel candidatesArray = new TrickleIceCandidatesModel();
        for (IceCandidate ic : candidates) {
            CandidatesModel candidate = new CandidatesModel();
            candidate.setCandidate(ic.sdp);
            candidate.setSdpMid(ic.sdpMid);
            candidate.setSdpMLineIndex(ic.sdpMLineIndex);
            candidatesArray.addCandidate(candidate);
        }
        cameraHandler.postCaptureTrickle(mCamera.getId(), candidatesArray, new Callback<TrickleResult>() {
            @Override
            public void success(TrickleResult captureResult, Response response) {
                Log.d(TAG, "postCaptureTrickle SUCCESS" + captureResult);
                failedTrickleAttempts = 0;
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                Log.d(TAG, "postCaptureTrickle FAILURE" + retrofitError);
                Response r = retrofitError.getResponse();
                if(r != null){
                    int statusCode = r.getStatus();
                    if(statusCode != 404){
                        if(attempt < 5) {
                            trickleCandidates(candidates, attempt + 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Single-candidate form with the same retry rule as the list form: up to six requests, none
     * after a 404 or a failure without a response.
     */
    private void trickleCandidate(final IceCandidate candidate, final int attempt){
        CandidatesModel candidateModel = new CandidatesModel();
        candidateModel.setCandidate(candidate.sdp);
        candidateModel.setSdpMid(candidate.sdpMid);
        candidateModel.setSdpMLineIndex(candidate.sdpMLineIndex);
        TrickleIceCandidatesModel candidatesArray = new TrickleIceCandidatesModel();
        candidatesArray.addCandidate(candidateModel);
        cameraHandler.postCaptureTrickle(mCamera.getId(), candidatesArray, new Callback<TrickleResult>() {
            @Override
            public void success(TrickleResult captureResult, Response response) {
                Log.d(TAG, "postCaptureTrickle SUCCESS" + captureResult);
                failedTrickleAttempts = 0;
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                Log.d(TAG, "postCaptureTrickle FAILURE" + retrofitError);
                Response r = retrofitError.getResponse();
                if(r != null) {
                    int statusCode = r.getStatus();
                    if (statusCode != 404) {
                        if (attempt < 5) {
                            trickleCandidate(candidate, attempt + 1);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Logger.logD(TAG, "onIceCandidate" + candidate.sdpMid + ", " + candidate.sdp);
        // Candidates can only arrive after setLocalDescription, which follows createOffer, so the
        // buffer already exists here. Until the server accepts the offer, candidates are buffered;
        // afterwards each one is sent alone.
        // Guarded like the offer's answer on the main thread, so no candidate is lost between them.
        synchronized (this) {
            if (!offerAnswered) {
                pendingCandidates.add(candidate);
            } else {
                trickleCandidate(candidate);
            }
        }
    }

    @Override
    public void onIceConnectionChange(IceConnectionState iceConnectionState) {
        // The listener receives every new state before any closing happens. FAILED and
        // DISCONNECTED close the connection without notifying the listener and leave the state as
        // it is, so a later startRecording takes its stop-then-retry path. For example, after
        // DISCONNECTED, stop finds no connection and posts onStopRecordingFailed, and a new offer
        // follows 300 ms later.
        Logger.logD(TAG, "onIceConnectionChange " + iceConnectionState.name());
        mIceConnectionState = iceConnectionState;
        if (mListener != null)
            mListener.onStatusChanged(mIceConnectionState);
        if (iceConnectionState == IceConnectionState.FAILED) {
            closeConnection(null, "IceConnectionState.FAILED");
        }
        if (iceConnectionState == IceConnectionState.CONNECTED) {
            // A CONNECTED state makes any pending reconnect runnable do nothing.
            mIsReconnectionCancelled = true;
        }
        if (iceConnectionState == IceConnectionState.DISCONNECTED) {
            Logger.logD(TAG, "iceConnectionState == IceConnectionState.DISCONNECTED) closeConnection");
            closeConnection(null, "IceConnectionState.DISCONNECTED");
        }
    }

    /**
     * The offer posted is the local description's type and SDP, with both video and audio flagged
     * true whether or not the audio track is enabled. A failed post only tells the listener
     * through onCameraCaptureFailed and closes nothing.
     */
    private void onSdpAvailable() {
        final WebRtcOfferRequestModel offerRequestBody = new WebRtcOfferRequestModel();
        SdpOfferModel sdpOffer = new SdpOfferModel();
        // The local description can be missing if the connection was closed between setting it and
        // this call; that case closes and reports to the listener on mUiHandler.
        if (mPeerConnection != null && mPeerConnection.getLocalDescription() != null) {
            sdpOffer.setType(mPeerConnection.getLocalDescription().type.canonicalForm());
            sdpOffer.setSdp(mPeerConnection.getLocalDescription().description);
            offerRequestBody.setSdpOffer(sdpOffer);
            offerRequestBody.setHasVideo(true);
            offerRequestBody.setHasAudio(true);
            cameraHandler.postCameraCapture(mCamera.getId(), offerRequestBody, new Callback<com.fenrotec.api.model.Capture>() {

                @Override
                public void success(com.fenrotec.api.model.Capture captureResult, Response response) {
                    // This runs under the same monitor as onIceCandidate, so a candidate arriving
                    // at the same moment either lands in the buffer copied here or is sent alone
                    // afterwards.
                    synchronized (Capture.this) {
                        offerAnswered = true;
                        if (pendingCandidates != null && pendingCandidates.size() > 0) {
                            // A copy is sent, so clearing the buffer in a later createOffer cannot
                            // change a list that is still being retried.
                            trickleCandidates(new ArrayList<>(pendingCandidates));
                        }
                    }
                    Logger.logD(TAG, "CreateWebRtcOfferRequest onRequestSuccess");
                    String type = captureResult.getJsepModel().getSdpModel().getType();
                    String sdpString = captureResult.getJsepModel().getSdpModel().getSdp();
                    // An empty type or SDP in the answer closes the connection and reports
                    // onStartRecordingFailed to the listener.
                    if (!type.isEmpty() && !sdpString.isEmpty()) {
                        SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdpString);
                        mPeerConnection.setRemoteDescription(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sessionDescription) {
                                Logger.logD(TAG, "setRemoteDescription onCreateSuccess");
                            }

                            @Override
                            public void onSetSuccess() {
                                Logger.logD(TAG, "setRemoteDescription onSetSuccess");
                            }

                            @Override
                            public void onCreateFailure(String s) {
                                Logger.logD(TAG, "setRemoteDescription onCreateFailure");
                            }

                            @Override
                            public void onSetFailure(String s) {
                                Logger.logD(TAG, "setRemoteDescription onSetFailure");
                                // As with an empty answer, the connection is closed and the
                                // listener told.
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeConnection(mListener, "setRemoteDescription onSetFailure");
                                    }
                                });
                            }
                        }, sdp);
                    } else {
                        Logger.logE(TAG, "postCameraCapture success" + " - else of !type.isEmpty() && !sdpString.isEmpty()");
                        // The close is posted so it runs on mUiHandler's thread rather than the
                        // network callback's thread.
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeConnection(mListener, "postCameraCapture success" + " - else of !type.isEmpty() && !sdpString.isEmpty()");
                            }
                        });
                    }

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    if(mListener != null)
                        mListener.onCameraCaptureFailed(retrofitError);
                }
            });
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeConnection(mListener, "onSDPAvailable" + " mPeerConnection != null && mPeerConnection.getLocalDescription() != null");
                }
            });
        }
    }

    @Override
    public void onIceGatheringChange(IceGatheringState iceGatheringState) {
        Logger.logD(TAG, "onIceGatheringChange " + iceGatheringState.name());
    }

    /**
     * The stream is removed before close and dispose so it and its tracks stay usable for the next
     * connection. Nulling the field makes repeated calls harmless. A non-null listener receives
     * onStartRecordingFailed(message), while callers pass null to close quietly.
     */
    private void closeConnection(RtcUiCallbacksListener listener, String message) {
        Log.d(TAG, "CloseConnection");
        if (mPeerConnection != null) {
            mPeerConnection.removeStream(mMediaStream);
            mPeerConnection.close();
            mPeerConnection.dispose();
            mPeerConnection = null;
            Log.d(TAG, "CloseConnection mPeerConnection is now null ");
        } else {
            Log.d(TAG, "CloseConnection mPeerConnection is already null ");
        }
        if (listener != null) {
            listener.onStartRecordingFailed(message);
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Logger.logD(TAG, "onRemoveStream");
    }

    @Override
    public void onRenegotiationNeeded() {
        Logger.logD(TAG, "onRenegotiationNeeded");
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Logger.logD(TAG, "onSignalingChange " + signalingState.name());
    }

    public static VideoCapturerAndroid getVideoCapturer(String facing) {
        String cameraDeviceName;
        // The comparison is case-sensitive; any value other than "front" selects the back-facing
        // device.
        if (facing.equals("front"))
            cameraDeviceName = VideoCapturerAndroid.getNameOfFrontFacingDevice();
        else
            cameraDeviceName = VideoCapturerAndroid.getNameOfBackFacingDevice();

        return (VideoCapturerAndroid) VideoCapturerAndroid.create(cameraDeviceName);
    }

    /**
     * The mandatory constraints fix capture between 128x72 and 1280x720. Only a camera direction
     * exactly equal to "Front" selects the front device, and every other value gives "back".
     */
    private void initVideoSource(Camera camera) {
        Log.d(TAG, "initVideoSource");
        MediaConstraints videoConstraints = new MediaConstraints();

        String keyprefCameraOrientation = mContext.getString(R.string.pref_camera_orientation_key);
        String defaultOrientation = mContext.getString(R.string.pref_camera_orientation_default);

        String cameraOrientation = PreferenceManager.getDefaultSharedPreferences(mContext).getString(keyprefCameraOrientation, defaultOrientation);
        // Lock is on exactly when the stored preference matches the default, including when
        // nothing is stored, since the default is then returned.
        this.mIsNeedLockOrientation = cameraOrientation.equals(defaultOrientation);
        String deviceFacingString = (camera.getDirection().equals("Front")) ? "front" : "back";

        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT, Integer.toString(VIDEO_WIDTH)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT, Integer.toString(HD_VIDEO_WIDTH)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(VIDEO_HEIGHT)));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(HD_VIDEO_HEIGHT)));
        mCapturer = getVideoCapturer(deviceFacingString.toLowerCase());
        mVideoSource = mPeerConnectionFactory.createVideoSource(mCapturer, videoConstraints);
        mVideoTrack = mPeerConnectionFactory.createVideoTrack("ARDAMSv0", mVideoSource);
        // The new track goes into the shared stream; onUpdate calls this only while ICE is CLOSED,
        // so no live connection is carrying the old track.
        mMediaStream.addTrack(mVideoTrack);
    }

    /**
     * Does nothing once dispose has nulled the stream. The track is disabled and removed before
     * disposal, and it is released before the capturer and source, in the same order as dispose.
     */
    private void disposeVideoSource() {
        if (mMediaStream != null) {
            if (mVideoTrack != null) {
                mVideoTrack.setEnabled(false);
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

    /**
     * Handles one kind of change per call, in priority order. A differing audio flag only toggles
     * the audio track. Otherwise, for the same camera name, a direction change is switched live on
     * a CONNECTED or COMPLETED session, and on a CLOSED session the video source is rebuilt for
     * the new camera. In any other state only the stored camera changes.
     */
    public void onUpdate(Camera camera) {
        if (mAudioTrack != null && mAudioTrack.enabled() != camera.getAudioOn()) {
            mAudioTrack.setEnabled(camera.getAudioOn());
        } else if (mCamera.getName().equals(camera.getName())) {
            if (mIceConnectionState == IceConnectionState.CONNECTED || mIceConnectionState == IceConnectionState.COMPLETED) {
                if (!mCamera.getDirection().equals(camera.getDirection())) {
                    switchCamera();
                }
            } else {
                if (mIceConnectionState == IceConnectionState.CLOSED) {
                    disposeVideoSource();
                    initVideoSource(camera);
                }
            }
        }
        // Stored on every path, so the next comparison is made against this camera.
        mCamera = camera;
    }

    /**
     * Reached only from onUpdate on a live session whose direction differs; the connection and
     * stream stay in place and only the capturer changes source.
     */
    private void switchCamera() {
        // Subscribers on the bus are told only after the capturer reports that the switch
        // finished. The capturer reports on its own thread and subscribers update views, so the
        // event goes out on the main thread.
        mCapturer.switchCamera(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        bus.post(new CameraDirectionSwitchedEvent());
                    }
                });
            }
        });
    }

    /**
     * cancel connection and reconnection runnable
     */
    public void cancelConnection() {
        // Setting the flag first makes any pending reconnect runnable do nothing. Unlike
        // stopRecording, this stops whatever the state is and leaves mIceConnectionState
        // unchanged.
        mIsReconnectionCancelled = true;
        stop();
    }

    /**
     * Overrides the value derived from the orientation preference in initVideoSource.
     */
    public void setOrientationLocked(boolean isNeedLock) {
        this.mIsNeedLockOrientation = isNeedLock;
    }
}
