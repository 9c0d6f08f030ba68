package guru.core.analytics.data.local

import android.util.LruCache

/** The in-memory values of PreferenceHolder, by key. */
object PreferenceCache : LruCache<String, Any>(256)
