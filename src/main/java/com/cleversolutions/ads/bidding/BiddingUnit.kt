package com.cleversolutions.ads.bidding

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.bidding.BiddingRequest

/**
 * A network's unit in the bid auction: it bids in [bid] and answers with [onBidResponse] or
 * [onBidFailed]; the winner's ad loads through the agent of [createAgent].
 */
abstract class BiddingUnit(flag: Int, info: MediationInfo) : MediationUnit() {

    var agent: MediationAgent? = null
        internal set
    internal var request: BiddingRequest? = null

    init {
        // Maps the flag back to its type; a flag matching none, such as 3, gives AdType.None, as
        // does 0.
        adType = AdType.values().firstOrNull { it.toFlag() == flag } ?: AdType.None
        networkInfo = info
        // 1 marks cpm as a bid price.
        priceAccuracy = 1
    }

    override val isAdCached: Boolean
        get() = agent?.isAdCached == true

    abstract fun bid(request: BidRequest)

    abstract fun createAgent(): MediationAgent

    /** Takes another network's unit into this network's own mediation. */
    open fun tryConnectingMediation(mediationName: String, info: MediationInfo): Boolean = false

    fun onBidResponse(price: Double) {
        // Networks may answer on any thread; the result is applied on the SDK thread.
        CASHandler.selft {
            cpm = price
            error = ""
            onRequestSuccess()
            // The request hears of the result only after the unit's price, error and state are
            // updated.
            request?.onBidResult(this)
        }
    }

    fun onBidFailed(message: String) {
        CASHandler.selft {
            cpm = 0.0
            error = message
            // A failed bid has no price; -1 waits the growing backoff before the next request.
            onRequestFailed(-1L, 3)
            request?.onBidResult(this)
        }
    }

    override fun onIgnoreModeChanged() {
        request?.onUnitStatusChanged(this)
    }
}
