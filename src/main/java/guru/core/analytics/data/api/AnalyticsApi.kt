/*
 * Retrofit interface that POSTs a request body to the relative path event and returns a Single;
 * Creator builds its implementation from the given Retrofit.
 */
package guru.core.analytics.data.api

import io.reactivex.rxjava3.core.Single
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

interface AnalyticsApi {
    @POST("event")
    fun uploadEvent(
        @Body body: RequestBody,
    ): Single<Unit>

    object Creator {
        fun newInstance(retrofit: Retrofit): AnalyticsApi {
            return retrofit.create(AnalyticsApi::class.java)
        }
    }
}
