package guru.ads.fusion.engine

/**
 * An engine that wants updates from the engine manager; see [OrientationAware].
 */
interface EngineAware

interface EngineAwareRegistry {
    fun registerAware(engineAware: EngineAware)

    fun unregisterAware(engineAware: EngineAware)
}

interface OrientationAware : EngineAware {
    fun onOrientationUpdate(@ScreenOrientation orientation: Int)
}
