/*
 * Maps the "viewer" key of a capture response to a Viewer. Reading it never yields null, because
 * the getter creates an empty Viewer and stores it on first use.
 */
package com.fenrotec.api.model.response;

import com.fenrotec.api.model.Viewer;
import com.google.gson.annotations.SerializedName;

/**
 * Capture successful response model
 */
public class CaptureViewResult {


    @SerializedName("viewer")
    private Viewer mViewer;


    public Viewer getViewer() {

        if(mViewer == null)
            mViewer = new Viewer();

        return mViewer;
    }

    public CaptureViewResult setViewer(Viewer viewer) {

        this.mViewer = viewer;
        return this;
    }
}
