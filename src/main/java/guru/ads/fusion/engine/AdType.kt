/*
 * Closed set of ad formats, each a singleton carrying a display name and a short uppercase label.
 * The private constructor means the companion's five instances are the only ones, and equality and
 * hashing use the name while ignoring the label.
 */
package guru.ads.fusion.engine

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class AdType private constructor(val name: String, val label: String) : Serializable {
    companion object {
        @JvmStatic
        val interstitial = AdType(label = "INTER", name = "Interstitial")
        @JvmStatic
        val Native = AdType(label = "NATIVE", name = "Native")
        @JvmStatic
        val rewarded = AdType(label = "REWARDED", name = "Rewarded")
        @JvmStatic
        val banner = AdType(label = "BANNER", name = "Banner")
        @JvmStatic
        val mRec = AdType(label = "MREC", name = "MRec")

        /**
         * Matches the exact, case-sensitive display name such as "Rewarded", not the label;
         * "REWARDED" or any unknown string throws IllegalArgumentException.
         */
        fun fromName(name: String): AdType = when (name) {
            interstitial.name -> interstitial
            rewarded.name -> rewarded
            banner.name -> banner
            mRec.name -> mRec
            Native.name -> Native
            else -> throw IllegalArgumentException("Invalid Ad Type name")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AdType

        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {

        return name.hashCode()
    }

    override fun toString(): String {
        return "$name"
    }
}
