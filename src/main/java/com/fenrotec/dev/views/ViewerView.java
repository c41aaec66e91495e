/*
 * Hosts a WebRTC viewer for a remote camera inside an aspect-ratio frame layout, joining REST
 * calls on CameraHandler to the peer connection held by the RtcController singleton. setupViewer
 * asks the handler for a viewer and its remote SDP offer, stores the returned id in viewerId and
 * starts negotiation; RtcController then reports back through the Viewer.ViewerListener methods.
 * onSdpAvailable posts the local answer, trickleCandidate and trickleCandidates send ICE
 * candidates, onRemoteStreamAdd builds the video view and onConnected attaches it to this layout.
 * Most public methods find the viewer by viewerId, so they do little until setupViewer has
 * succeeded; cleanupViewer and stopViewer end the session.
 */
package com.fenrotec.dev.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.fenrotec.api.handler.CameraHandler;
import com.fenrotec.api.model.response.CaptureResult;
import com.fenrotec.api.model.response.CaptureViewResult;
import com.fenrotec.api.model.response.TrickleResult;
import com.fenrotec.api.model.webrtc.CandidatesModel;
import com.fenrotec.api.model.webrtc.JsepModel;
import com.fenrotec.api.model.webrtc.SdpOfferModel;
import com.fenrotec.api.model.webrtc.TrickleIceCandidatesModel;
import com.fenrotec.dev.webrtc.capture.AspectFrameLayout;
import com.fenrotec.dev.webrtc.capture.RtcController;
import com.fenrotec.dev.webrtc.view.VideoStreamsView;
import com.fenrotec.dev.webrtc.view.Viewer;

import java.util.ArrayList;
import java.util.Collections;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Settings made before the video view exists (display size, z-order, audio) are held in fields and
 * applied when onRemoteStreamAdd creates the view.
 */
public class ViewerView extends AspectFrameLayout implements Viewer.ViewerListener {

    private static final String TAG = ViewerView.class.getCanonicalName();

    /**
     * Callbacks for the owner of this view; onViewerError is given a null viewer when setup fails
     * before any viewer exists.
     */
    public interface ViewerViewListener {
        void onViewerError(Viewer viewer, Viewer.WebrtcError error);

        void onViewerConnected(ViewerView view);

    }


    /**
     * Cleared by cleanupViewer, after which no error or connect callbacks reach the owner.
     */
    private ViewerViewListener mListener;
    /**
     * Set by either setupViewer overload; the switch methods do nothing while it is null, and the
     * SDP and trickle calls use it without a check, so setupViewer must come first.
     */
    private CameraHandler cameraHandler;
    /**
     * Key for every RtcController lookup here; null until the handler answers setupViewer
     * successfully.
     */
    private String viewerId;
    /**
     * Z-order wanted while no video view exists; read once, when onRemoteStreamAdd creates the
     * view.
     */
    private boolean setZOrderOnTop;
    /**
     * Size from updateDisplaySize for a view created later; when null, 640 by 360 is used.
     */
    private Point desiredPoint;
    /**
     * Starts false, so the first audio track of a new stream is muted unless
     * allowAudioPlaying(true) came earlier.
     */
    private boolean isAudioPlayingAllowed;
    /**
     * Camera id from setStreamOnConnected, used and cleared by the first onConnected.
     */
    private String streamToConnectTo;

    public ViewerView(Context context) {
        this(context, null, 0);
    }

