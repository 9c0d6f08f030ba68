// Stand-in for Pangle's PAGErrorModel: a code and a message.
package com.bytedance.sdk.openadsdk.api.model;

public class PAGErrorModel {
    private final int errorCode;
    private final String errorMessage;

    public PAGErrorModel(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /** What a load with a blank ad unit id answers. */
    public static PAGErrorModel invalidAdUnitId() {
        return new PAGErrorModel(4001, "Invalid ad unit id");
    }

    /** What a second show of one ad answers. */
    public static PAGErrorModel alreadyShown() {
        return new PAGErrorModel(4002, "The ad has already been shown");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
