/*
 * Turns the ad type codes carried by slots and ad units into the names shown in the lists.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.util;

/**
 * Ad type codes and their names: 1 banner, 3 splash, 5 native (feed), 7 rewarded video,
 * 8 interstitial (fullscreen video).
 */
public class AdTypeUtils {

    public static final int BANNER = 1;
    public static final int SPLASH = 3;
    public static final int FEED = 5;
    public static final int REWARDED = 7;
    public static final int INTERSTITIAL = 8;

    /**
     * A code with no constant here, such as 2, gives "Unknown" instead of failing.
     */
    public static String getAdTypeName(int adType) {
        switch (adType) {
            case BANNER:
                return "Banner";
            case SPLASH:
                return "Splash";
            case FEED:
                return "Native";
            case REWARDED:
                return "Rewarded Video";
            case INTERSTITIAL:
                return "Interstitial";
            default:
                return "Unknown";
        }
    }
}
