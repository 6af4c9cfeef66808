package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Stands in a waterfall slot whose agent could not be made; it is never requested.
 */
internal class FailedMediationAgent(index: Int, code: Int, message: String) : MediationAgent() {
    init {
        this.index = index
        loadCode = code
        error = message
        currStatus = 6
    }

    override fun requestAd() {
        // If requested anyway, it fails at once with the stored code and message.
        onAdFailedToLoad(error, loadCode, -1L)
    }
}
