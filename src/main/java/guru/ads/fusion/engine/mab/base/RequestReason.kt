package guru.ads.fusion.engine.mab.base

/**
 * statsName need not match the constant name; EXPIRATION maps to "exp".
 */
enum class RequestReason(val statsName: String) {
    INIT("init"),

    /**
     * request after a failure.
     */
    FAIL("fail"),

    /**
     * request after an ad impression.
     */
    SHOW("show"),

    /**
     * request for an expired ad.
     */
    EXPIRATION("exp"),
}
