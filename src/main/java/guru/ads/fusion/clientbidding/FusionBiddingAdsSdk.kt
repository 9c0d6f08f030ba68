/*
 * Implements a GuruAdsSdk that serves interstitial and rewarded ads through client-side bidding
 * and returns no banner or MREC ads. initialize indexes the profile's client bidder profiles by
 * id, and later bids look up a profile there to build a bidder lazily. Bidders are cached per id
 * in a concurrent map and reused on later bids. Ad specs are parsed from the AdConfig provider
 * config only when its provider key matches the fusion bidding key.
 */
package guru.ads.fusion.clientbidding

import android.app.Activity
import android.content.Context
import guru.ads.fusion.clientbidding.facebook.FacebookClientBidder
import guru.ads.fusion.core.AdConfig
import guru.ads.fusion.core.AdsCrossAction
import guru.ads.fusion.core.AdsProfile
import guru.ads.fusion.core.GuruAdsSdk
import guru.ads.fusion.core.banner.GuruBannerAd
import guru.ads.fusion.core.interstitial.GuruInterstitialAd
import guru.ads.fusion.core.mrec.GuruMRecAd
import guru.ads.fusion.core.rewarded.GuruRewardedAd
import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.GsonUtil
import guru.ads.fusion.utils.log.Logger
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * The default bidderFactory returns null for every id, so creation always falls through to
 * defaultClientBidderFactory; with a null applicationContext that also yields null for Facebook.
 */
