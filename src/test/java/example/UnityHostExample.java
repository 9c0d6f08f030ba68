package example;

import android.app.Activity;
import collector.EventCollector;
import com.ralvitix.u3d2android.u3d2android;
import com.ralvitix.unity.analytics.Analytics;
import com.ralvitix.unity.utility.VibrationHandler;
import com.unity3d.player.UnityPlayer;
import java.util.concurrent.locks.LockSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays Unity's part under Robolectric (the Android host). It brings up an Activity,
 * hands it to UnityPlayer.currentActivity, and makes the calls Unity makes, printing what comes back.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        u3d2android device = new u3d2android();
        System.out.println("getDeviceInfo: " + device.getDeviceInfo());
        System.out.println("getCountryCode: " + u3d2android.getCountryCode());
        System.out.println("showToast: " + device.showToast("Hello from Unity"));

        VibrationHandler vibration = VibrationHandler.getInstance();
        vibration.initialize(activity);
        System.out.println("hasVibrator: " + vibration.hasVibrator());
        vibration.vibrate("Vibrate", "{\"pattern\":[0,100,50,100],\"repeat\":-1}");
        System.out.println("vibrate Vibrate: pattern played");
        vibration.vibrate("Cancel", "{}");
        System.out.println("vibrate Cancel: done");

        // Analytics, against the collector stand-in on this machine.
        EventCollector collector = new EventCollector();
        Analytics.init("example-app", "example-device", activity.getPackageName(), false,
                collector.baseUrl(), "127.0.0.1", false, false, "1.0.0");
        Analytics.initCallback("GuruCallback", "OnCallback");
        Analytics.setEnableErrorLog(true);
        Analytics.setUid("player-1");
        Analytics.setUserProperty("level", "3");
        Analytics.setScreen("main_menu");
        Analytics.logEvent("level_start", 1, 10);
        Analytics.logEvent("tch_ad_rev_roas_001", "{\"ad_platform\":\"max\",\"value\":0.004}", 0);
        long end = System.currentTimeMillis() + 30_000;
        while ((Analytics.getEventCountUploaded() == 0 || Analytics.getEventCountUploaded() < Analytics.getEventCountAll())
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            LockSupport.parkNanos(200_000_000L);
        }
        System.out.println("getEventCountAll: " + Analytics.getEventCountAll());
        System.out.println("getEventCountUploaded: " + Analytics.getEventCountUploaded());
        System.out.println("getAuditSnapshot: " + Analytics.getAuditSnapshot());
        System.out.println("collector received: " + collector.bodies());
        collector.stop();
    }
}
