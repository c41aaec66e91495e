/*
 * Shows the local camera preview and drives the WebRTC publish signaling against a backend through
 * a CameraHandler. Either setup method stores the handler, sizes the frame, initializes the shared
 * RtcController with this view as its Capture listener and adds this view as a renderer; lifecycle
 * and recording calls then go straight to that singleton. When the local offer is ready,
 * onSdpAvailable posts it, applies the answer and flushes the held ICE candidates, while
 * trickleCandidate posts later ones. The camera field decides on every call between the camera-id
 * endpoints and the stream endpoints keyed by captureId.
 */
package com.fenrotec.dev.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;

import com.fenrotec.api.handler.CameraHandler;
import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.request.WebRtcOfferRequestModel;
import com.fenrotec.api.model.response.TrickleResult;
import com.fenrotec.api.model.webrtc.CandidatesModel;
import com.fenrotec.api.model.webrtc.SdpOfferModel;
import com.fenrotec.api.model.webrtc.TrickleIceCandidatesModel;
import com.fenrotec.dev.webrtc.capture.AspectFrameLayout;
import com.fenrotec.dev.webrtc.capture.Capture;
import com.fenrotec.dev.webrtc.capture.CaptureParameters;
import com.fenrotec.dev.webrtc.capture.RtcController;

