// Stand-in for Facebook Bidding Kit's BiddingKit (not served): init takes the context, nothing more.
package com.facebook.biddingkit.bridge;

import android.content.Context;

public class BiddingKit {
    public static void init(Context context) {
    }
}
