package com.cleversolutions.basement

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A list of listeners that may be changed from any thread while it is being walked.
 */
class CASEvent<T> {
    private val listeners = CopyOnWriteArrayList<T>()

    /** The first listener, or null when there is none. */
    val root: T?
        get() = listeners.firstOrNull()

    fun add(listener: T) {
        // Keeps one entry per listener, compared by equality.
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: T) {
        listeners.remove(listener)
    }

    fun clear() {
        listeners.clear()
    }

    fun forEach(action: (T) -> Unit) {
        // Walks a snapshot on the calling thread; listeners added or removed meanwhile do not
        // change this walk.
        listeners.forEach(action)
    }

    /**
     * Calls every listener on the main thread; one that throws does not stop the others.
     */
    fun invoke(action: (T) -> Unit) {
        // No main thread post when nobody listens.
        if (listeners.isEmpty()) return
        CASHandler.main {
            listeners.forEach {
                try {
                    action(it)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", e)
                }
            }
        }
    }
}
