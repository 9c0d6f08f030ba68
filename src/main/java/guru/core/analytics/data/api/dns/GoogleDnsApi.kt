/*
 * Retrofit interface for the resolve endpoint: it sends the hostname as the name query parameter
 * and decodes the JSON into IpResponse.
 */
package guru.core.analytics.data.api.dns

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

interface GoogleDnsApi {

    @GET("resolve")
    suspend fun ip(@Query("name") name: String): IpResponse

    object Creator {
        fun newInstance(retrofit: Retrofit): GoogleDnsApi {
            return retrofit.create(GoogleDnsApi::class.java)
        }
    }
}
