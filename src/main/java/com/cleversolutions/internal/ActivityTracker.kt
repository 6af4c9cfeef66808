/*
 * Tracks the app's activity lifecycle once it is attached to an Application. The count of started
 * activities turns a drop to zero into a pending return, and the next resumed activity passes that
 * return to AppReturnAdsController. attach registers the callbacks and stores the application
 * context, which other code reads through getContextOrNull. The companion exposes one shared
 * tracker, the current activity and the paused flag.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Follows the app's activities: the current one, whether it is paused, and returns from the
 * background. Holds the managers by id.
 */
internal class ActivityTracker : Application.ActivityLifecycleCallbacks {

    /**
     * The values are weak references, so an entry does not keep its manager from being collected.
     */
    val registry = ConcurrentHashMap<String, WeakReference<MediationManagerImpl>>()
    lateinit var context: Context
    private var activityRef = WeakReference<Activity>(null)
    private var application: Application? = null
    /**
     * With activities A and B, B starts before A stops, so the count stays at 1 and moving between
     * screens is not a return. Only the stop of the last started activity brings it to 0.
     */
    private var startedCount = 0
    private var returning = false

    @Volatile
    private var paused = false

    fun register(manager: MediationManager) {
        // The first manager registered stays; later calls are ignored.
        if (Companion.manager == null) Companion.manager = manager
    }

    /**
     * Null until attach has run once.
     */
    fun getContextOrNull(): Context? = if (::context.isInitialized) context else null

    fun attach(context: Context) {
        if (context is Activity) activityRef = WeakReference(context)
        this.context = context.applicationContext ?: context
        val application = this.context as? Application
        // Registering only for a new Application keeps repeated attach calls from adding the same
        // callbacks twice.
        if (application != null && application !== this.application) {
            this.application = application
            application.registerActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {
        activityRef = WeakReference(activity)
        paused = false
        if (returning) {
            returning = false
            AppReturnAdsController.onAppReturned(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        paused = true
    }

    override fun onActivityStopped(activity: Activity) {
        // The positive check skips stops of activities that started before the callbacks were
        // registered, so the count never goes below zero.
        if (startedCount > 0 && --startedCount == 0) returning = true
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only when the stored activity itself is destroyed, so an older activity
        // finishing later does not drop the current one.
        if (activityRef.get() === activity) activityRef.clear()
    }

    companion object {
        /** The first manager created. */
        @JvmStatic
        var manager: MediationManager? = null
            private set

        val tracker = ActivityTracker()

        fun getActivityOrNull(): Activity? = tracker.activityRef.get()

        fun isPaused(): Boolean = tracker.paused
    }
}
