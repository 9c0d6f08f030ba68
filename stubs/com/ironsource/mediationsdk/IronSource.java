// Stand-in for IronSource's IronSource (not served): keeps its settings and impression-data
// listeners, which the LevelPlay stand-in's ads report to after each display.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class IronSource {
    private static final List<ImpressionDataListener> impressionDataListeners = new CopyOnWriteArrayList<>();
    private static final Map<String, String> metaData = new HashMap<>();
    private static boolean adaptersDebug;
    private static int testSuiteCalls;
    private static Activity resumedActivity;

    public static void onResume(Activity activity) {
        resumedActivity = activity;
    }

    public static void onPause(Activity activity) {
        if (resumedActivity == activity) resumedActivity = null;
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionDataListeners.add(listener);
    }

    /** The stand-in's own hook: hands one impression to every registered listener. */
    public static void reportImpression(ImpressionData data) {
        for (ImpressionDataListener listener : impressionDataListeners) listener.onImpressionSuccess(data);
    }

    public static void setAdaptersDebug(boolean enabled) {
        adaptersDebug = enabled;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static String getMetaData(String key) {
        return metaData.get(key);
    }

    /** The test suite is the SDK's own screen: the call is counted and printed, and nothing opens. */
    public static void launchTestSuite(Context context) {
        testSuiteCalls++;
        System.out.println("IronSource.launchTestSuite");
    }

    public static int getTestSuiteCalls() {
        return testSuiteCalls;
    }
}
