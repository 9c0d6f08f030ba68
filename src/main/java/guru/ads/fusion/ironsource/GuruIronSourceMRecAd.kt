/*
 * Shows a LevelPlay medium-rectangle banner inside an activity. load creates the banner view,
 * registers this object for banner and impression callbacks, and starts loading with auto-refresh
 * paused. show wraps the view in a full-screen FrameLayout container, which later calls find again
 * through the generated view id. It places the 300×250 dp banner at the top-left, moved by the
 * stored margins, and reuses an existing container when the offsets are unchanged. hide and
 * updateOrientation pause refresh and hide the view, and an orientation change tears the container
 * down and rebuilds it through show. load must run before show, hide and updateOrientation, which
 * dereference the banner with !!.
 */
package guru.ads.fusion.ironsource

import android.app.Activity
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible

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
import guru.ads.fusion.core.mrec.GuruMRecAd
import guru.ads.fusion.core.mrec.MRecShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.ScreenOrientation
import guru.ads.fusion.utils.AdsHelper
import guru.ads.fusion.utils.catching

class GuruIronSourceMRecAd(
    internal val activity: Activity,
    private val adConfig: AdConfig,
    private val impressionDataListenerRegistrar: GuruIronSourceImpressionDataListenerRegistrar
) :
    GuruMRecAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.ironSource),
    LevelPlayBannerAdViewListener,
    ImpressionDataListener {

    private var mrecAd: LevelPlayBannerAdView? = null

    private var amzLoadDuration = 0L

    //记录竖屏横屏
    @ScreenOrientation
    private var orientation: Int = Configuration.ORIENTATION_UNDEFINED

    /**
     * These are the last offsets applied as left and top margins, in pixels after toInt
     * truncation. A show request with a null offset keeps the stored value.
     */
    private var horizontalOffset = 0.0f
    private var verticalOffset = 0.0f
    /**
     * Generated once per instance and given to the container, so every method finds the current
     * container with activity.findViewById.
     */
    private val id = View.generateViewId()

    override fun load(): Boolean = catching({
        // A repeated load destroys the previous view and removes its container first, so the next
        // show builds the container around the new view.
        if (this.mrecAd != null) destroy()
        val mrecAd = LevelPlayBannerAdView(activity, adUnitId)
        mrecAd.setAdSize(LevelPlayAdSize.MEDIUM_RECTANGLE)
        mrecAd.setBannerListener(this)

        impressionDataListenerRegistrar.unregisterImpressionDataListener(this)
        impressionDataListenerRegistrar.registerImpressionDataListener(adUnitId, this)

        mrecAd.loadAd()
        // Refresh stays paused until show resumes it, and hide and orientation changes pause it
        // again.
        mrecAd.pauseAutoRefresh()

        this.mrecAd = mrecAd
        true
    }, {
        logError("load ULP Mrec ad failed", it)
    })

    /**
     * Holds the last non-empty uid2 token seen by show. It changes only when AdsHelper reports a
     * different non-empty token.
     */
    private var currentUid2Token = ""

    override fun show(request: MRecShowRequest?): Boolean = catching({
        val horizontalOffset = request?.horizontalOffset
        val verticalOffset = request?.verticalOffset

        var shouldReAttachView = false
        var shouldUseCacheView = true
        val containerView = activity.findViewById<ViewGroup>(id)

        // Example: stored offsets are 0 and 0, and the request has vertical 120.5 and horizontal
        // null. Only the vertical value changes to 120.5, the container must be rebuilt, and the
        // top margin later becomes 120.
        if (verticalOffset != null && verticalOffset != this.verticalOffset) {
            this.verticalOffset = verticalOffset
            shouldReAttachView = true
        }
        if (horizontalOffset != null && horizontalOffset != this.horizontalOffset) {
            this.horizontalOffset = horizontalOffset
            shouldReAttachView = true
        }

        // When the offsets change, an existing container is emptied and detached, so the branch
        // below builds a new one with the new margins.
        if (containerView != null && shouldReAttachView) {
            shouldUseCacheView = false
            logInfo("params changed! re-attach view!!")
            containerView.removeAllViews()
            (containerView.parent as ViewGroup).removeView(containerView)
        }

        // 没有容器时需要新建并挂载
        if (containerView != null && shouldUseCacheView) {
            // With unchanged offsets and an existing container, the banner is still attached, so
            // only refresh and visibility are restored.
            this.mrecAd!!.resumeAutoRefresh()
            this.mrecAd!!.isVisible = true
        } else {
            // The container fills the content area, so the banner's margins are measured from its
            // top-left corner.
            val layout = FrameLayout(activity).also {
                it.id = id
            }
            // Banner size is fixed at 300 by 250 dp, converted to pixels for the current display.
            val width = AppLovinSdkUtils.dpToPx(activity, 300)
            val height = AppLovinSdkUtils.dpToPx(activity, 250)
            layout.addView(
                this.mrecAd,
                FrameLayout.LayoutParams(width, height).also {
                    it.gravity = Gravity.TOP or Gravity.START
                    it.setMargins(this.horizontalOffset.toInt(), this.verticalOffset.toInt(), 0, 0)
                }
            )
            activity.addContentView(
                layout,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            this.mrecAd!!.isVisible = true
            this.mrecAd!!.resumeAutoRefresh()
        }

        // 记录最新的 uid2_token
        AdsHelper.uid2Token?.let {
            if (it.isNotEmpty() && it != currentUid2Token) {
                currentUid2Token = it
                logInfo("MRec refresh uid2_token $currentUid2Token")
            }
        }

        true
    }, {
        logError("show ULP Mrec ad failed", it)
    })

    override fun updateOrientation(@ScreenOrientation orientation: Int): Boolean = catching({
        //只有 竖屏横屏切换的时候刷新
        val parentView = activity.findViewById<ViewGroup>(id)
        if (this.orientation != orientation) {
            if (parentView != null) {
                // Visibility is read before hiding, so only a banner that was on screen is shown
                // again after the rebuild.
                val mrecAdWasVisible = mrecAd!!.visibility != View.GONE
                mrecAd!!.pauseAutoRefresh()
                mrecAd!!.isVisible = false

                parentView.removeAllViews()
                (parentView.parent as ViewGroup).removeView(parentView)

                if (mrecAdWasVisible) {
                    // With the container gone, show(null) keeps the stored offsets and builds a
                    // fresh container for the new orientation.
                    show(null)
                }
            }
        }
        // Stored even when no container exists. Since the start value is ORIENTATION_UNDEFINED,
        // the first call with any real orientation counts as a change.
        this.orientation = orientation
        true
    }, {
        logError("updateOrientation ULP Mrec ad failed", it)
    })

    override fun hide(): Boolean = catching({
        val parentView = activity.findViewById<View>(id)
        // Nothing happens when no container is attached or the banner is already GONE. Setting
        // isVisible to false sets GONE.
        if (parentView != null && mrecAd!!.visibility != View.GONE) {
            mrecAd!!.pauseAutoRefresh()
            mrecAd!!.isVisible = false
        }
        true
    }, {
        logError("hide ULP Mrec ad failed", it)
    })

    override fun destroy(): Boolean = catching({
        mrecAd?.let {
            it.setBannerListener(null)
            impressionDataListenerRegistrar.unregisterImpressionDataListener(this)
            it.destroy()
            val parentView = activity.findViewById<ViewGroup>(id)
            // The container is removed from its parent only when it is found and still sits inside
            // a ViewGroup.
            if (parentView != null && parentView.parent is ViewGroup) {
                (parentView.parent as ViewGroup).removeView(parentView)
            }
        }
        true
    }, { e: Throwable ->
        logError("destroy ULP Mrec ad failed", e)
    })

    override fun onImpressionSuccess(impressionData: ImpressionData?) {
        if (impressionData == null) return
        adRevenuePaid(IronSourceImpressedFusionAd(engineId, adType, impressionData))
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        adLoaded(IronSourceFusionAd(engineId, AdType.mRec, adInfo))
    }

    /**
     * Reports the configured ad unit id, not one taken from the SDK error.
     */
    override fun onAdLoadFailed(adError: LevelPlayAdError) {
        adLoadFailed(
            LoadFailedInfo(
                engineId,
                adPlatform,
                AdType.mRec,
                adUnitId,
                IronSourceFusionError(adError),
            )
        )
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        adDisplayed(IronSourceFusionAd(engineId, AdType.mRec, adInfo))
    }

    override fun onAdDisplayFailed(
        adInfo: LevelPlayAdInfo,
        adError: LevelPlayAdError
    ) {
        adDisplayFailed(
            IronSourceFusionAd(engineId, AdType.mRec, adInfo),
            IronSourceFusionError(adError)
        )
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        adClicked(IronSourceFusionAd(engineId, AdType.mRec, adInfo))
    }

    /**
     * Expand and collapse events are forwarded to the base class's banner expansion hooks.
     */
    override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
        adBannerExpanded(IronSourceFusionAd(engineId, AdType.mRec, adInfo))
    }

    override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
        adBannerCollapsed(IronSourceFusionAd(engineId, AdType.mRec, adInfo))
    }
}
