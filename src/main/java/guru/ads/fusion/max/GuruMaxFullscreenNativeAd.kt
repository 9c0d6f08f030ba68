/*
 * Serves a fullscreen native ad through one MAX native ad loader. load() starts a request, and the
 * listener stores the result in loadedNativeAd. show() puts this object in NativeAdHolder and
 * starts FullscreenNativeActivity with the ad unit id. The internal methods then move the ad
 * along: renderTo fills a MaxNativeAdView, onActivityDisplayed moves the ad from loadedNativeAd to
 * shownNativeAd, and onActivityHidden destroys it. Because there are two slots, a new load can run
 * while an earlier ad is still on screen. isLoading makes repeated load() calls do nothing until
 * the listener reports success or failure.
 */
package guru.ads.fusion.max

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import guru.ads.fusion.R
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.fullscreennative.FullscreenNativeShowRequest
import guru.ads.fusion.core.fullscreennative.GuruFullscreenNativeAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.FullscreenNativeRenderError
import guru.ads.fusion.max.fullscreennative.FullscreenNativeActivity
import guru.ads.fusion.max.fullscreennative.NativeAdHolder
import guru.ads.fusion.utils.catching

internal class GuruMaxFullscreenNativeAd(
    private val appContext: Context,
    private val adConfig: AdConfig,
) : GuruFullscreenNativeAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.MAX), MaxAdRevenueListener {

    private val maxAdListener = object : MaxNativeAdListener() {
        override fun onNativeAdClicked(ad: MaxAd) {
            adClicked(ad.toFusionAd())
        }

        // Load failure and load success both clear isLoading, so the next load() call starts a new
        // request.
        override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
            isLoading = false
            listener?.onAdLoadFailed(
                LoadFailedInfo(
                    engineId,
                    adPlatform,
                    adType,
                    adUnitId,
                    MaxFusionError(error)
                )
            )
        }

        override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
            isLoading = false
            // The nativeAdView argument is ignored, because drawing happens later in renderTo. The
            // ad waits here until it is displayed or the next load() discards it.
            loadedNativeAd = ad
            adLoaded(ad.toFusionAd())
        }

        override fun onNativeAdExpired(ad: MaxAd) {

        }
    }

    /**
     * A single loader serves every load. Its native ad listener and its revenue listener (this
     * class) are set only once, here. disable_auto_retries is sent as "true" or "false" from the
     * config.
     */
    private var nativeLoader = MaxNativeAdLoader(adConfig.adUnitId, appContext.applicationContext).apply {
        this.setNativeAdListener(maxAdListener)
        this.setRevenueListener(this@GuruMaxFullscreenNativeAd)
        this.setExtraParameter("disable_auto_retries", if (adConfig.requireDisableAutoRetries) "true" else "false")
    }

    private var isLoading = false
    private var loadedNativeAd: MaxAd? = null

    /** The ad on screen, from display to hidden; a load() meanwhile leaves it alone. */
    private var shownNativeAd: MaxAd? = null

    /**
     * Releases only the loaded, not-yet-shown ad and clears its slot. shownNativeAd is left alone,
     * so destroy() does not touch an ad that is on screen.
     */
    private fun destroyLoadedAd(): Boolean {
        return catching({
            loadedNativeAd?.let { nativeAd ->
                nativeLoader.destroy(nativeAd)
            }
            loadedNativeAd = null
            true
        })
    }

    override fun destroy(): Boolean {
        return catching({
            destroyLoadedAd()
        })
    }

    override fun load(request: FullscreenAdLoadRequest?): Boolean {
        return catching({
            // A call made while a request is in flight returns true without starting another
            // request.
            if (isLoading) {
                true
            } else {
                isLoading = true
                // Any earlier unshown ad is released before the new request replaces it.
                loadedNativeAd?.let { nativeAd ->
                    nativeLoader.destroy(nativeAd)
                }
                loadedNativeAd = null
                (request?.requiredFloorPrice ?: adConfig.requiredDefaultFloorPrice)?.toDouble()?.let {
                    nativeLoader.setExtraParameter("jC7Fp", (it * 1000).toString())
                } ?: run {
                    nativeLoader.setExtraParameter("jC7Fp", "")
                }
                nativeLoader.loadAd()
                true
            }
        })
    }

    /**
     * Clearing loadedNativeAd here lets a later load() fetch the next ad without destroying the
     * one on screen. NativeAdHolder then drops this object under adUnitId.
     */
    internal fun onActivityDisplayed() {
        if (loadedNativeAd == null) {
            logError("Activity Displayed but ad is null")
            return
        }
        adDisplayed(loadedNativeAd!!.toFusionAd())
        shownNativeAd = loadedNativeAd
        loadedNativeAd = null
        NativeAdHolder.removeFullscreenNativeAd(adUnitId)
    }

    internal fun onActivityHidden() {
        val nativeAd = shownNativeAd
        if (nativeAd == null) {
            logError("Activity Hidden but ad is null")
            return
        }
        // Destroyed before adHidden is reported; an ad loaded meanwhile stays for the next show.
        nativeLoader.destroy(nativeAd)
        shownNativeAd = null
        adHidden(nativeAd.toFusionAd())
    }

    /**
     * The ad stays in loadedNativeAd, so a later show() can still try it unless load() replaces it
     * first.
     */
    internal fun onActivityRenderFailed() {
        if (loadedNativeAd == null) {
            logError("Activity Displayed but ad is null")
            return
        }
        adDisplayFailed(loadedNativeAd!!.toFusionAd(), FullscreenNativeRenderError())
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        listener?.onAdRevenuePaid(ad.toFusionAd())
    }

    /**
     * Returns false when no ad is loaded or when the loader's render returns false. Otherwise it
     * binds the ad and then sets the rating view.
     */
    internal fun renderTo(nativeAdView: MaxNativeAdView): Boolean {
        @Suppress("LocalVariableName")
        val _nativeLoader = nativeLoader
        val _loadedNativeAd = loadedNativeAd
        if (_loadedNativeAd == null) {
            logError("activity request render but ad or loader is null")
            return false
        }
        return catching({
            if (!_nativeLoader.render(nativeAdView, _loadedNativeAd)) {
                return@catching false
            }
            // A missing rating or one below 3 hides the view. Any other rating is shown with one
            // decimal in the default locale, so 4.26 becomes "4.3".
            nativeAdView.findViewById<TextView>(R.id.fullscreen_native_ad_rating_stars)?.run {
                val stars = _loadedNativeAd.nativeAd?.starRating
                if (stars == null || stars < 3) {
                    text = ""
                    visibility = View.GONE
                } else {
                    text = String.format("%.1f", stars)
                    visibility = View.VISIBLE
                }
            }
            true
        }) {
            logError("render failed", it)
        }
    }

    override fun show(activity: Activity, request: FullscreenNativeShowRequest?): Boolean {
        return catching({
            // An expired ad is refused before NativeAdHolder is touched, so the activity is never
            // started without a usable ad.
            if (loadedNativeAd == null) {
                return@catching false
            }
            if (loadedNativeAd?.nativeAd?.isExpired == true) {
                logError("request show a fullscreen native ad but it is expired")
                return@catching false
            }
            NativeAdHolder.putFullscreenNativeAd(this)
            FullscreenNativeActivity.start(activity, adUnitId)
            true
        })
    }

    private fun MaxAd.toFusionAd(): FusionAd {
        return MaxFusionAd(adConfig.engineId, adType, this)
    }
}
