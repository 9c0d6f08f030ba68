// Stand-in for Unity LevelPlay's LevelPlay (the mediation SDK is not served): init succeeds on the
// main thread for a non-blank app key.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LevelPlay {
    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String appKey = request.getAppKey();
            if (appKey == null || appKey.trim().isEmpty()) {
                listener.onInitFailed(new LevelPlayInitError(1, "Invalid app key"));
            } else {
                listener.onInitSuccess(new LevelPlayConfiguration());
            }
        });
    }
}
