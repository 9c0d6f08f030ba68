package guru.core.analytics.data.api.dns

import androidx.annotation.IntDef

/**
 * How the upload host is resolved: 0 CustomDns, 1 CompositeDns, 2 StaticDns.
 */
@IntDef(0, 1, 2)
@Retention(AnnotationRetention.SOURCE)
annotation class DnsMode
