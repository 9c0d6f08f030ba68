/*
 * Wraps an AdMob AdView as a banner for the fusion engine. load() builds a fresh AdView and routes
 * its listener and paid-event callbacks into the base class reporting methods. show() places that
 * view in a full-screen FrameLayout added to the activity content, later found again by a
 * generated view id, and positions it from the request's position and offset. A changed request or
 * a new orientation tears that container down so show() rebuilds it, while hide() and destroy()
 * find it by the same id; show() and hide() dereference bannerAd with !!, so they expect load() to
 * have run.
 */
package guru.ads.fusion.admob

import android.app.Activity
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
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

internal class GuruAdMobBannerAd(
    internal val activity: Activity,
    internal val adConfig: AdConfig,
) : GuruBannerAd(adConfig.engineId, adConfig.adUnitId,AdPlatform.adMob) {
    /**
     * Generated once per instance and given to the container, so findViewById finds this banner's
     * own container even when other banners share the activity.
     */
    private val id: Int = View.generateViewId()
    internal var bannerAd: AdView? = null
    internal var showRequest: BannerShowRequest? = null
    @ScreenOrientation
    private var orientation: Int = Configuration.ORIENTATION_UNDEFINED

    /**
     * With no show request yet, the offset is 0 and the banner goes to the bottom.
     */
    private val bannerOffset: Float get() = this.showRequest?.offset ?: 0f
    private val bannerPosition: BannerPosition get() = this.showRequest?.position ?: BannerPosition.bottom

    override fun load(): Boolean {
        return catching({
            logDebug("Loading banner ad for ${adConfig.adUnitId}")
            // A second load destroys the old AdView and removes its container, so nothing stays on
            // screen until show() is called again.
            if (bannerAd != null) {
                logWarn("duplicated load, destroy last")
                internalDestroy()
            }
            bannerAd = AdView(activity).apply {
                adUnitId = adConfig.adUnitId
                // 设置横幅大小
                setAdSize(AdSize.BANNER)
                setAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        logDebug("Banner ad loaded successfully")
                        // The placement is read from showRequest when the callback fires, so it
                        // follows the latest show request and is null if show() has not been
                        // called.
                        val ad = AdMobFusionAd(engineId, AdType.banner, adConfig.adUnitId, responseInfo,
                            null, placementValue = showRequest?.placement)
                        adLoaded(ad)
                        // A banner not on screen is paused once loaded; show() resumes it and
                        // hide() pauses it again. One shown before its load answered keeps running.
                        if (bannerAd?.isShown != true) bannerAd?.pause()
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        logError("Banner ad failed to load: ${error.message}")
                        val info = LoadFailedInfo(
                            engineId = engineId,
                            adPlatform = AdPlatform.adMob,
                            adType = AdType.banner,
                            adUnitId = adConfig.adUnitId,
                            error = AdMobFusionError(error)
                        )
                        adLoadFailed(info)
                    }

                    override fun onAdOpened() {
                        logDebug("Banner ad opened")
                        val ad = AdMobFusionAd(engineId, AdType.banner, adConfig.adUnitId, responseInfo,
                            null, placementValue = showRequest?.placement)
                        adBannerExpanded(ad)
                    }

                    override fun onAdClicked() {
                        logDebug("Banner ad clicked")
                        val ad = AdMobFusionAd(engineId, AdType.banner, adConfig.adUnitId, responseInfo,
                            null, placementValue = showRequest?.placement)
                        adClicked(ad)
                    }

                    override fun onAdImpression() {
                        logDebug("Banner ad impression recorded")
                        val ad = AdMobFusionAd(engineId, AdType.banner, adConfig.adUnitId, responseInfo,
                            null, placementValue = showRequest?.placement)
                        adDisplayed(ad)
                    }

                    override fun onAdClosed() {
                        logDebug("Banner ad closed")
                        val ad = AdMobFusionAd(engineId, AdType.banner, adConfig.adUnitId, responseInfo,
                            null, placementValue = showRequest?.placement)
                        adBannerCollapsed(ad)
                    }
                })

                setOnPaidEventListener { adValue ->
                    logDebug("Banner ad paid event: ${adValue.valueMicros}")
                    // Reports revenue for each paid event, with the same placement lookup as the
                    // listener callbacks.
                    val ad = AdMobFusionAd.paid(engineId, AdType.banner, adConfig.adUnitId, responseInfo,
                        adValue, showRequest?.placement)
                    adRevenuePaid(ad)
                }
            }
            val adRequest = AdRequest.Builder()
                .build()
            // loadAd is asynchronous: returning true only means the request was sent, and the
            // result arrives through the listener above.
            bannerAd?.loadAd(adRequest)
            true
        }) {
            logError("load Admob Banner ad failed", it)
        }
    }


    override fun show(request: BannerShowRequest?): Boolean {
        return catching({
            var rootView = activity.findViewById<ViewGroup>(id)
            // Compared with equals, so an equal request keeps the existing container, while a
            // different one, or null after a request, forces a rebuild so the new insets, position
            // and offset take effect.
            val changed = request != showRequest
            showRequest = request
            if (rootView != null && changed) {
                logInfo("Parameters changed! Re-attaching view!")
                rootView.removeAllViews()
                (rootView.parent as ViewGroup).removeView(rootView)
                rootView = null
            }

            val position = bannerPosition
            if (rootView == null) {
                // 50dp in pixels, e.g. density 2.75 gives 137.5, cut to 137 by toInt below.
                val height = activity.run {
                    resources.displayMetrics.density * 50
                }
                // The shorter screen side, e.g. 1080 on a 1080x2340 screen, so the banner width
                // also fits across the screen when rotated to a side.
                val bannerSize = activity.run {
                    min(resources.displayMetrics.widthPixels,resources.displayMetrics.heightPixels)
                }
                val rootDecorView = FrameLayout(activity).apply {
                    id = this@GuruAdMobBannerAd.id
                    BannerCoordinator.compatWindowInsets(activity.window, this, request)
                }
                val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // The MATCH_PARENT container is laid over the existing content, and gravity inside
                // it sets the banner's edge.
                activity.addContentView(rootDecorView,layoutParams)
                val bannerParams = FrameLayout.LayoutParams(
                    bannerSize,
                    height.toInt()
                )
                logInfo("BannerAd show!!! bannerSize:${bannerSize}x${height.toInt()}")

                // Side positions rotate the banner and shift it back onto the screen edge
                val gravity = bannerAd?.run {
                    when(position) {
                        BannerPosition.top -> {
                            // Top moves down by the offset and bottom moves up by it, so the
                            // offset is a distance inward from the chosen edge, in pixels.
                            translationY = +bannerOffset
                            translationX = 0f
                            rotation = 0f
                            Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        }
                        BannerPosition.start -> {
                            // Rotation turns about the view's centre, which sits bannerSize/2 from
                            // the edge, so the rotated strip starts (bannerSize - height)/2
                            // inward; with 1080 and 137 this is -471.5, which moves it back onto
                            // the edge before the offset moves it inward.
                            translationX = (-bannerSize + height) * 0.5f + bannerOffset
                            translationY = 0f
                            rotation = 90f
                            GravityCompat.START or Gravity.CENTER_VERTICAL
                        }
                        BannerPosition.end -> {
                            // Mirror of start: +471.5 for the same sizes, minus the offset to move
                            // it inward from the end edge.
                            translationX = (+bannerSize - height) * 0.5f - bannerOffset
                            translationY = 0f
                            rotation = 270f
                            GravityCompat.END or Gravity.CENTER_VERTICAL
                        }
                        else -> {
                            translationY = -bannerOffset
                            translationX = 0f
                            rotation = 0f
                            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        }
                    }
                } ?: Gravity.CENTER
                bannerParams.gravity = gravity
                rootDecorView.addView(bannerAd,bannerParams);
                bannerAd!!.isVisible = true
            } else {
                // Same container and unchanged request: the layout is kept and only made visible
                // again.
                bannerAd!!.isVisible = true
            }
            // Restarts a banner that was paused after loading or by hide().
            bannerAd?.resume()
            true
        }) {
            logError("show Admob Banner ad failed", it)
        }
    }

    override fun updateOrientation(@ScreenOrientation orientation: Int): Boolean {
        return catching({
            val rootDecorView = activity.findViewById<ViewGroup>(id)
            // Rebuilds only when the orientation differs and a container exists, but the new value
            // is always recorded so later calls compare with it.
            if (this.orientation != orientation && rootDecorView != null){
                val wasVisible = bannerAd!!.visibility != View.GONE
                bannerAd!!.isVisible = false
                rootDecorView.removeAllViews()
                (rootDecorView.parent as ViewGroup).removeView(rootDecorView)
                // A hidden banner stays detached until the next show(), which then builds a new
                // container from the current display metrics.
                if (wasVisible) {
                    // Rebuilding through show() measures bannerSize and height again for the new
                    // screen dimensions.
                    show(showRequest)
                }
            }
            this.orientation = orientation
            true
        }) {
            logError("destroy Admob Banner ad failed",it)
        }
    }

    override fun hide(): Boolean {
        return catching({
            val rootDecorView = activity.findViewById<View>(id)
            // Visibility changes only when the container is found, but the AdView is paused in
            // every case that reaches the pause call.
            rootDecorView?.run {
                if (bannerAd!!.visibility != View.GONE) {
                    bannerAd!!.isVisible = false
                }
            }
            bannerAd?.pause()
            true
        }) {
            logError("hide Admob Banner ad failed", it)
        }
    }

    override fun destroy(): Boolean {
        return internalDestroy()
    }

    /**
     * Shared by destroy() and by load() when a banner already exists.
     */
    private fun internalDestroy(): Boolean{
        return catching({
            logInfo("destroy")
            bannerAd?.destroy()
            // Cleared so show() and hide() no longer reach the destroyed view and a later load
            // starts from scratch.
            bannerAd = null
            val rootView = activity.findViewById<ViewGroup>(id)
            rootView?.run {
                logDebug("remove from activity")
                (parent as? ViewGroup)?.removeView(this)
            }
            true
        }) {
            logError("destroy Admob Banner ad failed", it)
        }
    }

}
