package com.fenrotec.api.model.request;

import com.google.gson.annotations.SerializedName;

/**
 * The model object is used for playtext to the camera.
 */
public class PlayTextRequestModel {

    /**
     * The key equals the field name; the annotation keeps it fixed if the field is renamed.
     */
    @SerializedName("playtext")
    private String playtext;

    public String getPlaytext() {
        return playtext;
    }

    public void setPlaytext(String playtext) {
        this.playtext = playtext;
    }
}
