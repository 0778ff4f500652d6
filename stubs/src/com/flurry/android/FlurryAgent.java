/*
 * Stand-in for the Flurry analytics agent (outside code that can't be had here).
 * It only keeps the events in memory and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final List<String> sEvents = new ArrayList<String>();
    private static final Map<String, Long> sTimedEvents = new HashMap<String, Long>();
    private static int sSessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (sSessions > 0) {
            sSessions--;
        }
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        logEvent(eventName, parameters, false);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        // Only the event name is kept and the parameters map is ignored, whereas the Flurry agent
        // records the parameters with the event.
        sEvents.add(eventName);
        if (timed) {
            sTimedEvents.put(eventName, System.currentTimeMillis());
        }
    }

    public static synchronized void endTimedEvent(String eventName) {
        sTimedEvents.remove(eventName);
    }
}
