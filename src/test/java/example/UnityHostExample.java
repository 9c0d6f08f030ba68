/*
 * Runs one long scenario that makes the calls Unity would make on each bridge, in the order of a
 * game session, and prints every result. A Robolectric Activity is set as
 * UnityPlayer.currentActivity before any bridge is used, and its controller is kept to send the
 * session to the background and back. Analytics uploads go to an EventCollector, which is stopped
 * once the counts settle. The ad section then creates engines on the MOCK platform and closes each
 * fullscreen ad through closeMockAd. The main looper is idled by hand wherever posted work must
 * finish before the next call.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import androidx.startup.InitializationProvider;
import collector.EventCollector;
import com.bytedance.sdk.openadsdk.mtestsuite.act.AdnMainActivity;
import com.bytedance.sdk.openadsdk.mtestsuite.api.PAGMTestSuite;
import com.ralvitix.artifact.Connectivity;
import com.ralvitix.artifact.OfflineLog;
import com.ralvitix.sdk.framework.core.plugins.bridge.GuruFirebaseRemoteConfigBridge;
import com.ralvitix.u3d2android.u3d2android;
import com.ralvitix.unity.analytics.Analytics;
import com.ralvitix.unity.ads.fusion.FusionAdsPlugin;
import com.ralvitix.unity.ads.fusion.ShowRequestBuilders;
import com.ralvitix.unity.utility.VibrationHandler;
import com.unity3d.player.UnityPlayer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The start: plays Unity's part under Robolectric (the Android host). It brings up an Activity,
 * hands it to UnityPlayer.currentActivity, and makes the calls Unity makes, printing what comes back.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * All steps share the one Activity and run in sequence, so later steps such as the background
     * switch rely on earlier initialization.
     */
    @Test
    public void start() {
        // Android at process start: the androidx.startup provider from the manifest starts
        // ProcessLifecycleOwner and WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // The controller is kept so the Activity can be paused, stopped, restarted and resumed
        // later in the session.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        UnityPlayer.currentActivity = activity;

        u3d2android device = new u3d2android();
        System.out.println("getDeviceInfo: " + device.getDeviceInfo());
        System.out.println("getCountryCode: " + u3d2android.getCountryCode());
        System.out.println("showToast: " + device.showToast("Hello from Unity"));

        VibrationHandler vibration = VibrationHandler.getInstance();
        vibration.initialize(activity);
        System.out.println("hasVibrator: " + vibration.hasVibrator());
        // With repeat -1 the waveform plays once, and Cancel right after stops whatever is still
        // running.
        vibration.vibrate("Vibrate", "{\"pattern\":[0,100,50,100],\"repeat\":-1}");
        System.out.println("vibrate Vibrate: pattern played");
        vibration.vibrate("Cancel", "{}");
        System.out.println("vibrate Cancel: done");

        // The names given are the Unity object and method to message on changes. Monitoring starts
        // before the capability change so that its network callback is registered to receive it.
        Connectivity connectivity = new Connectivity(activity);
        connectivity.registerBroadcastReceiver("NetworkMonitor", "OnNetworkChanged");
        connectivity.startupMonitor();
        // The system moves the default network onto Wi-Fi and tells the registered callback.
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(network, wifi);
        // Each registered callback is called by hand with the Wi-Fi capabilities just set on the
        // active network.
        shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onCapabilitiesChanged(network, wifi));
        // The answer is an array of strings, printed comma-joined, and the monitor is shut down
        // right after.
        System.out.println("checkNetConnectivity: " + String.join(",", connectivity.checkNetConnectivity()));
        connectivity.shutdownMonitor();

        OfflineLog offlineLog = new OfflineLog(activity);
        System.out.println("getLogRootDir: " + offlineLog.getLogRootDir());
        // log and clearLogger address the logger by the same name it was created under, so
        // creation has to come first.
        System.out.println("createLogger: " + offlineLog.createLogger("session", 4096, 2, false, 0));
        System.out.println("log: " + offlineLog.log("session", "level 3 started"));
        System.out.println("clearLogger: " + offlineLog.clearLogger("session"));

        // Unity calls from its own thread, not Android's main one.
        System.out.println("setCustomSignals: " + CompletableFuture.supplyAsync(() ->
                GuruFirebaseRemoteConfigBridge.setCustomSignals("", "{\"level\":3,\"mode\":\"hard\"}")).join());

        // Analytics, against the collector stand-in on this machine.
        EventCollector collector = new EventCollector();
        // The callback target and error logging are set before init. The uid, property and screen
        // are set before the events that should carry them.
        Analytics.initCallback("GuruCallback", "OnCallback");
        Analytics.setEnableErrorLog(true);
        Analytics.init("example-app", "example-device", activity.getPackageName(), false,
                collector.baseUrl(), "127.0.0.1", true, false, "1.0.0");
        Analytics.setUid("player-1");
        Analytics.setUserProperty("level", "3");
        Analytics.setScreen("main_menu");
        Analytics.logEvent("level_start", 1, 10);
        // The ROAS value 0.004 is one the analytics tests expect to be raised to 0.01 and also
        // reported in a tch_error.
        Analytics.logEvent("tch_ad_rev_roas_001", "{\"ad_platform\":\"max\",\"value\":0.004}", 0);
        // The player stays 30 s in the game, then switches away; the process lifecycle reports the
        // background shortly after the Activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Polls for up to 30 s of wall-clock time until at least one event is uploaded and the
        // uploaded count has caught up with the total. Each pass drains the main looper and parks
        // 200 ms (200_000_000 ns). On timeout it simply goes on and prints whatever counts it has.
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
        // Pulls the integer i field of the duration that follows each guru_engagement event in the
        // collected bodies. The reluctant .*? keeps each match on the nearest duration after the
        // event name.
        Matcher engagement = Pattern.compile("\"event\":\"guru_engagement\".*?\"duration\":\\{\"i\":(\\d+)").matcher(collector.bodies());
        while (engagement.find()) System.out.println("collector got guru_engagement duration: " + engagement.group(1));
        // The collector is stopped only after its bodies are printed, and the Activity then comes
        // back to the foreground for the ad calls.
        collector.stop();
        // The player returns to the game.
        controller.restart().resume();

        // The ads' debugger for Pangle opens the ad test suite.
        PAGMTestSuite.launchTestSuite(activity);
        // launchTestSuite only records a start intent on the Activity, so the suite Activity is
        // built from that next started intent and set up by hand.
        AdnMainActivity suite = Robolectric.buildActivity(AdnMainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        System.out.println("launchTestSuite: " + suite.getClass().getSimpleName() + " lists "
                + suite.adnAdapter.getCount() + " rows");

        // Ads on the MOCK network: Unity's handlers get the answers and the engines' events.
        FusionAdsPlugin ads = new FusionAdsPlugin(activity);
        // Mock revenues per ad type are set before initialize, for the MOCK platform to use.
        ads.setMockAdsConfig("{\"interstitial_revenue\":0.01,\"reward_revenue\":0.02,\"banner_revenue\":0.001}");
        // initialize takes three handlers: one for the init result, one for each engine event with
        // its payload, and one for each analytics event with its parameters. All three print.
        ads.initialize(1, "{\"ad_platforms\":[\"MOCK\"],\"max_sdk_key\":\"key\"}",
                result -> System.out.println("ads initialize: " + result.getSuccess() + ", " + result.getMessage()),
                (event, payload) -> System.out.println("ads event " + event + ": " + payload),
                (name, params) -> System.out.println("ads analytics " + name + ": " + params));
        // Each create call returns a long handle that every later call on that engine passes back.
        long interstitial = ads.createInterstitialAdEngine(
                "{\"strategy\":0,\"fa_unit_id\":\"fa_level_end\",\"config\":{\"ad_platform\":\"MOCK\",\"ad_unit_id\":\"inter-1\"}}");
        ads.initializeInterstitialAdEngine(interstitial);
        System.out.println("interstitial load: " + ads.loadInterstitialAdEngine(interstitial));
        // Idling lets the mock load finish, so the state printed next reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("interstitial state: " + ads.getInterstitialAdEngineState(interstitial));
        System.out.println("interstitial show: " + ads.showInterstitialAdEngine(interstitial,
                ShowRequestBuilders.createInterstitialShowRequest("level_end")));
        // The interstitial is closed like a player would close it, so its close events print
        // before the rewarded engine is created.
        closeMockAd();

        long rewarded = ads.createRewardedAdEngine(
                "{\"strategy\":0,\"fa_unit_id\":\"fa_revive\",\"config\":{\"ad_platform\":\"MOCK\",\"ad_unit_id\":\"rewarded-1\"}}");
        ads.initializeRewardedAdEngine(rewarded);
        System.out.println("rewarded load: " + ads.loadRewardedAdEngine(rewarded));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("rewarded state: " + ads.getRewardedAdEngineState(rewarded));
        System.out.println("rewarded show: " + ads.showRewardedAdEngine(rewarded,
                ShowRequestBuilders.createRewardedShowRequest("revive")));
        closeMockAd();

        long banner = ads.createBannerAdEngine(
                "{\"strategy\":0,\"config\":{\"ad_platform\":\"MOCK\",\"ad_unit_id\":\"banner-1\"}}");
        ads.initializeBannerAdEngine(banner);
        ads.loadBannerAdEngine(banner);
        shadowOf(Looper.getMainLooper()).idle();
        // Show and hide are each followed by an idle, so the banner's posted work runs before its
        // state is read or the next call is made.
        System.out.println("banner show: " + ads.showBannerAdEngine(banner, ShowRequestBuilders.createBannerShowRequest("home")));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("banner state: " + ads.getBannerAdEngineState(banner));
        System.out.println("banner hide: " + ads.hideBannerAdEngine(banner));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("isTablet: " + ads.isTablet());
    }

    /** The player closes the mock ad on screen. */
    private static void closeMockAd() {
        // Idles so the ad dialog is showing, then clicks the first Button among the views found
        // for the text Close. Optional.get throws if no such button exists. The final idle lets
        // the click's effects run.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> close = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        close.stream().filter(view -> view instanceof Button).findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
