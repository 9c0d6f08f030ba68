/*
 * Runs the plugin's full-screen, banner and MRec flows on the MOCK platform, where full-screen ads
 * appear as a dialog with a Close button, and uses a silent TEST platform for load timeouts. Each
 * test starts from a reset SDK with the TEST mapping registered and mock revenues set, and
 * collects request responses, relayed events with their JSON payloads and analytics event names,
 * in order. Results arrive as posted work, so the main looper is idled before each assertion on
 * them.
 */
package com.ralvitix.unity.ads.fusion

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.Button
import guru.ads.fusion.FusionAdsSdk
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.AdsCrossAction
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.core.GuruAdsSdk
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.engine.AdPlatform
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Unity's calls through FusionAdsPlugin, on the MOCK network (and a network that never answers). */
@RunWith(RobolectricTestRunner::class)
class FusionAdsPluginTest {
    private val responses = mutableListOf<InvokeResult>()
    private val events = mutableListOf<Pair<String, JSONObject>>()
    private val analytics = mutableListOf<String>()
    private lateinit var activity: Activity
    private lateinit var plugin: FusionAdsPlugin

    @Before
    fun setUp() {
        // The SDK is a singleton, so it is reset and the TEST mapping registered again before each
        // test.
        FusionAdsSdk.resetForTesting()
        FusionAdsSdk.registerExternalAdPlatformSdkMapping(AdPlatform.Test) { SilentAdsSdk }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin = FusionAdsPlugin(activity)
        // These revenues are what the MOCK platform reports; the interstitial test expects 0.01.
        plugin.setMockAdsConfig("""{"interstitial_revenue":0.01,"reward_revenue":0.02,"banner_revenue":0.001}""")
        // A platform this version does not know is skipped, and initialization still completes.
        plugin.initialize(1, """{"ad_platforms":["MOCK","TEST","NEWNET"],"max_sdk_key":"key"}""",
            object : IRequestHandler {
                override fun onResponse(result: InvokeResult) { responses += result }
            },
            object : IRelayEventHandler {
                override fun onEvent(eventName: String, payloadJson: String) { events += eventName to JSONObject(payloadJson) }
            },
            object : IAnalyticsEventHandler {
                override fun onEvent(name: String, paramsJson: String?) { analytics += name }
            })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds an engine config; fa_unit_id is the unit prefixed with fa_, which comes back in the
     * revenue event's context.
     */
    private fun config(platform: String, unit: String) =
        """{"strategy":0,"fa_unit_id":"fa_$unit","config":{"ad_platform":"$platform","ad_unit_id":"$unit"}}"""

    private fun eventNames() = events.map { it.first }

    /**
     * Exactly one Close button must be found in the latest dialog; idling after the click lets
     * hidden and the reload be reported.
     */
    private fun closeDialog() {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val buttons = dialog.window!!.decorView.viewsWithText("Close")
        buttons.filterIsInstance<Button>().single().performClick()
        idle()
    }

    /**
     * findViewsWithText matches by case-insensitive containment, so the text passed need not be
     * the whole label.
     */
    private fun View.viewsWithText(text: String): List<View> =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun interstitialLoadsShowsAndLoadsAgain() {
        // initialize answered exactly once, with success, even though NEWNET is unknown.
        assertTrue(responses.single().success)
        val id = plugin.createInterstitialAdEngine(config("MOCK", "inter-1"))
        plugin.initializeInterstitialAdEngine(id)
        // A show before any load is refused and adds no event.
        assertFalse("not loaded yet", plugin.showInterstitialAdEngine(id, ShowRequestBuilders.createInterstitialShowRequest("start")))
        assertTrue(plugin.loadInterstitialAdEngine(id))
        idle()
        assertEquals("loaded", plugin.getInterstitialAdEngineState(id))
        assertTrue(plugin.showInterstitialAdEngine(id, ShowRequestBuilders.createInterstitialShowRequest("level_end")))
        idle()
        closeDialog()
        // After hidden the engine reloads by itself, giving the second onAdLoaded.
        assertEquals(listOf("onAdLoaded", "onAdDisplayed", "onAdRevenuePaid", "onAdHidden", "onAdLoaded"), eventNames())
        // Index 2 is onAdRevenuePaid; its payload carries the mock revenue, the placement from the
        // show request and the context unit id.
        val revenue = events[2].second
        assertEquals(0.01, revenue.getDouble("revenue"), 0.0)
        assertEquals("level_end", revenue.getString("placement"))
        assertEquals("fa_inter-1", revenue.getJSONObject("context").getString("fa_unit_id"))
        assertTrue(analytics.containsAll(listOf("fa_audit_sdk_init", "ads_loaded", "ads_imp")))
    }

    @Test
    fun rewardedGivesTheRewardBeforeHidden() {
        val id = plugin.createRewardedAdEngine(config("MOCK", "rwd-1"))
        plugin.initializeRewardedAdEngine(id)
        plugin.loadRewardedAdEngine(id)
        idle()
        assertTrue(plugin.showRewardedAdEngine(id, ShowRequestBuilders.createRewardedShowRequest("revive")))
        idle()
        closeDialog()
        assertEquals(listOf("onAdLoaded", "onAdDisplayed", "onAdRevenuePaid", "onUserRewarded", "onAdHidden", "onAdLoaded"), eventNames())
        // Index 3 is onUserRewarded; the MOCK reward amount is 1.
        assertEquals(1, events[3].second.getJSONObject("reward").getInt("reward_amount"))
        plugin.destroyRewardedAdEngine(id)
        idle()
        assertEquals("idle", plugin.getRewardedAdEngineState(id))
    }

    @Test
    fun bannerShowsAndHides() {
        val id = plugin.createBannerAdEngine(config("MOCK", "banner-1"))
        plugin.initializeBannerAdEngine(id)
        assertTrue(plugin.loadBannerAdEngine(id))
        idle()
        val state = { plugin.getBannerAdEngineState(id) }
        // A banner that has loaded but not been shown is in the hidden state.
        assertEquals("hidden", state())
        assertTrue(plugin.showBannerAdEngine(id, ShowRequestBuilders.createBannerShowRequestDetail("home", 0, 0f, null)))
        idle()
        assertEquals("showing", state())
        // The mock banner is a view whose text names the unit and placement; exactly one match
        // shows it was added once.
        assertEquals(1, activity.window.decorView.viewsWithText("Mock Banner  banner-1  placement: home").size)
        // A rotation reaches the banner through the SDK; it is laid out again and shown again.
        plugin.updateOrientation(Configuration.ORIENTATION_LANDSCAPE)
        idle()
        // Still one matching view after the rotation, so laying out again does not add a second
        // banner.
        assertEquals(1, activity.window.decorView.viewsWithText("Mock Banner  banner-1  placement: home").size)
        assertTrue(plugin.hideBannerAdEngine(id))
        idle()
        assertEquals("hidden", state())
        // Two onAdRevenuePaid, one for the first show and one after the rotation, and no
        // onAdDisplayed or onAdHidden for the banner.
        assertEquals(listOf("onAdLoaded", "onAdRevenuePaid", "onAdRevenuePaid"), eventNames())
    }

    @Test
    fun mrecLoadsThroughTheSdk() {
        // The MRec engine is created on the SDK from a parsed AdEngineConfig, and its listener is
        // a RelayEventListener so events land in the same list.
        val engine = FusionAdsSdk.getInstance(activity).createMRecAdEngine(
            guru.ads.fusion.utils.GsonUtil.gson.fromJson(config("MOCK", "mrec-1"), guru.ads.fusion.engine.AdEngineConfig::class.java))!!
        engine.initialize()
        engine.listener = RelayEventListener(object : IRelayEventHandler {
            override fun onEvent(eventName: String, payloadJson: String) { events += eventName to JSONObject(payloadJson) }
        })
        engine.load()
        idle()
        assertEquals("onAdLoaded", eventNames().single())
        assertTrue(engine.show(guru.ads.fusion.core.mrec.MRecShowRequest("shop")))
        idle()
        assertEquals("showing", engine.currentStateIdentifier.name)
    }

    @Test
    fun forcedLoadFailureIsReported() {
        // Set after initialization, the flag still applies to this load; the failure code is
        // reported and the engine returns to idle.
        plugin.setMockAdsConfig("""{"force_load_failed":true}""")
        val id = plugin.createRewardedAdEngine(config("MOCK", "rwd-2"))
        plugin.initializeRewardedAdEngine(id)
        plugin.loadRewardedAdEngine(id)
        idle()
        assertEquals("onAdLoadFailed", eventNames().single())
        assertEquals(-100002, events.single().second.getJSONObject("error").getInt("error_code"))
        assertEquals("idle", plugin.getRewardedAdEngineState(id))
    }

    @Test
    fun loadTimeoutIsReportedAndRetried() {
        val id = plugin.createInterstitialAdEngine(config("TEST", "silent-1"))
        plugin.initializeInterstitialAdEngine(id)
        plugin.loadInterstitialAdEngine(id)
        idle()
        // Advances the clock 121 seconds, past the load timeout; by then one failure has been
        // reported and the engine has retried once, so it is loading again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertEquals("onAdLoadFailed", eventNames().single())
        assertEquals(-100001, events.single().second.getJSONObject("error").getInt("error_code"))
        // loads lives on a singleton object, so 2 holds only while no other test loads through the
        // TEST platform.
        assertEquals(2, SilentAdsSdk.loads)
        assertEquals("loading", plugin.getInterstitialAdEngineState(id))
    }

    @Test
    fun initializationCompletesWithoutAnInitializerOrPlatform() {
        // One case names a platform with no initializer and the other names none; both must still
        // run the completion callback.
        for (platforms in listOf("\"AMZ\"", "")) {
            FusionAdsSdk.resetForTesting()
            var initialized = false
            FusionAdsSdk.getInstance(activity).initialize(guru.ads.fusion.utils.GsonUtil.gson.fromJson(
                """{"ad_platforms":[$platforms],"max_sdk_key":"key"}""", AdsProfile::class.java), null) { initialized = true }
            idle()
            assertTrue(platforms, initialized)
        }
    }

    @Test(expected = FusionAdsException::class)
    fun engineCallsNeedAKnownEngine() {
        // No engine was created with id 42, so the plugin throws FusionAdsException instead of
        // returning a state.
        plugin.getInterstitialAdEngineState(42L)
    }

    /** A network whose interstitials start loading and never answer. */
    private object SilentAdsSdk : GuruAdsSdk() {
        /**
         * Counts load calls; load never calls back, so only the engine's timeout ends a load.
         */
        var loads = 0
        override val adPlatform = AdPlatform.Test
        override fun processCrossAction(action: AdsCrossAction) = false
        /**
         * Reports a successful init at once so TEST engines can be created.
         */
        override fun initialize(adsProfile: AdsProfile, sdkInitialized: (GuruAdsSdk, Boolean) -> Unit) = sdkInitialized(this, true)
        override fun obtainBannerAd(activity: Activity, adConfig: AdConfig) = null
        override fun obtainMRecAd(activity: Activity, adConfig: AdConfig) = null
        /**
         * Rewarded ads are never requested from this platform in these tests.
         */
        override fun obtainRewardedAd(adConfig: AdConfig) = throw UnsupportedOperationException()
        override fun obtainInterstitialAd(adConfig: AdConfig) =
            object : GuruInterstitialAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.Test) {
                // Returns true to accept the load and counts it, without ever firing loaded or
                // failed.
                override fun load(request: FullscreenAdLoadRequest?) = true.also { loads++ }
                override fun show(activity: Activity, payload: InterstitialShowRequest?) = false
                override fun destroy() = true
            }
    }
}
