package guru.ads.fusion.utils

/**
 * Returns false when block throws any Throwable, after passing it to catch.
 */
inline fun catching(block: () -> Boolean, noinline catch: ((Throwable) -> Unit)? = null): Boolean {
    try {
        return block()
    } catch (e: Throwable) {
        if (catch != null) {
            catch(e)
        }
    }
    return false
}
