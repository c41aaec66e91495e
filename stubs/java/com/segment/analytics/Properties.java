/* Stand-in for the Segment analytics client, whose cloud no machine here reaches: only the members the app calls. */
package com.segment.analytics;

import java.util.LinkedHashMap;

public class Properties extends LinkedHashMap<String, Object> {
}
