/*
 * Fake GuruAdsSdk that reports success as soon as initialize is called and hands out mock ad
 * objects. Interstitial and rewarded ads are cached by cacheKey in companion maps, so repeated
 * requests get the same object, while every request for a banner or MREC builds a new one. The
 * companion also holds the current GuruAdsMockConfig, which the mock ads query for forced load
 * failures and revenue values.
 */
package guru.ads.fusion.mock

import android.app.Activity
import android.content.Context
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.AdsCrossAction
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.core.GuruAdsSdk
import guru.ads.fusion.core.banner.GuruBannerAd
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.mrec.GuruMRecAd
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.engine.AdPlatform

class GuruMockAdsSdk private constructor() : GuruAdsSdk() {

  override val adPlatform: AdPlatform = AdPlatform.mock

  override fun obtainBannerAd(activity: Activity, adConfig: AdConfig): GuruBannerAd? {
    return GuruMockBannerAd(activity, adConfig)
  }

  override fun obtainInterstitialAd(adConfig: AdConfig): GuruInterstitialAd {
    val key = adConfig.cacheKey
    // getOrPut gives back the cached ad for a cacheKey it has seen before, so that ad keeps its
    // state between requests.
    return interstitialAds.getOrPut(key){
      GuruMockInterstitialAd(adConfig)
    }
  }

  override fun obtainMRecAd(activity: Activity, adConfig: AdConfig): GuruMRecAd? {
    return GuruMockMRecAd(adConfig)
  }

  override fun obtainRewardedAd(adConfig: AdConfig): GuruRewardedAd {
    val key = adConfig.cacheKey
    return rewardedAds.getOrPut(key){
      GuruMockRewardedAd(adConfig)
    }
  }

  override fun initialize(adsProfile: AdsProfile, onCompleted: (GuruAdsSdk, Boolean) -> Unit) {
    // Calls onCompleted with true on the caller's thread, without reading adsProfile.
    onCompleted(this, true)
  }

  override fun processCrossAction(action: AdsCrossAction): Boolean {
    // Returns false for every action.
    return false
  }

  companion object {
    private val interstitialAds = HashMap<String, GuruMockInterstitialAd>()
    private val rewardedAds = HashMap<String, GuruMockRewardedAd>()
    @Volatile
    private var instance: GuruMockAdsSdk? = null
    fun obtain(applicationContext: Context): GuruMockAdsSdk {
      // Double-checked locking: instance is volatile and is checked again inside the lock, so only
      // one GuruMockAdsSdk is ever created.
      return instance ?: synchronized(this) {
        instance ?: GuruMockAdsSdk().also {
          instance = it
        }
      }
    }

    /**
     * Replaced as a whole by setMockAdsConfig. The getters below read whichever config is current
     * at the time they are called.
     */
    private var mockAdsConfig = GuruAdsMockConfig()
    fun setMockAdsConfig(mockAdsConfig: GuruAdsMockConfig) {
      GuruMockAdsSdk.mockAdsConfig = mockAdsConfig
    }

    fun shouldForceLoadFailed() : Boolean = mockAdsConfig.forceLoadFailed
    fun rewardRevenue() = mockAdsConfig.rewardRevenue
    fun mrecRevenue() = mockAdsConfig.mrecRevenue
    fun interstitialRevenue() = mockAdsConfig.interstitialRevenue
    fun bannerRevenue() = mockAdsConfig.bannerRevenue
  }


}
