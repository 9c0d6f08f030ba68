/*
 * Static factories that turn a placement name, plus optional layout values, into the SDK's
 * show-request objects for banner, fullscreen native, interstitial and rewarded ads. @JvmStatic
 * exposes each as a plain static method on ShowRequestBuilders, so Java callers need not go
 * through Companion.
 */
package com.ralvitix.unity.ads.fusion

import guru.ads.fusion.core.banner.BannerShowRequest
import guru.ads.fusion.core.fullscreennative.FullscreenNativeShowRequest
import guru.ads.fusion.core.interstitial.InterstitialShowRequest
import guru.ads.fusion.core.rewarded.RewardedShowRequest
import guru.ads.fusion.engine.BannerPosition

class ShowRequestBuilders {

    companion object {

        /**
         * Default banner: bottom position, zero padding ratio, and null for horizontal centering.
         */
        @JvmStatic
        fun createBannerShowRequest(placement: String): BannerShowRequest =
            BannerShowRequest(placement, BannerPosition.bottom, 0F, null)

        @JvmStatic
        fun createBannerShowRequestDetail(
            placement: String,
            position: Int,
            paddingRatio: Float,
            isHorizontalCentered: Boolean?
        ): BannerShowRequest =
            BannerShowRequest(
                placement,
                when (position) {
                    // Integer codes map as 0 top, 2 start, 3 end; 1 and any other value, such as
                    // -1 or 7, fall back to bottom.
                    0 -> BannerPosition.top
                    3 -> BannerPosition.end
                    2 -> BannerPosition.start
                    else -> BannerPosition.bottom
                },
                paddingRatio,
                isHorizontalCentered
            )

        @JvmStatic
        fun createFullscreenNativeShowRequest(placement: String): FullscreenNativeShowRequest =
            FullscreenNativeShowRequest(placement)

        @JvmStatic
        fun createInterstitialShowRequest(placement: String): InterstitialShowRequest =
            InterstitialShowRequest(placement)

        @JvmStatic
        fun createRewardedShowRequest(placement: String): RewardedShowRequest =
            RewardedShowRequest(placement)
    }
}
