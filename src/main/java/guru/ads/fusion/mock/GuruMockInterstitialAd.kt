/*
 * Simulates an interstitial ad with a MockFullscreenDialog in place of a network ad. load() either
 * reports a forced failure at once or marks the ad loaded and posts adLoaded to the main thread.
 * show() also posts the dialog's creation there. The dialog's callbacks report impression plus
 * revenue, clicks and the close. Only one dialog reference is kept, and a close clears loaded, so
 * each successful load() allows one shown ad.
 */
package guru.ads.fusion.mock

import android.app.Activity
import android.os.Handler
import android.os.Looper
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.FusionAd
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.base.FullscreenAdLoadRequest
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.LoadAdRequestError

internal class GuruMockInterstitialAd(
    private val adConfig: AdConfig,
) : GuruInterstitialAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.mock) {

    /**
     * Dialog work and the adLoaded callback are posted to the main looper, so they run there
     * whatever thread calls load(), show() or destroy().
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var loaded: Boolean = false
    private var placement: String? = null
    private var dialog: MockFullscreenDialog? = null

    override fun load(request: FullscreenAdLoadRequest?): Boolean {
        if (GuruMockAdsSdk.shouldForceLoadFailed()) {
            loaded = false
            adLoadFailed(
                LoadFailedInfo(
                    engineId = engineId,
                    adPlatform = adPlatform,
                    adType = adType,
                    adUnitId = adUnitId,
                    error = LoadAdRequestError(message = "Mock forced load failed"),
                )
            )
            return false
        }
        loaded = true
        logInfo("mock load success")
        // Because this is posted, adLoaded arrives after load() has already returned true.
        mainHandler.post {
            adLoaded(makeFusionAd())
        }
        return true
    }

    override fun show(activity: Activity, request: InterstitialShowRequest?): Boolean {
        if (!loaded || activity.isFinishing || activity.isDestroyed) return false
        // The posted block reads this field when it runs, so a newer show() that comes first
        // changes the placement shown and reported.
        placement = request?.placement
        kotlin.runCatching {
            mainHandler.post {
                // Replaces any dialog still open without firing its close callback, so loaded and
                // adHidden are untouched for the old dialog.
                dialog?.dismiss(callCloseAction = false)
                val localDialog = MockFullscreenDialog(
                    activity = activity,
                    title = "Mock Interstitial",
                    description = "adUnitId: ${adConfig.adUnitId}\nplacement: ${placement ?: "none"}\nTap center button to simulate click.",
                    onImpressionAction = {
                        val fusionAd = makeFusionAd()
                        adDisplayed(fusionAd)
                        adRevenuePaid(fusionAd)
                    },
                    onClickAction = { adClicked(makeFusionAd()) },
                    onCloseAction = {
                        loaded = false
                        dialog = null
                        adHidden(makeFusionAd())
                    },
                )
                dialog = localDialog
                // If the dialog reports it could not be shown, the reference is dropped while
                // loaded stays true.
                if (!localDialog.show()) {
                    dialog = null
                }
            }
            // show() returns true once the block is queued. Whether the dialog itself appears is
            // not reflected in the return value.
            true
        }.onFailure { t ->
            logError("show mock interstitial failed", t)
            return false
        }
        return true
    }

    override fun destroy(): Boolean {
        loaded = false
        // Dismissal is posted and skips the close callback, so no adHidden is reported for a
        // destroyed ad.
        mainHandler.post {
            dialog?.dismiss(callCloseAction = false)
            dialog = null
        }
        return true
    }

    private fun makeFusionAd(): FusionAd = MockFusionAd(
        engineId = engineId,
        adType = AdType.interstitial,
        adUnitIdValue = adUnitId,
        placementValue = placement,
    )
}
