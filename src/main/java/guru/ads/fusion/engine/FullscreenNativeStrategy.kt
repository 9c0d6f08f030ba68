package guru.ads.fusion.engine

/**
 * Fullscreen Native Ad strategy type
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class FullscreenNativeStrategy {
    companion object {
        /**
         * Zero is the only strategy value this annotation defines.
         */
        const val DEFAULT = 0
    }
}
