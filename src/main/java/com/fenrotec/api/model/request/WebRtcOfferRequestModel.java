/*
 * Builds the body of an SDP offer request, with fields that Gson writes under the keys jsep,
 * video, session, bitrate and audio. Setters return this, so calls can be chained. Each getter
 * swaps a null field for a default and stores it, so reading a field also changes what is later
 * serialized.
 */
package com.fenrotec.api.model.request;

import com.fenrotec.api.model.webrtc.SdpOfferModel;
import com.google.gson.annotations.SerializedName;

/**
 * The model object used for Do Jsep request, used in the Google Gson library to define the content of the request
 */
public class WebRtcOfferRequestModel {


    @SerializedName("jsep")
    private SdpOfferModel   mSdpOffer;                      // SDP offer

    @SerializedName("video")
    private String        mHasVideo;                      // Whether you want video in the stream

    @SerializedName("session")
    private String        mSessionId;                      // Session id

    @SerializedName("bitrate")
    private String        mBitrate;                       // Bitrate

    @SerializedName("audio")
    private String        mHasAudio;                      // Whether you want sound in the stream

    /*
     * GETTERS | SETTERS
     */


    public SdpOfferModel getSdpOffer() {

        // Storing the new empty offer lets a caller fill the returned object in place, and later
        // calls return that same instance.
        if (mSdpOffer == null)
            mSdpOffer = new SdpOfferModel();
        return mSdpOffer;
    }

    public WebRtcOfferRequestModel setSdpOffer(SdpOfferModel sdpOffer) {
        mSdpOffer = sdpOffer;
        return this;
    }

    public String getHasVideo() {
        // The default is the text "false", not a boolean, because the field is a String that is
        // sent as-is.
        if (mHasVideo == null)
            mHasVideo = "false";

        return mHasVideo;
    }

    public WebRtcOfferRequestModel setHasVideo(String hasVideo) {
        mHasVideo = hasVideo;
        return this;
    }

    /**
     * The Boolean overload stores "true" or "false" through toString. A null argument throws a
     * NullPointerException instead of leaving the field unset.
     */
    public WebRtcOfferRequestModel setHasVideo(Boolean hasVideo) {
        mHasVideo = hasVideo.toString();
        return this;
    }

    public WebRtcOfferRequestModel setSessionId(String sessionId) {
        mSessionId = sessionId;
        return this;
    }

    /**
     * An unset session id becomes an empty string once it has been read. Until then it stays null,
     * and Gson leaves null fields out of the JSON by default.
     */
    public String getSessionId() {
        if (mSessionId == null)
            mSessionId = "";
        return mSessionId;
    }

    public WebRtcOfferRequestModel setBitrate(String bitrate) {
        mBitrate = bitrate;
        return this;
    }

    /**
     * An unset bitrate also becomes an empty string on first read.
     */
    public String getBitrate() {
        if (mBitrate == null)
            mBitrate = "";
        return mBitrate;
    }

    public String getHasAudio() {
        if (mHasAudio == null)
            mHasAudio = "false";
        return mHasAudio;
    }

    public WebRtcOfferRequestModel setHasAudio(String hasAudio) {
        mHasAudio = hasAudio;
        return this;
    }

    public WebRtcOfferRequestModel setHasAudio(Boolean hasAudio) {
        mHasAudio = hasAudio.toString();
        return this;
    }
}
