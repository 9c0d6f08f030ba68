// Stand-in for Amazon APS's DTBAdRequest (not served): a bid for the sizes set, answered on the main
// thread; it fails without an initialized SDK or with a blank slot id.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest(Context context, DTBAdNetworkInfo networkInfo) {
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!AdRegistration.isInitialized()) {
                callback.onFailure(new AdError("SDK not initialized"));
                return;
            }
            for (DTBAdSize size : sizes) {
                if (size.getSlotUUID() == null || size.getSlotUUID().trim().isEmpty()) {
                    callback.onFailure(new AdError("Invalid slot id"));
                    return;
                }
            }
            if (sizes.isEmpty()) {
                callback.onFailure(new AdError("No sizes set"));
            } else {
                callback.onSuccess(new DTBAdResponse());
            }
        });
    }
}
