/*
 * Manages one receiving WebRTC peer connection that answers a remote offer and reports each result
 * to a ViewerListener. A caller stores the offer with setRemoteSdp and then calls createAnswer.
 * createAnswer creates the PeerConnection on first use, applies the offer, creates and applies an
 * answer, and then signals onSdpAvailable so the caller can read getLocalSdp. The Observer
 * callbacks forward remote streams, ICE candidates and connection state to the same listener.
 * Candidates found before clearPendingCandidates is called are buffered, and later ones are
 * trickled. closePeerConnection tears the connection down and clears nearly every field.
 */
package com.fenrotec.dev.webrtc.view;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.PeerConnection.Observer;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescription.Type;
import org.webrtc.VideoRenderer;

public class Viewer implements Observer, SharedPreferences.OnSharedPreferenceChangeListener {

	private final static String TAG = Viewer.class.getCanonicalName();
	
	/**
	 * Viewer never moves between these states on its own: callers set them through setStatus, and
	 * closePeerConnection sets the field to null rather than INACTIVE, so getStatus can return
	 * null after a close.
	 */
	public enum Status {
		INACTIVE, NEGOTIATING, ACTIVE, FAILED, RENDERING;
	}	

	public enum WebrtcError {
		CAPTURE_VIEW_ERROR, CAPTURE_START_ERROR, CAPTURE_STOP_ERROR, //Camera Capture
		VIEWER_START_ERROR, 
		NO_LOCAL_SDP,
		NO_PEER_CONNECTION,
		CREATE_ANSWER_FAILURE,
		SET_REMOTE_DESCRIPTION_FAILURE,
		ICE_FAILED;
	}
	
	/**
	 * Every outcome reaches the caller through this interface. onSdpAvailable also fires with a
	 * null local SDP when there was no offer to answer, so implementations should check
	 * getLocalSdp.
	 */
	public interface ViewerListener {       
        public void onSdpAvailable(Viewer viewer);
        public void onError(Viewer viewer, WebrtcError error);
        public void onRemoteStreamAdd(Viewer viewer, MediaStream stream);
        public void onRemoteStreamRemove(Viewer viewer, MediaStream stream);		
		public void onConnected(Viewer viewer);
        public void trickleCandidate(Viewer viewer, IceCandidate candidate);
    }
	private ViewerListener callback = null;

	private View view = null;
	private VideoStreamsView vsv = null;
	private String viewerId = null;
	private Status status = Status.INACTIVE;
	
	private String localSdp = null;
	private String remoteSdp = null;

	private PeerConnectionFactory factory = null;
	private PeerConnection pc = null;
	private VideoRenderer videoRenderer;
	private MediaStream stream = null;
	private boolean restartOnResume;

	private boolean isAudioPlayingAllowed = true;
	/**
	 * Stays false from the start of each createAnswer until clearPendingCandidates. While it is
	 * false, onIceCandidate buffers candidates instead of trickling them.
	 */
	private boolean offerAnswered = false;
	private ArrayList<IceCandidate> pendingCandidates;
	
	public Viewer(ViewerListener callback, PeerConnectionFactory factory) {
		this.callback = callback;
		this.factory = factory;
	}
	
	public String getViewerId() {
		return viewerId;
	}

	public void setCallback(ViewerListener callback) {
		this.callback = callback;
	}
	
	public void setViewerId(String viewerId) {
		this.viewerId = viewerId;
	}
		
	public void setView(View view) {
		this.view = view;
	}
	
	public View getView() {
		return view;
	}	
	
	public void setVideoStreamsView(VideoStreamsView vsv) {
		this.vsv = vsv;
	}

	public VideoStreamsView getVideoStreamsView() {
		return vsv;
	}

	public MediaStream getMediaStream() {
		return stream;
	}

	public String getLocalSdp() {
		return localSdp;
	}
	
	public void setLocalSdp(String localSdp) {
		this.localSdp = localSdp;
	}
	
	public String getRemoteSdp() {
		return remoteSdp;
	}
	public void setRemoteSdp(String remoteSdp) {
		this.remoteSdp = remoteSdp;
	}
	
	/**
	 * These accessors share the instance lock with createAnswer and closePeerConnection, so a
	 * status read never overlaps those methods.
	 */
	public synchronized Status getStatus() {
		return status;
	}
	
	public synchronized void setStatus(Status status) {
		this.status = status;
	}
	
