/*
 * Resolves hostnames for OkHttp using only Google's DNS-over-HTTPS JSON API, with no system
 * fallback and no cache. It keeps the IPv4 answers and throws UnknownHostException when none
 * parse.
 */
package guru.core.analytics.data.api.dns

import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.api.logging.LoggingInterceptor
import guru.core.analytics.utils.GsonUtil

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.runBlocking

import okhttp3.Dns
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GoogleDns : Dns {

    private val loggingInterceptor: LoggingInterceptor by lazy {
        ServiceLocator.createLoggingInterceptor()
    }

    /**
     * This dedicated client, with 90-second timeouts and logging, carries the resolve queries.
     */
    private val googleDnsOkHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()
    }

    //port: 443
    private val googleDnsApi: GoogleDnsApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Built once under a lock on first lookup.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://dns.google.com/")
            .client(googleDnsOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create(GsonUtil.gson))
            .build()
        GoogleDnsApi.Creator.newInstance(retrofit)
    }

    /**
     * Same IPv4 parsing as CustomDns: a malformed string or one without four parts yields null.
     */
    private fun convert(ip: String): InetAddress? {
        return runCatching {
            val ipBytes = ip.split(".").asSequence().mapNotNull {
                it.toInt().toByte()
            }.toList().toByteArray()
            InetAddress.getByAddress(ipBytes)
        }.getOrNull()
    }

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        // Blocks the OkHttp thread until the query returns; network errors are not caught here.
        val response = runBlocking {
            googleDnsApi.ip(hostname).answer?.filter {
                // Type 1 keeps only A records.
                it.type == 1
            }?.mapNotNull {
                it.data
            }
        }
        if (!response.isNullOrEmpty()) {
            val result = response.mapNotNull {
                convert(it)
            }
            if (result.isNotEmpty()) {
                return result
            }
        }
        // Covers a missing Answer array, an empty one, or answers that do not parse.
        throw UnknownHostException("Broken Google dns lookup of $hostname")
    }

}
