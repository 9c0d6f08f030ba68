package guru.ads.fusion.engine.mab.base

/**
 * Reports whether the current network can satisfy Mab's internet requirement.
 */
public interface MabNetworkAvailabilityMonitoring {
    /** Current connectivity state. Implementations should fail open when availability cannot be read. */
    public fun isNetworkAvailable(): Boolean

    /**
     * Observes network-state changes until the returned source is cancelled.
     * Implementations may debounce online transitions to avoid reacting to short-lived connectivity.
     */
    public fun observe(observer: (Boolean) -> Unit): MabCancellable
}
