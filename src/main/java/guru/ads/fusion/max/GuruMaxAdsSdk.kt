/*
 * Sets up the AppLovin MAX mediation stack and hands MAX-backed ad objects to the shared ad core.
 * The single process-wide instance comes from obtain. initialize configures the optional partner
 * SDKs (Amazon, PubMatic, and the UID2 token for InMobi, OpenWrap and TradPlus) from the
 * AdsProfile, then builds the AppLovin configuration with segments and settings and starts
 * AppLovin. Once AppLovin reports back, it also starts Google Mobile Ads when AdMob is not one of
 * the profile's platforms. Interstitial, rewarded and fullscreen native ads are cached one per
 * cacheKey in companion maps shared by the whole process, while banner and MRec calls build a new
 * object each time.
 */
package guru.ads.fusion.max

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxSegment
import com.applovin.mediation.MaxSegmentCollection
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.google.android.gms.ads.MobileAds
import com.inmobi.sdk.InMobiSdk
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.models.POBApplicationInfo
import com.pubmatic.sdk.common.models.POBExternalUserId
import com.tradplus.ads.base.network.TPSettingManager
import com.tradplus.ads.base.network.response.UserDataInfo
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.AdsCrossAction
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.core.GuruAdsSdk
import guru.ads.fusion.core.banner.GuruBannerAd
import guru.ads.fusion.core.fullscreennative.GuruFullscreenNativeAd
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.mrec.GuruMRecAd
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.utils.AdsHelper
import guru.ads.fusion.utils.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor is private, so callers go through obtain, and every ad created here is tied to
 * the application context captured on the first obtain call.
 */
class GuruMaxAdsSdk private constructor(private val applicationContext: Context) : GuruAdsSdk() {

