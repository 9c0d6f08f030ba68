package guru.ads.fusion.engine

import android.util.SparseArray

/**
 * Entries for which function returns false are removed, and entries returning true are kept.
 */
private inline fun <reified T> SparseArray<T>.removeIf(function: (Int, T) -> Boolean) {
    // Keys are collected first and removed after the loop, because removing during the index-based
    // pass would shift indices and skip entries.
    val removingKeys = mutableSetOf<Int>()
    for (i in 0 until size()) {
        val key = keyAt(i)
        val value = valueAt(i)
        if (!function(key, value)) {
            removingKeys.add(key)
        }
    }
    removingKeys.forEach { remove(it) }
}
