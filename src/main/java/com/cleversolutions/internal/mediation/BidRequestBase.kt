/*
 * Guards one unit's request with a timer. sendBidRequest cancels any earlier timer, marks the unit
 * current and posts a delayed job; if the unit is still current when the job runs, it is failed
 * with a timeout. cancel() or a newer request clears the current unit, so an older timer finds it
 * replaced and does nothing.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob

/**
 * Times one unit's request: a unit still current after the given seconds times out.
 */
internal open class BidRequestBase {
    private var unit: MediationUnit? = null
    private var job: CASJob? = null

    fun isCurrent(unit: MediationUnit) = this.unit === unit

    fun cancel() {
        job?.cancel()
        job = null
        unit = null
    }

    /**
     * Begins the agent's load.
     */
    fun start(agent: MediationAgent, seconds: Int) {
        sendBidRequest(agent, seconds)
        agent.loadAd()
    }

    fun sendBidRequest(unit: MediationUnit, seconds: Int) {
        cancel()
        this.unit = unit
        unit.beginRequest()
        // Seconds become milliseconds: 5 gives a 5000 ms delay.
        job = CASHandler.post(seconds * 1000L) {
            // Compared by identity, so a timer for a replaced or cancelled unit is ignored.
            if (isCurrent(unit)) {
                job = null
                unit.onRequestTimeout()
                unit.error = "Timeout"
                when (unit) {
                    is MediationAgent -> {
                        unit.manager?.onFailedToLoad(unit)
                        unit.manager?.onAgentStatusChanged(unit)
                    }
                    is BiddingUnit -> unit.request?.onBidResult(unit)
                }
            }
        }
    }
}
