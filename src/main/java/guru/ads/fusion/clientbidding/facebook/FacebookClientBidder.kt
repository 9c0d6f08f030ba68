/*
 * Runs a client-side Facebook bid on the device and wraps the winning response as a ClientBid.
 * initialize must run first: it reads the profile map into FacebookBidderProfileConfig, starts the
 * bidding and Audience Network SDKs, and stores the config. bidding reads that stored config and
 * turns the spec into a placement and ad format. It then builds a notifier bidder, suspends until
 * the SDK callback answers, and checks the price against the request floor. The file-level map
 * helpers turn loosely typed config values into strings, booleans, ints and auction types.
 */
package guru.ads.fusion.clientbidding.facebook

import android.content.Context
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BidderTokenProvider
import com.facebook.biddingkit.bidders.BidResponseCallback
import com.facebook.biddingkit.bidders.BidderWithNotifier
import com.facebook.biddingkit.bridge.BiddingKit
import com.facebook.biddingkit.facebook.bidder.FacebookBidder
import com.facebook.biddingkit.gen.BidWithNotification
import com.facebook.biddingkit.gen.FBAdBidAuctionType
import com.facebook.biddingkit.gen.FacebookAdBidFormat
import guru.ads.fusion.clientbidding.BiddingRequest
import guru.ads.fusion.clientbidding.ClientBid
import guru.ads.fusion.clientbidding.ClientBidder
import guru.ads.fusion.clientbidding.ClientBidderId
import guru.ads.fusion.clientbidding.ClientBidderProfile
import guru.ads.fusion.clientbidding.ClientBiddingSpec
import guru.ads.fusion.engine.AdType
import guru.ads.fusion.utils.GsonUtil
import guru.ads.fusion.utils.log.Logger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal class FacebookClientBidder(
    private val applicationContext: Context? = null,
) : ClientBidder {
    override val id: ClientBidderId = ClientBidderId.Facebook

    @Volatile
    private var profileConfig: FacebookBidderProfileConfig? = null

    internal val logTag: String = "FacebookClientBidder"

    override suspend fun initialize(profile: ClientBidderProfile) {
        // Fails fast with IllegalArgumentException when the bidder was built without a context.
        val context = requireNotNull(applicationContext) { "FacebookClientBidder requires application context" }
        val parsedProfile = profile.parseProfile()
        Logger.i(
            logTag,
            "${getLogName()} initialize appId=${parsedProfile.appId} testMode=${parsedProfile.testMode} timeoutMs=${parsedProfile.timeoutMs} auctionType=${parsedProfile.auctionType}",
        )
        // BiddingKit is initialised on every call, but Audience Network is started only if the SDK
        // reports it is not yet initialised.
        BiddingKit.init(context)

        if (!AudienceNetworkAds.isInitialized(context)) {
            Logger.d(logTag, "${getLogName()} AudienceNetworkAds initialize")
            AudienceNetworkAds.initialize(context)
        }

        // Assigned last, so a failed parse or SDK call leaves the previous value in place. A first
        // call that fails leaves it null, and bidding then throws.
        profileConfig = parsedProfile
        Logger.d(logTag, "${getLogName()} initialize finished")
    }

    override suspend fun bidding(
        spec: ClientBiddingSpec,
        request: BiddingRequest,
    ): ClientBid? {
        val context = requireNotNull(applicationContext) { "FacebookClientBidder requires application context" }
        // Calling bidding before a successful initialize throws IllegalArgumentException instead
        // of bidding with no app id.
        val initializedProfile = requireNotNull(profileConfig) {
            "FacebookClientBidder must be initialized before bidding"
        }
        val auctionConfig = spec.parseAuctionConfig(request.adType)
        val floorPrice = request.floorPrice
        Logger.d(
            logTag,
            "${getLogName()} bidding start adType=${request.adType.label} placementId=${auctionConfig.placementId} floor=$floorPrice",
        )

        val bidder =
            buildBidder(
                context = context,
                profile = initializedProfile,
                auctionConfig = auctionConfig,
                floorPrice = floorPrice,
            )

        // A failed SDK callback surfaces here as an IllegalStateException thrown out of bidding,
        // not as a null bid.
        val bidResponse = retrieveBid(bidder) ?: return null
        // Floor and price are both in the priceInDollar unit. With floor 1.5 and a price of 1.2,
        // the bid is reported lost and no ClientBid is returned.
        if (floorPrice != null && bidResponse.priceInDollar() < floorPrice) {
            Logger.w(
                logTag,
                "${getLogName()} bid rejected by floor adType=${request.adType.label} placementId=${auctionConfig.placementId} price=${bidResponse.priceInDollar()} floor=$floorPrice",
            )
            bidResponse.notifyLoss()
            return null
        }
        Logger.i(
            logTag,
            "${getLogName()} bidding success adType=${request.adType.label} placementId=${auctionConfig.placementId} price=${bidResponse.priceInDollar()}",
        )

        return FacebookClientBid(
            applicationContext = context,
            placementId = auctionConfig.placementId,
            adFormat = auctionConfig.adFormat,
            bidWithNotification = bidResponse,
        )
    }

    /**
     * Fetches a fresh bidder token for every bid and applies only the optional settings the
     * profile actually holds, leaving SDK defaults for the rest.
     */
    private fun buildBidder(
        context: Context,
        profile: FacebookBidderProfileConfig,
        auctionConfig: FacebookBidderAuctionConfig,
        floorPrice: Double?,
    ): BidderWithNotifier {
        val token = BidderTokenProvider.getBidderToken(context)
        Logger.d(
            logTag,
            "${getLogName()} build bidder placementId=${auctionConfig.placementId} format=${auctionConfig.adFormat} tokenLength=${token.length}",
        )
        val builder =
            FacebookBidder.Builder(
                profile.appId,
                auctionConfig.placementId,
                auctionConfig.adFormat,
                token,
            )

        profile.testMode?.let(builder::setTestMode)
        profile.auctionType?.let(builder::setAuctionType)
        profile.coppa?.let(builder::setCoppa)
        profile.limitedDataUse?.let(builder::setLimitedDataUse)
        profile.platformId?.let(builder::setPlatformId)
        // The Long timeout is narrowed to Int, as the builder expects.
        profile.timeoutMs?.let { builder.setTimeoutMs(it.toInt()) }
        // The floor is scaled by 1000 for the SDK: a floor of 1.5 is sent as 1500.0.
        floorPrice?.let { builder.setBidFloor(it * 1000) }

        return builder.buildWithNotifier()
    }

    /**
     * Bridges the SDK callback into a suspend call. Success resumes with the response, and failure
     * resumes with an IllegalStateException carrying the SDK message.
     */
    private suspend fun retrieveBid(bidder: BidderWithNotifier): BidWithNotification? =
        suspendCancellableCoroutine { continuation ->
            Logger.d(logTag, "${getLogName()} request standalone Facebook bid")
            bidder.retrieveBidWithNotificationCompleted(
                object : BidResponseCallback {
                    override fun handleBidResponse(bidResponse: BidWithNotification) {
                        // Skips a callback that arrives after the coroutine was cancelled or
                        // already resumed, so it is never resumed twice.
                        if (!continuation.isActive) return
                        Logger.d(
                            logTag,
                            "${getLogName()} bid callback success placementId=${bidResponse.placementId} price=${bidResponse.priceInDollar()} currency=${bidResponse.currency}",
                        )
                        continuation.resume(bidResponse)
                    }

                    override fun handleBidResponseFailure(errorMessage: String) {
                        if (!continuation.isActive) return
                        Logger.w(logTag, "${getLogName()} bid callback failure error=$errorMessage")
                        continuation.resumeWithException(IllegalStateException(errorMessage))
                    }
                },
            )
        }

    /**
     * Round-trips the raw spec config through a Gson tree to read it as
     * FacebookBidderAuctionSpecConfig. Only interstitial and rewarded ad types map to a format;
     * any other type throws.
     */
    private fun ClientBiddingSpec.parseAuctionConfig(adType: AdType): FacebookBidderAuctionConfig {
        val rawConfig = requireNotNull(config) { "Facebook bidding config is required" }
        val element = GsonUtil.gson.toJsonTree(rawConfig)
        val spec = GsonUtil.gson.fromJson(element, FacebookBidderAuctionSpecConfig::class.java)
        val adFormat =
            when (adType) {
                AdType.interstitial -> FacebookAdBidFormat.INTERSTITIAL
                AdType.rewarded -> FacebookAdBidFormat.REWARDED_VIDEO
                else -> throw IllegalArgumentException("Facebook bidder does not support ad type $adType")
            }
        return FacebookBidderAuctionConfig(
            placementId = spec.placementId,
            adFormat = adFormat,
        ).also {
            Logger.d(
                logTag,
                "${getLogName()} parsed auction config adType=${adType.label} placementId=${it.placementId} format=${it.adFormat}",
            )
        }
    }

    /**
     * A missing profile config is treated as an empty map, so only app_id is mandatory. When
     * timeout_ms is absent or unparsable, defaultTimeoutMs is used. An auction_type other than
     * first or second makes initialize throw.
     */
    private fun ClientBidderProfile.parseProfile(): FacebookBidderProfileConfig {
        val values = config.orEmpty()
        return FacebookBidderProfileConfig(
            appId = values.requireString("app_id"),
            platformId = values.findString("platform_id"),
            testMode = values.findBoolean("test_mode"),
            timeoutMs = values.findInt("timeout_ms")?.toLong() ?: defaultTimeoutMs,
            coppa = values.findBoolean("coppa"),
            limitedDataUse = values.findBoolean("limited_data_use"),
            auctionType =
                values
                    .findString("auction_type")
                    ?.toAuctionType(),
        ).also {
            Logger.d(
                logTag,
                "${getLogName()} parsed profile platformId=${it.platformId} testMode=${it.testMode} timeoutMs=${it.timeoutMs} coppa=${it.coppa} limitedDataUse=${it.limitedDataUse}",
            )
        }
    }

    /**
     * The hash code tells apart log lines from different bidder instances.
     */
    private fun getLogName(): String = "[FB_BIDDER@${hashCode()}]"
}

