/*
 * Wraps an AppLovin MAX MREC view as a GuruMRecAd, loading it optionally behind an Amazon bid and
 * placing it over the activity's content at a chosen offset. load must run before show, hide or
 * updateOrientation, since those dereference mrecAd with !!; destroy releases the view and
 * detaches its container. The view sits inside a full-screen FrameLayout tagged with a generated
 * view id, so each method finds the container through the activity instead of keeping a reference.
 * MAX listener callbacks are wrapped as MaxFusionAd objects and forwarded to the base class's
 * event methods, and each public action runs inside catching with a logging error block.
 */
package guru.ads.fusion.max

import android.app.Activity
import android.content.res.Configuration
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils

import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.mrec.GuruMRecAd
import guru.ads.fusion.core.mrec.MRecShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.ScreenOrientation
import guru.ads.fusion.utils.AdsHelper
import guru.ads.fusion.utils.catching

class GuruMaxMRecAd(private val activity: Activity, private val adConfig: AdConfig) :
    GuruMRecAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.MAX), MaxAdViewAdListener,
    MaxAdRevenueListener {
    /**
     * Generated once per instance and given to the container, so findViewById(id) finds only this
     * ad's container.
     */
    private val id = View.generateViewId()

    /**
     * Null before load and after destroy; show, hide and updateOrientation use !! on it, so
     * calling them without a loaded view throws inside catching.
     */
    var mrecAd: MaxAdView? = null
    /**
     * Milliseconds from the Amazon request to its callback; written only when the Amazon step
     * runs, otherwise it keeps its previous value, 0 at first.
     */
    var amzLoadDuration = 0L
    /**
     * Offsets kept across shows and used as pixel margins after toInt truncation, e.g. 12.7
     * becomes a 12 px margin; a null request reuses them.
     */
    private var verticalOffset = 0f
    private var horizontalOffset = 0f

    /**
     * Starts undefined, so the first updateOrientation call with a defined orientation counts as a
     * change.
     */
    @ScreenOrientation
    private var orientation = Configuration.ORIENTATION_UNDEFINED
    /**
     * Token last sent to MAX as uid2_token, so show resends only when the helper's token differs.
     */
    private var currentUid2Token = ""

    override fun destroy(): Boolean {
        return catching({
            logInfo("destroy")
            // Listeners are cleared before destroy so no callback reaches this object for a
            // released view.
            mrecAd?.let {
                it.setListener(null)
                it.setRevenueListener(null)
                it.destroy()
            }
            mrecAd = null

            // The container is found by id and removed from its parent; if it was never attached
            // nothing happens.
            activity.findViewById<ViewGroup>(id)?.let {
                logDebug("remove from activity")

                (it.parent as? ViewGroup)?.removeView(it)
            }
            true
        }) {
            logError("destroy MAX Mrec ad error", it)
        }
    }

    override fun hide(): Boolean {
        return catching({
            logInfo("hide")

            // Only acts when the container is attached; a view that was never shown is left
            // untouched.
            if (activity.findViewById<View>(id) != null) {
                logInfo("hide with container")
                if (mrecAd!!.visibility != View.GONE) {
                    logInfo("hide and stop refresh")
                    mrecAd!!.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
                    mrecAd!!.stopAutoRefresh()
                    mrecAd!!.visibility = View.GONE
                }
            }

            true
        }) {
            logError("hide MAX Mrec ad error", it)
        }
    }

    override fun load(): Boolean {
        return catching({
            logInfo("load")

            // Auto refresh is stopped right after creation, so refreshing only begins once show
            // calls startAutoRefresh.
            mrecAd = MaxAdView(adUnitId, MaxAdFormat.MREC, activity).apply {
                setListener(this@GuruMaxMRecAd)
                setRevenueListener(this@GuruMaxMRecAd)

                setExtraParameter("allow_pause_auto_refresh_immediately", "true")
                AdsHelper.uid2Token?.let {
                    setExtraParameter("uid2_token", it)
                    currentUid2Token = it
                }
                stopAutoRefresh()
            }

            // The Amazon bid is skipped when there is no slot id or the Amazon SDK is not
            // initialized, and MAX loads directly.
            if (adConfig.adAmazonSlotId.isNullOrBlank() || !AdRegistration.isInitialized()) {
                mrecAd?.loadAd()
            } else {
                val start = SystemClock.elapsedRealtime()
                DTBAdRequest(
                    activity.applicationContext, DTBAdNetworkInfo(
                        DTBAdNetwork.MAX
                    )
                ).apply {
                    // The bid is requested for a 320 by 250 slot using the configured slot id.
                    setSizes(
                        DTBAdSize(
                            320, 250, adConfig.adAmazonSlotId
                        )
                    )
                }.loadAd(object : DTBAdCallback {
                    // Hand the Amazon bid result to MAX, then load the MAX ad.
                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        // Success and failure both record the duration and then load MAX, so a MAX
                        // load always follows the Amazon attempt; only the local extra key
                        // differs.
                        amzLoadDuration = SystemClock.elapsedRealtime() - start
                        mrecAd?.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        mrecAd?.loadAd()
                    }

                    override fun onFailure(adError: AdError) {
                        amzLoadDuration = SystemClock.elapsedRealtime() - start
                        mrecAd?.setLocalExtraParameter("amazon_ad_error", adError)
                        mrecAd?.loadAd()
                    }
                })
            }

            true
        }) {
            logError("load MAX Mrec ad error", it)
        }
    }

    /**
     * Each MAX callback is converted into a fusion ad of type mRec and passed to the matching
     * base-class event.
     */
    override fun onAdClicked(ad: MaxAd) {
        adClicked(MaxFusionAd(engineId, AdType.mRec, ad))
    }

    override fun onAdCollapsed(ad: MaxAd) {
        adBannerCollapsed(MaxFusionAd(engineId, AdType.mRec, ad))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        adDisplayFailed(MaxFusionAd(engineId, AdType.mRec, ad), MaxFusionError(error))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        adDisplayed(MaxFusionAd(engineId, AdType.mRec, ad))
    }

    override fun onAdExpanded(ad: MaxAd) {
        adBannerExpanded(MaxFusionAd(engineId, AdType.mRec, ad))
    }

    override fun onAdHidden(ad: MaxAd) {
        adHidden(MaxFusionAd(engineId, AdType.mRec, ad))
    }

    /**
     * The unit id reported is the one MAX passes in, which shadows the instance field.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        adLoadFailed(
            LoadFailedInfo(
                engineId, adPlatform, AdType.mRec, adUnitId, MaxFusionError(error)
            )
        )
    }

    override fun onAdLoaded(ad: MaxAd) {
        adLoaded(MaxFusionAd(engineId, AdType.mRec, ad))
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        adRevenuePaid(MaxFusionAd(engineId, AdType.mRec, ad))
    }

    override fun show(request: MRecShowRequest?): Boolean {
        return catching({
            logInfo("show with $request")

            // A null request or null field leaves that stored offset unchanged.
            val currentHorizontal = request?.horizontalOffset
            val currentVertical = request?.verticalOffset
            var container = activity.findViewById<ViewGroup>(id)

            var paramChanged = false
            // Example: stored vertical 0 and requested 100 marks a change and stores 100; a
            // request repeating 100 marks nothing.
            if (currentVertical != null) {
                if (currentVertical != verticalOffset) {
                    paramChanged = true
                    verticalOffset = currentVertical
                }
            }
            if (currentHorizontal != null) {
                if (currentHorizontal != horizontalOffset) {
                    paramChanged = true
                    horizontalOffset = currentHorizontal
                }
            }

            // An existing container is rebuilt only when an offset changed, because margins are
            // fixed when it is created.
            if (container != null && paramChanged) {
                // Offsets changed: drop the old container so it is rebuilt with the new margins.
                logInfo("params changed! re-attach view!!")
                container.removeAllViews()
                (container.parent as ViewGroup).removeView(container)
                container = null
            }

            if (container == null) {
                logInfo("show with new container")
                // Giving the container this instance's id lets later calls find it again.
                container = FrameLayout(activity).apply { id = this@GuruMaxMRecAd.id }
                // Arrange ad view in the container.
                val widthPx = AppLovinSdkUtils.dpToPx(activity, 300)
                val heightPx = AppLovinSdkUtils.dpToPx(activity, 250)
                val params = FrameLayout.LayoutParams(widthPx, heightPx).apply {
                    gravity = Gravity.TOP or Gravity.START
                    setMargins(
                        horizontalOffset.toInt(), verticalOffset.toInt(), 0, 0
                    )
                }

                container.addView(mrecAd, params)
                // addContentView places the container on top of the activity's existing content,
                // filling it.
                activity.addContentView(
                    container, ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )

                mrecAd!!.visibility = View.VISIBLE
                mrecAd!!.startAutoRefresh()
            } else {
                logInfo("show with reused container")
                mrecAd!!.startAutoRefresh()
                mrecAd!!.visibility = View.VISIBLE
            }

            // Show also pushes a newer non-empty token to MAX, so a token changed after load is
            // applied on the next show.
            AdsHelper.uid2Token?.let {
                if (it.isNotEmpty() && it != currentUid2Token) {
                    mrecAd!!.setExtraParameter("uid2_token", it)
                    currentUid2Token = it
                    logInfo("MRec refresh uid2_token $currentUid2Token")
                }
            }

            true
        }) {
            logError("show MAX Mrec ad error", it)
        }
    }

    override fun updateOrientation(@ScreenOrientation currentOrientation: Int): Boolean {
        return catching({
            val container = activity.findViewById<ViewGroup>(id)
            // Only a real change rebuilds; the container is torn down and, if the ad was visible,
            // show(null) recreates it with the stored offsets, while a hidden ad gets a new
            // container on its next show.
            if (orientation != currentOrientation) {
                if (container != null) {
                    val isVisible = mrecAd!!.visibility != View.GONE
                    mrecAd!!.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
                    mrecAd!!.stopAutoRefresh()
                    mrecAd!!.visibility = View.GONE
                    container.removeAllViews()
                    (container.parent as ViewGroup).removeView(container)

                    if (isVisible) {
                        show(null)
                    }
                }
            }
            // Stored even when no container exists, so a later call with the same orientation does
            // nothing.
            orientation = currentOrientation

            true
        }) {
            logError("updateOrientation MAX Mrec ad error", it)
        }
    }
}
