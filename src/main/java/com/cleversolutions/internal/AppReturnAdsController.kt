/*
 * Holds at most one manager and its callback. ActivityTracker calls onAppReturned on each return,
 * which shows that manager's interstitial unless skipNext was called since the last return.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.lang.ref.WeakReference

/**
 * Shows an interstitial when the app comes back from the background.
 */
internal object AppReturnAdsController {
    private var managerRef: WeakReference<MediationManagerImpl>? = null
    private var callback: AdCallback? = null

    @Volatile
    private var skip = false

    fun enable(manager: MediationManagerImpl, callback: AdCallback) {
        managerRef = WeakReference(manager)
        this.callback = callback
    }

    fun disable(manager: MediationManagerImpl) {
        // Only the enabled manager can disable, so an older manager cannot clear a newer one.
        if (managerRef?.get() === manager) {
            managerRef = null
            callback = null
        }
    }

    fun skipNext() {
        skip = true
    }

    fun onAppReturned(activity: Activity) {
        // With no manager, the method returns before the skip flag is read, so the flag stays set
        // and is spent on a later return.
        val manager = managerRef?.get() ?: return
        if (skip) {
            skip = false
            return
        }
        manager.showInterstitial(activity, callback)
    }
}
