/*
 * Wraps one MAX banner view and reports its callbacks through GuruBannerAd as MaxFusionAd values.
 * load makes the view; show places it in a container, rebuilding that container when the request
 * changes, and starts refresh; hide stops refresh; updateOrientation and destroy tear the
 * container down. Each of these five runs inside catching with its own error log.
 */
package guru.ads.fusion.max

import android.app.Activity
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.banner.BannerShowRequest
import guru.ads.fusion.core.banner.GuruBannerAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.BannerPosition
import guru.ads.fusion.engine.ScreenOrientation
import guru.ads.fusion.utils.AdsHelper
import guru.ads.fusion.utils.BannerCoordinator
import guru.ads.fusion.utils.catching

/**
 * A MAX banner view in a full-screen container added to the activity, at the top or bottom edge
 * the show request asks for; it refreshes only while shown, as GuruMaxMRecAd does.
 */
class GuruMaxBannerAd(private val activity: Activity, private val adConfig: AdConfig) :
    GuruBannerAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.MAX), MaxAdViewAdListener,
    MaxAdRevenueListener {
    /**
     * Generated once, so show, updateOrientation and destroy find the same container in the
     * activity.
     */
    private val id = View.generateViewId()
    private var bannerAd: MaxAdView? = null
    /**
     * The request the current container was laid out for.
     */
    private var showRequest: BannerShowRequest? = null

    /**
     * Starts undefined, so the first updateOrientation with a real orientation rebuilds an
     * existing container.
     */
    @ScreenOrientation
    private var orientation = Configuration.ORIENTATION_UNDEFINED

    /**
     * The view loads with auto refresh stopped, so it does not refresh before show; the uid2 token
     * is set only when AdsHelper has one.
     */
    override fun load(): Boolean = catching({
        bannerAd = MaxAdView(adUnitId, MaxAdFormat.BANNER, activity).apply {
            setListener(this@GuruMaxBannerAd)
            setRevenueListener(this@GuruMaxBannerAd)
            setExtraParameter("allow_pause_auto_refresh_immediately", "true")
            AdsHelper.uid2Token?.let { setExtraParameter("uid2_token", it) }
            stopAutoRefresh()
            loadAd()
        }
        true
    }) {
        logError("load MAX banner ad error", it)
    }

    override fun show(request: BannerShowRequest?): Boolean = catching({
        // Without a view from load, or after destroy, show returns false.
        val ad = bannerAd ?: return@catching false
        var container = activity.findViewById<ViewGroup>(id)
        // Requests are compared by value: any changed field drops the old container so a new one
        // is laid out; an equal request, null included, reuses it.
        if (container != null && request != showRequest) {
            container.removeAllViews()
            (container.parent as ViewGroup).removeView(container)
            container = null
        }
        showRequest = request
        if (container == null) {
            container = FrameLayout(activity).apply { id = this@GuruMaxBannerAd.id }
            BannerCoordinator.compatWindowInsets(activity.window, container, request)
            // 50 dp, or 90 dp on tablets, in pixels; e.g. 50 dp at density 2.0 gives 100 px.
            val height = AppLovinSdkUtils.dpToPx(activity, if (AppLovinSdkUtils.isTablet(activity)) 90 else 50)
            val top = request?.position == BannerPosition.top
            // Cut to whole pixels, e.g. 12.7f becomes 12, then used as the top margin of a top
            // banner or the bottom margin of a bottom one.
            val offset = (request?.offset ?: 0f).toInt()
            container.addView(ad, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply {
                gravity = (if (top) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
                setMargins(0, if (top) offset else 0, 0, if (top) 0 else offset)
            })
            activity.addContentView(
                container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
        // Also runs on a reused container, undoing hide's GONE.
        ad.visibility = View.VISIBLE
        ad.startAutoRefresh()
        true
    }) {
        logError("show MAX banner ad error", it)
    }

    override fun hide(): Boolean = catching({
        // A banner already GONE is left alone; hide returns true even with no view.
        bannerAd?.takeIf { it.visibility != View.GONE }?.run {
            setExtraParameter("allow_pause_auto_refresh_immediately", "true")
            stopAutoRefresh()
            visibility = View.GONE
        }
        true
    }) {
        logError("hide MAX banner ad error", it)
    }

    /**
     * A rotation rebuilds the container and shows the banner again only if it was shown.
     */
    override fun updateOrientation(@ScreenOrientation newOrientation: Int): Boolean = catching({
        val container = activity.findViewById<ViewGroup>(id)
        if (orientation != newOrientation && container != null) {
            // Read before teardown; a hidden banner stays detached until a later show builds a new
            // container.
            val visible = bannerAd?.visibility == View.VISIBLE
            container.removeAllViews()
            (container.parent as ViewGroup).removeView(container)
            if (visible) show(showRequest)
        }
        // Stored even with no container, so a later call with the same value does not rebuild.
        orientation = newOrientation
        true
    }) {
        logError("updateOrientation MAX banner ad error", it)
    }

    /**
     * Detaches this object before destroying the view, then drops it and removes the container, so
     * a later show returns false.
     */
    override fun destroy(): Boolean = catching({
        bannerAd?.run {
            setListener(null)
            setRevenueListener(null)
            destroy()
        }
        bannerAd = null
        activity.findViewById<ViewGroup>(id)?.let { (it.parent as? ViewGroup)?.removeView(it) }
        true
    }) {
        logError("destroy MAX banner ad error", it)
    }

    private fun MaxAd.toFusionAd() = MaxFusionAd(engineId, AdType.banner, this)

    override fun onAdLoaded(ad: MaxAd) = adLoaded(ad.toFusionAd())

    /**
     * Carries the ad unit id MAX reports, which shadows the configured one here.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) =
        adLoadFailed(LoadFailedInfo(engineId, adPlatform, AdType.banner, adUnitId, MaxFusionError(error)))

    override fun onAdDisplayed(ad: MaxAd) = adDisplayed(ad.toFusionAd())

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = adDisplayFailed(ad.toFusionAd(), MaxFusionError(error))

    override fun onAdClicked(ad: MaxAd) = adClicked(ad.toFusionAd())

    override fun onAdHidden(ad: MaxAd) = adHidden(ad.toFusionAd())

    override fun onAdExpanded(ad: MaxAd) = adBannerExpanded(ad.toFusionAd())

    override fun onAdCollapsed(ad: MaxAd) = adBannerCollapsed(ad.toFusionAd())

    override fun onAdRevenuePaid(ad: MaxAd) = adRevenuePaid(ad.toFusionAd())
}
