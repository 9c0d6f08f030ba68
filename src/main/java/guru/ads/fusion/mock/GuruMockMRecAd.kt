/*
 * Stands in for an MRec ad but only simulates loading. load() reports either a forced failure or
 * success with a MockFusionAd that has no placement. Orientation, show, hide and destroy do
 * nothing and return true. No loaded state is kept, so show() succeeds even before load().
 */
package guru.ads.fusion.mock

import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.LoadFailedInfo
import guru.ads.fusion.core.mrec.GuruMRecAd
import guru.ads.fusion.core.mrec.MRecShowRequest
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.engine.LoadAdRequestError

internal class GuruMockMRecAd(
    private val adConfig: AdConfig,
) : GuruMRecAd(adConfig.engineId, adConfig.adUnitId, AdPlatform.mock) {
    override fun load(): Boolean {
        if (GuruMockAdsSdk.shouldForceLoadFailed()) {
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
        // Called synchronously, before load() returns, unlike the posted adLoaded in the
        // fullscreen mocks.
        adLoaded(
            MockFusionAd(
                engineId = engineId,
                adType = AdType.mRec,
                adUnitIdValue = adConfig.adUnitId,
                placementValue = null,
            )
        )
        return true
    }

    override fun updateOrientation(orientation: Int): Boolean = true

    /**
     * Creates no view and reports no display or revenue event.
     */
    override fun show(request: MRecShowRequest?): Boolean = true

    override fun hide(): Boolean = true

    override fun destroy(): Boolean = true
}