    companion object {
        /**
         * Holds the first instance ever created; the context passed to any later obtain call is
         * ignored.
         */
        private var instance: GuruMaxAdsSdk? = null
        /**
         * These caches sit in the companion, so they are shared process-wide and keyed by
         * AdConfig.cacheKey; nothing in this class removes entries, so a cached ad object is
         * reused for the life of the process.
         */
        private val interstitialAds: MutableMap<String, GuruMaxInterstitialAd> = ConcurrentHashMap()
        private val rewardedAds: MutableMap<String, GuruRewardedAd> = ConcurrentHashMap()
        private val fullscreenNativeAds: MutableMap<String, GuruFullscreenNativeAd> = ConcurrentHashMap()

        /**
         * Synchronized makes the null check and the creation one step, so concurrent first calls
         * still end up with the same instance.
         */
        @Synchronized
        fun obtain(applicationContext: Context): GuruMaxAdsSdk {
            if (instance == null) {
                instance = GuruMaxAdsSdk(applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Becomes true on the first initialize call with a usable key and stays true afterwards, which
     * makes every later call a no-op that never invokes its onCompleted.
     */
    private val initialized = AtomicBoolean(false)
    override val adPlatform = AdPlatform.MAX

    private fun logDebug(text: String) {
        Logger.d("MaxAdsSdk", text)
    }

    internal fun logInfo(text: String) {
        Logger.i("MaxAdsSdk", text)
    }

    private fun logWarn(text: String) {
        Logger.w("MaxAdsSdk", text)
    }

    private val handler = Handler(Looper.getMainLooper())
    private fun updateUid2Token(uid2Token: String?) {
        if (uid2Token != null) {
            // The token reaches the partner SDKs only when AdsHelper.setUid2Token returns true; a
            // false result ends the method without touching InMobi, OpenWrap or TradPlus.
            if (AdsHelper.setUid2Token(uid2Token)) {
                logDebug("set uid2Token success $uid2Token")
            } else {
                return
            }
            run {
                val publisherProvidedUnifiedId = JSONObject().apply {
                    put("uidapi.com", uid2Token)
                }
                InMobiSdk.setPublisherProvidedUnifiedId(publisherProvidedUnifiedId)
            }
            run {
                val externalUserId = POBExternalUserId("uidapi.com", uid2Token)
                externalUserId.atype = 1
                OpenWrapSDK.addExternalUserId(externalUserId)
            }
            run {
                val userDataInfo = UserDataInfo()
                userDataInfo.advertisingToken = uid2Token
                TPSettingManager.getInstance().setUserDataInfo(userDataInfo)
            }

        }
    }


    override fun initialize(
        adsProfile: AdsProfile,
        onCompleted: (GuruAdsSdk, Boolean) -> Unit
    ) {
        // The flag is set before the key check; a blank maxSdkKey clears it again and reports
        // false, so a later call with a key can still initialize.
        if (!initialized.compareAndSet(false, true)) {
            logWarn("call already initialized! ignore!")
            return
        }

        // A null, empty or whitespace-only key reports failure at once, before any partner SDK is
        // configured.
        if (adsProfile.maxSdkKey.isNullOrBlank()) {
            logWarn("maxSdkKey isNullOrBlank")
            initialized.set(false)
            onCompleted(this, false)
            return
        }

        // Amazon is registered only when an app id is present, and its logging follows debugMode.
        if (!adsProfile.amazonAppId.isNullOrBlank()) {
            AdRegistration.getInstance(adsProfile.amazonAppId, applicationContext)
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
            AdRegistration.useGeoLocation(true)
            AdRegistration.enableLogging(adsProfile.debugMode)
        }

        if (!adsProfile.pubmaticStoreUrl.isNullOrBlank()) {
            val applicationInfo = POBApplicationInfo()
            try {
                // A malformed store URL throws here; the error is logged, and OpenWrap still
                // receives the application info, only without a store URL.
                applicationInfo.storeURL = URL(adsProfile.pubmaticStoreUrl)
            } catch (throwable: Throwable) {
                logWarn("set pubmatic Store url error $throwable")
            }
            OpenWrapSDK.setApplicationInfo(applicationInfo)
        }

        if (adsProfile.uid2Token != null) {
            updateUid2Token(adsProfile.uid2Token)
        }

        val builder = AppLovinSdkInitializationConfiguration.builder(
            adsProfile.maxSdkKey,
            applicationContext
        )

        builder.setMediationProvider("max")

        block@ run {
            val segmentsBuilder = MaxSegmentCollection.builder()
            adsProfile.segments.segments.forEach {
                // Only entries with a positive key and at least one value are added; for example,
                // key 0, or key 3 with an empty list, is skipped silently.
                if (it.key > 0 && it.values.isNotEmpty()) {
                    segmentsBuilder.addSegment(MaxSegment(it.key, it.values))
                    logInfo("addSegment ${it.key} ${it.values}")
                }
            }
            // The collection is set even when every entry was skipped, which leaves the builder
            // with an empty segment collection.
            builder.setSegmentCollection(segmentsBuilder.build())
        }

        val sdkConfiguration = builder.build()

        //max init
        AppLovinSdk.getInstance(applicationContext).settings?.apply {

            // With an empty userId the user identifier on the settings is left as it was.
            if (adsProfile.userId.isNotEmpty()) {
                this.userIdentifier = adsProfile.userId
                logDebug("set userId${adsProfile.userId} success")
            } else {
                logDebug("userId is null")
            }

            isMuted = true
            isVerboseLogging = adsProfile.debugMode
            setExtraParameter("enable_black_screen_fixes", "true")

            if (!adsProfile.maxB2BDisabledAdUnitIds.isNullOrEmpty()) {
                logDebug("disable_b2b_ad_unit_ids ${adsProfile.maxB2BDisabledAdUnitIds}")
                // The ad unit ids are sent as one comma-joined string, so ["a", "b"] becomes
                // "a,b".
                setExtraParameter(
                    "disable_b2b_ad_unit_ids",
                    adsProfile.maxB2BDisabledAdUnitIds!!.joinToString(",")
                )
            }
        }

        // Set only inside the completion lambda, so if AppLovin invokes that lambda again,
        // onCompleted is not called a second time.
        var callbackOnce = false

        AppLovinSdk.getInstance(applicationContext).initialize(sdkConfiguration) {
            if (!callbackOnce) {
                // The shown callback always reports success; the only failure path in this method
                // is the blank-key check above.
                onCompleted(this, true)
            }
            logDebug("AppLovinSdk initializeSdk success")
            callbackOnce = true

            // Google Mobile Ads is started here only when the profile does not already list AdMob,
            // and only after AppLovin has finished initializing.
            if (!adsProfile.adPlatforms.contains(AdPlatform.adMob)) {
                //init mob too
                CoroutineScope(Dispatchers.Main).launch {
                    // An exception thrown by MobileAds.initialize is caught and logged, so a
                    // failed AdMob start does not undo the MAX setup that has already succeeded.
                    try {
                        MobileAds.initialize(applicationContext) {
                            logInfo("MobileAds initialize completed!")
                        }
                    } catch (e: Exception) {
                        Logger.e("MaxAdsSdk", "AdMob in max initialize failed", e)
                    }
                }
            }
        }
    }

    // ------------------ ads  ----------------
    override fun obtainFullscreenNativeAd(adConfig: AdConfig): GuruFullscreenNativeAd? {
        // Returns the cached ad for this cacheKey, creating and storing one on the first request,
        // so configs that share a key share one ad object.
        var ad = fullscreenNativeAds[adConfig.cacheKey]
        if (ad == null) {
            ad = GuruMaxFullscreenNativeAd(applicationContext, adConfig)
            fullscreenNativeAds[adConfig.cacheKey] = ad
        }
        return ad
    }

    override fun obtainBannerAd(
        activity: Activity,
        adConfig: AdConfig
    ): GuruBannerAd? {
        // Unlike the fullscreen formats, banners are built fresh on every call around the given
        // activity and are not cached.
        return GuruMaxBannerAd(activity, adConfig)
    }

    override fun obtainMRecAd(
        activity: Activity,
        adConfig: AdConfig
    ): GuruMRecAd? {
        return GuruMaxMRecAd(activity, adConfig)
    }

    override fun obtainInterstitialAd(adConfig: AdConfig): GuruInterstitialAd {
        var ad = interstitialAds[adConfig.cacheKey]
        if (ad == null) {
            ad = GuruMaxInterstitialAd(applicationContext, adConfig)
            interstitialAds[adConfig.cacheKey] = ad
        }
        return ad
    }

    override fun obtainRewardedAd(
        adConfig: AdConfig
    ): GuruRewardedAd {
        var ad = rewardedAds[adConfig.cacheKey]
        if (ad == null) {
            ad = GuruMaxRewardedAd(applicationContext, adConfig)
            rewardedAds[adConfig.cacheKey] = ad
        }
        return ad
    }

    override fun processCrossAction(action: AdsCrossAction): Boolean {
        // Returns true for every action without reading it.
        return true
    }
}