private fun Map<String, Any?>.requireString(key: String): String = findString(key) ?: throw IllegalArgumentException("Facebook bidding config requires `$key`")

/**
 * Blank strings count as absent. Non-string values fall back to toString, so a Double 12.0 yields
 * "12.0".
 */
private fun Map<String, Any?>.findString(key: String): String? = (get(key) as? String)?.ifBlank { null } ?: get(key)?.toString()?.ifBlank { null }

/**
 * Only real booleans and the exact strings "true" or "false" are accepted; anything else gives
 * null.
 */
private fun Map<String, Any?>.findBoolean(key: String): Boolean? =
    when (val value = get(key)) {
        is Boolean -> value
        is String -> value.toBooleanStrictOrNull()
        else -> null
    }

/**
 * Any other Number is truncated, so 2500.9 becomes 2500. Non-numeric strings give null.
 */
private fun Map<String, Any?>.findInt(key: String): Int? =
    when (val value = get(key)) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

/**
 * Matching ignores case, so "first" and "First" both give FIRST_PRICE.
 */
private fun String.toAuctionType(): FBAdBidAuctionType =
    when (uppercase()) {
        "FIRST" -> FBAdBidAuctionType.FIRST_PRICE
        "SECOND" -> FBAdBidAuctionType.SECOND_PRICE
        else -> throw IllegalArgumentException("Unsupported Facebook auction_type: $this")
    }

/**
 * Divides the SDK price by 100000. For example, a price of 150000 yields 1.5.
 */
internal fun BidWithNotification.priceInDollar(): Double = (price / 100000).toDouble()
