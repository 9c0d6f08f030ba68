/*
 * Checks at runtime whether the IronSource mediation adapter of MAX or AdMob is on the classpath
 * while that platform is enabled, and aborts with IronSourceAdapterConflictException if so.
 */
package guru.ads.fusion.utils

import guru.ads.fusion.engine.AdPlatform
import guru.ads.fusion.utils.log.Logger

internal class ConflictDetector {

    companion object {
        /**
         * Class.forName also initializes the class; only ClassNotFoundException maps to false, and
         * other errors propagate to the caller's runCatching.
         */
        private fun checkClass(name: String): Boolean =
            try {
                Class.forName(name)
                true
            } catch (e: ClassNotFoundException) {
                false
            }

        fun assertIronSourceAdapters(adPlatform: Set<AdPlatform>) {
            runCatching {
                if (adPlatform.contains(AdPlatform.MAX) &&
                    checkClass("com.applovin.mediation.adapters.IronSourceMediationAdapter")
                ) {
                    val reason =
                        "contains IronSource Adapter from Max, which conflicts with IronSource aggregator"
                    Logger.e("FusionAdsSdk", reason)
                    throw IronSourceAdapterConflictException()
                }
                if (adPlatform.contains(AdPlatform.adMob) &&
                    checkClass("com.google.ads.mediation.ironsource.IronSourceMediationAdapter")
                ) {
                    val reason =
                        "contains IronSource Adapter from AdMob, which conflicts with IronSource aggregator"
                    Logger.e("FusionAdsSdk", reason)
                    throw IronSourceAdapterConflictException()
                }
            }.onFailure {
                // Only the conflict exception is rethrown; any other failure, such as an error
                // while loading a class, is swallowed and the check passes.
                if (it is IronSourceAdapterConflictException) {
                    throw it
                }
            }
        }
    }
}
