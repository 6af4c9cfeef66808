package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.mediation.MediationManager2

internal object BiddingRegistry {

    /**
     * Reads what the bid requests tell of the app and the device, once the manager has its settings.
     */
    fun register(context: Context, config: AdsInternalConfig, managerId: String) {
        // Values are collected again on each call, and the newest ones overwrite the old.
        ClientInfo.collect(context)
        if (MediationManager2.isNativeDebugMode) {
            Log.d("CAS", "Bidding registered for $managerId with ${config.providers.size} networks")
        }
    }
}
