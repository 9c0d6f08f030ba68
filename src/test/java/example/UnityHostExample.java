package example;

import android.app.Activity;
import com.ralvitix.u3d2android.u3d2android;
import com.ralvitix.unity.utility.VibrationHandler;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    }
}
