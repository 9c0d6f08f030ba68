/*
 * Closed set of ad platforms, each a singleton identified by a short uppercase name, and the
 * private constructor means only the companion's instances exist. Lookup by name ignores case, and
 * Gson reads and writes a platform as that bare name string through the nested adapter. Equality
 * and hashing go by name alone, so an instance restored by Java serialization still equals its
 * singleton.
 */
package guru.ads.fusion.engine

import androidx.annotation.Keep
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import guru.ads.fusion.utils.log.Logger
import java.io.Serializable
import java.util.Locale
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(AdPlatform.AdPlatformTypeAdapter::class)
@Keep
class AdPlatform private constructor(val name: String) : Serializable {
    companion object {
        @JvmStatic
        val adMob = AdPlatform(name = "ADMOB")
        @JvmStatic
        val Amazon = AdPlatform(name = "AMZ")
        @JvmStatic
        val facebook = AdPlatform(name = "FB")
        @JvmStatic
        val ironSource = AdPlatform(name = "ULP")
        @JvmStatic
        val MAX = AdPlatform(name = "MAX")
        @JvmStatic
        val TradPlus = AdPlatform(name = "TP")
        @JvmStatic
        val pangle = AdPlatform(name = "PANGLE")
        @JvmStatic
        val invalid = AdPlatform(name = "INVALID")
        @JvmStatic
        val Test = AdPlatform(name = "TEST")
        @JvmStatic
        val mock = AdPlatform(name = "MOCK")
        @JvmStatic
        val fusion = AdPlatform(name = "FUSION")
        @JvmStatic
        val FusionBidding = AdPlatform(name = "FUSION_BIDDING")

        /**
         * Same lookup as fromName, but an unrecognised name throws IllegalArgumentException
         * instead of returning null.
         */
        fun fromNameThrows(name: String): AdPlatform =
            fromName(name)
                ?: throw IllegalArgumentException("unsupported platform $name")

        /**
         * The name is upper-cased with Locale.ROOT, so "admob" maps to adMob on any device locale.
         * Only the nine names listed below are recognised; any other name, including "TP",
         * "INVALID" and "FUSION", is logged and yields null.
         */
        fun fromName(name: String): AdPlatform? {
            val upName = name.uppercase(Locale.ROOT)
            return when (upName) {
                adMob.name -> adMob
                Amazon.name -> Amazon
                facebook.name -> facebook
                ironSource.name -> ironSource
                MAX.name -> MAX
                pangle.name -> pangle
                Test.name -> Test
                mock.name -> mock
                FusionBidding.name -> FusionBidding
                else -> {
                    Logger.e("AdPlatform", "unsupported platform $name")
                    null
                }
            }
        }
    }

    /**
     * Requires the exact same class and an equal name, which keeps equals consistent with hashCode
     * below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AdPlatform

        if (name != other.name) return false

        return true
    }

    @Keep
    class AdPlatformTypeAdapter : TypeAdapter<AdPlatform>() {
        /**
         * A JSON null consumes the token and yields null. Any other value is read as a string, and
         * a token that nextString cannot read or an unrecognised name yields null rather than
         * failing the whole parse.
         */
        override fun read(reader: JsonReader): AdPlatform? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return try {
                fromName(reader.nextString())
            } catch (tr: Throwable) {
                Logger.e("AdPlatform", "unsupported platform", tr)
                null
            }
        }

        /**
         * Writes only the bare name, so a value round-trips through read only when fromName
         * recognises that name.
         */
        override fun write(out: JsonWriter, value: AdPlatform?) {
            if (value == null) {
                out.nullValue()
            } else {
                out.value(value.name)
            }
        }
    }

    override fun hashCode(): Int {

        return name.hashCode()
    }

    override fun toString(): String {
        return "$name"
    }
}
