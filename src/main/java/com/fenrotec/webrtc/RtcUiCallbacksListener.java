/*
 * Callbacks a UI registers through RtcController, which hands them to the Capture client, for
 * connection state, recording results, capture failures, reconnects and errors.
 */
package com.fenrotec.webrtc;

import org.webrtc.PeerConnection;

import retrofit.RetrofitError;

public interface RtcUiCallbacksListener {

    void onStatusChanged(PeerConnection.IceConnectionState newStatus);

    void onStartRecordingFailed(String message);

    void onStopRecordingFailed();

    void onStopRecordingSucceed();

    void onCameraCaptureFailed(RetrofitError error);

    void onReconnecting();

    void onReconnection();

    void onError();

}
