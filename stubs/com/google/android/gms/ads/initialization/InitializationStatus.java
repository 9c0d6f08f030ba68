// Stand-in for Google Mobile Ads' InitializationStatus: whether the (stand-in) SDK is ready.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    private final boolean ready;

    public InitializationStatus(boolean ready) {
        this.ready = ready;
    }

    @Override
    public String toString() {
        return ready ? "READY" : "NOT_READY";
    }
}
