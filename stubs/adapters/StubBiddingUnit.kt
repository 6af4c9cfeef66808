// Stand-in bidder of the stub networks, for tests and the example only: it writes the bid request's
// JSON through the BidRequest it is given and bids the price of its settings when that is at or above
// the floor; the winner's ad is a stub agent.
package com.cleversolutions.adapters

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import org.json.JSONStringer

class StubBiddingUnit(flag: Int, info: MediationInfo, private val price: Double, private val size: AdSize) :
    BiddingUnit(flag, info) {

    val connected = ArrayList<String>()
    var lastRequest = ""

    override fun bid(request: BidRequest) {
        val json = JSONStringer().`object`()
        json.key("imp").array().`object`()
        request.appendImpInfo(json)
        json.key("banner").`object`()
        request.appendScreenSizeDP(json).endObject()
        json.endObject().endArray()
        json.key("app").`object`()
        request.appendAppInfo(json).endObject()
        json.key("device").`object`()
        request.appendDeviceInfo(json).endObject()
        json.key("user").`object`()
        request.appendUserInfo(json).endObject()
        json.key("regs").`object`()
        request.appendRegsInfo(json).endObject()
        request.appendBodyInfo(json)
        lastRequest = json.endObject().toString()
        val floor = request.getFloor()
        CASHandler.post(100) {
            if (price >= floor) onBidResponse(price) else onBidFailed("No bid")
        }
    }

    override fun createAgent(): MediationAgent =
        if (adType == AdType.Banner) StubBannerAgent(size) else StubFullscreenAgent(adType == AdType.Rewarded)

    override fun tryConnectingMediation(mediationName: String, info: MediationInfo): Boolean {
        if (mediationName != network.lowercase()) return false
        connected.add(info.net)
        return true
    }
}
