/*
 * Maps any host name to fixed addresses, records the outcome in GuruAnalyticsAudit, and reports it
 * to EventHandler.
 */
package guru.core.analytics.data.api.dns

import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.net.InetAddress
import okhttp3.Dns

/**
 * Resolves every host to the configured upload IP addresses; the system DNS only without any.
 */
class StaticDns(private val uploadIpAddress: List<String>?) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // Each entry is parsed with getByName and re-labelled with the requested host. Entries
        // that fail are dropped, and when none are left the system DNS may still throw
        // UnknownHostException.
        val result = uploadIpAddress.orEmpty().mapNotNull { ip ->
            runCatching { InetAddress.getByAddress(hostname, InetAddress.getByName(ip).address) }.getOrNull()
        }.ifEmpty { Dns.SYSTEM.lookup(hostname) }
        GuruAnalyticsAudit.setServerIp(result.toString())
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_LOOKUP, "[Static]:$result")
        return result
    }
}
