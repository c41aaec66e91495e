/*
 * Declares the server's REST API as a Retrofit 1 interface. Retrofit builds the implementation.
 * Each method sends one HTTP request and returns at once, then hands the converted reply or a
 * failure to the Callback passed last. Most calls take the Authorization header value as a plain
 * string, so the caller holds the token and passes it on every call. The user, camera, device,
 * session, chat and WebRTC capture/view calls share no state here.
 */
package com.fenrotec.api;

import com.fenrotec.api.model.Camera;
import com.fenrotec.api.model.Capture;
import com.fenrotec.api.model.User;
import com.fenrotec.api.model.request.CameraAttachRequestModel;
import com.fenrotec.api.model.request.CameraStatusModel;
import com.fenrotec.api.model.request.ChatMessageRequestModel;
import com.fenrotec.api.model.request.GCMRegisterModel;
import com.fenrotec.api.model.request.MessageRequestModel;
import com.fenrotec.api.model.request.PlayTextRequestModel;
import com.fenrotec.api.model.request.ViewSwitchRequestModel;
import com.fenrotec.api.model.request.WebRtcOfferRequestModel;
import com.fenrotec.api.model.response.AuthResult;
import com.fenrotec.api.model.response.CameraListResult;
import com.fenrotec.api.model.response.CameraResult;
import com.fenrotec.api.model.response.CaptureResult;
import com.fenrotec.api.model.response.CaptureViewResult;
import com.fenrotec.api.model.response.DeviceAttributeResult;
import com.fenrotec.api.model.response.DeviceListResult;
import com.fenrotec.api.model.response.LongPollingResult;
import com.fenrotec.api.model.response.LongPollingSessionResult;
import com.fenrotec.api.model.response.PasswordResetResult;
import com.fenrotec.api.model.response.TrickleResult;
import com.fenrotec.api.model.response.UserResult;
import com.fenrotec.api.model.webrtc.JsepModel;
import com.fenrotec.api.model.webrtc.TrickleIceCandidatesModel;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Each annotation gives the HTTP method and the relative path. The base URL comes from the adapter
 * that creates this interface.
 */
public interface PerchService {
	
	/**
	 * Form-encoded token request. The grant type and scope are whatever the caller passes. Both
	 * token calls share this endpoint and the AuthResult reply.
	 */
	@FormUrlEncoded
	@POST("/oauth2/access_token")
	void authUser(@Field("username") String username, @Field("password") String password, @Field("client_id") String client_id, @Field("client_secret") String client_secret, @Field("grant_type") String grant_type,
			@Field("scope") String scope, Callback<AuthResult> callback);

	/**
	 * Same endpoint as authUser, but it sends a refresh token in place of the username and
	 * password. The caller picks the grant_type sent with it.
	 */
	@FormUrlEncoded
	@POST("/oauth2/access_token")
	void refreshToken(@Field("client_id") String client_id, @Field("client_secret") String client_secret, @Field("refresh_token") String refresh_token, @Field("grant_type") String grant_type,
			@Field("scope") String scope, Callback<AuthResult> callback);

	@GET("/1/user")
	void getUser(@Header("Authorization") String auth, Callback<UserResult> callback);

	/**
	 * Sends the whole User object as the body, serialized by the adapter's converter, using PATCH.
	 */
	@PATCH("/1/user")
	void patchUser(@Header("Authorization") String auth,@Body User user, Callback<UserResult> callback);

	/**
	 * Unlike the other /1/user calls, this one takes no Authorization header. It posts the email
	 * and password as form fields.
	 */
	@FormUrlEncoded
	@POST("/1/user")
	void registerUser(@Field("email") String email, @Field("password") String password, Callback<UserResult> registerCallback);

	/**
	 * Same request as isUserExists, but this one converts the reply into a UserResult.
	 */
	@FormUrlEncoded
	@POST("/1/user/exists")
	void userExists(@Field("email") String email, Callback<UserResult> callback);

	/**
	 * Same request as userExists. Declaring Callback<Response> makes Retrofit return the raw HTTP
	 * response with no body conversion, so the caller reads the status itself.
	 */
	@FormUrlEncoded
	@POST("/1/user/exists")
	void isUserExists(@Field("email") String email, Callback<Response> callback);
	
