package guru.ads.fusion.max.fullscreennative

import guru.ads.fusion.max.GuruMaxFullscreenNativeAd
import java.util.WeakHashMap

// Keeps loaded fullscreen native ads by ad unit id so the activity can pick them up
internal object NativeAdHolder {
  /**
   * Keys are held weakly, so an entry can vanish once nothing else references its key string. A
   * lookup may then return null.
   */
  private val fullscreenNativeAdHolder = WeakHashMap<String, GuruMaxFullscreenNativeAd>()
  fun getFullscreenNativeAd(adUnitId: String) = fullscreenNativeAdHolder[adUnitId]
  fun putFullscreenNativeAd(fullscreenNativeAd: GuruMaxFullscreenNativeAd) {
    // A second ad with the same adUnitId replaces the first.
    fullscreenNativeAdHolder[fullscreenNativeAd.adUnitId] = fullscreenNativeAd
  }

  fun removeFullscreenNativeAd(adUnitId: String) {
    fullscreenNativeAdHolder.remove(adUnitId)
  }
}
