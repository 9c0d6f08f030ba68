// Stand-in for Pangle's mediation test suite entry (not served): the launch is counted and printed.
package com.bytedance.sdk.openadsdk.mtestsuite.api;

import android.content.Context;

public class PAGMTestSuite {
    private static int launchCalls;

    /** The test suite is the SDK's own screen: the call is counted and printed, and nothing opens. */
    public static void launchTestSuite(Context context) {
        launchCalls++;
        System.out.println("PAGMTestSuite.launchTestSuite");
    }

    public static int getLaunchCalls() {
        return launchCalls;
    }
}