	/**
	 * Builds a connection only while pc is null, so repeated createAnswer calls reuse the existing
	 * connection. It configures two ICE servers, turns on DTLS-SRTP key agreement and turns off
	 * CPU overuse detection.
	 */
	private synchronized void createPeerConnection() {
		
		if (pc == null) {
			ArrayList<IceServer> iceServers = new ArrayList<IceServer>() ;
			IceServer iceServer = new PeerConnection.IceServer("stun:stun.vendor.example:3478");
            iceServers.add(iceServer);
			iceServer = new PeerConnection.IceServer("turn:stun.vendor.example:3478");
            iceServers.add(iceServer);
			MediaConstraints constraints = new MediaConstraints();
			constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
			constraints.optional.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"));
			// If the factory returns null, createAnswer sees pc still null and reports
			// NO_PEER_CONNECTION.
			pc = factory.createPeerConnection(iceServers, constraints, this);

		}

	}

	/**
	 * Tells the listener about stream removal before anything is released, passing the current
	 * stream, which may already be null. It then closes the connection, disposes the renderer and
	 * clears the negotiation state.
	 */
	public synchronized void closePeerConnection() {
		Log.d(TAG,"closePeerConnection");
		if (callback != null) {
			callback.onRemoteStreamRemove(this, stream);
		}
		if (pc != null) {
			pc.close();
			pc = null;
		}
		if(videoRenderer != null) {
			getVideoRenderer().dispose();
			videoRenderer = null;
		}

		vsv = null;
		localSdp = null;
		remoteSdp = null;
		viewerId = null;
		// The factory reference is cleared as well, so createPeerConnection has nothing to build a
		// new connection from after a close.
		factory = null;
		stream = null;
		if(pendingCandidates != null) {
			pendingCandidates.clear();
			pendingCandidates = null;
		}
		status = null;
	}

