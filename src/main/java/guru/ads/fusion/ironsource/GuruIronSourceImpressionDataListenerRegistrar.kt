package guru.ads.fusion.ironsource

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener

/**
 * Where an IronSource ad registers for the impression data of its ad unit.
 */
interface GuruIronSourceImpressionDataListenerRegistrar {
    fun registerImpressionDataListener(adUnitId: String, listener: ImpressionDataListener)

    fun unregisterImpressionDataListener(listener: ImpressionDataListener)
}
