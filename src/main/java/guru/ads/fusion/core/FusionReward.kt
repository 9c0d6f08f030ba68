/*
 * A reward as the SDK passes it on: only its integer amount.
 */
package guru.ads.fusion.core

interface FusionReward {
    val rewardAmount: Int
}
