package com.ralvitix.unity.analytics;

import android.content.Context;

import guru.core.analytics.utils.AndroidUtils;

public class ProcessUtils {
    /**
     * True when the running process is the app's main one, the process named after its package.
     */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(AndroidUtils.INSTANCE.getProcessName(context));
    }
}
