/*
 * Uploads stored analytics events as a WorkManager RxWorker. createWork plants the persistent log
 * tree once per process and ends at once with success if GuruAnalytics.forceUpload returns true.
 * Otherwise it initializes the database and event store and builds a repository from saved
 * preferences. It then validates events before uploading them, either serially or through
 * uploadEvents(500). Errors are turned into success, so WorkManager never sees a failed run.
 */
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
import io.reactivex.rxjava3.core.Single
import timber.log.Timber

internal class AnalyticsWorker(val context: Context, workerParams: WorkerParameters) :
    RxWorker(context.applicationContext, workerParams) {

    companion object {
        internal const val WORKER_NAME = "AnalyticsUploader"
        internal const val WORKER_TAG = WORKER_NAME
    }

    private fun buildGuruRepository(context: Context): GuruRepository {
        val preferencesManager = PreferencesManager.getInstance(context)
        val dnsStrategy = preferencesManager.dnsMode ?: 0
        ServiceLocator.dnsMode = dnsStrategy

        val baseUrl = preferencesManager.uploadEventBaseUrl
        Timber.tag("AnalyticsWorker").i("baseUrl: $baseUrl useCompositeDns: $dnsStrategy")
        if (baseUrl != null) {
            runCatching {
                val uri = Uri.parse(baseUrl)
                val scheme = uri.scheme
                if (scheme != null && scheme.startsWith("http")) {
                    // runCatching is inline, so this return leaves buildGuruRepository itself, not
                    // just the lambda.
                    return ServiceLocator.provideGuruRepository(context, uri)
                }
            }.onFailure {
                Timber.w("[Worker] Invalid base url: $baseUrl")
            }
        }
        // Optional upload IP addresses, separated by '|'
        val configHostList = preferencesManager.uploadIpAddressList?.split("|")
        // A null IP list leaves ServiceLocator.uploadIpAddress as it was.
        configHostList?.takeIf { it.isNotEmpty() }?.let { ServiceLocator.uploadIpAddress = it }
        return ServiceLocator.provideGuruRepository(context)

    }

    override fun createWork(): Single<Result> {
        // Plant the persistent log tree only once per process
        if (GuruAnalyticsImpl.timberPlanted.compareAndSet(false, true))
            Timber.plant(PersistentTree(context, true))
        val forceUpload = GuruAnalytics.INSTANCE.forceUpload("AnalyticsWorker")
        Timber.d("OnWork..forceUpload:$forceUpload")
        if (forceUpload) {
            return Single.just(Result.success())
        }

        // Database and store initialization happen before the repository and engine are built
        // below.
        GuruAnalyticsDatabase.initialize(context)
        EventInfoStore.initialize(context)
        Timber.d("OnWork..initialized")

        val preferencesManager = PreferencesManager.getInstance(context)
        val configSerialUpload = preferencesManager.serialUpload ?: false
        val engine = EventEngine(context, guruRepository = buildGuruRepository(context))
        engine.useSerialUpload = configSerialUpload

        // validateEvents emits a pair that is logged as deleted and reset counts. Each upload
        // emission is mapped to true and gathered with toList, so the Single finishes only after
        // the whole upload stream completes.
        return engine.validateEvents()
            .doOnSuccess { result -> Timber.d("validateEvents deleted:${result.first} reset:${result.second}") }
            .toFlowable()
            .flatMap {
                if (configSerialUpload) engine.uploadEventsSerially() else engine.uploadEvents(500)
            }
            .map { true }
            .toList()
            .map { Result.success() }
            .onErrorReturn { Result.success() } // CONTINUE ON ERROR
    }
}
