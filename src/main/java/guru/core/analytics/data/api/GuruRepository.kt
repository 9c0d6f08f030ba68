/*
 * Contract for uploading event JSON through a replaceable analyticsApi.
 */
package guru.core.analytics.data.api

import io.reactivex.rxjava3.core.Single

interface GuruRepository {
    var analyticsApi: AnalyticsApi
    fun uploadEvents(json: String): Single<Unit>
}
