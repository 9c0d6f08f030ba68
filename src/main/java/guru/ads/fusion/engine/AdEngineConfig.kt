/*
 * Engine configuration that Gson fills by serialized field name; faUnitId falls back to "default"
 * when fa_unit_id is missing or null.
 */
package guru.ads.fusion.engine

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

@Keep
data class AdEngineConfig(
    @SerializedName("strategy")
    val strategy: Int,
    @SerializedName("fa_unit_id")
    private val faUnitIdValue: String? = null,
    @SerializedName("config")
    val config: Map<String, Any> = emptyMap()
) : Serializable {
    val faUnitId: String get() = faUnitIdValue ?: "default"
}
