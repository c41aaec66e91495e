/*
 * Provides static connectivity checks built on ConnectivityManager's per-type NetworkInfo.
 * isNetworkOnline treats a mobile, Wi-Fi or Ethernet connection as online, while isWifiOrEthernet
 * ignores mobile. Both report false when none of the checked types is CONNECTED or when any step
 * throws.
 */
package com.fenrotec.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Util {

	// This method tests the device to see if there is a network connection of any kind - it doesn't try to ping servers etc.
    public static boolean isNetworkOnline(Context context) {
        boolean status = true; 
        Log.d("Network Util", "isNetworkOnline");
        try{
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
            // Types are tried in the order mobile, Wi-Fi, Ethernet, and the first CONNECTED one
            // settles the result. A null NetworkInfo, as returned for a type the device does not
            // support, counts as not connected.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                status = true;
            }
            else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                    status = true;
                }
                else {
                    netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                    if (netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                        status = true;
                    }
                    else {
                        status = false;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Network Util", e.toString(), e);
            status = false;
        }

        return status;
    }  

    
    
    // This method checks for a connected Wifi or Ethernet network.
    public static boolean isWifiOrEthernet(Context context) {
        boolean status = true; 
        Log.d("Network Util", "isWifiOrEthernet");
        try{
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
            // Wi-Fi is checked before Ethernet, so a device connected only over mobile data gets
            // false.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                status = true;
            }
            else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                if (netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                    status = true;
                }
                else {
                    status = false;
                }
            }
        } catch (Exception e) {
        	// Unlike isNetworkOnline, this failure log holds only the method name and not the
        	// exception.
        	Log.d("Network Util", "isWifiOrEthernet");
            status = false;
        }

        return status;
    }  

	
}
