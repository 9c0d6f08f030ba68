/*
 * Brings one SDK instance through initialization and builds an interstitial engine and a rewarded
 * engine from the same two-aggregator config. It loads and shows each engine on a Robolectric
 * activity, then checks the ads passed to onAdDisplayed. The main looper is idled after each
 * asynchronous step so that posted callbacks run before the assertions read state. Both engines
 * share one listener, so the second check sees the ads from both shows in order.
 */
package guru.ads.fusion

import android.app.Activity
import android.os.Looper
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.AdEngineConfig
import guru.ads.fusion.utils.GsonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The MAB strategy: two MAX aggregators bid at their floors and the higher one is shown. */
@RunWith(RobolectricTestRunner::class)
class MabAuctionTest {
    /**
     * Builds one MAX aggregator entry with a single ad unit at the given floor_ecpm; the test
     * pairs priority 1 with floor 1.0 and priority 2 with floor 5.0.
     */
    private fun aggregator(id: String, priority: Int, unit: String, floorEcpm: Double) =
        """{"aggregator_id":"$id","ad_platform":"MAX","raise_rate":1.0,"cache_expire_second":0,"priority":$priority,
        "capabilities":["fixed_floor_price"],"ad_unit_ids":[{"ad_unit_id":"$unit","floor_ecpm":$floorEcpm}]}"""

    @Test
    fun auctionShowsTheHighestBid() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sdk = FusionAdsSdk.getInstance(activity)
        sdk.initialize(GsonUtil.gson.fromJson("""{"ad_platforms":["MAX"],"max_sdk_key":"max-key","user_id":"u1","segments":{"segments":[]}}""",
            AdsProfile::class.java), null) {}
        // Runs the work that initialize posted to the main looper before any engine is created
        // from the SDK.
        shadowOf(Looper.getMainLooper()).idle()
        val config = GsonUtil.gson.fromJson(
            """{"strategy":1,"fa_unit_id":"fa_mab","config":{"aggregator_configs":[${aggregator("low", 1, "max-low", 1.0)},${aggregator("high", 2, "max-high", 5.0)}]}}""",
            AdEngineConfig::class.java)
        val engine = sdk.createInterstitialAdEngine(config)!!
        val shown = mutableListOf<FusionAd>()
        val listener = object : FusionAdListener {
            override fun onAdDisplayed(ad: FusionAd) { shown += ad }
        }
        engine.listener = listener
        engine.initialize()
        engine.load()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("loaded", engine.currentStateIdentifier.name)
        assertTrue(engine.show(activity, InterstitialShowRequest("p")))
        shadowOf(Looper.getMainLooper()).idle()
        // An eCPM is per thousand impressions, so one impression of max-high at a floor of 5.0 is
        // worth 5.0 / 1000 = 0.005.
        assertEquals("max-high", shown.single().adUnitId)
        assertEquals(0.005, shown.single().revenue, 1e-9)
        assertEquals("fa_mab", shown.single().context?.faUnitId)

        val rewarded = sdk.createRewardedAdEngine(config)!!
        rewarded.listener = listener
        rewarded.initialize()
        rewarded.load()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(rewarded.show(activity, RewardedShowRequest("p")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("max-high", "max-high"), shown.map { it.adUnitId })
        // Both engines come from one config, so they share an id; each stays under its own kind.
        assertSame(engine, sdk.getInterstitialAdEngine(engine.id))
        assertSame(rewarded, sdk.getRewardedAdEngine(engine.id))
    }
}
