/*
 * Runs each ad network's adapter, both through FusionAdsSdk engines and directly, under
 * Robolectric. Listener callbacks are recorded as strings in events so their order can be
 * compared. setUp initializes the shared SDK once with a profile listing every platform. config,
 * spec and mab build engine configs from JSON: strategy 0 with a single unit spec, or strategy 1
 * with one aggregator. Ads are loaded, shown on the test Activity and hidden, with the main looper
 * idled by hand between steps, and idleUntil waits on work that finishes later.
 */
package guru.ads.fusion

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import guru.ads.fusion.admob.GuruAdMobAdsSdk
import guru.ads.fusion.admob.GuruAdMobInterstitialAd
import guru.ads.fusion.admob.GuruAdMobMRecAd
import guru.ads.fusion.admob.GuruAdMobRewardedAd
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.FusionError
import guru.ads.fusion.core.FusionReward
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.banner.BannerShowRequest
import guru.ads.fusion.core.base.GuruFullscreenAd
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.core.mrec.MRecShowRequest
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.ironsource.GuruIronSourceAdsSdk
import guru.ads.fusion.ironsource.GuruIronSourceBannerAd
import guru.ads.fusion.ironsource.GuruIronSourceImpressionDataDispatcher
import guru.ads.fusion.ironsource.GuruIronSourceMRecAd
import guru.ads.fusion.mock.GuruAdsMockConfig
import guru.ads.fusion.utils.GsonUtil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each network's adapter through the stand-ins, and the MAB auction. */
@RunWith(RobolectricTestRunner::class)
class AdNetworksTest {
    private lateinit var activity: Activity
    private lateinit var sdk: FusionAdsSdk
    /**
     * A shared log of callback names, cleared by tests between phases. Details such as an error
     * message, a reward amount or a placement are appended to the name.
     */
    private val events = mutableListOf<String>()

