// Stand-in for the ad networks' adapters, built for tests and the example only: no network SDK is
// here, so each network's adapter loads and shows plain stand-in ads, as its NetworkInfo settings say:
// "fail": 1 fails every load with No Fill; "bid": price makes a bidder that bids that price;
// "crossMediation": name makes a network that bids through that network's mediation.
package com.cleversolutions.adapters

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.bidding.NetworkBiddingUnit

open class StubAdapter(net: String) : MediationAdapter(net) {
    var debugMode = false
    var muted = false

    override fun getVersionAndVerify() = "stub-1.0"

    override fun initMain() {
        CASHandler.post(50) { onInitialized() }
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        debugMode = enabled
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        this.muted = muted
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent = StubFullscreenAgent(false)

    override fun initRewarded(info: MediationInfo): MediationAgent = StubFullscreenAgent(true)

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent = StubBannerAgent(size)

    override fun initBidding(flag: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        val mediation = info.getString("crossMediation", "", "")
        if (mediation.isNotEmpty()) return NetworkBiddingUnit(flag, info, mediation)
        val price = info.value("bid", 0.0, 0.0)
        return if (price > 0.0) StubBiddingUnit(flag, info, price, size ?: AdSize.BANNER) else null
    }
}

class AdMobAdapter : StubAdapter("AdMob")

class IronSourceAdapter : StubAdapter("IronSource")

class AppLovinAdapter : StubAdapter("AppLovin")

class MAXAdapter : StubAdapter("MAX")

class FairBidAdapter : StubAdapter("FairBid")
