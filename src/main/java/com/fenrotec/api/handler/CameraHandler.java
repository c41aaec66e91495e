/*
 * Wraps the remote service's camera, capture, view, stream and chat calls, adding the account's
 * authorization header to each one and handing results back through Retrofit callbacks. Many
 * methods first run performSessionRequiredCall, which concrete subclasses implement to obtain a
 * session id. Only when that step succeeds is the real request sent, and a failure at any step is
 * passed straight to the caller's callback. Some requests put the session id into the request,
 * while others only need the session step to succeed. Calls that need no session go directly to
 * the service.
 */
package com.fenrotec.api.handler;

import android.content.Context;

import com.fenrotec.api.PerchService;
import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.Capture;
import com.fenrotec.api.model.request.CameraAttachRequestModel;
import com.fenrotec.api.model.request.CameraStatusModel;
import com.fenrotec.api.model.request.ChatMessageRequestModel;
import com.fenrotec.api.model.request.PlayTextRequestModel;
import com.fenrotec.api.model.request.ViewSwitchRequestModel;
import com.fenrotec.api.model.request.WebRtcOfferRequestModel;
import com.fenrotec.api.model.response.CameraListResult;
import com.fenrotec.api.model.response.CameraResult;
import com.fenrotec.api.model.response.CaptureResult;
import com.fenrotec.api.model.response.CaptureViewResult;
import com.fenrotec.api.model.response.TrickleResult;
import com.fenrotec.api.model.webrtc.JsepModel;
import com.fenrotec.api.model.webrtc.TrickleIceCandidatesModel;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class CameraHandler {
    private static final String TAG = CameraHandler.class.getCanonicalName();

    /**
     * Injected service client. Every request in this class goes through it, so injection must
     * happen before any method is called.
     */
    @Inject
    PerchService perchService;
    /**
     * Event bus exposed through getBus; no method in this class posts to it.
     */
    @Inject
    Bus bus;
    /**
     * Source of the authorization header. The header is read at call time, so the next request
     * sees any change to it.
     */
    @Inject
    AccountHandler accountHandler;

    public PerchService fenroTecService() {
        return perchService;
    }

    public Bus getBus() {
        return bus;
    }

    public AccountHandler getAccountHandler() {
        return accountHandler;
    }

    /**
     * Not injected: it stays null until setContext is called, and no request in this class reads
     * it.
     */
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Same as userCameras(true, response), so the list is requested with devices loaded.
     */
    public void userCameras(final Callback<CameraListResult> response) {
        userCameras(true, response);
    }
    /**
     * Runs the session step first and then fetches the camera list. The session id itself is not
     * sent; the step only has to succeed. The loadDevices flag goes to the service unchanged.
     */
    public void userCameras(final boolean loadDevices, final Callback<CameraListResult> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {

            @Override
            public void failure(RetrofitError error) {
              response.failure(error);
            }

            @Override
            public void success(String sessionId, Response sessionResponse) {
                // The header is read again here instead of reusing authorization, so if the
                // account's header changed while the session step ran, the list call uses the
                // newer one.
                perchService.getUserCameras(accountHandler.getAuthorizationHeader(), loadDevices, new Callback<CameraListResult>() {
                    @Override
                    public void success(CameraListResult cameraListResult, Response listResponse) {
                        response.success(cameraListResult, listResponse);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        response.failure(retrofitError);
                    }
                });
            }
        });


    }

    /**
     * Creates a camera: unlike updateCamera, no id is passed, only the camera body.
     */
    public void postCamera(Camera camera, Callback<CameraResult> response) {
        perchService.postCamera(accountHandler.getAuthorizationHeader(), camera, response);
    }

    public void getCamera(String camera_id, Callback<CameraResult> response) {
        perchService.getUserCamera(accountHandler.getAuthorizationHeader(), camera_id, response);
    }

    /**
     * Uses the postCamera overload that takes the camera's id, so camera.getId() should already be
     * set. A null camera throws here, before any request is made.
     */
    public void updateCamera(Camera camera, Callback<CameraResult> response) {
        perchService.postCamera(accountHandler.getAuthorizationHeader(), camera.getId(), camera, response);
    }

    public void deleteCamera(Camera camera, Callback<CameraResult> response) {
        perchService.deleteCamera(accountHandler.getAuthorizationHeader(), camera.getId(), response);
    }

    /**
     * Start and stop send only the camera id, and the callback is typed to the raw Retrofit
     * Response rather than a parsed result.
     */
    public void startCamera(Camera camera, Callback<Response> response) {
        perchService.postCameraStart(accountHandler.getAuthorizationHeader(), camera.getId(), response);
    }

    public void stopCamera(Camera camera, Callback<Response> response) {
        perchService.postCameraStop(accountHandler.getAuthorizationHeader(), camera.getId(), response);
    }

    //Starts a viewing session.
    public void postCaptureViewStart(String camera_id, JsepModel jsep, Callback<CaptureResult> response) {
        // No session step is run: the JSEP offer is forwarded with the camera id as given.
        perchService.postCaptureViewStart(accountHandler.getAuthorizationHeader(), camera_id, jsep, response);
    }

    //Switches the viewer to the given capture
    public void postViewSwitch(String viewer_id, Callback<CaptureViewResult> response){
       // Delegates with the fixed capture id "rtptest", so this overload always switches to that
       // capture.
       postViewSwitch(viewer_id, "rtptest", response);
    }
    /**
     * Gets a session first and then sends the header captured before it, so both calls use the
     * same header. The session id is not part of the switch request.
     */
    public void postViewSwitch(final String viewer_id, final String capture_id, final Callback<CaptureViewResult> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {

           @Override
           public void failure(RetrofitError error) {
               response.failure(error);
           }

           @Override
           public void success(String sessionId, Response sessionResponse) {
               perchService.postViewSwitch(authorization, viewer_id, capture_id, response);
           }
       });
    }
    public void postViewCameraSwitch(final String viewer_id, final String camera_id, final Callback<CaptureViewResult> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {

            @Override
            public void failure(RetrofitError error) {
                response.failure(error);
            }

            @Override
            public void success(String sessionId, Response sessionResponse) {
                // The switch body gets the camera id in its second slot and null in the first.
                // postViewStreamSwitch fills the opposite slot, so each request names one target.
                perchService.postViewCameraSwitch(authorization, viewer_id, new ViewSwitchRequestModel(null, camera_id), response);
            }
        });
    }
    public void postViewStreamSwitch(final String viewer_id, final String stream_id, final Callback<CaptureViewResult> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {

            @Override
            public void failure(RetrofitError error) {
                response.failure(error);
            }

            @Override
            public void success(String sessionId, Response sessionResponse) {
                perchService.postViewStreamSwitch(authorization, viewer_id, new ViewSwitchRequestModel(stream_id, null), response);
            }
        });
    }

    //Sends a trickle message to the server.
    public void postViewTrickle(String viewer_id, TrickleIceCandidatesModel candidate, Callback<TrickleResult> response) {
        // No session step is run, so each candidate costs exactly one request.
        perchService.postViewTrickle(accountHandler.getAuthorizationHeader(), viewer_id, candidate, response);
    }

    //Stops a viewing session.
    public void postViewStop(String viewer_id, Callback<CaptureResult> response) {
        // Stop and pause skip the session step and go directly to the service with the current
        // header.
        final String authorization = accountHandler.getAuthorizationHeader();
        perchService.postViewStop(authorization, viewer_id, response);
    }

    //Pause a viewing session.
    public void postViewPause(String viewer_id, Callback<Response> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        perchService.postViewPause(authorization, viewer_id, response);
    }

    /**
     * Three requests run in order: session, then a camera attach with that session, then the
     * capture with the WebRTC offer. If the session or attach step fails, the capture is never
     * sent and the error reaches response.
     */
    public void postCameraCapture(final String camera_id, final WebRtcOfferRequestModel request, final Callback<Capture> response) {
        //Attach to the camera first, then start the capture
        final String authorization = accountHandler.getAuthorizationHeader();

        performSessionRequiredCall(authorization, new Callback<String>() {

            @Override
            public void failure(RetrofitError error) {
              response.failure(error);
            }

            @Override
            public void success(final String sessionId, Response sessionResponse) {
                // The session id is written into the caller's request object, so the offer is
                // changed in place before the capture call sends it.
                request.setSessionId(sessionId);
                CameraAttachRequestModel session = new CameraAttachRequestModel(sessionId);
                perchService.postCameraAttach(authorization, camera_id, session, new Callback<CameraResult>() {
                    @Override
                    public void failure(RetrofitError error) {
                      response.failure(error);
                    }

                    @Override
                    public void success(CameraResult cameraResult, Response attachResponse) {
                        // The attach result is not read; reaching this point only means the attach
                        // succeeded.
                        perchService.postCameraCapture(authorization, camera_id, request, response);
                    }
                });
            }
        });

    }

    public void postCaptureTrickle(String camera_id, TrickleIceCandidatesModel candidate, Callback<TrickleResult> response) {
        perchService.postCaptureTrickle(accountHandler.getAuthorizationHeader(), camera_id, candidate, response);
    }

    public void postCaptureStop(String camera_id, Callback<Response> response) {
        perchService.postCaptureStop(accountHandler.getAuthorizationHeader(), camera_id, response);
    }

    /**
     * Performs only the attach step of postCameraCapture, wrapping the session id in the attach
     * body. The attach request reads the header again instead of using authorization.
     */
    public void postCameraAttach(String camera_id, Callback<CameraResult> response) {
        final String authorization = accountHandler.getAuthorizationHeader();

        performSessionRequiredCall(authorization, new Callback<String>() {

            @Override
            public void failure(RetrofitError error) {
                response.failure(error);
            }

            @Override
            public void success(final String sessionId, Response sessionResponse) {
                CameraAttachRequestModel session = new CameraAttachRequestModel(sessionId);
                perchService.postCameraAttach(accountHandler.getAuthorizationHeader(), camera_id, session, response);
            }
        });
    }

    public void postCaptureView(String camera_id,  Callback<CaptureViewResult> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {

            @Override
            public void failure(RetrofitError error) {
              response.failure(error);
            }

            @Override
            public void success(final String sessionId, Response sessionResponse) {
                // Here the session id is passed to the service as its own argument, next to the
                // camera id, rather than being set on a body.
                perchService.postCaptureView(authorization, camera_id, sessionId, response);
            }
        });
    }

    /**
     * Like postCaptureView but without a camera id: only the header and the session id are sent.
     */
    public void postView( Callback<CaptureViewResult> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {

            @Override
            public void failure(RetrofitError error) {
                response.failure(error);
            }

            @Override
            public void success(final String sessionId, Response sessionResponse) {
                perchService.postView(authorization, sessionId, response);
            }
        });
    }


    /**
     * Status updates skip the session step and send the status model as given.
     */
    public void postCameraStatus(String camera_id, CameraStatusModel status, Callback<Response> response) {
        perchService.postCameraStatus(accountHandler.getAuthorizationHeader(), camera_id, status, response);
    }

    /**
     * Like postCameraCapture without the attach: the session id is set on the caller's request,
     * which is then sent as the stream capture.
     */
    public void postStreamCapture(final WebRtcOfferRequestModel request, final Callback<Capture> response) {
        //obtain a session id and pass it back to the server with the request
        final String authorization = accountHandler.getAuthorizationHeader();

        performSessionRequiredCall(authorization, new Callback<String>() {

            @Override
            public void failure(RetrofitError error) {
              response.failure(error);
            }

            @Override
            public void success(final String sessionId, Response sessionResponse) {
                request.setSessionId(sessionId);
                perchService.postStreamCapture(authorization, request, response);
            }
        });

    }

    public void postStreamTrickle(String stream_id, TrickleIceCandidatesModel candidate, Callback<TrickleResult> response) {
        perchService.postStreamTrickle(accountHandler.getAuthorizationHeader(), stream_id, candidate, response);
    }

    /**
     * Sends the stream id through the service's capture-stop call, the same call postCaptureStop
     * makes with a camera id.
     */
    public void postStreamStop(String stream_id, Callback<Response> response) {
        perchService.postCaptureStop(accountHandler.getAuthorizationHeader(), stream_id, response);
    }

    /**
     * The message text goes as its own argument, and the body carries only the stream id. The
     * session id is not sent.
     */
    public void postChatMessage(final String message, final String stream_id, Callback<Response> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {
            @Override
            public void failure(RetrofitError error) {
              response.failure(error);
            }

            @Override
            public void success(String sessionId, Response sessionResponse) {
                ChatMessageRequestModel cm = new ChatMessageRequestModel();
                cm.setStreamId(stream_id);
                perchService.postChat(authorization, message, cm, response);
            }
        });

    }

    /**
     * The chat methods below share one service call and differ in the fixed command string passed
     * where postChatMessage passes text. Setup sets only the camera id on the body.
     */
    public void postCameraChatSetup(final String camera_id, Callback<Response> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {
            @Override
            public void failure(RetrofitError error) {
              response.failure(error);
            }

            @Override
            public void success(String sessionId, Response sessionResponse) {
                ChatMessageRequestModel cm = new ChatMessageRequestModel();
                cm.setCameraId(camera_id);
                perchService.postChat(authorization,  "setupchat", cm, response);
            }
        });
    }
    /**
     * Start sets both the stream id and the camera id on the body.
     */
    public void postCameraChatStart(final String camera_id, final String stream_id, Callback<Response> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {
            @Override
            public void failure(RetrofitError error) {
              response.failure(error);
            }

            @Override
            public void success(String sessionId, Response sessionResponse) {
                ChatMessageRequestModel cm = new ChatMessageRequestModel();
                cm.setStreamId(stream_id);
                cm.setCameraId(camera_id);
                perchService.postChat(authorization,  "startchat", cm, response);
            }
        });
    }
    /**
     * Hangup sets only the stream id on the body, so camera_id is not sent.
     */
    public void postCameraChatHangup(final String camera_id, final String stream_id, Callback<Response> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {
            @Override
            public void failure(RetrofitError error) {
              response.failure(error);
            }

            @Override
            public void success(String sessionId, Response sessionResponse) {
                ChatMessageRequestModel cm = new ChatMessageRequestModel();
                cm.setStreamId(stream_id);
                perchService.postChat(authorization,  "hangupchat", cm, response);
            }
        });
    }
    /**
     * Answer, like hangup, sends only the stream id, with its own command string.
     */
    public void postCameraChatAnswer(final String camera_id, final String stream_id, Callback<Response> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {
            @Override
            public void failure(RetrofitError error) {
              response.failure(error);
            }

            @Override
            public void success(String sessionId, Response sessionResponse) {
                ChatMessageRequestModel cm = new ChatMessageRequestModel();
                cm.setStreamId(stream_id);
                perchService.postChat(authorization,  "answerchat", cm, response);
            }
        });
    }
    /**
     * Stop sends both ids, the same way start does.
     */
    public void postCameraChatStop(final String camera_id, final String stream_id, Callback<Response> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {
            @Override
            public void failure(RetrofitError error) {
              response.failure(error);
            }

            @Override
            public void success(String sessionId, Response sessionResponse) {
                ChatMessageRequestModel cm = new ChatMessageRequestModel();
                cm.setStreamId(stream_id);
                cm.setCameraId(camera_id);
                perchService.postChat(authorization,  "stopchat", cm, response);
            }
        });
    }
    /**
     * The text goes in a PlayTextRequestModel body addressed to the camera; the session id is not
     * sent.
     */
    public void postCameraPlayText(final String camera_id, final String text, Callback<Response> response) {
        final String authorization = accountHandler.getAuthorizationHeader();
        performSessionRequiredCall(authorization, new Callback<String>() {
            @Override
            public void failure(RetrofitError error) {
              response.failure(error);
            }

            @Override
            public void success(String sessionId, Response sessionResponse) {
                PlayTextRequestModel cm = new PlayTextRequestModel();
                cm.setPlaytext(text);
                perchService.postCameraPlayText(authorization,  camera_id, cm, response);
            }
        });
    }

    /**
     * Supplied by subclasses. It must call either response.success with a session id or
     * response.failure, because every session-wrapped method above continues, or reports an error,
     * only from inside that callback.
     */
    protected abstract void performSessionRequiredCall(final String authorization, final Callback<String> response);
}
