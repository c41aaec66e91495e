/*
 * Wraps the viewer object found under the "viewer" key of a successful capture response. If the
 * response carried no viewer, getViewer creates, keeps and returns an empty Viewer.
 */
package com.fenrotec.api.model.response;

import com.fenrotec.api.model.Viewer;
import com.google.gson.annotations.SerializedName;

/**
 * Gets the successful capture response from the cloud.
 */
public class CaptureViewResponseModel {

    @SerializedName("viewer")
    private Viewer mViewer;



    public Viewer getViewer() {

        if(mViewer == null)
            mViewer = new Viewer();

        return mViewer;
    }

    /**
     * Returns this so that setting the viewer can be chained with other calls.
     */
    public CaptureViewResponseModel setViewer(Viewer viewer) {

        this.mViewer = viewer;
        return this;
    }
}
