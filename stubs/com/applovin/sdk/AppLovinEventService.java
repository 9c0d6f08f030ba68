// Stand-in for AppLovin's event service: keeps the events it is given.
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinEventService {
    private final List<Map<String, Object>> events = new ArrayList<>();

    public void trackEvent(String name, Map<String, Object> parameters) {
        Map<String, Object> event = new HashMap<>(parameters);
        event.put("event", name);
        events.add(event);
    }

    /** The tracked events, each with its name under "event". */
    public List<Map<String, Object>> getTrackedEvents() {
        return events;
    }
}
