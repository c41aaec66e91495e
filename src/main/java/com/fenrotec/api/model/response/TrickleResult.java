/*
 * Maps the "viewer" key of a trickle response to a Viewer. The getter never returns null: it
 * builds an empty Viewer and keeps it when none arrived.
 */
package com.fenrotec.api.model.response;

import com.fenrotec.api.model.Viewer;
import com.google.gson.annotations.SerializedName;

/**
 * Trickle response
 */
public class TrickleResult {


    @SerializedName("viewer")
    private Viewer mViewer;


    public Viewer getViewer() {

        if(mViewer == null)
            mViewer = new Viewer();

        return mViewer;
    }

    public TrickleResult setViewer(Viewer viewer) {

        this.mViewer = viewer;
        return this;
    }
}
