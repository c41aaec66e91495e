package com.fenrotec.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the screen on/off broadcasts and tells its listener when the screen goes off.
 */
public class BroadcastReceiverScreenListener extends BroadcastReceiver {

    public interface BroadCastListenerCallBackItf {
        void screenOff();
    }

    private BroadCastListenerCallBackItf listener;

    public void setListener(BroadCastListenerCallBackItf listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && listener != null) {
            listener.screenOff();
        }
    }
}
