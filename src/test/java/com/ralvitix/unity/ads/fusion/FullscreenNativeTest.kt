/*
 * Follows a native interstitial engine on the MAX platform from plugin initialization through
 * load, show and close, and checks the relayed event order, including a load that happens on its
 * own after the screen is destroyed. A second test drives the ad object directly and loads it
 * again while it is still on screen.
 */
package com.ralvitix.unity.ads.fusion

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import guru.ads.fusion.R
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.FusionAdListener
import guru.ads.fusion.max.GuruMaxFullscreenNativeAd
import guru.ads.fusion.max.fullscreennative.FullscreenNativeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A MAX native ad shown full screen: the engine starts FullscreenNativeActivity, which renders it. */
@RunWith(RobolectricTestRunner::class)
class FullscreenNativeTest {
    @Test
    fun nativeAdShowsInItsActivity() {
        val events = mutableListOf<String>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = FusionAdsPlugin(activity)
        // Initialization completes on the main looper, so it is idled before any engine is
        // created; only the relay handler records anything.
        plugin.initialize(1, """{"ad_platforms":["MAX"],"max_sdk_key":"key","user_id":"u1","segments":{"segments":[]}}""",
            object : IRequestHandler { override fun onResponse(result: InvokeResult) {} },
            object : IRelayEventHandler { override fun onEvent(eventName: String, payloadJson: String) { events += eventName } },
            object : IAnalyticsEventHandler { override fun onEvent(name: String, paramsJson: String?) {} })
        shadowOf(Looper.getMainLooper()).idle()
        // Returns the engine id that every later call on this engine takes.
        val id = plugin.createNativeInterstitialEngine("""{"strategy":0,"config":{"ad_platform":"MAX","ad_unit_id":"native-1"}}""")
        plugin.initializeNativeInterstitialEngine(id)
        assertTrue(plugin.loadNativeInterstitialEngine(id))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("loaded", plugin.getNativeInterstitialEngineState(id))
        // Showing starts FullscreenNativeActivity from the given activity, so the test finds it
        // through the shadow's next started intent.
        assertTrue(plugin.showNativeInterstitialEngine(id, ShowRequestBuilders.createFullscreenNativeShowRequest("pause")))
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FullscreenNativeActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(FullscreenNativeActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // The title reads Ad followed by the unit id, which shows the screen rendered this
        // engine's ad.
        assertEquals("Ad native-1", screen.get().findViewById<TextView>(R.id.applovin_native_title_text_view)!!.text.toString())
        // Destroying the screen ends the show: onAdHidden follows, then the engine loads again
        // without another load call, giving the final onAdLoaded.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onAdLoaded", "onAdDisplayed", "onAdRevenuePaid", "onAdHidden", "onAdLoaded"), events)
    }

    @Test
    fun nativeAdLoadedWhileOnScreenLeavesItToClose() {
        val events = mutableListOf<String>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Built directly, without the plugin or an engine, so events come straight from
        // FusionAdListener.
        val ad = GuruMaxFullscreenNativeAd(activity.applicationContext, AdConfig(1, "native-2", null))
        ad.listener = object : FusionAdListener {
            override fun onAdLoaded(ad: FusionAd) { events += "loaded" }
            override fun onAdDisplayed(ad: FusionAd) { events += "displayed" }
            override fun onAdHidden(ad: FusionAd) { events += "hidden" }
        }
        ad.load()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ad.show(activity, null))
        val screen = Robolectric.buildActivity(FullscreenNativeActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        // The caller preloads the next ad while this one is on screen, and the player closes it.
        ad.load()
        // The looper is idled only after the screen is gone, so the second load's result arrives
        // after hidden, and the ad can still be shown again.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("loaded", "displayed", "hidden", "loaded"), events)
        assertTrue(ad.show(activity, null))
    }
}
