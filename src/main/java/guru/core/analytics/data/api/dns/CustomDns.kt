/*
 * Resolves hostnames for OkHttp through a chain of fallbacks: the system resolver, then Google's
 * DNS-over-HTTPS JSON API, then preset addresses plus a per-host cache, then a remote-config step.
 * System and Google answers go through cacheHostAddress, which stores the host-to-address map as
 * JSON in preferences so later failed lookups can still fall back to it. Each result returned by
 * lookup is recorded in the audit and sent to the event handler.
 */
package guru.core.analytics.data.api.dns

import android.content.Context

import com.google.gson.reflect.TypeToken

import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.GsonUtil

import java.net.InetAddress
import java.net.UnknownHostException

import kotlinx.coroutines.runBlocking

import okhttp3.Dns

/**
 * When uploadIpAddress is given, its addresses are used for every hostname and come before cached
 * ones in the cache fallback.
 */
class CustomDns(private val context: Context, private val uploadIpAddress: List<String>? = null) : Dns {

    /**
     * Built on first use by provideGoogleDnsApi and reused after that.
     */
    @Volatile
    private var googleDnsApi: GoogleDnsApi? = null

    // 注意: 不能强制转换

    private val cachedHostAddress: MutableMap<String, List<String>> by lazy {
        // Read once from preferences on first access; blank, unparsable or non-map JSON gives an
        // empty LinkedHashMap that later writes start from.
        val json = PreferencesManager.getInstance(context).hostAddressJson
        (runCatching {
            if (!json.isNullOrBlank()) {
                val mapType = object : TypeToken<MutableMap<String, List<String>>>() {}.type
                @Suppress("UNCHECKED_CAST")
                GsonUtil.gson.fromJson<Any>(json, mapType) as? MutableMap<String, List<String>>
            } else null
        }.getOrNull()) ?: LinkedHashMap()
    }

    /**
     * The instance lock keeps map updates and their JSON writes from interleaving across
     * concurrent lookups; provideGoogleDnsApi uses the same lock.
     */
    @Synchronized
    private fun cacheHostAddress(hostname: String, hostAddressList: List<String?>) {
        val pureList = hostAddressList.filterNotNull()
        // An empty answer is never cached, so a failed resolution cannot wipe a good entry.
        if(pureList.isEmpty()) {
            return
        }
        try {
            val cacheList = cachedHostAddress[hostname]?.sorted()
            if (pureList.sorted() != cacheList) {
                cachedHostAddress[hostname] = pureList
                //cache result
                PreferencesManager.getInstance(context).hostAddressJson =
                    GsonUtil.gson.toJson(cachedHostAddress)
            }
        } catch (e: Exception) {
            // Cache errors are only reported, so lookup still returns its result.
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS_CACHE, e.message)
        }
    }

    private fun convert(ip: String): InetAddress? {
        return runCatching {
            val ipBytes = ip.split(".").asSequence().mapNotNull {
                it.toInt().toByte()
            }.toList().toByteArray()
            InetAddress.getByAddress(ipBytes)
        }.getOrNull()
    }

    @Throws(UnknownHostException::class)
    private fun lookupByCacheAndRemote(hostname: String): MutableList<InetAddress> {
        val addresses = uploadIpAddress?.toMutableList() ?: ArrayList()
        cachedHostAddress[hostname]?.let {
            if(it.isNotEmpty()) {
                addresses.addAll(it)
            }
        }
        if (addresses.isNotEmpty()) {
            val result = addresses.mapNotNull {
                convert(it)
            }
            if (result.isNotEmpty()) {
                return result.toMutableList()
            }
        }
        // Reached when neither preset nor cached strings give a parseable address.
        throw UnknownHostException("Broken cache dns lookup of $hostname")
    }

    @Throws(UnknownHostException::class)
    private fun lookupByGoogleDns(hostname: String): List<InetAddress> {
        val dnsApi = provideGoogleDnsApi(context)
        // runBlocking holds the calling thread until the HTTP query finishes; network errors
        // propagate to lookup's catch.
        val response = runBlocking {
            dnsApi.ip(hostname).answer?.filter {
                // Type 1 is a DNS A record, so only IPv4 answers are kept, which matches convert.
                it.type == 1
            }?.mapNotNull {
                it.data
            }
        }
        if (!response.isNullOrEmpty()) {
            // The raw strings are cached before conversion.
            cacheHostAddress(hostname, response)
            val result = response.mapNotNull {
                convert(it)
            }
            if (result.isNotEmpty()) {
                return result
            }
        }
        throw UnknownHostException("Broken Google dns lookup of $hostname")
    }

    @Throws(UnknownHostException::class)
    private fun lookupByRemoteConfig(hostname: String): List<InetAddress> {
        throw UnknownHostException("Broken remote config lookup of $hostname")

    }

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        // The system stage catches only UnknownHostException, the Google stage catches any
        // Exception, and the cache stage catches UnknownHostException before the final step.
        val result = try {
            // 系统
            Dns.SYSTEM.lookup(hostname).apply {
                cacheHostAddress(hostname, map { it.hostAddress })
            }
        } catch (e: UnknownHostException) {
            try {
                // google
                lookupByGoogleDns(hostname)
            } catch (e: Exception) {
                try {
                    // cache
                    lookupByCacheAndRemote(hostname)
                } catch (e: UnknownHostException) {
                    // Reported only after the system, Google and cache stages have all failed.
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS, e.message)
                    // remote config
                    lookupByRemoteConfig(hostname)
                }

            }
        }
        GuruAnalyticsAudit.setServerIp(result.toString())
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_LOOKUP, "[Custom]:$result")
        return result
    }

    fun provideGoogleDnsApi(context: Context): GoogleDnsApi {
        return synchronized(this) { // Ensure synchronization
            // The null check runs under the lock, so concurrent callers share one instance.
            googleDnsApi ?: run { // Initialize if null
                ServiceLocator.createGoogleDnsApi(context)
            }.also {
                googleDnsApi = it
            }
        }
    }

}
