/*
 * Passes a failed load's code and message to the app's load listener; LoadCallback posts it to the
 * main thread only when a listener is set.
 */
package com.bytedance.sdk.openadsdk.mediation.nativead;

import com.bytedance.sdk.openadsdk.mediation.common.AdError;

class ErrorNotifyRunnable implements Runnable {

    final LoadCallback callback;
    final AdError error;

    ErrorNotifyRunnable(LoadCallback loadCallback, AdError loadError) {
        this.callback = loadCallback;
        this.error = loadError;
    }

    @Override
    public void run() {
        callback.task.listener.onError(error.code, error.message);
    }
}
