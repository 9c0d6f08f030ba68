package guru.core.analytics.data.api.logging

/** How much of each exchange LoggingInterceptor writes. */
enum class Level {
    NONE,
    /** Request line, and response status with the time taken. */
    BASIC,
}
