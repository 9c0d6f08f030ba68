/*
 * Keeps key-value settings in an in-memory cache backed by a named private SharedPreferences file,
 * for subclasses that declare properties through bind. Reads try the cache first and fall back to
 * the preferences file. Writes update the cache at once and queue the disk write on one background
 * thread, so a get right after set sees the new value before it is stored.
 */
package guru.core.analytics.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.LruCache
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * SharedPreference辅助类，提供异步操作SharedPreference的功能。只需要定义PreferenceHolder的子类，
 *
 * 并通过bind方法定义所需的preference即可。
 * 数据持久化操作在线程池中执行。
 *
 * */
@Suppress("UNCHECKED_CAST")
abstract class PreferenceHolder(val context: Context,
                                val name: String) {

    companion object {

        /**
         * With zero core threads, an unbounded queue and at most one thread, queued tasks run one
         * at a time in submission order, and the idle thread ends after 60 seconds.
         */
        @JvmStatic
        val EXECUTOR = ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
                LinkedBlockingQueue<Runnable>())

        @JvmStatic
        val SCHEDULER: Scheduler = Schedulers.from(EXECUTOR)

        /**
         * This cache lives in the companion, so every holder instance shares it, keyed by key
         * alone.
         */
        @JvmStatic
        val CACHE: LruCache<String, Any> = PreferenceCache
    }

    /**
     * 同步获取SharedPreferences
     * */
    val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * 获取内存缓存中的key对应的值，如果不存在，则从SharedPreferences读取，默认值为defaultValue
     * */
    inline fun <reified T : Any> get(key: String, defaultValue: T? = null): T? {
        val result = CACHE.get(key)
        return try {
            // If there is no cached value, or the cached value has another type, the read falls
            // through to the preferences file instead of failing the cast.
            if (T::class.isInstance(result)) {
                result as T
            } else {
                getFromPreference(preferences, T::class, defaultValue, key)
            }
        } catch (th: Throwable) {
            // Any error while reading, such as a stored value of another type, yields
            // defaultValue.
            defaultValue
        }
    }

    /**
     * 异步获取SharedPreferences
     * */
    fun getSharedPreferences(): Single<SharedPreferences> = Single.just(preferences)

    /**
     * 同步获取SharedPreferences
     * */
    fun getSharedPreferencesDirectly(): SharedPreferences = preferences!!


    fun removeValue(key: String) {
        CACHE.remove(key)
        // The cache entry is gone at once, while the commit runs later on the background thread.
        getSharedPreferences().observeOn(SCHEDULER).subscribe({
            it.edit().remove(key).commit()
        }, {
            Timber.e(it, "removeValue error!")
        })
    }

    /**
     * 把value写入内存缓存和preference，preference的写入在子线程中执行；value为null时删除该key
     * */
    inline fun <reified T : Any> set(key: String, value: T?) {
        if (value != null) {
            CACHE.put(key, value)
        } else {
            CACHE.remove(key)
        }

        // This runs on the background thread after the cache update, so file writes keep call
        // order.
        getSharedPreferences().observeOn(SCHEDULER).subscribe({
            if (value == null) {
                // This queues a second task on the same executor, so for set(k, null) the file
                // entry is removed only after both queued tasks run.
                removeValue(key)
            } else {
                val editor = it.edit()
                // T::class decides how putValue stores the value.
                putValue(editor, T::class, value, key)
                editor.apply()
            }
        }, {
            it.printStackTrace()
            Log.d("Preference", "====> jdoe saveNewValue error!", it)
        })
    }

    /**
     * 绑定Preference的key和defaultValue, 并且返回
     * ReadWriteProperty
     *
     * */
    protected inline fun <reified T : Any> bind(key: String,
                                                noinline default: () -> T): ReadWriteProperty<PreferenceHolder, T?> {
        return bind(T::class, key, default)
    }

    protected fun <T : Any> bind(clazz: KClass<T>, key: String,
                                 default: () -> T): ReadWriteProperty<PreferenceHolder, T?> {
        return PreferenceFieldDelegate(clazz, key, default)
    }

    protected inline fun <reified T : Any> bind(key: String, defaultValue: T): ReadWriteProperty<PreferenceHolder, T?> {
        // The lambda returns the same captured defaultValue on every call.
        return bind(T::class, key) { defaultValue }
    }

}
