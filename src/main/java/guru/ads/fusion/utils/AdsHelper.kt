/*
 * Holds a process-wide UID2 token, changed only through setUid2Token, and provides catching, which
 * runs a Boolean block and turns any thrown error into false.
 */
package guru.ads.fusion.utils

object AdsHelper {

    var uid2Token: String? = null
        private set

    fun setUid2Token(uid2Token: String?): Boolean {
        // Null or empty input leaves the stored token unchanged and reports false.
        if (uid2Token.isNullOrEmpty()) {
            return false
        }
        this.uid2Token = uid2Token
        return true
    }
}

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
