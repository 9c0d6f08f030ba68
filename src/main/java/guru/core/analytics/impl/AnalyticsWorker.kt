package guru.core.analytics.impl

import android.content.Context
import android.net.Uri
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.log.PersistentTree
import timber.log.a_2 as Timber
import vb.q_2 as Single

/**
 * WorkManager worker that uploads stored events. The forced-upload exit and the error handler both
 * report Result.success.
 */
internal class AnalyticsWorker(val context: Context, workerParams: WorkerParameters) :
    RxWorker(context.applicationContext, workerParams) {

    companion object {
        internal const val WORKER_NAME = "AnalyticsUploader"
        internal const val WORKER_TAG = "$WORKER_NAME"
    }

    private fun buildGuruRepository(context: Context): GuruRepository {
        val preferencesManager = PreferencesManager.getInstance(context)
        // A missing DNS mode counts as 0. It is set before either repository below is built.
        val dnsStrategy = preferencesManager.getDnsMode() ?: 0
        ServiceLocator.dnsMode = dnsStrategy

        val baseUrl = preferencesManager.getUploadEventBaseUrl()
        Timber.j("AnalyticsWorker").i("baseUrl: $baseUrl useCompositeDns: $dnsStrategy")
        if (baseUrl != null) {
            runCatching {
                val uri = Uri.parse(baseUrl)
                val scheme = uri.scheme
                // Only a URL whose scheme starts with "http" is used. The return leaves
                // buildGuruRepository from inside the inline runCatching. A bad scheme or a parse
                // exception falls through to the default repository.
                if (scheme != null && scheme.startsWith("http")) {
                    return ServiceLocator.provideGuruRepository(context, uri)
                }
            }.onFailure {
                Timber.k("[Worker] Invalid base url: $baseUrl")
            }
        }
        // Optional upload IP addresses, separated by '|'
        val configHostList = preferencesManager.getUploadIpAddressList()?.split("|")
        // The IP list is only reached when no valid base URL returned above.
        configHostList?.takeIf { it.isNotEmpty() }?.let { ServiceLocator.uploadIpAddress = it }
        return ServiceLocator.provideGuruRepository(context)

    }

    override fun createWork(): Single<Result> {
        // Plant the persistent log tree only once per process
        if (GuruAnalyticsImpl.timberPlanted.compareAndSet(false, true))
            Timber.i(PersistentTree(context, true))
        // When forceUpload returns true, the database is never initialized or read.
        val forceUpload = GuruAnalytics.INSTANCE.forceUpload("AnalyticsWorker")
        Timber.a("OnWork..forceUpload:$forceUpload")
        if (forceUpload) {
            return Single.j(Result.success())
        }

        GuruAnalyticsDatabase.initialize(context)
        EventInfoStore.initialize(context)
        Timber.a("OnWork..initialized")

        val preferencesManager = PreferencesManager.getInstance(context)
        // A missing preference counts as false, which selects uploadEvents(500) below.
        val configSerialUpload = preferencesManager.getSerialUpload() ?: false
        val p = EventEngine(context, guruRepository = buildGuruRepository(context))
        p.useSerialUpload = configSerialUpload

        return p.validateEvents()
            .f { x -> Timber.a("validateEvents deleted:${x.first} reset:${x.second}") }
            .r()
            .u {
                if (configSerialUpload) p.uploadEvents2() else p.uploadEvents(500)
            }
            .G { true }
            .a0()
            .k { Result.success() }
            .m { Result.success() } // CONTINUE ON ERROR
    }
}
