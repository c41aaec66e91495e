package com.fenrotec;

import android.preference.PreferenceManager;

import com.fenrotec.common.PerchApplication;

/**
 * The real application, pointed at the stand-in API server by the developer setting before it
 * starts, as a developer would set it on a phone: the server at -Dapi.url, else one in this process.
 */
public class TestPerchApplication extends PerchApplication {
    @Override
    public void onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("url_preference", System.getProperty("api.url", Api.server().getUrl())).commit();
        super.onCreate();
    }
}
