/*
 * Wraps a LevelPlay banner view so the shared banner API can load, show, hide, reorient and
 * destroy it in the host activity. load creates the view, registers it for impression data under
 * its ad unit id and pauses refresh. show then puts it in a full-screen FrameLayout with a
 * generated view id and places it by gravity, translation and rotation from the current request.
 * hide and updateOrientation find that container by id, and show dereferences the view, so load
 * must run first. SDK callbacks become fusion ad events, and matching impression data becomes a
 * revenue event.
 */
package guru.ads.fusion.ironsource

import android.app.Activity
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.sdk.AppLovinSdkUtils
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.banner.BannerShowRequest
import guru.ads.fusion.core.banner.GuruBannerAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.BannerPosition
import guru.ads.fusion.engine.ScreenOrientation
import guru.ads.fusion.utils.BannerCoordinator
import guru.ads.fusion.utils.catching
import kotlin.math.min

class GuruIronSourceBannerAd(
    internal val activity: Activity,
    private val adConfig: AdConfig,
    private val impressionDataListenerRegistrar: GuruIronSourceImpressionDataListenerRegistrar,
) : GuruBannerAd(
    adConfig.engineId,
    adConfig.adUnitId,
    AdPlatform.ironSource,
), LevelPlayBannerAdViewListener, ImpressionDataListener {
    /**
     * View id of the container built in show; show, hide, updateOrientation and internalDestroy
     * look it up with findViewById to tell whether the banner is attached.
     */
    private val id = View.generateViewId()
    private var bannerAd: LevelPlayBannerAdView? = null
    /**
     * Last request given to show; it is compared with the next one to decide on a rebuild, and
     * updateOrientation replays it.
     */
    private var showRequest: BannerShowRequest? = null

    /**
     * Starts undefined, so the first updateOrientation call counts as a change whenever a
     * container is attached.
     */
    @ScreenOrientation
    private var orientation: Int = Configuration.ORIENTATION_UNDEFINED
    private var currentUid2Token = ""

    /** The position of the banner on the screen. */
    private val bannerPosition: BannerPosition
        get() = showRequest?.position ?: BannerPosition.bottom

    /** The offset in pixels to move the banner away from the screen edge. */
    private val bannerOffset: Float
        get() = showRequest?.offset ?: 0f

    private var amzLoadDuration = 0L

    /**
     * Removes this object as banner listener and impression listener before destroying the view.
     * The container is removed on its own because it is found by id even when bannerAd is already
     * null. Returns true, or what catching yields if a step throws.
     */
    private fun internalDestroy(): Boolean = catching({
        logInfo("destroy $bannerAd")
        bannerAd?.let {
            it.setBannerListener(null)
            impressionDataListenerRegistrar.unregisterImpressionDataListener(this)
            it.destroy()
        }
        bannerAd = null
        activity.findViewById<ViewGroup>(id)?.let { banner ->
            logDebug("remove from activity")
            (banner.parent as? ViewGroup)?.removeView(banner)
        }
        true
    }, { logError("destroy ULP Banner failed", it) })

    override fun destroy(): Boolean = internalDestroy()

    override fun hide(): Boolean = catching({
        // Acts only while the container is attached; pausing refresh keeps the hidden banner from
        // refreshing until show resumes it.
        activity.findViewById<View>(id)?.let { _ ->
            if (bannerAd!!.visibility != View.GONE) {
                bannerAd!!.pauseAutoRefresh()
                bannerAd!!.visibility = View.GONE
            }
        }
        true
    }, {
        logError("hide ULP Banner failed", it)
    })

    /**
     * A repeated load tears down the previous view first, so only one view is attached to this
     * listener at a time.
     */
    override fun load(): Boolean = catching({
        if (bannerAd != null) {
            logWarn("duplicated load, destroy last")
            internalDestroy()
        }
        val config = LevelPlayBannerAdView.Config.Builder()
            .setAdSize(LevelPlayAdSize.BANNER)
            .build()
        bannerAd = LevelPlayBannerAdView(activity, adUnitId, config).also {
            // Unregistering first keeps the dispatcher from holding two entries for this listener,
            // because its register call appends without checking.
            impressionDataListenerRegistrar.unregisterImpressionDataListener(this)
            impressionDataListenerRegistrar.registerImpressionDataListener(adUnitId, this)
            it.setBannerListener(this)
            it.loadAd()
            // Refresh stays paused after the first load until show calls resumeAutoRefresh.
            it.pauseAutoRefresh()
        }
        true
    }, {
        logError("load ULP Banner failed", it)
    })

    override fun show(request: BannerShowRequest?): Boolean = catching({
        var bannerView = activity.findViewById<ViewGroup>(id)
        // Compared with !=, so null after null counts as unchanged and the existing container is
        // reused.
        val requestChanged = request != showRequest
        showRequest = request

        // A changed position or offset needs a fresh container, because gravity, translation and
        // window insets are applied only while one is built.
        if (bannerView != null && requestChanged) {
            logInfo("params changed! re-attach view!!")
            bannerView.removeAllViews()
            (bannerView.parent as ViewGroup).removeView(bannerView)
            bannerView = null
        }
        // Create the banner container sized for the current device
        if (bannerView == null) {
            // Height is 90 dp on tablets and 50 dp otherwise. Width is the shorter screen side,
            // e.g. 1080 on a 1080x2340 display, so it fits in portrait and landscape.
            val height = AppLovinSdkUtils.dpToPx(activity, (if (AppLovinSdkUtils.isTablet(activity)) 90 else 50))
            val displayMetrics = activity.getResources().getDisplayMetrics()
            val width = min(displayMetrics.widthPixels, displayMetrics.heightPixels)

            val bannerContainer = FrameLayout(activity).apply { this.id = this@GuruIronSourceBannerAd.id }

            activity.window.let { BannerCoordinator.compatWindowInsets(it, bannerContainer, showRequest) }

            activity.addContentView(
                bannerContainer, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                )
            )

            logInfo("BannerAd show!!! bannerSize:${width}x${height}")
            val params: FrameLayout.LayoutParams
            if (bannerAd != null) {
                val offsetY: Float
                val offsetX: Float
                val gravity: Int
                val rotation: Float
                when (bannerPosition) {
                    BannerPosition.start -> {
                        // Rotation turns the view about its centre. With width 1080 and height
                        // 150, the rotated strip spans 465..615, so shifting by 75 - 540 = -465
                        // puts it on the start edge. A positive offset then moves it inward.
                        offsetX = height * 0.5f - width * 0.5f + bannerOffset
                        offsetY = 0.0f
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        rotation = 90f
                    }

                    BannerPosition.end -> {
                        // Mirror of start: in the same example +465 moves the 270° strip onto the
                        // end edge, and the offset is subtracted to move it inward.
                        offsetX = width * 0.5f - height * 0.5f - bannerOffset
                        offsetY = 0.0f
                        gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        rotation = 270f
                    }

                    BannerPosition.top -> {
                        offsetY = bannerOffset
                        offsetX = 0.0f
                        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        rotation = 0f
                    }

                    else /*BannerPosition.bottom*/ -> {
                        // Negated so a positive offset lifts the banner up from the bottom edge.
                        offsetY = -bannerOffset
                        offsetX = 0.0f
                        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        rotation = 0f
                    }
                }
                bannerAd!!.translationX = offsetX
                bannerAd!!.translationY = offsetY
                bannerAd!!.rotation = rotation
                params = FrameLayout.LayoutParams(width, height).apply {
                    this.gravity = gravity
                }
            } else {
                params = FrameLayout.LayoutParams(width, height).apply {
                    this.gravity = Gravity.CENTER
                }
            }
            // Visibility and refresh are set after attaching, undoing the GONE or paused state
            // left by load, hide or updateOrientation.
            bannerContainer.addView(bannerAd, params)
            bannerAd!!.visibility = View.VISIBLE
            bannerAd!!.resumeAutoRefresh()
        } else {
            // Same request and the container is still attached, so the banner only resumes refresh
            // and becomes visible.
            bannerAd!!.resumeAutoRefresh()
            bannerAd!!.visibility = View.VISIBLE
        }
        true
    }, {
        logError("show ULP Banner failed", it)
    })


    override fun updateOrientation(@ScreenOrientation orientation: Int): Boolean = catching({
        val bannerContainer = activity.findViewById<ViewGroup>(id)
        if (this.orientation != orientation && bannerContainer != null) {
            // Visibility is read before it is forced to GONE, so show rebuilds the banner for the
            // new orientation only if it was showing.
            val isBannerVisible = bannerAd!!.visibility != View.GONE
            bannerAd!!.pauseAutoRefresh()
            bannerAd!!.visibility = View.GONE
            bannerContainer.removeAllViews()
            (bannerContainer.parent as ViewGroup).removeView(bannerContainer)
            if (isBannerVisible) {
                show(showRequest)
            }
        }
        // Stored even when no container is attached, so a later call with the same value does not
        // rebuild.
        this.orientation = orientation
        true
    }, {
        logError("load ULP Banner failed", it)
    })

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        adClicked(IronSourceFusionAd(engineId, AdType.banner, adInfo))
    }

    override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
        adBannerCollapsed(IronSourceFusionAd(engineId, AdType.banner, adInfo))
    }

    override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
        adDisplayFailed(IronSourceFusionAd(engineId, AdType.banner, adInfo), IronSourceFusionError(error))
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        adDisplayed(IronSourceFusionAd(engineId, AdType.banner, adInfo))
    }

    override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
        adBannerExpanded(IronSourceFusionAd(engineId, AdType.banner, adInfo))
    }

    override fun onAdLeftApplication(adInfo: LevelPlayAdInfo) {
        // Defers to the listener interface's default; no fusion event is raised.
        super<LevelPlayBannerAdViewListener>.onAdLeftApplication(adInfo)
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // The error's ad unit id may be null, and an empty string is sent then.
        adLoadFailed(LoadFailedInfo(engineId, AdPlatform.ironSource, AdType.banner, error.adUnitId ?: "", IronSourceFusionError(error)))
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        adLoaded(IronSourceFusionAd(engineId, AdType.banner, adInfo))
    }

    override fun onImpressionSuccess(data: ImpressionData?) {
        // The dispatcher delivers only data whose mediation ad unit id matches this banner's, and
        // null data is dropped.
        data?.let { adRevenuePaid(IronSourceImpressedFusionAd(engineId, adType, it)) }
    }
}
