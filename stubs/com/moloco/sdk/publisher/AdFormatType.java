// Stand-in for Moloco's AdFormatType (not served): the ad formats a bid request is for.
package com.moloco.sdk.publisher;

public enum AdFormatType {
    BANNER, INTERSTITIAL, MREC, REWARDED
}
