package com.fenrotec.common;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fenrotec.camera.CameraHandler;
import com.fenrotec.common.event.BatteryLevelChange;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;

import dagger.ObjectGraph;

/**
 * Builds the application object graph that every activity, fragment, service and receiver adds
 * to or injects from, registers the battery receiver (battery changes can only be received by a
 * receiver registered at run time; they are posted on the bus), and holds the analytics tracker.
 */
public class PerchApplication extends Application {

    private ObjectGraph applicationGraph;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationGraph = ObjectGraph.create(new ApplicationModule(this));
        // Camera calls start the long-polling service, so the shared handler needs a context from
        // the start, not only after one Splash branch.
        applicationGraph.get(CameraHandler.class).setContext(this);
        final Bus bus = applicationGraph.get(Bus.class);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bus.post(new BatteryLevelChange(intent));
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public ObjectGraph getApplicationGraph() {
        return applicationGraph;
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(Config.APP);
        }
        return tracker;
    }

    /**
     * Shows a short message from any thread; duration is Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public void showToast(final Context context, final String message, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }
}
