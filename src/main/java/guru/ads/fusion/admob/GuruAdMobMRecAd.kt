/*
 * Shows a Google Mobile Ads medium-rectangle AdView over the activity's content, inside a
 * full-screen FrameLayout that carries a view id generated per instance. load builds the AdView,
 * routes its listener and paid events to the base class's reporting methods, and sends the
 * request. show then finds or creates the frame by that id and places the ad at the request's
 * offsets. updateOrientation, hide and destroy find the frame by the same id. show and the rebuild
 * path dereference mrecAd with !!, so load must come first, and each method's failure handler logs
 * the error.
 */
package guru.ads.fusion.admob

import android.app.Activity
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.mrec.GuruMRecAd
import guru.ads.fusion.core.mrec.MRecShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.ScreenOrientation
import guru.ads.fusion.utils.catching

class GuruAdMobMRecAd(internal val activity: Activity, internal val adConfig: AdConfig) :
    GuruMRecAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.adMob) {
    /**
     * Null until the first load, which replaces it with a new AdView each time; destroy does not
     * clear it.
     */
    private var mrecAd: AdView? = null

    @ScreenOrientation
    private var orientation: Int = Configuration.ORIENTATION_UNDEFINED
    /**
     * Listener callbacks read placement from this when each event fires, so events report the
     * placement of the latest show rather than the one current at load time.
     */
    internal var showRequest: MRecShowRequest? = null

    /**
     * Made once per instance and assigned to the frame, so findViewById(id) is how every method
     * tells whether the frame is attached.
     */
    private val id = View.generateViewId()

    /**
     * Offsets default to 0 without a request and become pixel margins through toInt, which
     * truncates, e.g. 12.7f gives a 12 px margin.
     */
    private val horizontalOffset get() = showRequest?.horizontalOffset ?: 0.0f
    private val verticalOffset get() = showRequest?.verticalOffset ?: 0.0f

    override fun load(): Boolean = catching(
        {
            logDebug("Loading MREC ad for ${adConfig.adUnitId}")
            // A repeated load destroys the previous AdView and removes its frame first, so the
            // next show builds the frame around the new ad.
            if (mrecAd != null) destroy()
            val ad = AdView(activity).apply {
                adUnitId = adConfig.adUnitId
                setAdSize(AdSize.MEDIUM_RECTANGLE)
                adListener = object : AdListener() {
                    override fun onAdClicked() {
                        logDebug("MREC ad clicked")
                        // Each callback builds a fresh AdMobFusionAd from the AdView's
                        // responseInfo at the moment of the event.
                        adClicked(AdMobFusionAd(engineId, AdType.mRec, adConfig.adUnitId, responseInfo, null, showRequest?.placement))
                    }

                    override fun onAdClosed() {
                        logDebug("MREC ad closed")
                        // Closed is reported as a banner collapse, and opened (below) as an
                        // expansion.
                        adBannerCollapsed(AdMobFusionAd(engineId, AdType.mRec, adConfig.adUnitId, responseInfo, null, showRequest?.placement))
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        logError("MREC ad failed to load: ${error.message}")
                        adLoadFailed(LoadFailedInfo(engineId, AdPlatform.adMob, AdType.mRec, adConfig.adUnitId, AdMobFusionError(error)))
                    }

                    override fun onAdImpression() {
                        logDebug("MREC ad impression recorded")
                        adDisplayed(AdMobFusionAd(engineId, AdType.mRec, adConfig.adUnitId, responseInfo, null, showRequest?.placement))
                    }

                    override fun onAdLoaded() {
                        logDebug("MREC ad loaded successfully")
                        adLoaded(AdMobFusionAd(engineId, AdType.mRec, adConfig.adUnitId, responseInfo, null, showRequest?.placement))
                    }

                    override fun onAdOpened() {
                        logDebug("MREC ad opened")
                        adBannerExpanded(AdMobFusionAd(engineId, AdType.mRec, adConfig.adUnitId, responseInfo, null, showRequest?.placement))
                    }
                }
                onPaidEventListener = OnPaidEventListener {
                    logDebug("MREC ad paid event: ${it.valueMicros}")
                    adRevenuePaid(AdMobFusionAd.paid(engineId, AdType.mRec, adConfig.adUnitId, responseInfo, it, placement = showRequest?.placement))
                }
            }

            // Returning true only means the request was sent; the result arrives later through
            // onAdLoaded or onAdFailedToLoad.
            mrecAd = ad
            val adRequest = AdRequest.Builder().build()
            mrecAd?.loadAd(adRequest)
            true
        },
        {
            logError("load Admob Mrec ad failed", it)
        })

    override fun show(showRequest: MRecShowRequest?): Boolean = catching(
        {
            var viewgroup = activity.findViewById<ViewGroup>(id)
            // Requests are compared with equals, so an equal request reuses the attached frame,
            // while a different one, including null after a non-null request, forces a rebuild
            // with new margins.
            val attachView = this.showRequest != showRequest
            this.showRequest = showRequest

            if (viewgroup != null && attachView) {
                logInfo("Parameters changed! Re-attaching view!")
                viewgroup.removeAllViews()
                (viewgroup.parent as ViewGroup).removeView(viewgroup)
                viewgroup = null
            }

            if (viewgroup == null) {
                val frame = FrameLayout(activity).apply {
                    id = this@GuruAdMobMRecAd.id
                }
                //  add mrec
                val widthPx = (300 * activity.resources.displayMetrics.density).toInt()
                val heightPx = (250 * activity.resources.displayMetrics.density).toInt()

                frame.addView(mrecAd, FrameLayout.LayoutParams(widthPx, heightPx).apply {
                    // Anchored to the top-left of a full-screen frame, so the offsets measure from
                    // the content's top-left corner.
                    gravity = Gravity.START.or(Gravity.TOP)
                    setMargins(horizontalOffset.toInt(), verticalOffset.toInt(), 0, 0)
                })

                // addContentView layers the frame above the existing content rather than replacing
                // it.
                activity.addContentView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                mrecAd!!.visibility = View.VISIBLE
            } else {
                mrecAd!!.visibility = View.VISIBLE
            }
            true
        },
        {
            logError("show Admob Mrec ad failed", it)
        }
    )

    override fun updateOrientation(@ScreenOrientation orientation: Int): Boolean = catching(
        {
            val viewgroup = activity.findViewById<ViewGroup>(id)
            // The frame is rebuilt only when orientation actually changes, and re-shown only if
            // the ad was not hidden; a hidden ad stays detached until the next show creates a new
            // frame.
            if (this.orientation != orientation) {
                if (viewgroup != null) {
                    val isVisible = mrecAd!!.visibility != View.GONE
                    mrecAd!!.visibility = View.GONE
                    viewgroup.removeAllViews()
                    (viewgroup.parent as ViewGroup).removeView(viewgroup)
                    if (isVisible) {
                        // The frame was just removed, so findViewById returns null inside show and
                        // a fresh frame is built with the stored request.
                        show(showRequest)
                    }
                }
            }

            this.orientation = orientation
            true
        },
        {
            logError("updateOrientation Admob Mrec ad failed", it)
        })

    override fun hide(): Boolean = catching(
        {
            // Hiding only changes visibility and keeps the frame attached, so a later show with an
            // equal request simply makes it visible again.
            if (activity.findViewById<View>(id) != null && mrecAd!!.visibility != View.GONE) {
                mrecAd!!.visibility = View.GONE
            }
            true
        },
        {
            logError("hide Admob Mrec ad failed", it)
        }
    )

    override fun destroy(): Boolean = catching(
        {
            run {
                this.mrecAd?.let {
                    // The AdView is destroyed and its frame detached, but mrecAd still references
                    // it until the next load replaces it.
                    it.destroy()

                    val viewgroup = activity.findViewById<ViewGroup>(id)
                    if (viewgroup != null) {
                        val parent = viewgroup.parent
                        if (parent is ViewGroup) {
                            parent.removeView(viewgroup)
                        }
                    }
                }

                true
            }
        },
        {
            logError("destroy Admob Mrec ad failed", it)
        })
}
