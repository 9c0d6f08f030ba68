// Stand-in for Facebook Bidding Kit's BiddingKit (not served): initialized once asked.
package com.facebook.biddingkit.bridge;

import android.content.Context;

public class BiddingKit {
    private static boolean initialized;

    public static void init(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
