/*
 * Gzips the event JSON and sends it as the upload body through the current analyticsApi. If
 * compression returns null, an error Single is returned and no request is made. analyticsApi is
 * read on each call, so replacing it sends later uploads through the new client.
 */
package guru.core.analytics.data.api

import guru.core.analytics.utils.GZipUtils
import io.reactivex.rxjava3.core.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class DefaultGuruRepository(override var analyticsApi: AnalyticsApi) : GuruRepository {
    override fun uploadEvents(json: String): Single<Unit> {
        val compressedBytes = GZipUtils.compress(json) ?:
            return Single.error(IllegalArgumentException("param json is null or gzip fail"))
        val body = compressedBytes.toRequestBody("application/json".toMediaType())
        return analyticsApi.uploadEvent(body)
    }
}
