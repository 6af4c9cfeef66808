/*
 * Builds event lines for impressions and ad actions. They reach the debug log only while
 * MediationManager2 is in debug mode, tagged with the id of the last registered manager.
 */
package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.MediationManager2
import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.lang.ref.WeakReference

/**
 * Logs the ad events of the registered manager in debug mode.
 */
internal object EventTracker {
    /**
     * Weak, so it does not keep a manager alive; register replaces any earlier one.
     */
    private var managerRef = WeakReference<MediationManagerImpl>(null)

    fun register(manager: MediationManagerImpl) {
        managerRef = WeakReference(manager)
    }

    fun trackImpression(agent: MediationAgent) {
        log("${agent.adType} impression ${agent.network} ${DeviceIdHelper.formatPrice(agent.cpm)}")
    }

    fun logEvent(type: String, event: String) {
        log("$type $event")
    }

    fun logEvent(agent: MediationAgent, action: String, waterfallName: String, impression: Boolean) {
        log("${agent.adType} $action ${agent.network} in $waterfallName" + if (impression) " (impression)" else "")
    }

    private fun log(message: String) {
        if (MediationManager2.isNativeDebugMode) {
            // The id reads "null" when no manager is registered or the manager was collected.
            Log.d("CAS", "Event [${managerRef.get()?.getManagerID()}] $message")
        }
    }
}
