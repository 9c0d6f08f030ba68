package guru.core.analytics.impl

// Timber Tagging

// Tag names for timber loggging
internal const val ACTIVITY_LIFECYCLE_MONITOR_TAG = "ScreenMonitor" // ActivityLifecycleMonitor
