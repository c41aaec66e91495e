/*
 * Sends a named event to Segment's tracker for the given context, copying the caller's property
 * map into Segment's Properties first.
 */
package com.fenrotec.common.analytics;

import android.content.Context;

import com.segment.analytics.Properties;

import java.util.Map;

public class Analytics {

    public void trackEvent(Context context, String eventName, Map<String, Object> properties) {
        Properties segmentProperties = new Properties();
        segmentProperties.putAll(properties);
        com.segment.analytics.Analytics.with(context).track(eventName, segmentProperties);
    }


}
