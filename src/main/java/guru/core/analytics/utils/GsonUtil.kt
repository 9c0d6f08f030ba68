/*
 * Exposes a single Gson instance, created once when the object loads.
 */
package guru.core.analytics.utils

import com.google.gson.Gson

object GsonUtil {
    val gson: Gson = Gson()
}
