// Stand-in for Firebase's FirebaseApp (not served): the apps by name; the default one is there from
// the start, as the host's startup provides it.
package com.google.firebase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseApp {
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new ConcurrentHashMap<>();

    static {
        apps.put(DEFAULT_APP_NAME, new FirebaseApp(DEFAULT_APP_NAME));
    }

    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    public static FirebaseApp getInstance(String name) {
        FirebaseApp app = apps.get(name);
        if (app == null) {
            throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist. Available: " + apps.keySet());
        }
        return app;
    }
}
