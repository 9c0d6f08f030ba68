// Stand-in for Firebase Remote Config (not served): one instance per app, keeping the custom
// signals set on it; each set completes its Task on a background thread.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {
    private static final Map<String, FirebaseRemoteConfig> instances = new ConcurrentHashMap<>();
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private final Map<String, String> customSignals = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseRemoteConfig getInstance(FirebaseApp app) {
        return instances.computeIfAbsent(app.getName(), name -> new FirebaseRemoteConfig());
    }

    public Task<Void> setCustomSignals(CustomSignals signals) {
        return Tasks.call(executor, () -> {
            synchronized (customSignals) {
                for (Map.Entry<String, String> entry : signals.signals.entrySet()) {
                    if (entry.getValue() == null) {
                        customSignals.remove(entry.getKey());
                    } else {
                        customSignals.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return null;
        });
    }

    /** The signals kept so far, as strings by key. */
    public Map<String, String> getCustomSignals() {
        synchronized (customSignals) {
            return new HashMap<>(customSignals);
        }
    }
}
