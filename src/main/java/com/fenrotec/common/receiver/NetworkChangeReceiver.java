/*
 * Reacts to connectivity broadcasts by comparing the no-connectivity flag and Util's
 * Wi-Fi-or-Ethernet check against the values kept from the last broadcast it acted on. On a change
 * it wakes the device and posts a NetworkConnectionChange on the injected Otto bus one second
 * later. Each broadcast it acts on acquires its own wake lock and keyguard lock, and the same
 * handler releases both 45 seconds later.
 */
package com.fenrotec.common.receiver;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import com.fenrotec.common.base.BaseBroadcastReceiver;
import com.fenrotec.common.event.NetworkConnectionChange;
import com.fenrotec.common.utils.Util;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class NetworkChangeReceiver extends BaseBroadcastReceiver {

	@Inject Bus bus;

	/**
	 * These are static, so the last-seen state is shared by every instance in the process.
	 * firstConnect makes sure the first broadcast is always acted on, and lastConnect holds the
	 * previous noConnectivity value.
	 */
	private static boolean firstConnect = true;
	private static boolean lastConnect = true;
	private static boolean lastWifi = true;
	private static final String TAG = "NetworkChangeReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);
		final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		final String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
		final boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

		final boolean isWifi = Util.isWifiOrEthernet(context);

		Log.v(TAG, "Received notification about network status noConnectivity" + noConnectivity + "isWifi " + isWifi + "lastConnect"+ lastConnect + "lastWifi " + lastWifi);

		// Do nothing if the networking state hasn't changed since the last notification.
		if( !firstConnect && (lastConnect == noConnectivity) && (lastWifi == isWifi) ) {
			Log.v(TAG,"Not posting connection change - nothing important changed");
			return;
		}

		Log.v(TAG,"Posting connection change - something important changed");

		// The state is stored before anything is scheduled, so a quick repeat broadcast with the
		// same values is dropped even while the delayed post is still pending.
		firstConnect = false;
		lastConnect = noConnectivity;
		lastWifi = isWifi;
 		 
        // Wake up the device
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wl.acquire();

        // Disable the screen lock, unless it asks for a PIN, pattern or password
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        final KeyguardLock kl = km.newKeyguardLock("TAG");
        if (!km.isKeyguardSecure()) kl.disableKeyguard();

        // Post to the bus after a short delay.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run(){
                bus.post(new NetworkConnectionChange(noConnectivity, reason, isFailover, isWifi));
            }
        }, 1000);

        // Release the wake lock and restore the screen lock 45 seconds later.
        h.postDelayed(new Runnable(){
            public void run(){
            	Log.d(TAG, "Releasing wakelock");
                wl.release();
                kl.reenableKeyguard();
            }
        }, 45000);
	}
}
