package guru.ads.fusion.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import guru.ads.fusion.engine.AdPlatform

/**
 * The ads' Gson: a set of ad platforms skips the names it does not know.
 */
internal object GsonUtil {
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(
            TypeToken.getParameterized(Set::class.java, AdPlatform::class.java).type,
            AdPlatformSetDeserializer()
        )
        .create()
}
