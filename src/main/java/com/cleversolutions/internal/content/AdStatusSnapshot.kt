/*
 * Captures a fixed copy of an ad's status when it is built, so a callback receives values that
 * don't change as the live agent moves on. cpm is scaled by the mediation revenue ratio and
 * rounded. isAdCached always reports true, and status and error are empty.
 */
package com.cleversolutions.internal.content

import android.util.Log
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationManager2

internal class AdStatusSnapshot(ad:AdStatusHandler) : AdStatusHandler {

    override val adType: AdType = ad.adType
    override val network: String = ad.network
    override val priceAccuracy: Int = ad.priceAccuracy
    override val versionInfo: String = ad.versionInfo
    override val identifier: String = ad.identifier
    override val impressionDepth: Int = ad.impressionDepth
    override val lifetimeRevenue: Double = ad.lifetimeRevenue
    /**
     * Rounds to three decimals. For example, cpm 1.23456 with a ratio of 0.8 gives rint(987.648) =
     * 988, so the result is 0.988. A priceAccuracy of 2 forces 0.0.
     */
    override val cpm: Double = if (ad.priceAccuracy == 2) 0.0
        else Math.rint(ad.cpm * MediationManager2.revenueRatio * 1000.0) / 1000.0

    override val isAdCached: Boolean
        get() = true

    /**
     * A failure to read the creative ID is logged and becomes null, so building the snapshot
     * doesn't fail.
     */
    override val creativeIdentifier: String? = try {
        ad.creativeIdentifier
    } catch (th: Throwable) {
        Log.e("CAS", "Catch [${ad.network}] Get creative ID failed:" + th.javaClass.name, th)
        null
    }
    override val status: String = ""
    override val error: String = ""

    override fun toggleIgnoreMode() {
    }
}
