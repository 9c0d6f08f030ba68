/*
 * Simulates a banner ad on an Activity without any ad network. load() either sets a loaded flag or
 * reports a forced failure. show() builds a full-screen FrameLayout overlay, tagged with a
 * generated view id, holding one MockBannerCardView that is sized and placed from the current
 * BannerShowRequest. show(), updateOrientation() and destroy() all find that overlay again by its
 * id. show() returns false until load() has succeeded. hide() only changes the card's visibility
 * and leaves the overlay attached. Every successful show reports display and revenue together, and
 * the card's click and close actions lead to adClicked and hide().
 */
package guru.ads.fusion.mock

import android.app.Activity
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.banner.BannerShowRequest
import guru.ads.fusion.core.banner.GuruBannerAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.BannerPosition
import guru.ads.fusion.engine.LoadAdRequestError
import guru.ads.fusion.engine.ScreenOrientation
import guru.ads.fusion.utils.BannerCoordinator

internal class GuruMockBannerAd(
    private val activity: Activity,
    private val adConfig: AdConfig,
) : GuruBannerAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.mock) {

    /**
     * Generated once per instance, so the overlay can be found with findViewById across calls, and
     * two banners in one Activity get different ids.
     */
    private val containerId: Int = View.generateViewId()
    /**
     * Set only by a successful load() and cleared by destroy(). show() refuses to run while it is
     * false.
     */
    private var loaded: Boolean = false
    private var placement: String? = null
    private var bannerCard: MockBannerCardView? = null
    /**
     * The last request passed to show(). Its position and offset drive the layout, and
     * updateOrientation() replays it when rebuilding.
     */
    private var showRequest: BannerShowRequest? = null
    /**
     * Starts as ORIENTATION_UNDEFINED, so the first updateOrientation() with a real value counts
     * as a change and rebuilds any overlay already shown.
     */
    @ScreenOrientation
    private var orientation: Int = Configuration.ORIENTATION_UNDEFINED

    override fun load(): Boolean {
        if (GuruMockAdsSdk.shouldForceLoadFailed()) {
            loaded = false
            adLoadFailed(
                LoadFailedInfo(
                    engineId = engineId,
                    adPlatform = adPlatform,
                    adType = adType,
                    adUnitId = adUnitId,
                    error = LoadAdRequestError(message = "Mock forced load failed")
                )
            )
            return false
        }
        loaded = true
        adLoaded(makeFusionAd())
        return true
    }

    override fun updateOrientation(orientation: Int): Boolean {
        // Before any show() or after destroy() this lookup is null, and only the stored
        // orientation is updated.
        val container = activity.findViewById<ViewGroup>(containerId)
        if (this.orientation != orientation && container != null) {
            // Visibility is captured before teardown, so a banner hidden before the rotation stays
            // hidden afterwards.
            val visible = bannerCard?.visibility == View.VISIBLE
            container.removeAllViews()
            (container.parent as? ViewGroup)?.removeView(container)
            bannerCard = null
            if (visible) {
                // The request is the same, so show() sees no difference, but it rebuilds because
                // the container is gone. Display and revenue are reported again.
                show(showRequest)
            }
        }
        this.orientation = orientation
        return true
    }

    override fun show(showRequest: BannerShowRequest?): Boolean {
        if (!loaded || activity.isFinishing || activity.isDestroyed) return false
        // Compared with equals(). A changed request, including null versus non-null, makes show()
        // discard the existing overlay and build a new one.
        val isDiff = showRequest != this.showRequest
        this.showRequest = showRequest
        placement = showRequest?.placement

        var container = activity.findViewById<ViewGroup>(containerId)
        // An unchanged request reuses the existing overlay and only refreshes the placement label.
        if (container != null && isDiff) {
            (container.parent as? ViewGroup)?.removeView(container)
            container = null
        }

        if (container == null) {
            // A tablet is one whose smallestScreenWidthDp is 600 or more. dp() truncates, so 50dp
            // at density 2.75 gives 137px.
            val heightDp = if (isTablet()) 90 else 50
            val heightPx = dp(heightDp)
            // Uses the shorter screen side, so when the bar is rotated for start or end it still
            // fits the height of a landscape screen.
            val screenWidthPx = minOf(
                activity.resources.displayMetrics.widthPixels,
                activity.resources.displayMetrics.heightPixels
            )

            val root = FrameLayout(activity).apply {
                id = containerId
                BannerCoordinator.compatWindowInsets(activity.window, this@apply, showRequest)
            }
            // addContentView layers the overlay above the Activity's existing content rather than
            // replacing it.
            activity.addContentView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

            val bannerCard = MockBannerCardView(
                context = activity,
                adUnitId = adConfig.adUnitId,
                onClickAction = { adClicked(makeFusionAd()) },
                onCloseAction = { hide() },
            )
            bannerCard.updatePlacement(placement)
            this.bannerCard = bannerCard

            val pos = getBannerPosition()
            val gravity: Int
            // Side positions rotate the banner and shift it so it lies along the screen edge.
            when (pos) {
                BannerPosition.start -> {
                    bannerCard.rotation = 90f
                    bannerCard.translationY = 0f
                    // The card rotates about its centre, so at first it sits as a vertical strip
                    // in the middle of the screen. With heightPx 100 and screenWidthPx 1080 the
                    // shift is 50 - 540 + offset = -490 + offset. That moves the strip's centre to
                    // x=50, so it spans 0..100 at the start edge, and offset then pushes it
                    // inward.
                    bannerCard.translationX =
                        (heightPx.toFloat() * 0.5f) - (screenWidthPx * 0.5f) + getBannerOffset()
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                }

                BannerPosition.end -> {
                    bannerCard.rotation = 270f
                    bannerCard.translationY = 0f
                    // Mirrors the start case. The shift is 540 - 50 - offset = 490 - offset, which
                    // puts the strip on the end edge, and offset moves it back inward.
                    bannerCard.translationX =
                        (screenWidthPx * 0.5f) - (heightPx.toFloat() * 0.5f) - getBannerOffset()
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                }

                BannerPosition.top -> {
                    bannerCard.rotation = 0f
                    bannerCard.translationX = 0f
                    // A positive offset moves a top banner down, away from the edge.
                    bannerCard.translationY = getBannerOffset()
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                }

                else -> {
                    // Covers bottom and any other position. The offset is negated, so it lifts the
                    // banner up from the bottom edge.
                    bannerCard.rotation = 0f
                    bannerCard.translationX = 0f
                    bannerCard.translationY = -1f * getBannerOffset()
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                }
            }

            root.addView(
                bannerCard,
                FrameLayout.LayoutParams(screenWidthPx, heightPx).apply {
                    this.gravity = gravity
                }
            )
        } else {
            bannerCard?.updatePlacement(placement)
        }
        // Set on every show, so a banner hidden by hide() or its close action reappears without
        // being rebuilt.
        bannerCard?.visibility = View.VISIBLE

        val fusionAd = makeFusionAd()
        adDisplayed(fusionAd)
        // Display and revenue are reported back to back on every successful show, including reuse
        // and rebuilds after an orientation change.
        adRevenuePaid(fusionAd)
        return true
    }

    override fun hide(): Boolean {
        // If nothing has been shown yet, hide() reports success and fires no callback.
        val card = bannerCard ?: return true
        val wasVisible = card.visibility == View.VISIBLE
        card.visibility = View.GONE
        // adHidden fires only when the card goes from visible to gone, so repeated hide() calls
        // report it once.
        if (wasVisible) {
            adHidden(makeFusionAd())
        }
        return true
    }

    override fun destroy(): Boolean {
        // With loaded cleared, later show() calls return false until load() succeeds again.
        loaded = false
        bannerCard = null

        val root = activity.findViewById<ViewGroup>(containerId)
        if (root != null) {
            (root.parent as? ViewGroup)?.removeView(root)
        }
        return true
    }

    private fun makeFusionAd(): FusionAd = MockFusionAd(
        engineId = engineId,
        adType = AdType.banner,
        adUnitIdValue = adUnitId,
        placementValue = placement,
    )

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private fun isTablet(): Boolean = activity.resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Without a request the offset is 0, so the banner sits flush at its edge, and the position
     * defaults to bottom.
     */
    private fun getBannerOffset(): Float = showRequest?.offset ?: 0f

    private fun getBannerPosition(): BannerPosition = showRequest?.position ?: BannerPosition.bottom
}
