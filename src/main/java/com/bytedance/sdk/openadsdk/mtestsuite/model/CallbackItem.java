package com.bytedance.sdk.openadsdk.mtestsuite.model;

/**
 * One row of the callback list: a callback's name, what came with it and its state.
 */
public class CallbackItem {

    public static final int STATE_EXPECTED = 0;
    public static final int STATE_CALLED = 1;
    public static final int STATE_ERROR = 2;

    private final String name;
    private final String detail;
    private final int state;

    public CallbackItem(String name, String detail, int state) {
        this.name = name;
        this.detail = detail;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public int getState() {
        return state;
    }
}
