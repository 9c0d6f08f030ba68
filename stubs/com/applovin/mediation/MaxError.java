// Stand-in for AppLovin MAX's MaxError: a code and a message.
package com.applovin.mediation;

public class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** What a load with a blank ad unit id answers. */
    public static MaxError invalidAdUnitId() {
        return new MaxError(-1, "Invalid ad unit id");
    }

    /** What a show of an ad that is not loaded answers. */
    public static MaxError notReady() {
        return new MaxError(-2, "Ad is not ready");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
