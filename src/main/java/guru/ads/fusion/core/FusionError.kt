/*
 * Describes an ad error with a numeric code, message, waterfall name, extra info and cause.
 */
package guru.ads.fusion.core

interface FusionError {
    /**
     * Gives negative codes for timeouts and unknown failures.
     */
    enum class ErrorCodes(val code: Int) {
        TIMEOUT(code = -100001),
        UNKNOWN(code = -100000)
    }

    val errorCode: Int
    val message: String
    val waterfallName: String?
    val info: String?
    val cause: Throwable?
}
