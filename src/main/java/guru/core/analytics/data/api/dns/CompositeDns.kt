package guru.core.analytics.data.api.dns

import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

/**
 * System DNS first, then the last addresses it gave for the host, then the upload IP addresses.
 * A new IP list waits in candidateIpAddress and is taken at the next lookup.
 */
class CompositeDns : Dns {
    companion object {
        const val tag = "CompositeDns"
    }

    @Volatile
    var ipAddress: List<String>? = null

    @Volatile
    var candidateIpAddress: List<String>? = null

    private val resolved = ConcurrentHashMap<String, List<InetAddress>>()

    override fun lookup(hostname: String): List<InetAddress> {
        candidateIpAddress?.let {
            ipAddress = it
            candidateIpAddress = null
        }
        val result = runCatching { Dns.SYSTEM.lookup(hostname) }.getOrNull()?.also { resolved[hostname] = it }
            ?: resolved[hostname]
            ?: ipAddress.orEmpty().mapNotNull { ip ->
                runCatching { InetAddress.getByAddress(hostname, InetAddress.getByName(ip).address) }.getOrNull()
            }
        if (result.isEmpty()) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS, "[Composite]:$hostname")
            throw UnknownHostException("Broken composite dns lookup of $hostname")
        }
        GuruAnalyticsAudit.setServerIp(result.toString())
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_LOOKUP, "[Composite]:$result")
        return result
    }
}
