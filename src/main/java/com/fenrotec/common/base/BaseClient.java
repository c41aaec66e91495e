package com.fenrotec.common.base;

import android.content.Context;

import com.fenrotec.common.PerchApplication;

/**
 * Base for the non-UI clients (such as webrtc.Capture) that need handlers from the application
 * graph: the subclass's @Inject fields are set by this constructor.
 */
public class BaseClient {

    public BaseClient(Context context) {
        ((PerchApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }
}