    public ViewerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

    }

    /**
     * Both status methods pass viewerId to RtcController, so before setup they use a null id.
     */
    public Viewer.Status getStatus() {
        return RtcController.getInstance().getViewerStatus(viewerId);
    }

    public void setStatus(Viewer.Status status) {
        RtcController.getInstance().setViewerStatus(viewerId, status);
    }

    /**
     * creates the Viewer and begins the process of getting its sdp from the camera handler
     */
    public void setupViewer(CameraHandler cameraHandler) {

        Log.d(TAG, "setupViewer");

        this.cameraHandler = cameraHandler;

        // The request is asynchronous; none of the RtcController steps below run until the handler
        // answers.
        cameraHandler.postView(new Callback<CaptureViewResult>() {

            @Override
            public void success(CaptureViewResult captureResult, Response response) {

                // This local viewerId shadows the field until it is stored just below.
                String viewerId = captureResult.getViewer().getViewerId();

                String sdp = captureResult.getViewer().getSdp().getSdp();

                Log.d(TAG, "Viewer ID " + viewerId + ", got remote SDP: " + sdp);

                // Stored before any RtcController call, because later callbacks and the public
                // methods find the viewer through this field.
                ViewerView.this.viewerId = viewerId;

                // setup video renderers
                RtcController.getInstance().setupViewer(ViewerView.this, viewerId);

                // The order matters: renderers, status and remote offer are all in place before
                // startViewer produces the local SDP that arrives in onSdpAvailable.
                RtcController.getInstance().setViewerStatus(viewerId, Viewer.Status.NEGOTIATING);

                // initialize offer sdp
                RtcController.getInstance().setViewerRemoteSdp(viewerId, sdp);

                // start negotiation (to get local sdp, but it's sent to our callback here)
                RtcController.getInstance().startViewer(viewerId);

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // viewerId here is the field, not an id from a reply, so a viewer is found only if
                // an earlier setup on this view stored one.
                final Viewer viewer = RtcController.getInstance().getViewer(viewerId);
                if (viewer != null) {
                    // onError tears down the views and viewer and tells the listener.
                    ViewerView.this.onError(viewer, Viewer.WebrtcError.CAPTURE_START_ERROR);
                } else if (mListener != null) {
                    // No viewer was made yet; the listener still hears of the failure.
                    mListener.onViewerError(null, Viewer.WebrtcError.CAPTURE_START_ERROR);
                }
            }
        });

    }

    /**
     * creates the Viewer and begins the process of getting its sdp from the camera handler
     */
    public void setupViewer(CameraHandler cameraHandler, final String camera_id) {

        Log.d(TAG, "setupViewer");

        this.cameraHandler = cameraHandler;

        // Same flow as the overload above, but for the camera named by camera_id; the id in the
        // reply is used as the viewer id.
        cameraHandler.postCaptureView(camera_id, new Callback<CaptureViewResult>() {

            @Override
            public void success(CaptureViewResult captureResult, Response response) {

                String captureId = captureResult.getViewer().getViewerId();

                String sdp = captureResult.getViewer().getSdp().getSdp();

                Log.d(TAG, "Capture ID " + captureId + ", got remote SDP: " + sdp);

                // From here on the capture id is the key for every viewer lookup in this class.
                ViewerView.this.viewerId = captureId;

                // setup video renderers
                RtcController.getInstance().setupViewer(ViewerView.this, viewerId);

                RtcController.getInstance().setViewerStatus(viewerId, Viewer.Status.NEGOTIATING);

                // initialize offer sdp
                RtcController.getInstance().setViewerRemoteSdp(viewerId, sdp);

                // start negotiation (to get local sdp, but it's sent to our callback here)
                RtcController.getInstance().startViewer(viewerId);

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // As above, this reads the field, which is null if no earlier setup stored an id.
                final Viewer viewer = RtcController.getInstance().getViewer(viewerId);
                if (viewer != null) {
                    ViewerView.this.onError(viewer, Viewer.WebrtcError.CAPTURE_START_ERROR);
                } else if (mListener != null) {
                    // No viewer was made yet; the listener still hears of the failure.
                    mListener.onViewerError(null, Viewer.WebrtcError.CAPTURE_START_ERROR);
                }
            }
        });

    }

    /**
     * begins negotiation between local and remote (camera handler) sdps
     */
    @Override
    public void onSdpAvailable(final Viewer viewer) {

        // Nothing to answer when the controller passes no viewer.
        if (viewer == null)
            return;

        if (viewer.getLocalSdp() == null) {
            // With no local SDP there is nothing to send back, so the session is torn down through
            // onError.
            onError(viewer, Viewer.WebrtcError.NO_LOCAL_SDP);
        } else {

            Log.d(TAG, "Got local SDP: " + viewer.getLocalSdp());

            SdpOfferModel sdp = new SdpOfferModel();
            // The remote SDP given in setupViewer is the offer, so the local one goes back as the
            // answer.
            sdp.setType("answer");
            sdp.setSdp(viewer.getLocalSdp());
            JsepModel jsep = new JsepModel();
            jsep.setSdpModel(sdp);

            // negotiate local sdp with remote sdp
            cameraHandler.postCaptureViewStart(viewer.getViewerId(), jsep, new Callback<CaptureResult>() {

                @Override
                public void success(CaptureResult captureResult, Response response) {
                    // Candidates held by the viewer are sent only after the start call succeeds,
                    // in one batch; later ones go out one by one. On failure they are not sent.
                    viewer.setStatus(Viewer.Status.ACTIVE);
                    Log.d(TAG, "getCaptureViewStart SUCCESS" + captureResult);
                    // should we do this step? mightn't the pending list get mixed up?
                    synchronized (cameraHandler) {
                        // send any pending candidates
                        final ArrayList<IceCandidate> candidates = viewer.getPendingCandidates();
                        if (candidates != null) {
                            // The copy is what gets sent, so clearing the viewer's list below
                            // cannot empty the batch; this batch starts at attempt 0.
                            trickleCandidates(new ArrayList<>(candidates));
                        }
                        // Read and clear happen under the same lock on cameraHandler, so another
                        // block holding that lock cannot run between them.
                        viewer.clearPendingCandidates();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Handled like any start failure: views and viewer are cleared and the
                    // listener is told.
                    onError(viewer, Viewer.WebrtcError.CAPTURE_START_ERROR);
                }

            });
        }
    }

    /**
     * sends local ice candidates to camera handler
     */
    @Override
    public void trickleCandidate(Viewer viewer, final IceCandidate candidate) {

        // No viewer, nothing to send.
        if (viewer == null)
            return;

        // Builds the same model the batch path uses, but takes the id from the viewer passed in
        // rather than from the field.
        CandidatesModel candidateModel = new CandidatesModel();
        candidateModel.setCandidate(candidate.sdp);
        candidateModel.setSdpMid(candidate.sdpMid);
        candidateModel.setSdpMLineIndex(candidate.sdpMLineIndex);

        TrickleIceCandidatesModel trickleIceCandidate = new TrickleIceCandidatesModel();
        trickleIceCandidate.addCandidate(candidateModel);

        cameraHandler.postViewTrickle(viewer.getViewerId(), trickleIceCandidate, new Callback<TrickleResult>() {
            @Override
            public void success(TrickleResult captureResult, Response response) {
                Log.d(TAG, "postViewTrickle SUCCESS" + captureResult);

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, "postViewTrickle FAILURE" + retrofitError);
                System.out.println(("onIceCandidate error"));
                // Sent again through the batch path below, which gives up on a 404 or no answer
                // and after five more attempts.
                trickleCandidates(new ArrayList<IceCandidate>(Collections.singletonList(candidate)), 1);
            }
        });

    }

    /**
     * Entry for a fresh batch: counting starts at 0, so one list is sent at most six times.
     */
    private void trickleCandidates(final ArrayList<IceCandidate> candidates) {
        this.trickleCandidates(candidates, 0);
    }

    /**
     * Sends all candidates in one request for the viewer named by the field and resends the same
     * list on failure, at once and with no delay. Example: attempt 4 fails with status 500, so
     * attempt 5 is sent; if that fails, 5 < 5 is false and it stops.
     */
    private void trickleCandidates(final ArrayList<IceCandidate> candidates, final int attempt) {
        TrickleIceCandidatesModel trickleIceCandidates = new TrickleIceCandidatesModel();
        for (IceCandidate candidate : candidates) {

            CandidatesModel candidateModel = new CandidatesModel();
            candidateModel.setCandidate(candidate.sdp);
            candidateModel.setSdpMid(candidate.sdpMid);
            candidateModel.setSdpMLineIndex(candidate.sdpMLineIndex);
            trickleIceCandidates.addCandidate(candidateModel);
        }
        cameraHandler.postViewTrickle(viewerId, trickleIceCandidates, new Callback<TrickleResult>() {
            @Override
            public void success(TrickleResult captureResult, Response response) {
                Log.d(TAG, "postViewTrickle SUCCESS" + captureResult);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, "postViewTrickle FAILURE" + retrofitError);
                System.out.println(("onIceCandidate error"));
                // A null response means no HTTP reply came back, such as on a network error, and
                // that case is not retried.
                final Response response = retrofitError.getResponse();
                if (response != null) {
                    final int status = response.getStatus();
                    // A 404 is treated as final, so the list is not sent again.
                    if (status != 404) {

                        if (attempt < 5) {

                            trickleCandidates(candidates, attempt + 1);

                        }
                    }
                }
            }
        });
    }

    /**
     * Saved first so a view created later still gets this size; an existing view is resized at
     * once.
     */
    public void updateDisplaySize(Point displaySize) {

        Log.d(TAG, "updateDisplaySize(Point displaySize)" + displaySize);
        desiredPoint = displaySize;
        Viewer viewer = RtcController.getInstance().getViewer(viewerId);
        if (viewer != null) {
            VideoStreamsView vsv = viewer.getVideoStreamsView();
            if (vsv != null) {
                Log.d(TAG, "viewer.getVideoStreamsView().updateDisplaySize(displaySize);" + displaySize);
                viewer.getVideoStreamsView().updateDisplaySize(displaySize);
            }
        }

    }

    /**
     * applies to the existing video view, or is remembered until the view is created
     */
    public void setZOrderOnTop(boolean b) {

        final Viewer viewer = RtcController.getInstance().getViewer(viewerId);
        // With a view present the value goes only to that view and the field keeps its earlier
        // value, which a view created later would use.
        if (viewer == null || viewer.getVideoStreamsView() == null) {
            setZOrderOnTop = b;
        } else {
            final VideoStreamsView vsv = viewer.getVideoStreamsView();
            vsv.setZOrderOnTop(b);
        }

    }

    /**
     * Add the remote stream to the renderer.
     */
    @Override
    public void onRemoteStreamAdd(final Viewer viewer, final MediaStream stream) {

        // View work is posted to the UI thread, as Android views must be changed there;
        // getActivity casts the context, so this view must sit in an Activity.
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the activity may have begun
                    // finishing before it runs.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Log.d(TAG, "onRemoteStreamAdd");

                        final Point displaySize;
                        if (desiredPoint != null) {
                            displaySize = desiredPoint;
                        } else {
                            // Fallback size when updateDisplaySize was never called.
                            displaySize = new Point(640, 360);
                        }


                        Log.d(TAG, displaySize.toString());
                        VideoStreamsView vsv = viewer.getVideoStreamsView();
                        // Only the first stream creates a view; when one already exists, a later
                        // stream changes nothing here.
                        if (vsv == null) {
                            Log.d(TAG, "vsv == null" + getContext().getClass().getCanonicalName() + " setZOrderOnTop " + setZOrderOnTop);
                            vsv = new VideoStreamsView(getContext(), displaySize);
                            vsv.setBackgroundColor(Color.TRANSPARENT);
                            vsv.setCaptureSourceId(viewer.getViewerId());
                            // Applies the z-order saved by setZOrderOnTop while no view existed.
                            vsv.setZOrderOnTop(setZOrderOnTop);
                            // Stored on the viewer, where updateDisplaySize, setZOrderOnTop,
                            // onConnected and onError look for it.
                            viewer.setVideoStreamsView(vsv);
                            RtcController.getInstance().addViewerRenderer(viewerId, stream, vsv);
                            // Only the first audio track is set; a null stream or one with no
                            // audio tracks skips this.
                            if (stream != null && !stream.audioTracks.isEmpty()) {
                                stream.audioTracks.getFirst().setEnabled(isAudioPlayingAllowed);
                            }
                        } else {
                            Log.d(TAG, "vsv != null");
                        }


                    }
                }
            });
        }

    }

    @Override
    public void onRemoteStreamRemove(Viewer viewer, MediaStream stream) {
        // not really supporting this now
    }

    /**
     * The flag is kept for streams added later and also passed to an existing viewer.
     */
    public void allowAudioPlaying(boolean allow) {
        isAudioPlayingAllowed = allow;
        Viewer viewer = RtcController.getInstance().getViewer(viewerId);
        if (viewer != null) {
            viewer.allowAudioPlaying(allow);
        }
    }

    /**
     * Asks the handler to switch this viewer to a test source; with no handler the callback is
     * never called, so callers get no reply.
     */
    public void switchToTest(final Callback<CaptureViewResult> callback) {
        Log.d(TAG, "switchToCamera rtpTest");
        if (cameraHandler == null) {
            Log.d(TAG, "switchToCamera cameraHandler is null");
        } else {
            // Both outcomes are logged and handed on unchanged to the caller's callback.
            cameraHandler.postViewSwitch(viewerId, new Callback<CaptureViewResult>() {
                @Override
                public void success(CaptureViewResult captureResult, Response response) {
                    Log.d(TAG, "postViewSwitch rtptest SUCCESS" + captureResult);
                    callback.success(captureResult, response);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d(TAG, "postViewSwitch rtptest FAILURE" + retrofitError);
                    callback.failure(retrofitError);
                }
            });
        }
    }

    /**
     * Like switchToTest but names the camera; onConnected also uses it for the camera set by
     * setStreamOnConnected.
     */
    public void switchToCamera(final String cameraId, final Callback<CaptureViewResult> callback) {
        Log.d(TAG, "switchToCamera " + cameraId);
        if (cameraHandler == null) {
            Log.d(TAG, "switchToCamera cameraHandler is null");
        } else {
            cameraHandler.postViewSwitch(viewerId, cameraId, new Callback<CaptureViewResult>() {
                @Override
                public void success(CaptureViewResult captureResult, Response response) {
                    Log.d(TAG, "postViewSwitch SUCCESS" + captureResult);
                    callback.success(captureResult, response);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d(TAG, "postViewSwitch FAILURE" + retrofitError);
                    callback.failure(retrofitError);
                }
            });
        }
    }

    /**
     * Like switchToCamera but through the stream-switch request; again no callback when the
     * handler is null.
     */
    public void switchToStream(final String streamId, final Callback<CaptureViewResult> callback) {
        Log.d(TAG, "switchToStream " + streamId);
        if (cameraHandler == null) {
            Log.d(TAG, "switchToStream cameraHandler is null");
        } else {
            cameraHandler.postViewStreamSwitch(viewerId, streamId, new Callback<CaptureViewResult>() {
                @Override
                public void success(CaptureViewResult captureResult, Response response) {
                    Log.d(TAG, "postViewSwitch SUCCESS" + captureResult);
                    callback.success(captureResult, response);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d(TAG, "postViewSwitch FAILURE" + retrofitError);
                    callback.failure(retrofitError);
                }
            });
        }
    }

    /**
     * With a null viewer nothing happens, neither cleanup nor listener call, which is why the
     * setup failures call the listener themselves.
     */
    @Override
    public void onError(final Viewer viewer, Viewer.WebrtcError errorCode) {

        Log.d(TAG, "onError");

        // for now, just stop whatever's going on
        if (viewer != null) {

            Log.d(TAG, errorCode.toString());

            // runOnUiThread runs this block at once when already on the UI thread, and
            // cleanupViewer clears mListener, so the listener is read first.
            final ViewerViewListener listener = mListener;
            // The listener is told on the calling thread while the teardown is posted to the UI
            // thread, so the listener may hear before the views are gone.
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {

                        if (viewer != null) {
                            final VideoStreamsView vsv = viewer.getVideoStreamsView();
                            if (vsv != null) {
                                // Removes every child of this layout, not only the video view.
                                removeAllViews();
                            }
                        }

                        // Runs whether or not a view existed; it stops the viewer and clears
                        // mListener.
                        cleanupViewer();
                    }
                }

            });

            if (listener != null) {
                Log.d(TAG, "onError");
                listener.onViewerError(viewer, errorCode);
            }
        }

    }

    @Override
    public void onConnected(final Viewer viewer) {
        // The stored camera switch is sent on the first connect only; clearing the field right
        // after keeps later connects from repeating it.
        if (streamToConnectTo != null) {
            switchToCamera(streamToConnectTo, new Callback<CaptureViewResult>() {
                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d(TAG, "switchToCamera\t failure");
                }

                @Override
                public void success(CaptureViewResult captureResult, Response response) {
                    Log.e(TAG, "switchToCamera success");
                }
            });
            streamToConnectTo = null;
        }
        // The owner is told before the video view is attached below.
        if (mListener != null) {
            mListener.onViewerConnected(this);
        }
        this.getActivity().runOnUiThread(new Runnable() {
            // make sure we add the viewer's own videoStreamsView
            // to this
            @Override
            public void run() {
                // Attached only if onRemoteStreamAdd has already created the view; nothing else in
                // this class adds it to the layout.
                final VideoStreamsView vsv = viewer.getVideoStreamsView();
                if (vsv != null) {
                    final FrameLayout.LayoutParams lpView = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    vsv.setLayoutParams(lpView);
                    ViewerView.this.addView(vsv, lpView);
                }
            }

        });
    }

    public ViewerViewListener getViewerListener() {
        return mListener;
    }

    public void setViewerListener(ViewerViewListener viewerListener) {
        this.mListener = viewerListener;
    }

    /**
     * The cast throws ClassCastException when the context is not an Activity.
     */
    private Activity getActivity() {
        return ((Activity) this.getContext());
    }

    /**
     * Both lifecycle hooks just pass through to the viewer when one exists; the owner must call
     * them from its own lifecycle.
     */
    public void onPause() {
        Log.d(TAG, "onPause");
        final Viewer viewer = RtcController.getInstance().getViewer(viewerId);
        if (viewer != null) {
            viewer.onPause();
        }
    }

    public void onResume() {
        final Viewer viewer = RtcController.getInstance().getViewer(viewerId);
        if (viewer != null) {
            viewer.onResume();
        }
    }

    /**
     * viewerId keeps the old id, so later lookups still ask RtcController for the stopped viewer.
     */
    public void cleanupViewer() {
        // only call when done with view
        Log.d(TAG, "cleanupViewer");
        // stop listening on the sockets and cleanup this and the viewer
        RtcController.getInstance().stopViewer(viewerId);
        removeAllViews();
        this.setViewerListener(null);

    }

    public void stopViewer() {

        Log.d(TAG, "stopViewer");

        // close the ice connection with the remote capture device,
        // stop listening or the sockets and cleanup this and the viewer
        final Viewer viewer = RtcController.getInstance().getViewer(viewerId);
        // The stop request needs all three; without them only the local cleanup below runs.
        if (cameraHandler != null && viewer != null && viewerId != null) {
            cameraHandler.postViewStop(viewerId, new Callback<CaptureResult>() {


                @Override
                public void success(CaptureResult result, Response response) {
                    if (viewer != null) {
                        viewer.setStatus(Viewer.Status.INACTIVE);
                    }
                    Log.d(TAG, "postViewStop SUCCESS" + result);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    ViewerView.this.onError(viewer, Viewer.WebrtcError.CAPTURE_START_ERROR);
                }
            });
        }

        // Runs right after the request is posted, without waiting for its reply.
        cleanupViewer();
    }

    /**
     * False when no viewer exists yet.
     */
    public boolean isRestartOnResume() {
        final Viewer viewer = RtcController.getInstance().getViewer(viewerId);
        return ((viewer != null) && viewer.isRestartOnResume());
    }

    /**
     * Ignored while no viewer exists, so it only takes effect after setup has succeeded.
     */
    public void setRestartOnResume(boolean restart) {
        final Viewer viewer = RtcController.getInstance().getViewer(viewerId);
        if (viewer != null) {
            viewer.setRestartOnResume(restart);

        }

    }

    /**
     * Null until setupViewer succeeds.
     */
    public String getViewerId() {
        return viewerId;
    }

    /**
     * camera to switch to once the viewer has connected
     */
    public void setStreamOnConnected(String streamToConnectTo) {
        // Only onConnected reads this, so it must be set before the connection is made for the
        // switch to happen.
        this.streamToConnectTo = streamToConnectTo;
    }

}
