/*
 * Renders a nullable string map for logs as {k=v, k=v}, printing <null> for a null map and {} for
 * an empty one.
 */
package guru.ads.fusion.utils

internal object MapFormatUtils {

    fun format(obj: Map<String, Any?>?): String {
        return when {
            obj == null -> "<null>"
            obj.isEmpty() -> "{}"
            else -> obj.entries.joinToString(
                prefix = "{",
                postfix = "}",
                separator = ", "
            ) { (key, value) ->
                "$key=$value"
            }
        }
    }
}
