package guru.ads.fusion.engine

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class AdType private constructor(val name: String, val label: String) : Serializable {
    companion object {
        @JvmStatic
        val Interstitial = AdType(label = "INTER", name = "Interstitial")
        @JvmStatic
        val Native = AdType(label = "NATIVE", name = "Native")
        @JvmStatic
        val Rewarded = AdType(label = "REWARDED", name = "Rewarded")
        @JvmStatic
        val Banner = AdType(label = "BANNER", name = "Banner")
        @JvmStatic
        val MRec = AdType(label = "MREC", name = "MRec")

        /**
         * Matches name exactly and case-sensitively, not label; anything else throws.
         */
        fun fromName(name: String): AdType = when (name) {
            Interstitial.name -> Interstitial
            Rewarded.name -> Rewarded
            Banner.name -> Banner
            MRec.name -> MRec
            Native.name -> Native
            else -> throw IllegalArgumentException("Invalid Ad Type name")
        }
    }

    /**
     * Equality and hash use name only; label is not compared.
     */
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

    /**
     * Returns name, not label, so "Rewarded" rather than "REWARDED".
     */
    override fun toString(): String {
        return "$name"
    }
}