class FusionBiddingAdsSdk(
    private val applicationContext: Context? = null,
    private val bidderFactory: ClientBidderFactory = ClientBidderFactory { null },
) : GuruAdsSdk() {
    companion object {
        @Volatile
        private var instance: FusionBiddingAdsSdk? = null

        /**
         * Double-checked locking on the volatile instance; only the first caller's context is
         * kept, and later contexts are ignored.
         */
        fun obtain(applicationContext: Context): FusionBiddingAdsSdk {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = FusionBiddingAdsSdk(applicationContext.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }

    private val logTag = "FusionBiddingAdsSdk"
    // Replaced wholesale by each initialize; while it is empty, every bidder creation is skipped
    // and bid returns null.
    private var bidderProfiles: Map<ClientBidderId, ClientBidderProfile> = emptyMap()
    private val bidders = ConcurrentHashMap<ClientBidderId, ClientBidder>()
    // Records ids whose bidder has had initialize(profile) called, kept apart from the bidders
    // map.
    private val initializedBidderIds = Collections.newSetFromMap(ConcurrentHashMap<ClientBidderId, Boolean>())
    override val adPlatform = AdPlatform.FusionBidding

    // Inside validateAdConfig, the thrown exception is captured by runCatching and becomes a
    // failed Result.
    private fun assert(condition: Boolean, message: () -> String) {
        if (!condition) {
            throw RuntimeException(message())
        }
    }

    // Returns null when no bidder can be resolved for spec.id; otherwise returns bidder.bidding's
    // result unchanged, which may itself be null.
    internal suspend fun bid(spec: ClientBiddingSpec, request: BiddingRequest): ClientBid? {
        val bidder = getOrCreateBidder(spec.id) ?: return null
        Logger.d(
            logTag,
            "bid start bidderId=${spec.id} adType=${request.adType.label} floor=${request.floorPrice}",
        )
        val bid = bidder.bidding(spec, request)
        Logger.d(
            logTag,
            "bid finished bidderId=${spec.id} result=${bid?.let { "price=${it.price}" } ?: "null"}",
        )
        return bid
    }

    internal fun findBidderProfile(id: ClientBidderId): ClientBidderProfile? = bidderProfiles[id]

    override fun initialize(adsProfile: AdsProfile, onCompleted: (GuruAdsSdk, Boolean) -> Unit) {
        bidderProfiles = adsProfile.clientBidderProfiles.associateBy { it.id }
        Logger.i(logTag, "initialize profiles=${bidderProfiles.keys.joinToString(",")}")
        onCompleted(this, true)
    }

    override fun obtainBannerAd(activity: Activity, adConfig: AdConfig): GuruBannerAd? {
        return null
    }

    override fun obtainMRecAd(activity: Activity, adConfig: AdConfig): GuruMRecAd? {
        return null
    }

    override fun obtainInterstitialAd(adConfig: AdConfig): GuruInterstitialAd {
        return GuruBiddingInterstitialAd(this, adConfig)
    }

    override fun obtainRewardedAd(adConfig: AdConfig): GuruRewardedAd {
        return GuruBiddingRewardedAd(this, adConfig)
    }

    override fun processCrossAction(action: AdsCrossAction): Boolean {
        return false
    }

    override fun validateAdConfig(adType: AdType, adConfig: AdConfig): Result<Unit> {
        return runCatching {
            val spec = parseAdSpec(adConfig)
            // The provider check comes before the null check because parseAdSpec also returns null
            // on a mismatch, so this gives the more specific message; parse errors thrown by Gson
            // also end up in the failed Result.
            assert(adConfig.providerConfigKey == FusionBiddingAdSpec.PROVIDER_CONFIG_KEY) { "adConfig provider mismatch, should be fusion_bidding, but is ${adConfig.providerConfigKey}" }
            assert(spec != null) { "spec is null" }
            assert(spec!!.bidders.isNotEmpty()) { "bidders in spec are empty" }
            Logger.d(logTag, "validateAdConfig success adType=${adType.label} adUnitId=${adConfig.adUnitId} bidders=${spec.bidders.size}")
        }
    }

    private suspend fun getOrCreateBidder(id: ClientBidderId): ClientBidder? {
        bidders[id]?.let {
            Logger.d(logTag, "reuse bidder id=$id initialized=${initializedBidderIds.contains(id)}")
            return it
        }
        // A bidder is never created without a profile, because initialize needs it.
        val bidderProfile = findBidderProfile(id) ?: run {
            Logger.w(logTag, "skip bidder creation because profile is missing id=$id")
            return null
        }
        // The injected factory wins; for example, Facebook with the default factory and a non-null
        // context falls back to FacebookClientBidder.
        val createdBidder = bidderFactory.create(id) ?: defaultClientBidderFactory(applicationContext).create(id) ?: run {
            Logger.w(logTag, "skip bidder creation because factory returned null id=$id")
            return null
        }
        // Initialization runs before the bidder is stored in the map.
        if (!initializedBidderIds.contains(id)) {
            Logger.i(logTag, "initialize bidder id=$id")
            createdBidder.initialize(bidderProfile)
            initializedBidderIds.add(id)
        }
        // If two calls create the same id concurrently, the first stored instance is kept and
        // returned, and the other is discarded.
        val previous = bidders.putIfAbsent(id, createdBidder)
        val resolvedBidder = previous ?: createdBidder
        Logger.d(logTag, "created bidder id=$id bidderId=${resolvedBidder.id}")
        return resolvedBidder
    }

    internal fun parseAdSpec(adConfig: AdConfig): FusionBiddingAdSpec? {
        if (adConfig.providerConfigKey != FusionBiddingAdSpec.PROVIDER_CONFIG_KEY) return null
        val providerConfig = adConfig.providerConfig ?: return null
        // Round-trips providerConfig through a Gson JSON tree to map it onto FusionBiddingAdSpec.
        return GsonUtil.gson.fromJson(GsonUtil.gson.toJsonTree(providerConfig), FusionBiddingAdSpec::class.java)
    }

    internal fun obtainBiddingSpecs(adConfig: AdConfig): List<ClientBiddingSpec> {
        return parseAdSpec(adConfig)?.bidders ?: emptyList()
    }
}

/**
 * Maps only Facebook, and only when a context is available; every other id yields null.
 */
internal fun defaultClientBidderFactory(context: Context?) = ClientBidderFactory { id ->
    when (id) {
        ClientBidderId.Facebook -> if (context != null) FacebookClientBidder(context) else null
        else -> null
    }
}
