/*
 * Delivers a successful load on the main thread by passing the task's native ad to the app's load
 * listener.
 */
package com.bytedance.sdk.openadsdk.mediation.nativead;

class AdLoadedNotifyRunnable implements Runnable {
    final LoadCallback callback;

    AdLoadedNotifyRunnable(LoadCallback loadCallback) {
        this.callback = loadCallback;
    }

    @Override
    public void run() {
        callback.task.listener.onAdLoaded(callback.task.nativeAd);
    }
}
