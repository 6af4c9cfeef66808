package com.cleversolutions.internal.bidding

import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo

/**
 * A network that bids only through the mediation of [mediationName]; it joins that network's unit
 * and never bids itself.
 */
internal class NetworkBiddingUnit(flag: Int, info: MediationInfo, val mediationName: String) : BiddingUnit(flag, info) {

    /**
     * Never bids on its own, so a request leaves it unchanged.
     */
    override fun bid(request: BidRequest) {}

    /**
     * Always throws. BiddingRequest.selectUnit catches this and drops the unit.
     */
    override fun createAgent(): MediationAgent = throw NotImplementedError()
}
