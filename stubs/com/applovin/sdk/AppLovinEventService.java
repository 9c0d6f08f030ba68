// Stand-in for AppLovin's event service: takes the events it is given.
package com.applovin.sdk;

import java.util.Map;

public class AppLovinEventService {
    public void trackEvent(String name, Map<String, Object> parameters) {
    }
}
