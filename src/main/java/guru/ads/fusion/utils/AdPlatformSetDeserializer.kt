/*
 * Gson deserializer that turns a JSON array of platform names into a set of AdPlatform values,
 * resolving each string through AdPlatform.fromName.
 */
package guru.ads.fusion.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import guru.ads.fusion.engine.AdPlatform
import java.lang.reflect.Type

internal class AdPlatformSetDeserializer : JsonDeserializer<Set<AdPlatform>> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Set<AdPlatform> {
        // Duplicate names collapse into one entry through toSet; a JSON value that is not an array
        // fails in asJsonArray.
        return json.asJsonArray.mapNotNull {
            // unknown platform names are skipped
            try {
                AdPlatform.fromName(it.asString)
            } catch (e: IllegalArgumentException) {
                null
            }
        }.toSet()
    }
}
