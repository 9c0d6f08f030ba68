package guru.core.analytics.impl

/** A receiver of delivered events (GuruAnalyticsImpl keeps a list of them). */
interface EventDeliver