import java.util.ArrayList;
import java.util.Collections;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CaptureView extends AspectFrameLayout implements Capture.CaptureListener {

	private static final String TAG = CaptureView.class.getCanonicalName();
	/**
	 * May stay null; every callback checks it and drops the event when no listener is set.
	 */
	private CaptureViewListener mListener;

	/**
	 * Server id of a stream capture, taken from the stream offer answer or from setCaptureId; the
	 * stream trickle and stop calls post to it.
	 */
	private String captureId;
	private int failedTrickleAttempts = 0;

	/**
	 * Set by either setup method and used by every server call, so setup has to come before an
	 * offer, a trickle or a stop.
	 */
	private CameraHandler cameraHandler;
	/**
	 * Zero means the offer carries no bitrate; only the parameter-based setup changes it, and only
	 * to positive values.
	 */
	private int bitrate = 0;
	/**
	 * When non-null, all server calls use its id and the camera endpoints; only the camera-model
	 * setup assigns it, and the other setup leaves it as it was.
	 */
	private Camera camera;

	public CaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CaptureView(Context context) {
		this(context, null);
	}

	public void setCaptureViewListener(CaptureViewListener listener) {
		this.mListener = listener;
	}

	/**
	 * getInstance is called only for its effect; the returned controller is dropped.
	 */
	public void initialize() {
		RtcController.getInstance();
	}

	/**
	 * Audio and direction come from the camera model, the ratio is set before the controller is
	 * initialized, and onCaptureSetupCompleted fires once the renderer is added, not when this
	 * method returns.
	 */
	public void setupCaptureView(CameraHandler cameraHandler, Camera camera, int aspectHeight, int aspectWidth) {
		this.cameraHandler = cameraHandler;
		this.camera = camera;
		Log.d(TAG, "setupCaptureView with aspect ratio");
		invalidate();

		CaptureParameters captureParams = new CaptureParameters();
		captureParams.setAudioAvailable(camera.getAudioOn());
		captureParams.setCameraDirection(camera.getDirection());

		setAspectRatio(aspectWidth, aspectHeight);
		// Passing this registers the view as the Capture listener, so the offer, candidate and
		// state callbacks come back to the methods below.
		RtcController.getInstance().initialize(getContext(), captureParams, this);
		RtcController.getInstance().addRenderer(this, false, new RtcController.RtcControllerListener() {

			@Override
			public void onRendererAdded() {
				if (mListener != null) {
					mListener.onCaptureSetupCompleted();
				}
			}
		});
	}

	/**
	 * Stream-path setup: the bitrate, ratio, crop, stacking and capture settings all come from
	 * captureParams.
	 */
	public void setupCaptureView(CameraHandler cameraHandler, CaptureParameters captureParams) {
		Log.d(TAG, "setupCaptureView no camera " + getClass().toString()
				+ (cameraHandler == null));
		this.cameraHandler = cameraHandler;
		invalidate();
		// A bitrate of zero or less keeps the earlier value, 0 after construction, and the offer
		// then omits it.
		if (captureParams.getBitrate() > 0) {
			bitrate = captureParams.getBitrate();
		}
		setAspectRatio(captureParams.getAspectWidth(), captureParams.getAspectHeight());
		// The flag is inverted, so cropping applies when isCropDisplay is true.
		setIgnoreCrop(!captureParams.isCropDisplay());
		Log.d(TAG, "RtcController.getInstance().initialize(getContext(), captureParams, this);");
		RtcController.getInstance().initialize(getContext(), captureParams, this);
		Log.d(TAG, "RtcController.getInstance().addRenderer(this);");
		RtcController.getInstance().addRenderer(this, captureParams.getOnTop(), new RtcController.RtcControllerListener() {

			@Override
			public void onRendererAdded() {
				if (mListener != null) {
					mListener.onCaptureSetupCompleted();
				}
			}
		});
	}

	/**
	 * Unlike onDestroy, this also removes the child views, including the renderer added during
	 * setup.
	 */
	public void unsetupCamera() {
		RtcController.getInstance().onDestroy();
		removeAllViews();
	}

	public void dispose() {
		RtcController.getInstance().dispose();
	}

	/**
	 * The lifecycle methods here only delegate to the shared controller, so they act on whatever
	 * capture it currently holds.
	 */
	public Point getPreviewSize() {
		return RtcController.getInstance().getPreviewSize();
	}

	public void onPause() {
		RtcController.getInstance().onPause();
	}

	public void onResume() {
		RtcController.getInstance().onResume();
	}

	public void onDestroy() {
		RtcController.getInstance().onDestroy();
	}

	public void startRecording() {
		Log.d(TAG, "startRecording ");
		// A failure to start comes back later through onStartRecordingFailed.
		RtcController.getInstance().startRecording();
	}

	public void stopRecording() {
		Log.d(TAG, "stopRecording ");
		// Recording stops locally first; the listener then hears the outcome of the server stop
		// request, not of the local stop.
		RtcController.getInstance().stopRecording();

		if (camera != null) {
			cameraHandler.postCaptureStop(camera.getId(), new Callback<Response>() {

				@Override
				public void success(Response result, Response response) {
					Log.d(TAG, "postCaptureStop onRequestSuccess");
					if (mListener != null) {
						mListener.onCaptureStopRecordingSucceed();
					}
				}

				@Override
				public void failure(RetrofitError retrofitError) {
					Log.e(TAG, "postCaptureStop RetrofitError");
					if (mListener != null) {
						mListener.onCaptureStopRecordingFailed(retrofitError.getLocalizedMessage());
					}
				}
			});
		} else {
			// Posts to captureId, so a stream capture that never got an answer or a setCaptureId
			// call sends a null id.
			cameraHandler.postStreamStop(captureId, new Callback<Response>() {

				@Override
				public void success(Response result, Response response) {
					Log.d(TAG, "postStreamStop onRequestSuccess");
					if (mListener != null) {
						mListener.onCaptureStopRecordingSucceed();
					}
				}

				@Override
				public void failure(RetrofitError retrofitError) {
					Log.e(TAG, "postStreamStop RetrofitError");
					if (mListener != null) {
						mListener.onCaptureStopRecordingFailed(retrofitError.getLocalizedMessage());
					}
				}
			});
		}
	}

	/**
	 * Sends each candidate on its own as it arrives. On a failure the candidate goes again through
	 * the batch path, with its limits. Candidates held in getPendingCandidates go out in one batch once
	 * the offer is answered.
	 */
	@Override
	public void trickleCandidate(final Capture capture, final IceCandidate candidate) {
		// A null capture sends nothing.
		if (capture != null) {
			CandidatesModel c_model = new CandidatesModel();
			// Each candidate goes alone into its own trickle model.
			c_model.setCandidate(candidate.sdp);
			c_model.setSdpMid(candidate.sdpMid);
			c_model.setSdpMLineIndex(candidate.sdpMLineIndex);

			TrickleIceCandidatesModel trickle_model = new TrickleIceCandidatesModel();
			trickle_model.addCandidate(c_model);

			if (camera != null) {
				cameraHandler.postCaptureTrickle(camera.getId(), trickle_model,
						new Callback<TrickleResult>() {

							@Override
							public void success(TrickleResult result, Response response) {
								Log.d("Viewer", "postViewTrickle SUCCESS" + result);
							}

							@Override
							public void failure(RetrofitError retrofitError) {
								Log.d("Viewer", "postViewTrickle FAILURE" + retrofitError);
								System.out.println("onIceCandidate error");
								// Sent again through the batch path, which gives up on a 404 or
								// no answer and after five more attempts.
								trickleCandidates(new ArrayList<IceCandidate>(Collections.singletonList(candidate)), 1);
							}
						});
			} else {
				cameraHandler.postStreamTrickle(captureId, trickle_model,
						new Callback<TrickleResult>() {

							@Override
							public void success(TrickleResult result, Response response) {
								Log.d("Viewer", "postStreamTrickle SUCCESS" + result);
							}

							@Override
							public void failure(RetrofitError retrofitError) {
								Log.d("Viewer", "postStreamTrickle FAILURE" + retrofitError);
								System.out.println("onIceCandidate error");
								// Sent again through the batch path, which gives up on a 404 or
								// no answer and after five more attempts.
								trickleCandidates(new ArrayList<IceCandidate>(Collections.singletonList(candidate)), 1);
							}
						});
			}
		}
	}

	@Override
	public void onSdpAvailable(final Capture capture) {

		WebRtcOfferRequestModel webrtcoffer = new WebRtcOfferRequestModel();
		SdpOfferModel sdpmodel = new SdpOfferModel();
		SessionDescription sdp = capture.getLocalDescription();
		// With no local description nothing is posted and the connection is closed.
		if (sdp != null) {
			sdpmodel.setType(sdp.type.canonicalForm());
			sdpmodel.setSdp(sdp.description);

			webrtcoffer.setSdpOffer(sdpmodel);
			// Video and audio are always flagged true, whatever audio setting was given to setup.
			webrtcoffer.setHasVideo(true);
			webrtcoffer.setHasAudio(true);
			if (bitrate > 0) {
				// Sent as text holding bitrate times 1024, for example 800 becomes "819200".
				webrtcoffer.setBitrate(String.valueOf(bitrate * 1024));
			}

			if (camera != null) {
				cameraHandler.postCameraCapture(camera.getId(), webrtcoffer,
						new Callback<com.fenrotec.api.model.Capture>() {

							@Override
							public void success(com.fenrotec.api.model.Capture captureResult, Response response) {
								// The offer is marked answered first, then the held candidates go
								// out in one batch with a retry count starting at 0.
								capture.setOfferAnswered(true);
								if (capture.getPendingCandidates() != null && capture.getPendingCandidates().size() > 0) {
									trickleCandidates(capture.getPendingCandidates());
								}

								Log.d(TAG, "CreateWebRtcOfferRequest onRequestSuccess");
								String type = captureResult.getJsepModel().getSdpModel().getType();
								String sdp = captureResult.getJsepModel().getSdpModel().getSdp();
								// An empty type or SDP closes the connection instead of applying
								// an answer.
								if (!type.isEmpty() && !sdp.isEmpty()) {
									// The server's answer is applied as the remote description.
									SessionDescription remoteSdp = new SessionDescription(
											SessionDescription.Type.fromCanonicalForm(type), sdp);

									// The observer only logs, so a failure to apply the answer
									// never reaches the listener.
									capture.setRemoteDescription(new SdpObserver() {

										@Override
										public void onSetSuccess() {
											Log.d(TAG, "setRemoteDescription onSetSuccess");
										}

										@Override
										public void onSetFailure(String s) {
											Log.d(TAG, "setRemoteDescription onSetFailure");
										}

										@Override
										public void onCreateSuccess(SessionDescription sessionDescription) {
											Log.d(TAG, "setRemoteDescription onCreateSuccess");
										}

										@Override
										public void onCreateFailure(String s) {
											Log.d(TAG, "setRemoteDescription onCreateSuccess");

										}
									}, remoteSdp);
								} else {
									Log.e(TAG, "CreateWebRtcOfferRequest failed");
									capture.closeConnection(null);
								}
							}

							@Override
							public void failure(RetrofitError retrofitError) {
								Log.e(TAG, retrofitError.getLocalizedMessage());
								// A request failure reaches the listener as a camera capture
								// failure.
								onCameraCaptureFailed(retrofitError);
							}
						});
			} else {
				Log.d(TAG, "cameraHandler == null " + (cameraHandler == null)
						+ getClass().toString());
				cameraHandler.postStreamCapture(webrtcoffer,
						new Callback<com.fenrotec.api.model.Capture>() {

							@Override
							public void success(com.fenrotec.api.model.Capture captureResult, Response response) {
								// Stored before the flush below because the stream trickle posts
								// to captureId; flushing first would send the batch under the
								// previous id.
								captureId = captureResult.getJsepModel().getId();
								Log.d(TAG, "CreateWebRtcOfferRequest onRequestSuccess " + captureId);

								capture.setOfferAnswered(true);
								if (capture.getPendingCandidates() != null && capture.getPendingCandidates().size() > 0) {
									trickleCandidates(capture.getPendingCandidates());
								}

								String type = captureResult.getJsepModel().getSdpModel().getType();
								String sdp = captureResult.getJsepModel().getSdpModel().getSdp();
								if (!type.isEmpty() && !sdp.isEmpty()) {
									SessionDescription remoteSdp = new SessionDescription(
											SessionDescription.Type.fromCanonicalForm(type), sdp);

									capture.setRemoteDescription(new SdpObserver() {

										@Override
										public void onSetSuccess() {
											Log.d(TAG, "setRemoteDescription onSetSuccess");
										}

										@Override
										public void onSetFailure(String s) {
											Log.d(TAG, "setRemoteDescription onSetFailure");
										}

										@Override
										public void onCreateSuccess(SessionDescription sessionDescription) {
											Log.d(TAG, "setRemoteDescription onCreateSuccess");
										}

										@Override
										public void onCreateFailure(String s) {
											Log.d(TAG, "setRemoteDescription onCreateSuccess");

										}
									}, remoteSdp);
								} else {
									Log.e(TAG, "CreateWebRtcOfferRequest failed");
									capture.closeConnection(null);
								}

							}

							@Override
							public void failure(RetrofitError retrofitError) {
								Log.e(TAG, retrofitError.getLocalizedMessage());
								onCameraCaptureFailed(retrofitError);
							}
						});
			}
		} else {
			capture.closeConnection(null);
		}
	}

	/**
	 * These Capture callbacks only forward to the listener and drop the event when none is set.
	 */
	@Override
	public void onStatusChanged(PeerConnection.IceConnectionState state) {
		if (mListener != null) {
			mListener.onCaptureStatusChanged(state);
		}
	}

	@Override
	public void onStartRecordingFailed(String error) {
		if (mListener != null) {
			mListener.onCaptureStartRecordingFailed(error);
		}

	}

	@Override
	public void onCameraCaptureFailed(RetrofitError retrofitError) {
		if (mListener != null) {
			mListener.onCaptureCameraCaptureFailed(retrofitError);
		}
	}

	@Override
	public void onStopRecordingSucceed() {
		if (mListener != null) {
			mListener.onCaptureStopRecordingSucceed();
		}

	}

	@Override
	public void onStopRecordingFailed(String error) {
		if (mListener != null) {
			mListener.onCaptureStopRecordingFailed(error);
		}
	}

	@Override
	public void onReconnecting() {
		if (mListener != null) {
			mListener.onCaptureReconnecting();
		}
	}

	@Override
	public void onReconnection() {
		if (mListener != null) {
			mListener.onCaptureReconnection();
		}
	}

	@Override
	public void onError() {
		if (mListener != null) {
			mListener.onCaptureError();
		}
	}

	@Override
	public void onTimeOut() {
		// The capture and its renderer are torn down before the listener learns of the timeout.
		unsetupCamera();
		if (mListener != null) {
			mListener.onCaptureTimeout();
		}
	}

	/**
	 * Set through setCaptureViewListener; each method mirrors a Capture callback or a server
	 * result handled above.
	 */
	public interface CaptureViewListener {

		public void onCaptureSetupCompleted();

		public void onCaptureStatusChanged(PeerConnection.IceConnectionState state);

		public void onCaptureStartRecordingFailed(String error);

		public void onCaptureStartRecordingSucceed();

		public void onCaptureStopRecordingFailed(String error);

		public void onCaptureStopRecordingSucceed();

		public void onCaptureCameraCaptureFailed(RetrofitError retrofitError);

		public void onCaptureReconnecting();

		public void onCaptureReconnection();

		public void onCaptureTimeout();

		public void onCaptureError();

	}

	public String getCaptureId() {
		return captureId;
	}

	/**
	 * Replaces the id used by the stream trickle and stop calls until the next stream offer answer
	 * overwrites it.
	 */
	public void setCaptureId(String captureId) {
		this.captureId = captureId;
	}

	/**
	 * Flushes held candidates with the retry count starting at 0.
	 */
	private void trickleCandidates(final ArrayList<IceCandidate> candidates) {
		trickleCandidates(candidates, 0);
	}

	// Sends all candidates at once, retrying up to 5 times unless the server answers 404
	private void trickleCandidates(final ArrayList<IceCandidate> candidates, final int attempts) {
		TrickleIceCandidatesModel trickle_model = new TrickleIceCandidatesModel();

		// All candidates go into one model, so the whole list is posted, and retried, as a single
		// request.
		for (IceCandidate candidate : candidates) {
			CandidatesModel c_model = new CandidatesModel();
			c_model.setCandidate(candidate.sdp);
			c_model.setSdpMid(candidate.sdpMid);
			c_model.setSdpMLineIndex(candidate.sdpMLineIndex);
			trickle_model.addCandidate(c_model);
		}

		if (camera != null) {
			cameraHandler.postCaptureTrickle(camera.getId(), trickle_model,
					new Callback<TrickleResult>() {

						@Override
						public void success(TrickleResult result, Response response) {
							Log.d(TAG, "postCaptureTrickle SUCCESS" + result);
							failedTrickleAttempts = 0;
						}

						@Override
						public void failure(RetrofitError retrofitError) {
							Log.d(TAG, "postCaptureTrickle FAILURE" + retrofitError);
							Response r = retrofitError.getResponse();
							// The retry is posted at once from the callback with no wait; starting
							// from 0 the attempts run 0 to 5, so six posts at most, and a failure
							// with no HTTP response ends it.
							if (r != null && r.getStatus() != 404 && attempts < 5) {
								trickleCandidates(candidates, attempts + 1);
							}
						}
					});
		} else {
			cameraHandler.postStreamTrickle(captureId, trickle_model,
					new Callback<TrickleResult>() {

						@Override
						public void success(TrickleResult result, Response response) {
							Log.d(TAG, "postStreamTrickle SUCCESS" + result);
							failedTrickleAttempts = 0;
						}

						@Override
						public void failure(RetrofitError retrofitError) {
							Log.d(TAG, "postStreamTrickle FAILURE" + retrofitError);
							Response r = retrofitError.getResponse();
							// Same rule as the camera path: no response, a 404 or attempts
							// reaching 5 ends the retries.
							if (r != null && r.getStatus() != 404 && attempts < 5) {
								trickleCandidates(candidates, attempts + 1);
							}
						}
					});
		}

	}

}
