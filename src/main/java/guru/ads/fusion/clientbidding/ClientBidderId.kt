/*
 * Models a bidder identifier as a fixed set of predefined instances that are looked up by name.
 * Gson reads and writes an identifier as a bare JSON string through the nested adapter. On read,
 * the adapter turns a JSON null into null and sends every other string through fromName, so an
 * unrecognised name makes deserialization fail with IllegalArgumentException.
 */
package guru.ads.fusion.clientbidding

import androidx.annotation.Keep

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

import java.io.IOException
import java.io.Serializable
import java.util.Locale

@JsonAdapter(ClientBidderId.ClientBidderIdTypeAdapter::class)
@Keep
class ClientBidderId private constructor(val name: String) : Serializable {

    companion object {

        fun fromName(name: String): ClientBidderId {
            // Lookup ignores case, comparing against the stored name: "fb" uppercases to "FB" and
            // returns Facebook, while "facebook" becomes "FACEBOOK", matches nothing and throws.
            return when (name.uppercase(Locale.ROOT)) {
                Facebook.name -> Facebook
                else -> {
                    throw IllegalArgumentException("unsupported ClientBidderId")
                }
            }
        }

        // region Predefined

        @JvmStatic
        val Facebook = ClientBidderId("FB")

        // endregion
    }

    /**
     * Equality and hashing depend only on name, so an instance that is restored through Java
     * serialization still equals the predefined one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ClientBidderId

        return name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return name
    }

    @Keep
    class ClientBidderIdTypeAdapter : TypeAdapter<ClientBidderId?>() {
        @Throws(IOException::class)
        override fun write(out: JsonWriter, value: ClientBidderId?) {
            if (value == null) {
                out.nullValue()
                return
            }

            // Writes only the name, which is the form read expects.
            out.value(value.name)
        }

        @Throws(IOException::class)
        override fun read(`in`: JsonReader): ClientBidderId? {
            // The null token has to be consumed with nextNull before returning, or the reader
            // stays positioned on it.
            if (`in`.peek() === JsonToken.NULL) {
                `in`.nextNull()
                return null
            }

            val name = `in`.nextString()

            return fromName(name)
        }
    }

}