	/**
	 * The reset_url field is sent along with the email, and no Authorization header is sent.
	 */
	@FormUrlEncoded
	@POST("/1/user/initiate-pw-reset")
	void resetPassword(@Field("email") String email,@Field("reset_url") String reset_url, Callback<PasswordResetResult> callback);

	/**
	 * With no id, the camera is posted to the collection path. The overload below posts to one
	 * camera's own path.
	 */
	@POST("/1/camera")
	void postCamera(@Header("Authorization") String auth,@Body Camera camera, Callback<CameraResult> callback);
	
	@POST("/1/camera/{camera_id}")
	void postCamera(@Header("Authorization") String auth, @Path("camera_id") String camera_id, @Body Camera camera, Callback<CameraResult> callback);
	
	@DELETE("/1/camera/{camera_id}")
	void deleteCamera(@Header("Authorization") String auth, @Path("camera_id") String camera_id, Callback<CameraResult> callback);
	
	@GET("/1/camera/{camera_id}")
	void getUserCamera(@Header("Authorization") String auth, @Path("camera_id") String camera_id, Callback<CameraResult> callback);
	
	/**
	 * The boolean is sent as a devices=true or devices=false query parameter on every call.
	 */
	@GET("/1/cameras")
	void getUserCameras(@Header("Authorization") String auth, @Query("devices") boolean includeDevices, Callback<CameraListResult> callback);

	@POST("/1/message")
	void postMessage(@Header("Authorization") String auth, @Body MessageRequestModel messageRequestModel, Callback<Response> callback);

	/**
	 * This is a GET despite the post prefix. The session id goes in the path and the android_id
	 * goes in the query string.
	 */
	@GET("/1/session/{session_id}/poll")
	void postSessionPoll(@Header("Authorization") String auth,@Path("session_id")String sessionId,@Query("android_id")String androidId, Callback<LongPollingResult> callback);

	@POST("/1/session/{session_id}/stop")
	void postSessionStop(@Header("Authorization") String auth,@Path("session_id")String sessionId, Callback<Response> callback);

	/**
	 * Sends an empty POST; only the header goes out.
	 */
	@POST("/1/session")
	void postSession(@Header("Authorization") String auth, Callback<LongPollingSessionResult> longPollingSessionResult);

	/**
	 * The message path segment is filled from messageType, so the endpoint changes with each type
	 * while the body stays a ChatMessageRequestModel.
	 */
	@POST("/1/chat/{message}")
	void postChat(@Header("Authorization") String auth, @Path("message") String messageType, @Body ChatMessageRequestModel chatMessageRequestModel, Callback<Response> callback);

	@GET("/1/camera/{camera_id}/devices")
	void getCameraDevices(@Header("Authorization") String auth,@Path("camera_id") String cameraId, Callback<DeviceListResult> callback);
	
	@GET("/1/devices")
	void getDevices(@Header("Authorization") String auth, Callback<DeviceListResult> callback);
	
	/**
	 * The device id and the command name are both path segments. No body is sent and the reply
	 * stays raw.
	 */
	@POST("/1/device/{device_id}/command/{command}")
	void postDeviceCommand(@Header("Authorization") String header, @Path("device_id") String deviceId, @Path("command") String command, Callback<Response> callback);
	
	@GET("/1/device/{device_id}/attribute/{name}")
	void getDeviceAttribute(@Header("Authorization") String header, @Path("device_id") String deviceId, @Path("name") String attributeName, Callback<DeviceAttributeResult> callback);
	
	@POST("/1/camera/{camera_id}/attach")
	void postCameraAttach(@Header("Authorization") String auth,@Path("camera_id") String cameraId,@Body CameraAttachRequestModel messageModel, Callback<CameraResult> callback);
	
	@POST("/1/camera/{camera_id}/start")
	void postCameraStart(@Header("Authorization") String auth,@Path("camera_id") String cameraId, Callback<Response> callback);
	
	@POST("/1/camera/{camera_id}/stop")
	void postCameraStop(@Header("Authorization") String auth,@Path("camera_id") String cameraId, Callback<Response> callback);
	
	@POST("/1/camera/{camera_id}/status")
	void postCameraStatus(@Header("Authorization") String auth,@Path("camera_id") String camera_id, @Body CameraStatusModel status, Callback<Response> callback);
	