	/**
	 * Runs the answer chain asynchronously: setRemoteDescription, then createAnswer, then
	 * setLocalDescription. Only the final step, or any failure, reaches the listener. The lock is
	 * held only while the chain is started; the observer callbacks run later, outside it.
	 */
	public synchronized void createAnswer() {

		// With no offer there is nothing to answer, so the listener gets onSdpAvailable with
		// localSdp already null.
		if (remoteSdp == null) {
			localSdp = null;
			if (callback != null) {
				callback.onSdpAvailable(this);
			}
			return;
		}

		createPeerConnection();

		if (pc == null) {
			localSdp = null;
			if (callback != null) {
				callback.onError(this, WebrtcError.NO_PEER_CONNECTION);
			}
			return;
		}

        // Starts a new round of candidate buffering, dropping any candidates left from an earlier
        // negotiation.
        offerAnswered = false;
        if(pendingCandidates == null) {
            pendingCandidates = new ArrayList<>();
        }
        else {
            pendingCandidates.clear();
        }

		Log.d("Viewer", "SessionDescription sdp = new SessionDescription(Type.OFFER, remoteSdp);");

		SessionDescription sdp = new SessionDescription(Type.OFFER, remoteSdp);

		pc.setRemoteDescription(new SdpObserver() {

			@Override
			public void onSetSuccess() {

				MediaConstraints sdpMediaConstraints = new MediaConstraints();
				sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
				sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));


				// The connection can be closed between starting setRemoteDescription and this
				// callback, which is why pc is checked again here.
				if (pc == null) {
					Log.d(TAG, "setRemoteDescription failed, pc == null");
					return;
				}

				// The same observer is later handed to setLocalDescription. Its onSetSuccess and
				// onSetFailure therefore report on the local-description step, while the create
				// callbacks report on building the answer.
				pc.createAnswer(new SdpObserver() {

					@Override
					public void onSetSuccess() {
						// The connection may be closed while setLocalDescription is still running.
						if (pc == null) {
							Log.d(TAG, "setLocalDescription done, pc == null");
							return;
						}
						// Reads the description back from the connection after it has been
						// applied, rather than using the SDP object passed to onCreateSuccess.
						SessionDescription sdp = pc.getLocalDescription();
						localSdp = sdp.description;
						if (callback != null) {
							callback.onSdpAvailable(Viewer.this);
						}
					}

					@Override
					public void onSetFailure(String s) {
						localSdp = null;
						if (callback != null) {
							callback.onError(Viewer.this, WebrtcError.CREATE_ANSWER_FAILURE);
						}
					}

					@Override
					public void onCreateSuccess(SessionDescription sdp) {
						if (pc != null && sdp != null) {
							pc.setLocalDescription(this, sdp);
						}
					}

					@Override
					public void onCreateFailure(String s) {
						localSdp = null;
						if (callback != null) {
							callback.onError(Viewer.this, WebrtcError.CREATE_ANSWER_FAILURE);
						}
					}

				}, sdpMediaConstraints);

			}

			@Override
			public void onSetFailure(String s) {
				localSdp = null;
				if (callback != null) {
					callback.onError(Viewer.this, WebrtcError.SET_REMOTE_DESCRIPTION_FAILURE);
				}
			}

			// setRemoteDescription reports only through the set callbacks, so this one does
			// nothing.
			@Override
			public void onCreateSuccess(SessionDescription sessionDescription) {
			}

			@Override
			public void onCreateFailure(String s) {
				localSdp = null;
				if (callback != null) {
					callback.onError(Viewer.this, WebrtcError.SET_REMOTE_DESCRIPTION_FAILURE);
				}
			}

		}, sdp);
	}


	@Override
	public void onAddStream(MediaStream stream) {
		this.stream = stream;
		if (callback != null) {
			callback.onRemoteStreamAdd(this, stream);
		}
	}


	@Override
	public void onDataChannel(DataChannel dataChannel) {
	}

	/**
	 * The buffer exists only once createAnswer has passed its checks, because that is where
	 * pendingCandidates is created.
	 */
	@Override
	public void onIceCandidate(IceCandidate candidate) {
		Log.d(TAG,	"IceCandidate: " + candidate.sdpMid + ", "	+ candidate.sdp);
		if(!offerAnswered) {
			pendingCandidates.add(candidate);
		}
		else if (callback != null) {
			callback.trickleCandidate(this, candidate);
		}
	}

    public ArrayList<IceCandidate> getPendingCandidates() {
        return pendingCandidates;
    }

    /**
     * Empties the buffer and switches to trickling, so a caller must read getPendingCandidates
     * before calling this. The returned list is the same object that gets cleared.
     */
    public void clearPendingCandidates() {
		offerAnswered = true;
        if(pendingCandidates != null) {
            pendingCandidates.clear();
        }
    }

	@Override
	public void onIceConnectionReceivingChange(boolean receiving) {
	}

	@Override
	public void onIceConnectionChange(IceConnectionState state) {

		Log.d(TAG, "IceConnectionState: " + state);

		// A DISCONNECTED state is reported the same way as FAILED, as ICE_FAILED.
		switch (state) {
		case FAILED:
		case DISCONNECTED:
			if (callback != null) {
				callback.onError(this, WebrtcError.ICE_FAILED);
			}
			break;
		case CONNECTED:
			if (callback != null) {
				callback.onConnected(this);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onIceGatheringChange(IceGatheringState state) {
		Log.d(TAG, "IceGatheringState: " + state);
	}

	/**
	 * The field is cleared, but the listener still receives the stream object that was removed.
	 */
	@Override
	public void onRemoveStream(MediaStream stream) {
		this.stream = null;
		Log.d(TAG, "Gone remote stream: " + stream);
		if (callback != null) {
			callback.onRemoteStreamRemove(this, stream);
		}
	}

	@Override
	public void onRenegotiationNeeded() {
		Log.d(TAG, "Renegotiation needed");
	}

	@Override
	public void onSignalingChange(SignalingState state) {
		Log.d(TAG, "SignalingState: " + state);
	}
	

	public VideoRenderer getVideoRenderer() {
		return videoRenderer;
	}
	
	public void setVideoRenderer(VideoRenderer videoRenderer) {
		this.videoRenderer = videoRenderer;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
	
	
	public void invalidate() {
		if(vsv != null) {
			vsv.invalidate();
		}
	}

	/**
	 * The parameter means "enable": the first audio track plays only when both it and
	 * isAudioPlayingAllowed are true. For example, with on=true and allowed=false the track is
	 * disabled. Streams with no audio tracks are skipped.
	 */
	private void setAudioMute(boolean on) {
		if(stream != null && !stream.audioTracks.isEmpty()) {
			 stream.audioTracks.getFirst().setEnabled(on && isAudioPlayingAllowed);
		}
	}
	
	/**
	 * Calling setAudioMute(true) leaves the first track enabled exactly when allow is true.
	 */
	public void allowAudioPlaying(boolean allow) {
		this.isAudioPlayingAllowed = allow;
		setAudioMute(true);				
	}
	
	public void onPause() {
		Log.d(TAG,"onPause");
		if(vsv != null) {
			// Moves the view far off screen instead of hiding it. For example, a measured width of
			// 480 gives x = -4800. onResume puts x back to 0.
			vsv.setX(vsv.getMeasuredWidth()*-10);
			Log.d(TAG,"onPause vsv != null moving to "+vsv.getMeasuredWidth()*-10);
			vsv.onPause();
		}		
	}

	public void onResume() {
		Log.d(TAG,"onResume");
		if(vsv != null) {
			Log.d(TAG, "onResume vsv != null" + vsv.getClass().toString() + vsv.getClass().hashCode());
			vsv.setX(0);
			vsv.onResume();
		}		
	}

	/**
	 * Only stored and returned here; nothing in Viewer reads it.
	 */
	public boolean isRestartOnResume() {
		return restartOnResume;
	}

	public void setRestartOnResume(boolean restartOnResume) {
		this.restartOnResume = restartOnResume;
	}

}
