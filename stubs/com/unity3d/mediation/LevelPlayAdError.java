// Stand-in for Unity LevelPlay's LevelPlayAdError: the ad unit, a code and a message.
package com.unity3d.mediation;

public class LevelPlayAdError {
    private final String adUnitId;
    private final int errorCode;
    private final String errorMessage;

    public LevelPlayAdError(String adUnitId, int errorCode, String errorMessage) {
        this.adUnitId = adUnitId;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /** What a load with a blank ad unit id answers. */
    public static LevelPlayAdError invalidAdUnitId(String adUnitId) {
        return new LevelPlayAdError(adUnitId, 1, "Invalid ad unit id");
    }

    /** What a show of an ad that is not loaded answers. */
    public static LevelPlayAdError notReady(String adUnitId) {
        return new LevelPlayAdError(adUnitId, 2, "Ad is not ready");
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