    private val recorder = object : FusionAdListener {
        override fun onAdLoaded(ad: FusionAd) { events += "loaded" }
        override fun onAdLoadFailed(loadFailedInfo: LoadFailedInfo) { events += "loadFailed ${loadFailedInfo.error?.message}" }
        override fun onAdDisplayed(ad: FusionAd) { events += "displayed" }
        override fun onAdDisplayFailed(ad: FusionAd, error: FusionError?) { events += "displayFailed" }
        override fun onAdRevenuePaid(ad: FusionAd) { events += "revenue" }
        override fun onUserRewarded(ad: FusionAd, reward: FusionReward?) { events += "rewarded ${reward?.rewardAmount}" }
        override fun onAdHidden(ad: FusionAd) { events += "hidden" }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        sdk = FusionAdsSdk.getInstance(activity)
        // The networks' SDKs initialize once per process, so later tests keep the first setup.
        if (sdk.isInitialized()) return
        // The profile enables all six platforms the tests use, and its FB client bidder is the one
        // that spec names for FUSION_BIDDING.
        val profile = GsonUtil.gson.fromJson(
            """{"ad_platforms":["MAX","ADMOB","ULP","PANGLE","FUSION_BIDDING","MOCK"],"max_sdk_key":"max-key",
            "iron_source_sdk_key":"is-key","pangle_app_id":"pangle-app","user_id":"u1","tp_creative_key":"",
            "segments":{"segments":[]},"client_bidder_profiles":[{"id":"FB","default_timeout_ms":3000,"config":{"app_id":"fb-app"}}]}""",
            AdsProfile::class.java
        )
        // initialize reports through its callback, and idling the main looper lets that callback
        // run before the assertion.
        var initialized = false
        sdk.initialize(profile, null) { initialized = true }
        idle()
        assertTrue(initialized)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The client bidding auction runs off the main thread. */
    private fun idleUntil(done: () -> Boolean) {
        // Tries up to 100 times with a 20 ms sleep in between, roughly two seconds in all. On
        // timeout it returns quietly, so the next assertion reports what did arrive.
        repeat(100) { idle(); if (done()) return; Thread.sleep(20) }
    }

    /**
     * Wraps any unit JSON and a strategy number into an AdEngineConfig through the SDK's own Gson.
     */
    private fun config(strategy: Int, config: String) =
        GsonUtil.gson.fromJson("""{"strategy":$strategy,"config":$config}""", AdEngineConfig::class.java)

    /**
     * FUSION_BIDDING needs a provider config naming bidder FB, matching setUp's client bidder
     * profile. Every other platform gets only a platform and a unit id.
     */
    private fun spec(platform: String) = when (platform) {
        "FUSION_BIDDING" -> """{"ad_platform":"$platform","ad_unit_id":"unit-$platform","provider_config_key":"fusion_bidding",
            "provider_config":{"bidders":[{"id":"FB","config":{"placement_id":"fb-placement"}}]}}"""
        else -> """{"ad_platform":"$platform","ad_unit_id":"unit-$platform"}"""
    }

    /**
     * Builds one aggregator with one unit at floor_ecpm 2.0. The capabilities are pasted into the
     * JSON array as given, so callers pass names that are already quoted.
     */
    private fun mab(platform: String, unit: String, capabilities: String = "") = config(1, """{"aggregator_configs":[{"aggregator_id":"a",
        "ad_platform":"$platform","raise_rate":1.0,"cache_expire_second":0,"priority":1,"capabilities":[$capabilities],
        "ad_unit_ids":[{"ad_unit_id":"$unit","floor_ecpm":2.0}]}]}""")

    @Test
    fun eachNetworkLoadsShowsPaysAndHides() {
        for (platform in listOf("MAX", "ADMOB", "ULP", "PANGLE", "FUSION_BIDDING")) {
            events.clear()
            // Each interstitial must report loaded, then on show displayed, revenue and hidden,
            // then a second loaded after hiding. idleUntil waits for that second loaded.
            val interstitial = sdk.createInterstitialAdEngine(config(0, spec(platform)))!!
            interstitial.initialize()
            interstitial.listener = recorder
            interstitial.load()
            idleUntil { events.isNotEmpty() }
            assertTrue("$platform: $events", interstitial.show(activity, InterstitialShowRequest("p")))
            idleUntil { events.count { it == "loaded" } == 2 }
            assertEquals(platform, listOf("loaded", "displayed", "revenue", "hidden", "loaded"), events)

            events.clear()
            // The rewarded order is only partly fixed: displayed must come right after loaded, and
            // revenue, hidden and a reward must all appear.
            val rewarded = sdk.createRewardedAdEngine(config(0, spec(platform)))!!
            rewarded.initialize()
            rewarded.listener = recorder
            rewarded.load()
            idleUntil { events.isNotEmpty() }
            assertTrue(platform, rewarded.show(activity, RewardedShowRequest("p")))
            idle()
            assertEquals(platform, "displayed", events[1])
            assertTrue("$platform: $events", events.containsAll(listOf("revenue", "hidden")) && events.any { it.startsWith("rewarded") })
        }

        // LevelPlay's banner and MRec views load too.
        val loaded = mutableListOf<String>()
        // Delegates every callback to recorder except onAdLoaded, which collects ad type names.
        // The assertion expects the banner's load before the MRec's.
        val onLoaded = object : FusionAdListener by recorder {
            override fun onAdLoaded(ad: FusionAd) { loaded += ad.adType.name }
        }
        val banner = sdk.createBannerAdEngine(config(0, spec("ULP")))!!
        banner.initialize()
        banner.listener = onLoaded
        banner.load()
        val mrec = sdk.createMRecAdEngine(config(0, spec("ULP")))!!
        mrec.initialize()
        mrec.listener = onLoaded
        mrec.load()
        idleUntil { loaded.size == 2 }
        assertEquals(listOf(banner.adType.name, mrec.adType.name), loaded)
    }

    @Test
    fun mabEngineRefusedByEverySourceLoadsAfterDestroy() {
        // With every mock load forced to fail, the aggregator reports one loadFailed. After
        // destroy and a normal mock config, the same engine loads again.
        FusionAdsSdk.setMockAdsConfig(GuruAdsMockConfig(forceLoadFailed = true))
        val engine = sdk.createInterstitialAdEngine(mab("MOCK", "mock-1"))!!
        engine.initialize()
        engine.listener = recorder
        engine.load()
        idle()
        engine.destroy()
        FusionAdsSdk.setMockAdsConfig(GuruAdsMockConfig())
        engine.load()
        idle()
        assertEquals(listOf("loadFailed Load Ad Not Available", "loaded"), events)
    }

    @Test
    fun adMobFloorTargetingKeepsTheFloorRevenue() {
        // floor_ecpm is per thousand impressions, so 2.0 gives revenue 2.0 / 1000 = 0.002, with or
        // without strict floor targeting. The unit ids differ by the length of the capabilities
        // string: admob-19 and admob-50.
        for (capabilities in listOf("\"fixed_floor_price\"", "\"fixed_floor_price\",\"admob_strict_floor_targeting\"")) {
            val revenues = mutableListOf<Double>()
            val engine = sdk.createInterstitialAdEngine(mab("ADMOB", "admob-${capabilities.length}", capabilities))!!
            engine.initialize()
            engine.listener = object : FusionAdListener { override fun onAdLoaded(ad: FusionAd) { revenues += ad.revenue } }
            engine.load()
            idle()
            assertEquals(capabilities, listOf(0.002), revenues)
        }
    }

    /** The next load answers (fills, or fails offline) while an AdMob ad is on screen: that ad reports itself to the end. */
    @Test
    fun adMobAdOnScreenKeepsItsEventsWhileTheNextLoadAnswers() {
        val context = activity.applicationContext
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val connected = connectivity.activeNetworkInfo
        val placed = object : FusionAdListener {
            override fun onAdLoaded(ad: FusionAd) { events += "loaded" }
            override fun onAdLoadFailed(loadFailedInfo: LoadFailedInfo) { events += "loadFailed" }
            override fun onAdDisplayed(ad: FusionAd) { events += "displayed ${ad.placement}" }
            override fun onAdRevenuePaid(ad: FusionAd) { events += "revenue ${ad.placement}" }
            override fun onUserRewarded(ad: FusionAd, reward: FusionReward?) { events += "rewarded ${ad.placement}" }
            override fun onAdHidden(ad: FusionAd) { events += "hidden ${ad.placement}" }
        }
        // Each fullscreen ad is loaded, then loaded again while its first ad is still ready, once
        // online and once with no active network. The first ad's displayed, revenue, reward and
        // hidden events must still arrive with placement p.
        for (online in listOf(true, false)) {
            val interstitial = GuruAdMobInterstitialAd(context, AdConfig(1, "admob-i", null))
            val rewarded = GuruAdMobRewardedAd(context, AdConfig(1, "admob-r", null))
            for ((ad, show, shown) in listOf<Triple<GuruFullscreenAd<*>, () -> Boolean, List<String>>>(
                Triple(interstitial, { interstitial.show(activity, InterstitialShowRequest("p")) }, listOf("displayed p", "revenue p", "hidden p")),
                Triple(rewarded, { rewarded.show(activity, RewardedShowRequest("p")) }, listOf("displayed p", "revenue p", "rewarded p", "hidden p")))) {
                events.clear()
                ad.listener = placed
                ad.load()
                idle()
                // Removing the active network makes the second load fail. It is restored before
                // the assertions so the next round starts online.
                if (!online) shadowOf(connectivity).setActiveNetworkInfo(null)
                ad.load()
                assertTrue(show())
                idle()
                shadowOf(connectivity).setActiveNetworkInfo(connected)
                assertEquals(listOf("loaded", if (online) "loaded" else "loadFailed") + shown, events)
                // A second show succeeds only when the second load filled.
                assertEquals("the next ad is kept", online, show())
                idle()
            }
        }
    }

    @Test
    fun bannersAndMRecsOfARecreatedActivityShowInIt() {
        val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = AdConfig(1, "unit-recreated", null)
        // For each network, a banner and an MRec are obtained for the first Activity and then for
        // the recreated one. The recreated Activity must end up with four children: two networks
        // times two formats.
        for (network in listOf(GuruAdMobAdsSdk.obtain(activity), GuruIronSourceAdsSdk.obtain(activity))) {
            network.obtainBannerAd(activity, config)
            network.obtainMRecAd(activity, config)
            network.obtainBannerAd(recreated, config)!!.run { load(); show(BannerShowRequest("p")) }
            network.obtainMRecAd(recreated, config)!!.run { load(); show(MRecShowRequest("p")) }
        }
        idle()
        assertEquals(4, recreated.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
    }

    @Test
    fun mrecLoadedAgainShowsTheNewAd() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val config = AdConfig(1, "unit-reloaded", null)
        // Loading and showing twice must replace the view, giving two displayed events but a
        // single child. destroy runs before the next network's MRec is added.
        for (mrec in listOf(GuruAdMobMRecAd(activity, config), GuruIronSourceMRecAd(activity, config, GuruIronSourceImpressionDataDispatcher()))) {
            events.clear()
            mrec.listener = recorder
            repeat(2) {
                mrec.load()
                idle()
                mrec.show(MRecShowRequest("p"))
                idle()
            }
            assertEquals(events.toString(), 2, events.count { it == "displayed" })
            assertEquals(1, content.childCount)
            mrec.destroy()
        }
    }

    @Test
    fun levelPlayBannerShownAgainAfterHideRefreshes() {
        val banner = GuruIronSourceBannerAd(activity, AdConfig(1, "unit-refreshed", null), GuruIronSourceImpressionDataDispatcher())
        banner.listener = recorder
        banner.load()
        idle()
        banner.show(BannerShowRequest("p"))
        banner.hide()
        banner.show(BannerShowRequest("p"))
        // Advancing the clock by the banner view's refresh interval makes the re-shown banner
        // reload, which adds a second loaded and displayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LevelPlayBannerAdView.REFRESH_MILLIS))
        assertEquals(listOf("loaded", "displayed", "loaded", "displayed"), events)
    }

    @Test
    fun adMobMRecLeavesTheScreenOnDestroy() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Destroying a shown MRec engine takes its view out of the content view once the main
        // looper runs.
        val mrec = sdk.createMRecAdEngine(config(0, spec("ADMOB")))!!
        mrec.initialize()
        mrec.load()
        idle()
        assertTrue(mrec.show(MRecShowRequest("p")))
        idle()
        assertEquals(1, content.childCount)
        mrec.destroy()
        idle()
        assertEquals(0, content.childCount)
    }
}
