/*
 * Fans each SDK impression out to listeners registered per ad unit: onImpressionSuccess drops null
 * data and forwards the rest to every listener whose ad unit id equals the data's mediation ad
 * unit id.
 */
package guru.ads.fusion.ironsource

import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener

class GuruIronSourceImpressionDataDispatcher : ImpressionDataListener, GuruIronSourceImpressionDataListenerRegistrar {
    private val listeners: MutableList<Pair<String, ImpressionDataListener>> = mutableListOf()

    private fun dispatchImpressionData(data: ImpressionData) {
        listeners.forEach { (adUnitId, l) ->
            if (adUnitId == data.mediationAdUnitId) {
                l.onImpressionSuccess(data)
            }
        }
    }

    override fun onImpressionSuccess(data: ImpressionData?) {
        data?.let(::dispatchImpressionData)
    }

    override fun registerImpressionDataListener(
        adUnitId: String,
        listener: ImpressionDataListener
    ) {
        // Appends without checking, so a listener registered twice gets each impression twice.
        listeners.add(Pair(adUnitId, listener))
    }

    override fun unregisterImpressionDataListener(listener: ImpressionDataListener) {
        listeners.removeAll { it.second == listener }
    }
}
