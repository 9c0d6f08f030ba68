package guru.ads.fusion.engine.mab.base

/**
 * Cancels a scheduled or active source.
 */
public interface MabCancellable {
    /** Cancels the source. */
    public fun cancel()
}
