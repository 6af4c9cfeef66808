/*
 * Collects manager options through chained calls that each return the builder. All initialize
 * variants end in create, which attaches the context to the shared ActivityTracker and keeps its
 * application context. create also reports a run outside the app's main process, then passes the
 * builder itself to the new MediationManagerImpl.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.internal.mediation.MediationManagerImpl

internal class ManagerBuilderImpl(private val activity: Activity?) : CAS.ManagerBuilder {

    /** The CAS test id unless one is given. */
    var managerId = "demo"
    /**
     * Bit mask of placements; withAdTypes and withEnabledAdTypes each replace it whole.
     */
    var enabledPlacements = 7
    var initListener: InitializationListener? = null
    var context: Context? = null
    var testMode = false
    var pluginPlatformName: String? = null
    var pluginPlatformVersion: String? = null
    private var userId = ""
    private val extras = HashMap<String, String>()

    fun getUserId(): String = userId

    fun getExtras(): Map<String, String> = extras

    override fun withCasId(casID: String) = apply { managerId = casID }

    @Deprecated("Use withAdTypes")
    override fun withEnabledAdTypes(value: Int) = apply { enabledPlacements = value }

    override fun withAdTypes(vararg adTypes: AdType) = apply {
        // ORs the flag of each type, so passing no types gives 0 and a repeated type counts once.
        enabledPlacements = adTypes.fold(0) { mask, type -> mask or type.toFlag() }
    }

    override fun withTestAdMode(enabled: Boolean) = apply { testMode = enabled }

    override fun withUserID(userID: String) = apply { userId = userID }

    /**
     * A later value for the same key replaces the earlier one.
     */
    override fun withMediationExtras(key: String, value: String) = apply { extras[key] = value }

    @Deprecated("Use withCompletionListener")
    @Suppress("DEPRECATION")
    override fun withInitListener(initializationListener: OnInitializationListener) = apply {
        // Adapts the old two-argument listener: success is reported when the result carries no
        // error.
        initListener = InitializationListener {
            initializationListener.onInitialization(it.error == null, it.error)
        }
    }

    override fun withCompletionListener(listener: InitializationListener) = apply { initListener = listener }

    override fun withFramework(name: String, version: String) = apply {
        pluginPlatformName = name
        pluginPlatformVersion = version
    }

    /**
     * Uses the service's activity when it has one, otherwise its context.
     */
    override fun initialize(applicationContext: ContextService): MediationManager =
        create(applicationContext.getActivityOrNull() ?: applicationContext.getContext())

    override fun initialize(application: Application): MediationManager = create(application)

    override fun initialize(activity: Activity): MediationManager = create(activity)

    /**
     * Works only for a builder made with an activity; otherwise it throws IllegalStateException.
     */
    @Deprecated("Use initialize with Application or Activity instead.")
    override fun initialize(): MediationManager =
        create(activity ?: throw IllegalStateException("Use initialize with Application or Activity"))

    private fun create(context: Context): MediationManager {
        // Must run before the next line, because the tracker's context is lateinit and reading it
        // earlier throws.
        ActivityTracker.tracker.attach(context)
        this.context = ActivityTracker.tracker.context
        // Application.getProcessName exists from API 28 on, so older devices skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val process = Application.getProcessName()
            // The main process is named after the package, so any other name means an extra
            // process.
            if (process != null && process != context.packageName) {
                MediationManager2.onSecondProcess(context)
            }
        }
        // The manager receives this builder, so every option must be set before this call.
        return MediationManagerImpl(this)
    }
}
