/*
 * Holds the settings for one ad unit and builds a deterministic cache key from them. cacheKey
 * joins the engine id, the unit id, the optional slot and provider key, a canonical JSON-like
 * rendering of providerConfig and the sorted capabilities, with fixed placeholders for nulls.
 * canonicalValue recurses through maps, sets, iterables and arrays, and quoteString escapes each
 * string it emits, so map key order and set order do not change the key.
 */
package guru.ads.fusion.core

data class AdConfig(
    val engineId: Int,
    val adUnitId: String,
    val adAmazonSlotId: String?,
    val requireDisableAutoRetries: Boolean = false,
    val requiredDefaultFloorPrice: Double? = null,
    val providerConfigKey: String? = null,
    val providerConfig: Map<String, Any>? = null,
    val aggregatorCapabilities: Set<String>? = null
) {
    /**
     * 安全地将字符串转换为 JSON 字符串字面量
     * 手动处理特殊字符转义
     */
    private fun quoteString(str: String): String {
        // 使用构造 StringBuilder 时预估容量，减少扩容次数
        val out = StringBuilder(str.length + 2) // +2 是为两侧引号
        out.append('"')
        for (ch in str) {
            when (ch) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> {
                    if (ch.code < 0x20) {
                        out.append("\\u")
                          .append(ch.code.toString(16).padStart(4, '0'))
                    } else {
                        out.append(ch)
                    }
                }
            }
        }
        out.append('"')
        return out.toString()
    }
    
    /**
     * 规范化 JSON 序列化器，确保相同对象总是生成相同的 JSON 字符串
     * 
     * 不依赖 toString() 的稳定性，确保跨 Map 实现版本的一致性
     */
    private fun canonicalValue(value: Any?): String {
        // Maps are written with their keys sorted, and entries whose key is not a String are
        // dropped, so a map with b=1 and a="x" renders as {"a":"x","b":1}.
        return when (value) {
            null -> "null"
            is String -> quoteString(value)
            is Number, is Boolean -> value.toString()
            is Map<*, *> -> {
                // 排序 Map 的键值对，确保確定性输出
                value.entries
                    .filter { (k, _) -> k is String }
                    .sortedBy { (k, _) -> k as String }
                    .joinToString(
                        prefix = "{",
                        postfix = "}"
                    ) { (k, v) ->
                        "${quoteString(k as String)}:${canonicalValue(v)}"
                    }
            }
            is Set<*> -> {
                // Sets are order-agnostic, sort them for consistency. Checked before Iterable,
                // which every Set also is.
                value.map { canonicalValue(it) }.sorted().joinToString(prefix = "[", postfix = "]")
            }
            is Iterable<*> -> {
                // Lists and other iterables keep their order, so the same elements in a different
                // order give a different key.
                value.joinToString(prefix = "[", postfix = "]") { canonicalValue(it) }
            }
            is Array<*> -> {
                value.joinToString(prefix = "[", postfix = "]") { canonicalValue(it) }
            }
            else -> {
                // 兜底策略：返回字符串表示，并转义
                quoteString(value.toString())
            }
        }
    }

    /**
     * Recomputed on every access, and requireDisableAutoRetries and requiredDefaultFloorPrice are
     * not part of it.
     */
    val cacheKey: String
        get() = buildString {
            append(engineId)
            append('_')
            append(adUnitId)
            append('_')
            append(adAmazonSlotId ?: "noamz")
            append('_')
            append(providerConfigKey ?: "noprovider")
            append('_')
            // A null providerConfig gives noconfig, while an empty map gives {}.
            append(providerConfig?.let { canonicalValue(it) } ?: "noconfig")
            append('_')
            // Capabilities are sorted, so a set of b and a always yields "a,b".
            append(aggregatorCapabilities?.sorted()?.joinToString(",") ?: "nocapabilities")
        }
}