	@POST("/1/camera/{camera_id}/playtext")
	void postCameraPlayText(@Header("Authorization") String auth,@Path("camera_id") String cameraId,@Body PlayTextRequestModel playTextMessage, Callback<Response> callback);
	
	/**
	 * Sends a WebRTC offer and gets a Capture back directly rather than a wrapped result.
	 * postCameraCapture does the same for one camera.
	 */
	@POST("/1/stream/capture")
	void postStreamCapture(@Header("Authorization") String auth, @Body WebRtcOfferRequestModel offer, Callback<Capture> callback);
	
	/**
	 * Form-encoded, with only the session field. postCaptureView sends the same field for one
	 * camera.
	 */
	@FormUrlEncoded
	@POST("/1/view")
	void postView(@Header("Authorization") String auth, @Field("session") String session, Callback<CaptureViewResult> callback);
	
	@POST("/1/view/{camera_id}/start")
	void postCaptureViewStart(@Header("Authorization") String auth, @Path("camera_id") String cameraId, @Body JsepModel jsepModel, Callback<CaptureResult> callback);
	
	
	@FormUrlEncoded
	@POST("/1/capture/{camera_id}/view")
	void postCaptureView(@Header("Authorization") String auth, @Path("camera_id") String camera_id, @Field("session") String session, Callback<CaptureViewResult> callback);
	
	@POST("/1/capture/{camera_id}/stop")
	void postCaptureStop(@Header("Authorization") String auth, @Path("camera_id") String camera_id, Callback<Response> callback);
	
	@POST("/1/camera/{camera_id}/capture")
	void postCameraCapture(@Header("Authorization") String auth, @Path("camera_id") String cameraId, @Body WebRtcOfferRequestModel offer, Callback<Capture> callback);
	
	/**
	 * The three trickle calls share the same body and reply types. They differ only in the path
	 * id: a stream, a capture camera, or a view camera.
	 */
	@POST("/1/stream/{stream_id}/trickle")
	void postStreamTrickle(@Header("Authorization") String auth, @Path("stream_id") String streamId, @Body TrickleIceCandidatesModel trickle, Callback<TrickleResult> callback);
	
	@POST("/1/capture/{camera_id}/trickle")
	void postCaptureTrickle(@Header("Authorization") String auth, @Path("camera_id") String cameraId, @Body TrickleIceCandidatesModel trickle, Callback<TrickleResult> callback);
	
	@POST("/1/view/{camera_id}/trickle")
	void postViewTrickle(@Header("Authorization") String auth, @Path("camera_id") String cameraId, @Body TrickleIceCandidatesModel trickle, Callback<TrickleResult> callback);

	/**
	 * The stop and switch calls address a viewer id, while start, pause and trickle under /1/view
	 * take a camera id.
	 */
	@POST("/1/view/{viewer_id}/stop")
	void postViewStop(@Header("Authorization") String auth, @Path("viewer_id") String viewerId, Callback<CaptureResult> callback);
	
	/**
	 * Same path, method, body and reply as postViewCameraSwitch; the two differ only in name.
	 */
	@POST("/1/view/{viewer_id}/switch")
	void postViewStreamSwitch(@Header("Authorization") String auth, @Path("viewer_id") String viewerId, @Body ViewSwitchRequestModel viewSwitch, Callback<CaptureViewResult> callback);
	
	@POST("/1/view/{viewer_id}/switch")
	void postViewCameraSwitch(@Header("Authorization") String auth, @Path("viewer_id") String viewerId, @Body ViewSwitchRequestModel viewSwitch, Callback<CaptureViewResult> callback);
	
	@POST("/1/view/{camera_id}/pause")
	void postViewPause(@Header("Authorization") String auth, @Path("camera_id") String cameraId, Callback<Response> callback);
	
	/**
	 * The target capture is named in the path, so no body is sent, unlike the two switch calls
	 * above.
	 */
	@POST("/1/view/{viewer_id}/switch/{capture_id}")
	void postViewSwitch(@Header("Authorization") String auth, @Path("viewer_id") String viewerId, @Path("capture_id") String captureId, Callback<CaptureViewResult> callback);
	
	/**
	 * Posts the GCM registration model with the Authorization header, and the reply stays raw.
	 */
	@POST("/1/gcm/register")
    void gcmRegister(@Header("Authorization") String auth,@Body GCMRegisterModel gcmRegisterModel, Callback<Response> callback);
	
}
