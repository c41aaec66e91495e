package com.fenrotec.common.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenrotec.common.PerchApplication;

/**
 * Base for the app's receivers: injects the receiver from the application graph on each broadcast,
 * so subclasses call super.onReceive first.
 */
public class BaseBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ((PerchApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }
}
