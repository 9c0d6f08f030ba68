/*
 * Reports the region-blocked error 41007 to the app's load listener, if one is set;
 * LoadTask.onStart posts it to the main thread.
 */
package com.bytedance.sdk.openadsdk.mediation.nativead;

class RegionBlockedRunnable implements Runnable {

    final LoadTask task;

    RegionBlockedRunnable(LoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.listener != null) {
            task.listener.onError(41007, "Pangle Mediation can't serve ad requests from current region");
        }
    }
}
