// Stand-in for IronSource's IronSource (not served): keeps its impression-data listeners, which the
// LevelPlay stand-in's ads report to after each display.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IronSource {
    private static final List<ImpressionDataListener> impressionDataListeners = new CopyOnWriteArrayList<>();

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionDataListeners.add(listener);
    }

    /** The stand-in's own hook: hands one impression to every registered listener. */
    public static void reportImpression(ImpressionData data) {
        for (ImpressionDataListener listener : impressionDataListeners) listener.onImpressionSuccess(data);
    }

    public static void setAdaptersDebug(boolean enabled) {
    }

    public static void setMetaData(String key, String value) {
    }

    /** The test suite is the SDK's own screen: the call is printed, and nothing opens. */
    public static void launchTestSuite(Context context) {
        System.out.println("IronSource.launchTestSuite");
    }
}
