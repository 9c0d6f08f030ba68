/*
 * Holds listeners through weak references in insertion order, so registration does not keep them
 * alive; cleared references are purged around each add, iteration and removal.
 */
package guru.ads.fusion.utils

import java.lang.ref.WeakReference

internal class WeakListenerSet<T> {

    private val listeners = linkedSetOf<WeakReference<T>>()

    private fun cleanup() {
        listeners.removeAll {
            it.get() == null
        }
    }

    fun add(listener: T) {
        cleanup()
        // WeakReference compares by identity, so adding the same listener twice stores two entries
        // and it is called twice.
        listeners.add(WeakReference(listener))
    }

    fun forEach(action: (T) -> Unit) {
        cleanup()
        listeners.iterator().forEach {
            it.get()?.apply(action)
        }
    }

    inline fun <reified F> forEachTypeOf(crossinline action: (F) -> Unit) {
        forEach {
            if (it is F) {
                action(it)
            }
        }
    }

    fun remove(listener: T) {
        listeners.removeAll {
            it.get() == listener
        }
        cleanup()
    }
}
