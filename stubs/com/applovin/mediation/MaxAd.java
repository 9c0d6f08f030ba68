// Stand-in for AppLovin MAX's MaxAd: one ad the stand-in made from a request (its ad unit, the
// placement it was shown for, and a revenue from the request's floor).
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import java.util.Map;
import java.util.UUID;

public class MaxAd {
    private final String adUnitId;
    private final double revenue;
    private final String placement;
    private final String creativeId;
    private final MaxNativeAd nativeAd;

    public MaxAd(String adUnitId, double revenue, MaxNativeAd nativeAd) {
        this(adUnitId, revenue, null, UUID.randomUUID().toString(), nativeAd);
    }

    private MaxAd(String adUnitId, double revenue, String placement, String creativeId, MaxNativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
        this.placement = placement;
        this.creativeId = creativeId;
        this.nativeAd = nativeAd;
    }

    /** The same ad, shown for a placement. */
    public MaxAd withPlacement(String placement) {
        return new MaxAd(adUnitId, revenue, placement, creativeId, nativeAd);
    }

    /**
     * The stand-in's own pricing: the floor eCPM given in the "jC7Fp" extra parameter paid per
     * impression (e.g. "500.0" gives 0.5), else 0.001.
     */
    public static double revenueFor(Map<String, String> extraParameters) {
        try {
            return Double.parseDouble(extraParameters.get("jC7Fp")) / 1000;
        } catch (NullPointerException | NumberFormatException e) {
            return 0.001;
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public String getPlacement() {
        return placement;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public MaxNativeAd getNativeAd() {
        return nativeAd;
    }
}
