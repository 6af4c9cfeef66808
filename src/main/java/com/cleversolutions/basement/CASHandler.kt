package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * The SDK's own background thread for its work, and the main thread for callbacks to the app.
 */
object CASHandler {
    /**
     * Started at object init so its looper exists for the handler below.
     */
    private val thread = HandlerThread("CASHandler").apply { start() }
    private val handler = Handler(thread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var connectivity: ConnectivityManager? = null

    val looper: Looper
        get() = thread.looper

    fun post(action: Runnable): CASJob = post(0L, action)

    fun post(delay: Long, action: Runnable): CASJob {
        val job = CASJob(handler, action)
        // Returns the job so a delayed post can be cancelled.
        handler.postDelayed(job, delay)
        return job
    }

    /**
     * Runs the action at once when called on the SDK thread, else posts it there.
     */
    fun selft(action: Runnable) {
        // Running at once keeps order with the caller's own work; from other threads the action
        // queues behind pending work.
        if (Looper.myLooper() == thread.looper) action.run() else handler.post(action)
    }

    fun main(action: Runnable): CASJob = main(0L, action)

    fun main(delay: Long, action: Runnable): CASJob {
        val job = CASJob(mainHandler, action)
        mainHandler.postDelayed(job, delay)
        return job
    }

    /**
     * True when called on the SDK thread; otherwise posts the action there and returns false.
     */
    fun validateOrPost(action: Runnable): Boolean {
        // On false the action runs later on the SDK thread, so the caller should stop and let it
        // continue there.
        if (Looper.myLooper() == thread.looper) return true
        handler.post(action)
        return false
    }

    fun startNetworkMonitor(context: Context) {
        // Only the first context is used; later calls keep the existing manager.
        if (connectivity == null) {
            connectivity = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        }
    }

    /**
     * True while the device has a connected network, and before the monitor starts.
     */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val manager = connectivity ?: return true
        return manager.activeNetworkInfo?.isConnected == true
    }
}
