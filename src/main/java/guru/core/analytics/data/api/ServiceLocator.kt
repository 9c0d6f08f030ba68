/*
 * Builds and caches a single analytics upload repository and the OkHttp and Retrofit stack behind
 * it. DNS mode, upload IP list and Cronet settings are stored here first and read only when a
 * client is built. So they must be set before provideGuruRepository or updateAnalyticsBaseUrl
 * creates one. Extra headers are read on each request instead. Every upload passes an interceptor
 * that adds headers, reports failures to EventHandler and uses the response Date header to
 * calibrate server time. A separate plain client serves the Google DNS API.
 */
package guru.core.analytics.data.api

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import guru.core.analytics.data.api.cronet.CastboxCronetInterceptor
import guru.core.analytics.data.api.dns.CompositeDns
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.api.dns.StaticDns
import guru.core.analytics.data.api.logging.Level
import guru.core.analytics.data.api.logging.LoggingInterceptor
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object ServiceLocator {
    @Volatile
    private var guruRepository: GuruRepository? = null
    /**
     * Smallest half round trip seen so far. Starting at Long.MAX_VALUE lets the first response
     * carrying a Date header always calibrate.
     */
    private var minResponseTime = Long.MAX_VALUE
    private var debug = false
    internal var dnsMode = 0
    /**
     * StaticDns and CustomDns receive this list only when a client is built.
     */
    internal var uploadIpAddress: List<String>? = null

    /**
     * Concurrent map because the interceptor reads it on OkHttp threads while addHeaderParam may
     * write to it.
     */
    private val headerParams = ConcurrentHashMap<String, String>()

    private var isEnabledCronet = false

    private val compositeDns by lazy { CompositeDns() }

    fun preloadDns(hostname: String?) {
        Timber.tag("ServiceLocator").i("preloadDns: $hostname")
        // dnsMode 1: composite DNS
        if (dnsMode != 1 || hostname.isNullOrBlank()) return
        // The lookup runs on the IO dispatcher, off the caller's thread. runCatching drops any
        // failure, and the result is only logged here.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val list = compositeDns.lookup(hostname)
                Timber.tag(CompositeDns.tag).i("preloadDns: $hostname, result: $list")
            }
        }
    }

    /**
     * Only a faster round trip than any before replaces the estimate. A 400 ms round trip gives
     * responseTime 200, so a Date of 12:00:00 yields a server time of 12:00:00.200. A later 300 ms
     * call (150) recalibrates; a 500 ms call (250) does not.
     */
    private fun calibrationTime(responseTime: Long, headers: Headers?) {
        if (headers == null || responseTime >= minResponseTime) {
            return
        }
        headers.getDate("Date")?.let {
            val serverTime = it.time + responseTime
            DateTimeUtils.initServerTime(serverTime)
            // minResponseTime moves only when a Date header was parsed, so responses without one
            // never block later calibration.
            minResponseTime = responseTime
        }
    }

    /**
     * dnsMode, uploadIpAddress and isEnabledCronet are read at build time, so changing them later
     * affects only clients built afterwards.
     */
    private fun createOkHttpClient(context: Context, readTimeOut: Long = 90, writeTimeOut: Long = 90): OkHttpClient {
        // 1: composite DNS, 2: static DNS, otherwise custom DNS
        val dns: Dns = when (dnsMode) {
            1 -> compositeDns
            2 -> StaticDns(uploadIpAddress)
            else -> CustomDns(context, uploadIpAddress)
        }
        return OkHttpClient.Builder()
            .dispatcher(Dispatcher().apply {
                maxRequests = 128          //最大并发请求数
                maxRequestsPerHost = 5     //每个主机最大请求数
            })
            .dns(dns)
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(readTimeOut, TimeUnit.SECONDS)
            .writeTimeout(writeTimeOut, TimeUnit.SECONDS)
            .addInterceptor(createAnalyticsApiInterceptor())
            .addInterceptor(createLoggingInterceptor())
            .apply {
                // Added last, so it runs after the header and logging interceptors and sees the
                // request with every added header.
                if (isEnabledCronet) addInterceptor(createCronetInterceptor())
            }
            .build()
    }

    /**
     * Uses OkHttp's default resolver and not the analytics interceptor, so Google DNS API calls do
     * not depend on the analytics DNS modes or headers.
     */
    private fun createDnsOkHttpClient(context: Context): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(createLoggingInterceptor())
            .build()
    }

    private fun createAnalyticsApi(context: Context, baseUrl: String): AnalyticsApi {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createOkHttpClient(context))
            .addConverterFactory(createJsonConvertFactory())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
        return AnalyticsApi.Creator.newInstance(retrofit)
    }

    private fun createJsonConvertFactory(): Converter.Factory {
        return GsonConverterFactory.create(GsonUtil.gson)
    }

    internal fun createLoggingInterceptor(): LoggingInterceptor {
        return LoggingInterceptor.Builder()
            .setLevel(Level.BASIC)
            .log(Log.INFO)
            .request("AnalyticsRequest")
            .response("AnalyticsResponse")
            .build()
    }

    private fun createCronetInterceptor(): Interceptor {
        return CastboxCronetInterceptor()
    }

    private fun createAnalyticsApiInterceptor(): Interceptor {
        return Interceptor { chain ->
            val originalRequest = chain.request()
            val startTime = SystemClock.elapsedRealtime()
            val request = originalRequest.newBuilder()
                .addHeader("Content-Encoding", "gzip")
                .addHeader("x_event_type", "event")
                .apply {
                    // Read on every request, so headers from addHeaderParam apply to later calls
                    // without rebuilding the client. addHeader appends, so a key already on the
                    // request gets a second value.
                    headerParams.onEach {
                        addHeader(it.key, it.value)
                    }
                }
                .build()
            try {
                chain.proceed(request).apply {
                    val endTime = SystemClock.elapsedRealtime()
                    // Half the elapsed time estimates the delay since the server stamped its Date
                    // header.
                    val responseTime = (endTime - startTime) / 2
                    calibrationTime(responseTime, this.headers)
                }
            } catch (t: Exception) {
                // Reports the error, then rethrows so the upload Single still fails.
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_API, t.message)
                throw t
            }
        }
    }

    private fun createGuruRepository(context: Context, baseUri: Uri? = null): GuruRepository {
        val api = provideAnalyticsApi(context, baseUri)
        return DefaultGuruRepository(api)
    }

    private fun provideAnalyticsApi(context: Context, baseUri: Uri? = null): AnalyticsApi {
        // The base URL comes from the explicit baseUri first, then the stored upload URL, then the
        // built-in default.
        val baseUrl = if (baseUri != null) {
            baseUri.toString()
        } else {
            val url = PreferencesManager.getInstance(context).uploadEventBaseUrl
            if (url.isNullOrEmpty()) {
                "https://collect.analytics.example/"
            } else {
                url
            }
        }
        // When a repository already exists, its current api is reused and baseUrl is ignored.
        return synchronized(this) {
            guruRepository?.analyticsApi ?: createAnalyticsApi(context, baseUrl)
        }
    }

    fun provideGuruRepository(context: Context, baseUri: Uri? = null): GuruRepository {
        // The first call wins; later calls return the cached repository and ignore their baseUri.
        synchronized(this) {
            return guruRepository ?: createGuruRepository(context, baseUri).also { guruRepository = it }
        }
    }

    fun updateAnalyticsBaseUrl(context: Context, baseUrl: String) {
        // Blank URLs are ignored, and nothing happens before a repository exists. Otherwise a
        // fresh client replaces the api and picks up the current DNS and Cronet settings.
        if (baseUrl.isBlank()) return
        guruRepository?.apply {
            this.analyticsApi = createAnalyticsApi(context, baseUrl)
        }
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun setDnsMode(dnsMode: Int) {
        // Only clients created after this call use the new mode; the value is also recorded in
        // GuruAnalyticsAudit.
        this.dnsMode = dnsMode
        GuruAnalyticsAudit.setDnsMode(dnsMode)
    }

    @Synchronized
    fun setUploadIpAddress(ipList: List<String>?) {
        // candidateIpAddress is set only when the list differs from the composite DNS's current
        // ipAddress, while uploadIpAddress is always replaced.
        if (compositeDns.ipAddress != ipList)
            compositeDns.candidateIpAddress = ipList
        uploadIpAddress = ipList
    }

    fun addHeaderParam(key: String, value: String?) {
        // Null or blank values are dropped, so an existing header cannot be cleared here; a
        // repeated key overwrites the earlier value.
        if (value.isNullOrBlank()) return
        headerParams[key] = value
    }

    fun setCronet(isEnabledCronet: Boolean) {
        // Takes effect only on clients built afterwards.
        this.isEnabledCronet = isEnabledCronet
    }

    /**
     * Uses a fixed base URL and the plain DNS client; no RxJava call adapter is registered here.
     */
    fun createGoogleDnsApi(context: Context): GoogleDnsApi {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://dns.google.com/")
            .client(createDnsOkHttpClient(context))
            .addConverterFactory(createJsonConvertFactory())
            .build()
        return GoogleDnsApi.Creator.newInstance(retrofit)
    }

}
