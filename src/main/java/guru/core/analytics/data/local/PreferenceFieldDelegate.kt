/*
 * Backs properties on a PreferenceHolder. Reads check the shared PreferenceHolder.CACHE first,
 * then the SharedPreferences, and finally the default. Writes update the cache at once and save
 * with apply(). Only String, Int, Long, Boolean and Float can be stored; getFromPreference and
 * putValue throw for any other class.
 */
package guru.core.analytics.data.local

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * A property stored under key in its PreferenceHolder: read from the cache or the preferences
 * (default when absent), written to both; null removes the key.
 */
class PreferenceFieldDelegate<T : Any>(
    private val clazz: KClass<T>,
    private val key: String,
    private val default: () -> T,
) : ReadWriteProperty<PreferenceHolder, T?> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T? {
        val cached = PreferenceHolder.CACHE.get(key)
        // isInstance means a cached value of another type under the same key is ignored. A value
        // read from preferences is not put back into the cache.
        if (clazz.isInstance(cached)) return cached as T
        // Any throw, such as an unsupported class or a ClassCastException from a key stored with
        // another type, gives default(). A null getString also gives default(), so default() can
        // run twice.
        return runCatching { getFromPreference(thisRef.preferences, clazz, default(), key) }.getOrNull() ?: default()
    }

    override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        if (value == null) {
            thisRef.removeValue(key)
            return
        }
        // The cache is set before the asynchronous apply(), so the next read sees the new value at
        // once.
        PreferenceHolder.CACHE.put(key, value)
        val editor = thisRef.preferences.edit()
        putValue(editor, clazz, value, key)
        editor.apply()
    }
}

/** Reads key as clazz's type; defaultValue when absent. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> getFromPreference(preferences: android.content.SharedPreferences, clazz: KClass<T>, defaultValue: T?, key: String): T? {
    // The contains check means the 0 and false fallbacks below are never returned for an absent
    // key.
    if (!preferences.contains(key)) return defaultValue
    return when (clazz) {
        String::class -> preferences.getString(key, null)
        Int::class -> preferences.getInt(key, 0)
        Long::class -> preferences.getLong(key, 0L)
        Boolean::class -> preferences.getBoolean(key, false)
        Float::class -> preferences.getFloat(key, 0f)
        else -> throw IllegalArgumentException("Unsupported preference type $clazz")
    } as T?
}

/** Writes value with the editor method for clazz's type. */
fun <T : Any> putValue(editor: android.content.SharedPreferences.Editor, clazz: KClass<T>, value: T, key: String) {
    // An unsupported class throws here after the caller has already opened the editor, so nothing
    // is written.
    when (clazz) {
        String::class -> editor.putString(key, value as String)
        Int::class -> editor.putInt(key, value as Int)
        Long::class -> editor.putLong(key, value as Long)
        Boolean::class -> editor.putBoolean(key, value as Boolean)
        Float::class -> editor.putFloat(key, value as Float)
        else -> throw IllegalArgumentException("Unsupported preference type $clazz")
    }
}
