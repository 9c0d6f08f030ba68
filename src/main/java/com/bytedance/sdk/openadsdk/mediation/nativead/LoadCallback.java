/*
 * Receives the loader's result for one LoadTask and turns it into load-listener calls posted to
 * the main thread. On success it reads the remote flag first. When the flag is on and a listener
 * is set, it creates the session, marks it shown, builds the ad data and binds the revenue info
 * before notifying. With no listener, success and failure are both dropped.
 */
package com.bytedance.sdk.openadsdk.mediation.nativead;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.mediation.internal.load.loader.RewardAdLoader;
import com.bytedance.sdk.openadsdk.mediation.internal.thread.MainThreadExecutor;
import com.bytedance.sdk.openadsdk.mediation.internal.model.NativeAdWrapper;
import com.bytedance.sdk.openadsdk.mediation.support.AdContext;
import com.bytedance.sdk.openadsdk.mediation.common.AdError;

class LoadCallback implements RewardAdLoader.AdLoadCallback {

    final LoadTask task;

    LoadCallback(LoadTask task) {
        this.task = task;
    }

    @Override
    public void onLoadFailed(@NonNull AdError error) {
        if (task.listener != null) {
            MainThreadExecutor.post(new ErrorNotifyRunnable(this, error));
        }
    }

    @Override
    public void onLoaded() {
        // The flag is read even when no listener is set, so later isReady and getNativeAdData
        // calls see it.
        task.nativeAd.readNewAdFlag();
        if (task.listener != null) {
            if (task.nativeAd.newNativeAdEnabled) {
                task.nativeAd.session = task.nativeAd.loader.createSession(true);
                // createSession can return null, and the wrapper and revenue binding then receive
                // that null session.
                if (task.nativeAd.session != null) {
                    task.nativeAd.session.setShown(true);
                }
                task.nativeAd.adData = new NativeAdWrapper(AdContext.getInstance(), task.nativeAd.session);
                task.nativeAd.revenueInfo.bindSession(task.nativeAd.session);
            }
            MainThreadExecutor.post(new AdLoadedNotifyRunnable(this));
        }
    }
}
