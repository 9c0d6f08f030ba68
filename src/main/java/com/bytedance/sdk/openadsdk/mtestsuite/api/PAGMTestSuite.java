package com.bytedance.sdk.openadsdk.mtestsuite.api;

import android.content.Context;
import android.content.Intent;

import com.bytedance.sdk.openadsdk.mtestsuite.act.AdnMainActivity;

/**
 * Opens the test suite's main screen.
 */
public class PAGMTestSuite {

    public static void launchTestSuite(Context context) {
        Intent intent = new Intent(context, AdnMainActivity.class);
        // Callers may hand the application context, which starts no Activity outside a task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
