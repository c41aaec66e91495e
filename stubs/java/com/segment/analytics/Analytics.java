/* Stand-in for the Segment analytics client, whose cloud no machine here reaches: only the members the app calls. */
package com.segment.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Events and screens are kept in order in one client per process instead of being uploaded. */
public class Analytics {
    private static Analytics singleton;
    private final List<String> events = new ArrayList<String>();

    public static synchronized Analytics with(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (singleton == null) {
            singleton = new Analytics();
        }
        return singleton;
    }

    public synchronized void track(String event, Properties properties) {
        events.add("track " + event + " " + properties);
    }

    public synchronized void screen(String category, String name, Properties properties) {
        events.add("screen " + name + " " + properties);
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }
}
