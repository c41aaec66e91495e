/*
 * Unmarshals a capture response whose "viewer" object becomes the viewer field. The getter never
 * returns null: it creates and stores an empty Viewer if none was parsed.
 */
package com.fenrotec.api.model.response;

import com.fenrotec.api.model.Viewer;
import com.google.gson.annotations.SerializedName;

/**
 * Capture successful response model
 */
public class CaptureResult {


    @SerializedName("viewer")
    private Viewer mViewer;


    public Viewer getViewer() {

        if(mViewer == null)
            mViewer = new Viewer();

        return mViewer;
    }

    /**
     * Returns this so that calls can be chained. A null passed here is replaced by an empty Viewer
     * on the next call to getViewer.
     */
    public CaptureResult setViewer(Viewer viewer) {

        this.mViewer = viewer;
        return this;
    }
}
