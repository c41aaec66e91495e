package com.fenrotec;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host timing: a test can make finish() take a moment before the activity counts as finishing, so
 * work that another thread runs meanwhile sees it still open, as it can on a device.
 */
@Implements(Activity.class)
public class ShadowSlowFinish extends ShadowBackPress {

    /** How long finish() takes; 0 unless a test sets it. */
    static long finishMillis;

    @Implementation
    @Override
    protected void finish() {
        try {
            Thread.sleep(finishMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.finish();
    }
}
