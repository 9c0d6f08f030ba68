package com.bytedance.sdk.openadsdk.mediation.nativead;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

/**
 * Reports a region block as error 41007 on the main thread; with a null listener nothing is
 * reported.
 */
class RegionBlockedRunnable implements Runnable {

    final LoadTask task;

    RegionBlockedRunnable(LoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        PAGLoadListener adLoadListener = task.listener;
        if (adLoadListener != null) {
            adLoadListener.onError(41007, "Pangle Mediation can't serve ad requests from current region");
        }
    }
}
