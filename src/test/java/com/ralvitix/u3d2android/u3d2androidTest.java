/*
 * Tests the Java bridge's device-info string and country lookup against a German locale and a
 * Tokyo time zone set before each test, plus its toast call from a non-UI thread. The telephony
 * shadow supplies the network and SIM country codes.
 */
package com.ralvitix.u3d2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.unity3d.player.UnityPlayer;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class u3d2androidTest {
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The class under test reaches the activity through this static field; the last test sets
        // it to null.
        UnityPlayer.currentActivity = activity;
        telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        Locale.setDefault(Locale.GERMANY);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @Test
    public void deviceInfoJoinsItsFieldsInOrder() {
        shadowOf(telephony).setNetworkCountryIso("fr");
        // Fields are split on a literal dollar sign; the network ISO fr comes back upper-cased.
        String[] fields = new u3d2android().getDeviceInfo().split("\\$");
        String[] expected = {Build.BRAND, "de", Build.MODEL, Build.VERSION.RELEASE, "Asia/Tokyo",
                "de-DE", "FR", String.valueOf(Build.VERSION.SDK_INT)};
        assertEquals(String.join("|", expected), String.join("|", fields));
    }

    @Test
    public void countryCodeTriesNetworkSimTimeZoneLocaleThenUS() {
        // Each step removes the source used before: network (trimmed and upper-cased), then SIM,
        // then the time zone once the SIM code x1 is not a valid country, then the locale once GMT
        // maps to none, and US when nothing is left.
        shadowOf(telephony).setNetworkCountryIso(" it ");
        shadowOf(telephony).setSimCountryIso("es");
        assertEquals("IT", u3d2android.getCountryCode());
        shadowOf(telephony).setNetworkCountryIso("");
        assertEquals("ES", u3d2android.getCountryCode());
        shadowOf(telephony).setSimCountryIso("x1");
        assertEquals("JP", u3d2android.getCountryCode());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        assertEquals("DE", u3d2android.getCountryCode());
        assertEquals("US", u3d2android.resolveCountryCode(null, "", "Mars/Base", "1"));
    }

    @Test
    public void aToastFromTheEngineThreadIsShownOnTheUiThreadAndNeedsAnActivity() throws InterruptedException {
        Thread engine = new Thread(() -> new u3d2android().showToast("from the engine"));
        engine.start();
        engine.join();
        // The toast is posted rather than shown on the calling thread, so nothing appears until
        // the main looper runs.
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from the engine", ShadowToast.getTextOfLatestToast());
        UnityPlayer.currentActivity = null;
        assertFalse(new u3d2android().showToast("no activity"));
    }
}
